// Stand-in for the absent JniorProtocol client library: connection progress of a JniorSession, the
// session being the event source.
package JniorProtocol.Listeners;

import java.util.EventObject;

public interface ConnectionListener {
    void onConnectionSuccess(EventObject evt, boolean reconnect);
    void onConnectionAttempt(EventObject evt, boolean retry);
    void onConnectionFailed(EventObject evt);
    void onConnectionLost(EventObject evt, boolean willReconnect);
    void onQueryForPortAttempt(EventObject evt);
    void onQueryForPortSuccess(EventObject evt, int port);
}
