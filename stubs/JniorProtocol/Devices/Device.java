// Stand-in for the absent JniorProtocol client library: the base of every I/O point and expansion
// module. It keeps the state listeners, the last module readings and the staged module outputs.
package JniorProtocol.Devices;

import JniorProtocol.Exceptions.NotYetConnectedException;
import JniorProtocol.Exceptions.NotYetImplementedException;
import JniorProtocol.JniorSession;
import JniorProtocol.Listeners.StateListener;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class Device {
    protected final JniorSession m_session;
    private final String m_hexAddress;
    private final CopyOnWriteArrayList<StateListener> m_listeners = new CopyOnWriteArrayList<StateListener>();
    // Last MOD reading of a module: inputs and outputs, as the controller sent them.
    protected volatile double[] m_in = new double[0];
    protected volatile double[] m_out = new double[0];
    // Staged module outputs by channel: {value, ms}, sent by write().
    private final Map<Integer, int[]> m_staged = new LinkedHashMap<Integer, int[]>();

    protected Device(JniorSession session, String hexAddress) {
        m_session = session;
        m_hexAddress = hexAddress;
    }

    public String getHexAddress() {
        return m_hexAddress;
    }

    public long getAddress() {
        return Long.parseUnsignedLong(m_hexAddress, 16);
    }

    public void addStateListener(StateListener l) {
        m_listeners.addIfAbsent(l);
    }

    // Calls onStateChange(evt, this) on every listener, on the session's callback thread.
    public void fireStateChange() {
        final EventObject evt = new EventObject(m_session);
        for (final StateListener l : m_listeners) {
            m_session.dispatch(new Runnable() {
                public void run() {
                    l.onStateChange(evt, Device.this);
                }
            });
        }
    }

    // Sends the staged module outputs (MODOUT), in the order they were staged.
    public void write() throws NotYetConnectedException, NotYetImplementedException {
        List<Map.Entry<Integer, int[]>> staged;
        synchronized (m_staged) {
            staged = new ArrayList<Map.Entry<Integer, int[]>>(m_staged.entrySet());
            m_staged.clear();
        }
        for (Map.Entry<Integer, int[]> e : staged) {
            m_session.post("MODOUT", m_hexAddress, String.valueOf(e.getKey()),
                    String.valueOf(e.getValue()[0]), String.valueOf(e.getValue()[1]));
        }
    }

    void setReadings(double[] in, double[] out) {
        m_in = in;
        m_out = out;
    }

    protected void stage(int channel, int value, int ms) {
        synchronized (m_staged) {
            m_staged.remove(channel);
            m_staged.put(channel, new int[] { value, ms });
        }
    }

    // The staged value of a channel, or the last reading when nothing is staged.
    protected double stagedOut(int channel) {
        synchronized (m_staged) {
            int[] s = m_staged.get(channel);
            return s != null ? s[0] : value(m_out, channel);
        }
    }

    protected static double value(double[] values, int channel) {
        return channel >= 1 && channel <= values.length ? values[channel - 1] : 0;
    }
}
