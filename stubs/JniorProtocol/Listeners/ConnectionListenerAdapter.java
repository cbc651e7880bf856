// Stand-in for the absent JniorProtocol client library: a ConnectionListener with empty methods.
package JniorProtocol.Listeners;

import java.util.EventObject;

public class ConnectionListenerAdapter implements ConnectionListener {
    public void onConnectionSuccess(EventObject evt, boolean reconnect) { }
    public void onConnectionAttempt(EventObject evt, boolean retry) { }
    public void onConnectionFailed(EventObject evt) { }
    public void onConnectionLost(EventObject evt, boolean willReconnect) { }
    public void onQueryForPortAttempt(EventObject evt) { }
    public void onQueryForPortSuccess(EventObject evt, int port) { }
}
