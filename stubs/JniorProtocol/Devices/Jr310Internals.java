// Stand-in for the absent JniorProtocol client library: the controller's own inputs and relay
// outputs, kept up to date from monitor packets (MON).
package JniorProtocol.Devices;

import JniorProtocol.Exceptions.CommandTimeoutException;
import JniorProtocol.Exceptions.NotLoggedInException;
import JniorProtocol.Exceptions.NotYetConnectedException;
import JniorProtocol.JniorSession;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Jr310Internals {
    public String m_model = "JR310";
    public int INPUTS = 8;

    private final JniorSession m_session;
    private final Jr310InternalInput[] m_inputs = new Jr310InternalInput[16];
    private final Jr310InternalOutput[] m_outputs = new Jr310InternalOutput[16];
    private volatile boolean m_received = false;

    public Jr310Internals(JniorSession session) {
        m_session = session;
        for (int i = 0; i < 16; i++) {
            m_inputs[i] = new Jr310InternalInput(session, this, i + 1);
            m_outputs[i] = new Jr310InternalOutput(session, this, i + 1);
        }
    }

    // Called on HELLO with the bare model number, e.g. "310".
    public void setModel(String model) {
        m_model = "JR" + model;
        if (model.equals("312") || model.equals("412")) {
            INPUTS = 4;
        } else if (model.equals("314") || model.equals("414")) {
            INPUTS = 12;
        } else {
            INPUTS = 8;
        }
        m_received = false;
    }

    public Jr310InternalInput getInput(short channel) {
        return m_inputs[channel - 1];
    }

    public Jr310InternalOutput getOutput(short channel) {
        return m_outputs[channel - 1];
    }

    public void requestMonitorPacket() throws NotYetConnectedException, CommandTimeoutException {
        String[] r = m_session.request("MON");
        if ("OK".equals(r[0]) && r.length >= 5) {
            onMonitorPacket(Arrays.copyOfRange(r, 1, 5));
        }
    }

    // Requests one monitor packet if none has arrived on this connection yet.
    void ensureMonitorPacket() throws NotYetConnectedException, CommandTimeoutException {
        if (!m_received) {
            requestMonitorPacket();
        }
    }

    public void blockSetRelay(int mask, int states) throws NotLoggedInException, NotYetConnectedException {
        m_session.requireLevel(64);
        m_session.post("BLOCK", String.valueOf(mask), String.valueOf(states), "0");
    }

    // A duration of 0 ms or less is refused (IllegalArgumentException) and nothing is sent.
    public void blockPulseRelay(int mask, int states, int durationMs) throws NotLoggedInException, NotYetConnectedException {
        if (durationMs <= 0) {
            throw new IllegalArgumentException("Pulse duration must be more than 0 ms, not " + durationMs);
        }
        m_session.requireLevel(64);
        m_session.post("BLOCK", String.valueOf(mask), String.valueOf(states), String.valueOf(durationMs));
    }

    // f = {inputs, outputs, counts, alarms} as in a MON packet.
    public synchronized void onMonitorPacket(String[] f) {
        boolean all = !m_received;
        m_received = true;
        String[] counts = f[2].isEmpty() ? new String[0] : f[2].split(",");
        List<Device> changed = new ArrayList<Device>();
        for (int i = 0; i < 16; i++) {
            int state = i < f[0].length() && f[0].charAt(i) == '1' ? 1 : 0;
            int count = 0;
            try {
                count = i < counts.length ? Integer.parseInt(counts[i].trim()) : 0;
            } catch (NumberFormatException e) {
            }
            int alarms = i < f[3].length() ? Character.digit(f[3].charAt(i), 10) : 0;
            if (m_inputs[i].update(state, count, alarms & 1, (alarms >> 1) & 1) || all) {
                changed.add(m_inputs[i]);
            }
            int out = i < f[1].length() && f[1].charAt(i) == '1' ? 1 : 0;
            if (m_outputs[i].update(out) || all) {
                changed.add(m_outputs[i]);
            }
        }
        for (Device d : changed) {
            d.fireStateChange();
        }
    }
}
