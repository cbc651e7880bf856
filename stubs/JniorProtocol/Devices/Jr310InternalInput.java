// Stand-in for the absent JniorProtocol client library: one internal digital input with its
// counter and counter alarms, as the last monitor packet reported them.
package JniorProtocol.Devices;

import JniorProtocol.Exceptions.CommandTimeoutException;
import JniorProtocol.Exceptions.NotLoggedInException;
import JniorProtocol.Exceptions.NotYetConnectedException;
import JniorProtocol.JniorSession;

public class Jr310InternalInput extends Device {
    public int m_count;
    public int m_countAlarm1;
    public int m_countAlarm2;

    private final Jr310Internals m_internals;
    private final int m_channel;
    private volatile int m_state;

    Jr310InternalInput(JniorSession session, Jr310Internals internals, int channel) {
        super(session, "");
        m_internals = internals;
        m_channel = channel;
    }

    // Returns true when anything changed.
    boolean update(int state, int count, int alarm1, int alarm2) {
        boolean changed = state != m_state || count != m_count || alarm1 != m_countAlarm1 || alarm2 != m_countAlarm2;
        m_state = state;
        m_count = count;
        m_countAlarm1 = alarm1;
        m_countAlarm2 = alarm2;
        return changed;
    }

    public int getState() throws NotYetConnectedException, CommandTimeoutException {
        m_internals.ensureMonitorPacket();
        return m_state;
    }

    public void resetLatch() throws NotYetConnectedException, NotLoggedInException {
        m_session.requireLevel(128);
        m_session.post("RESETLATCH", String.valueOf(m_channel));
    }

    public void clearCounter() throws NotYetConnectedException, NotLoggedInException {
        m_session.requireLevel(128);
        m_session.post("CLEARCOUNT", String.valueOf(m_channel));
    }

    public void clearUsageMeter() throws NotYetConnectedException, NotLoggedInException {
        m_session.requireLevel(128);
        m_session.post("CLEARUSAGE", "in", String.valueOf(m_channel));
    }
}
