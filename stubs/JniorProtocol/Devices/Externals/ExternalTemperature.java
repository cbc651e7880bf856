// Stand-in for the absent JniorProtocol client library: a temperature sensor (families 10 and 28).
package JniorProtocol.Devices.Externals;

import JniorProtocol.Devices.Device;
import JniorProtocol.JniorSession;

public class ExternalTemperature extends Device {
    public ExternalTemperature(JniorSession session, String hexAddress) {
        super(session, hexAddress);
    }

    public double getCelsius() {
        return value(m_in, 1);
    }
}
