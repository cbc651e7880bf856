// Stand-in for the absent JniorProtocol client library: the RTD module, 4 temperatures; 65535
// means "sensor not connected".
package JniorProtocol.Devices.Externals;

import JniorProtocol.Devices.Device;
import JniorProtocol.JniorSession;

public class ExternalTypeFC extends Device {
    public ExternalTypeFC(JniorSession session, String hexAddress) {
        super(session, hexAddress);
    }

    public double getCelsius(int channel) {
        return value(m_in, channel);
    }

    public double getFahrenheit(int channel) {
        return getCelsius(channel) * 9 / 5 + 32;
    }
}
