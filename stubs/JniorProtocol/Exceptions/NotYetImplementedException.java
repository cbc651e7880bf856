// Stand-in for the absent JniorProtocol client library: The operation is not supported.
package JniorProtocol.Exceptions;

public class NotYetImplementedException extends Exception {
}
