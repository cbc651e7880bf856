// Stand-in for the absent JniorProtocol client library: The controller refused the request: the login level is too low.
package JniorProtocol.Exceptions;

public class NotLoggedInException extends Exception {
    public NotLoggedInException(String message) {
        super(message);
    }
}
