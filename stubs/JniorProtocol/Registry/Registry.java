// Stand-in for the absent JniorProtocol client library: the controller's registry as seen by one
// session: blocking and asynchronous reads, writes, folder listings and subscriptions (a subscribed key
// is sent again as "*\tKEY" whenever it changes).
package JniorProtocol.Registry;

import JniorProtocol.Exceptions.CommandTimeoutException;
import JniorProtocol.Exceptions.NotLoggedInException;
import JniorProtocol.Exceptions.NotYetConnectedException;
import JniorProtocol.Helpers.Debug.Debug;
import JniorProtocol.JniorSession;
import JniorProtocol.Listeners.RegistryListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class Registry {
    private final JniorSession m_session;
    private final CopyOnWriteArrayList<RegistryListener> m_listeners = new CopyOnWriteArrayList<RegistryListener>();
    // Subscribed key path -> {key, request or null} pairs that get its updates.
    private final Map<String, List<Object[]>> m_subscriptions = new HashMap<String, List<Object[]>>();

    public Registry(JniorSession session) {
        m_session = session;
    }

    public RegistryKey getRegKey(String key) {
        return new RegistryKey(key, "");
    }

    // The value is written by writeRegistry; a read that finds the key empty gives it back as default.
    public RegistryKey getRegKey(String key, String value) {
        return new RegistryKey(key, value);
    }

    public RegistryKey getRegKey(String key, String value, boolean flag) {
        return new RegistryKey(key, value);
    }

    public void addRegistryListener(RegistryListener l) {
        m_listeners.addIfAbsent(l);
    }

    public String readRegistry(String key) throws CommandTimeoutException, NotYetConnectedException {
        String[] r = m_session.request("READ", key);
        return r[0].equals("OK") && r.length > 1 ? r[1] : "";
    }

    public String readRegistry(String key, String defaultValue) throws CommandTimeoutException, NotYetConnectedException {
        String value = readRegistry(key);
        return value.isEmpty() ? defaultValue : value;
    }

    public void readRegistry(RegistryRequest request) throws CommandTimeoutException, NotYetConnectedException {
        readRegistry(request, false, false);
    }

    // wait == true blocks until the reply has arrived; otherwise the reply is handled as it comes.
    public void readRegistry(RegistryRequest request, boolean flag, boolean wait) throws CommandTimeoutException, NotYetConnectedException {
        RegistryKey[] keys = request.getAllKeys();
        if (!wait) {
            send("READ", keys, request);
            return;
        }
        if (keys.length == 0) {
            return;
        }
        String[] r = null;
        try {
            r = m_session.request(command("READ", keys));
        } finally {
            answer(keys, request, r);
        }
    }

    public void subscribeRegistry(RegistryRequest request) throws CommandTimeoutException, NotYetConnectedException {
        subscribe(request.getAllKeys(), request);
    }

    public void subscribeRegistry(RegistryKey key) throws CommandTimeoutException, NotYetConnectedException {
        subscribe(new RegistryKey[] { key }, null);
    }

    // Registered before SUB is sent, so no update after the reply is missed; dropped again if the send fails.
    private void subscribe(RegistryKey[] keys, RegistryRequest request) throws NotYetConnectedException {
        List<Object[]> added = new ArrayList<Object[]>();
        synchronized (m_subscriptions) {
            for (RegistryKey k : keys) {
                List<Object[]> list = m_subscriptions.get(k.getKey());
                if (list == null) {
                    list = new ArrayList<Object[]>();
                    m_subscriptions.put(k.getKey(), list);
                }
                boolean known = false;
                for (Object[] e : list) {
                    known |= e[0] == k && e[1] == request;
                }
                if (!known) {
                    Object[] e = new Object[] { k, request };
                    list.add(e);
                    added.add(e);
                }
            }
        }
        try {
            send("SUB", keys, request);
        } catch (NotYetConnectedException e) {
            synchronized (m_subscriptions) {
                for (Object[] a : added) {
                    m_subscriptions.get(((RegistryKey) a[0]).getKey()).remove(a);
                }
            }
            throw e;
        }
    }

    // Sends READ or SUB without waiting. A failed send still completes the keys (for progress polls).
    private void send(String command, final RegistryKey[] keys, final RegistryRequest request) throws NotYetConnectedException {
        for (RegistryKey k : keys) {
            k.setReceived(false);
        }
        if (keys.length == 0) {
            return;
        }
        try {
            m_session.requestAsync(new JniorSession.Reply() {
                public void onReply(String[] r) {
                    answer(keys, request, r);
                }
            }, command(command, keys));
        } catch (NotYetConnectedException e) {
            answer(keys, request, null);
            throw e;
        }
    }

    private static String[] command(String command, RegistryKey[] keys) {
        String[] fields = new String[keys.length + 1];
        fields[0] = command;
        for (int i = 0; i < keys.length; i++) {
            fields[i + 1] = keys[i].getKey();
        }
        return fields;
    }

    // Fills the values from an OK reply and fires the listeners; without one, only marks the keys done.
    private void answer(RegistryKey[] keys, RegistryRequest request, String[] r) {
        boolean ok = r != null && r[0].equals("OK");
        if (r != null && !ok) {
            Debug.log("Registry request refused: " + Arrays.toString(r));
        }
        for (int i = 0; i < keys.length; i++) {
            if (ok) {
                keys[i].received(i + 1 < r.length ? r[i + 1] : "");
                fire(keys[i], request);
            } else {
                keys[i].setReceived(true);
            }
        }
    }

    private void fire(final RegistryKey key, RegistryRequest request) {
        final List<RegistryListener> listeners = new ArrayList<RegistryListener>(key.m_listeners);
        if (request != null) {
            listeners.addAll(request.m_listeners);
        }
        if (listeners.isEmpty()) {
            return;
        }
        final EventObject evt = new EventObject(this);
        m_session.dispatch(new Runnable() {
            public void run() {
                for (RegistryListener l : listeners) {
                    l.onRegistryKeyReceived(evt, key);
                }
            }
        });
    }

    // "*\tKEY\t<key>\t<value>", on the socket reader thread.
    public void onKeyUpdate(String key, String value) {
        List<Object[]> list;
        synchronized (m_subscriptions) {
            list = m_subscriptions.get(key);
            list = list == null ? null : new ArrayList<Object[]>(list);
        }
        for (int i = 0; list != null && i < list.size(); i++) {
            RegistryKey k = (RegistryKey) list.get(i)[0];
            k.received(value);
            fire(k, (RegistryRequest) list.get(i)[1]);
        }
    }

    // A new connection starts without subscriptions on the controller's side.
    public void clearSubscriptions() {
        synchronized (m_subscriptions) {
            m_subscriptions.clear();
        }
    }

    public void writeRegistry(String key, String value) throws NotLoggedInException, NotYetConnectedException, CommandTimeoutException {
        String[] r = m_session.requestAuthorized("WRITE", key, value);
        if (!r[0].equals("OK")) {
            Debug.log("Registry write refused: " + Arrays.toString(r));
        }
    }

    public void writeRegistry(RegistryRequest request, boolean flag) throws NotLoggedInException, NotYetConnectedException, CommandTimeoutException {
        RegistryKey[] keys = request.getAllKeys();
        if (keys.length == 0) {
            return;
        }
        String[] fields = new String[keys.length * 2 + 1];
        fields[0] = "WRITE";
        for (int i = 0; i < keys.length; i++) {
            fields[2 * i + 1] = keys[i].getKey();
            fields[2 * i + 2] = keys[i].getValue();
        }
        String[] r = m_session.requestAuthorized(fields);
        if (!r[0].equals("OK")) {
            Debug.log("Registry write refused: " + Arrays.toString(r));
        }
    }

    public void removeFolder(String path) throws NotLoggedInException, NotYetConnectedException, CommandTimeoutException {
        String[] r = m_session.requestAuthorized("RMDIR", path);
        if (!r[0].equals("OK")) {
            Debug.log("Registry folder removal refused: " + Arrays.toString(r));
        }
    }

    // Asynchronous: the entries go to the registry listeners.
    public void listRegistry(final String path) throws CommandTimeoutException, NotYetConnectedException {
        m_session.requestAsync(new JniorSession.Reply() {
            public void onReply(String[] r) {
                listed(path, r);
            }
        }, "LIST", path);
    }

    // Blocks and returns the entries (and also tells the registry listeners); the callers pass wait = true.
    public String[] listRegistry(String path, boolean wait) throws CommandTimeoutException, NotYetConnectedException {
        return listed(path, m_session.request("LIST", path));
    }

    // A failed listing is reported as empty, so that listeners waiting for it are released.
    private String[] listed(final String path, String[] r) {
        final String[] entries = r != null && r[0].equals("OK") ? Arrays.copyOfRange(r, 1, r.length) : new String[0];
        if (r != null && !r[0].equals("OK")) {
            Debug.log("Registry list refused: " + Arrays.toString(r));
        }
        final EventObject evt = new EventObject(this);
        for (final RegistryListener l : m_listeners) {
            m_session.dispatch(new Runnable() {
                public void run() {
                    l.onRegistryListReceived(evt, path, entries.clone());
                }
            });
        }
        return entries;
    }
}
