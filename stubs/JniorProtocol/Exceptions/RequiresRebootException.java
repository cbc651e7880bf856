// Stand-in for the absent JniorProtocol client library: The change was saved but takes effect only after a reboot.
package JniorProtocol.Exceptions;

public class RequiresRebootException extends Exception {
    public RequiresRebootException(String message) {
        super(message);
    }
}
