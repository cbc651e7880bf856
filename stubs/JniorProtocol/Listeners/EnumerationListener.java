// Stand-in for the absent JniorProtocol client library: receives the expansion modules found by
// JniorSession.enumerate.
package JniorProtocol.Listeners;

import JniorProtocol.Devices.Device;
import java.util.EventObject;

public interface EnumerationListener {
    void enumerationReceived(EventObject evt, Device[] devices);
}
