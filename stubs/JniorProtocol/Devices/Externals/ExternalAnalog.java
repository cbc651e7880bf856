// Stand-in for the absent JniorProtocol client library: the common part of the analog expansion
// modules (F9 dimmer, FD 10 V, FE 4-20 mA): raw readings on a 0..65520 scale and staged outputs.
package JniorProtocol.Devices.Externals;

import JniorProtocol.Devices.Device;
import JniorProtocol.JniorSession;

public class ExternalAnalog extends Device {
    protected ExternalAnalog(JniorSession session, String hexAddress) {
        super(session, hexAddress);
    }

    public double getIn(int channel) {
        return value(m_in, channel);
    }

    public double getOut(int channel) {
        return value(m_out, channel);
    }

    // Stages an output in percent (0-100); write() sends it.
    public void setOut(int channel, double value) {
        stage(channel, (int) (value * 65520 / 100), 0);
    }
}
