// Stand-in for the absent JniorProtocol client library: The session is not connected.
package JniorProtocol.Exceptions;

public class NotYetConnectedException extends Exception {
    public NotYetConnectedException(String message) {
        super(message);
    }
}
