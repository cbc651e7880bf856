// Stand-in for the absent JniorProtocol client library: running counts of the writes and reads of a
// session and their byte totals.
package JniorProtocol.Listeners;

import java.util.EventObject;

public interface ProtocolListener {
    void onBytesSent(EventObject evt, int count, long bytes);
    void onBytesRead(EventObject evt, int count, long bytes);
}
