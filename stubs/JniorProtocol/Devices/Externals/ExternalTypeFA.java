// Stand-in for the absent JniorProtocol client library: the control panel module (no readings).
package JniorProtocol.Devices.Externals;

import JniorProtocol.Devices.Device;
import JniorProtocol.JniorSession;

public class ExternalTypeFA extends Device {
    public ExternalTypeFA(JniorSession session, String hexAddress) {
        super(session, hexAddress);
    }
}
