// Stand-in for the absent JniorProtocol client library: a list of registry keys that are read, written
// or subscribed together, with the listeners that get each key's value.
package JniorProtocol.Registry;

import JniorProtocol.Listeners.RegistryListener;
import java.util.concurrent.CopyOnWriteArrayList;

public class RegistryRequest {
    final CopyOnWriteArrayList<RegistryKey> m_keys = new CopyOnWriteArrayList<RegistryKey>();
    final CopyOnWriteArrayList<RegistryListener> m_listeners = new CopyOnWriteArrayList<RegistryListener>();

    public RegistryRequest() {
    }

    public void addKey(RegistryKey key) {
        m_keys.add(key);
    }

    public void addRegistryListener(RegistryListener l) {
        m_listeners.addIfAbsent(l);
    }

    public RegistryKey[] getAllKeys() {
        return m_keys.toArray(new RegistryKey[0]);
    }

    // 100 once every key has been answered (or its request failed); an empty request is complete.
    public double getPercentReceived() {
        int[] n = counts();
        return n[1] == 0 ? 100.0 : 100.0 * n[0] / n[1];
    }

    // {received, total}
    int[] counts() {
        int received = 0;
        int total = 0;
        for (RegistryKey k : m_keys) {
            total++;
            if (k.isReceived()) {
                received++;
            }
        }
        return new int[] { received, total };
    }
}
