// Stand-in for the absent JniorProtocol client library: A request got no reply in time.
package JniorProtocol.Exceptions;

public class CommandTimeoutException extends Exception {
    public CommandTimeoutException(String message) {
        super(message);
    }
}
