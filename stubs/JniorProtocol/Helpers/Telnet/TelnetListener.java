// Stand-in for the absent JniorProtocol client library: receives the text of a TelnetProtocol
// connection and the news that the other side closed it.
package JniorProtocol.Helpers.Telnet;

import java.util.EventObject;

public interface TelnetListener {
    void GetResponse(String response, boolean flush);
    void connectionLost(EventObject e);
}
