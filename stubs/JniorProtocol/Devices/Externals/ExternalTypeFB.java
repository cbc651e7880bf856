// Stand-in for the absent JniorProtocol client library: the 4-relay module. open/close/toggle/pulse
// only stage the change; write() sends it.
package JniorProtocol.Devices.Externals;

import JniorProtocol.Devices.Device;
import JniorProtocol.JniorSession;

public class ExternalTypeFB extends Device {
    public ExternalTypeFB(JniorSession session, String hexAddress) {
        super(session, hexAddress);
    }

    // The last reported relay state, 0 or 1.
    public int getState(short channel) {
        return value(m_out, channel) != 0 ? 1 : 0;
    }

    public void open(short channel) {
        stage(channel, 0, 0);
    }

    public void close(short channel) {
        stage(channel, 1, 0);
    }

    public void toggle(short channel) {
        stage(channel, stagedOut(channel) != 0 ? 0 : 1, 0);
    }

    // Sets the relay to state for durationMs, then back.
    public void pulse(short channel, int state, int durationMs) {
        stage(channel, state, durationMs);
    }
}
