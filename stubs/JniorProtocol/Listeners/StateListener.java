// Stand-in for the absent JniorProtocol client library: state changes of internal I/O points and
// expansion modules.
package JniorProtocol.Listeners;

import JniorProtocol.Devices.Device;
import JniorProtocol.Devices.Jr310Internals;
import java.util.EventObject;

public interface StateListener {
    void onStateChange(EventObject evt, Device device);
    void onMonitorPacketReceived(EventObject evt, Jr310Internals internals);
}
