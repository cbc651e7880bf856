// Stand-in for the absent JniorProtocol client library: one internal relay output, as the last
// monitor packet reported it.
package JniorProtocol.Devices;

import JniorProtocol.Exceptions.CommandTimeoutException;
import JniorProtocol.Exceptions.NotLoggedInException;
import JniorProtocol.Exceptions.NotYetConnectedException;
import JniorProtocol.JniorSession;

public class Jr310InternalOutput extends Device {
    private final Jr310Internals m_internals;
    private final int m_channel;
    private volatile int m_state;

    Jr310InternalOutput(JniorSession session, Jr310Internals internals, int channel) {
        super(session, "");
        m_internals = internals;
        m_channel = channel;
    }

    boolean update(int state) {
        boolean changed = state != m_state;
        m_state = state;
        return changed;
    }

    public int getState() throws CommandTimeoutException, NotYetConnectedException {
        m_internals.ensureMonitorPacket();
        return m_state;
    }

    public void toggle() throws NotYetConnectedException, CommandTimeoutException, NotLoggedInException {
        relay("toggle");
    }

    public void open() throws NotYetConnectedException, CommandTimeoutException, NotLoggedInException {
        relay("open");
    }

    public void close() throws NotYetConnectedException, CommandTimeoutException, NotLoggedInException {
        relay("close");
    }

    private void relay(String op) throws NotYetConnectedException, CommandTimeoutException, NotLoggedInException {
        m_session.requestAuthorized("RELAY", String.valueOf(m_channel), op);
    }

    public void clearUsageMeter() throws NotYetConnectedException, NotLoggedInException {
        m_session.requireLevel(128);
        m_session.post("CLEARUSAGE", "out", String.valueOf(m_channel));
    }
}
