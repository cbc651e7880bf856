// Stand-in for the absent JniorProtocol client library: one registry key, its path exactly as
// requested, its value (never null; the value given at creation is also the default for an empty read)
// and the listeners of a subscribed key.
package JniorProtocol.Registry;

import JniorProtocol.Listeners.RegistryListener;
import java.util.concurrent.CopyOnWriteArrayList;

public class RegistryKey {
    private final String m_key;
    private final String m_default;
    private volatile String m_value;
    private volatile boolean m_received = false;
    final CopyOnWriteArrayList<RegistryListener> m_listeners = new CopyOnWriteArrayList<RegistryListener>();

    RegistryKey(String key, String value) {
        m_key = key;
        m_default = value == null ? "" : value;
        m_value = m_default;
    }

    public String getKey() {
        return m_key;
    }

    public String getValue() {
        return m_value;
    }

    // The <n> of IO/Inputs/din<n>/..., or -1 for any other key.
    public int getInputChannelNumber() {
        String prefix = "IO/Inputs/din";
        if (!m_key.startsWith(prefix)) {
            return -1;
        }
        int end = prefix.length();
        while (end < m_key.length() && Character.isDigit(m_key.charAt(end))) {
            end++;
        }
        return end > prefix.length() ? Integer.parseInt(m_key.substring(prefix.length(), end)) : -1;
    }

    public void addRegistryListener(RegistryListener l) {
        m_listeners.addIfAbsent(l);
    }

    public String toString() {
        return m_key + "=" + m_value;
    }

    // A value read from the controller; an empty one gives the default.
    void received(String value) {
        m_value = value == null || value.isEmpty() ? m_default : value;
        m_received = true;
    }

    void setReceived(boolean received) {
        m_received = received;
    }

    boolean isReceived() {
        return m_received;
    }
}
