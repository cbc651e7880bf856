// Stand-in for the absent JniorProtocol client library: one session with one controller (connection,
// retries and reconnection, login, registry, internal I/O, expansion modules, callbacks).
//
// THE LINE PROTOCOL between this library and the controller (the stand-in in stubs/StandInController
// implements the other side; this comment is the one place the repository describes it).
//
// Framing
//   TCP, UTF-8 text, one message per line ending in \n (a trailing \r is ignored). A message is a list
//   of fields separated by TAB; inside a field backslash, TAB, LF and CR are written \\, \t, \n, \r.
//   Empty fields are allowed (split with limit -1).
//   Request  (client -> controller): <id>\t<COMMAND>\t<args...>, <id> a positive decimal counter per
//            connection.
//   Reply    (controller -> client): <id>\t<STATUS>\t<fields...>, exactly one per request, in order of
//            arrival. STATUS: OK (fields = result) | DENIED (login level too low; one field: reason)
//            | ERR (refused otherwise: read-only $ key, unknown command, bad argument; one field: reason).
//   Unsolicited (controller -> client): *\t<EVENT>\t<fields...>.
//
// Connection and login
//   First message on every connection: *\tHELLO\t<level>\t<model>. <level> = login level this connection
//   already holds (-1 none; a connection the controller dialled out itself holds 256); <model> = bare
//   model number: 310, 312, 314, 412 or 414.
//   ANON -> OK\t<level>: anonymous login level, -1 when anonymous login is off.
//   LOGIN\t<user>\t<password> -> OK\t<level> | DENIED\t<reason>. Empty user and password log in
//   anonymously when that is on. The granted level is kept for the connection.
//   Levels required (checked locally before posting, too): nothing for READ SUB LIST ANON MON ENUM MODSUB
//   MODUNSUB; >= 0 for MONITOR; >= 64 for RELAY BLOCK MODOUT; >= 128 for WRITE RMDIR RESETLATCH
//   CLEARCOUNT CLEARUSAGE REBOOT.
//
// Registry (keys case sensitive, no leading /, segments separated by /)
//   READ\t<k1>\t<k2>...  -> OK\t<v1>\t<v2>...  (a missing key reads as "").
//   SUB\t<k1>\t<k2>...   -> OK\t<v1>\t<v2>..., then *\tKEY\t<key>\t<value> whenever a subscribed key
//                           changes (by anyone, or by the controller itself), once per connection.
//   WRITE\t<k1>\t<v1>\t<k2>\t<v2>... -> OK. "" deletes a key. A key whose last segment starts with $:
//                           ERR\tread-only key <k> and nothing is written. Level < 128: DENIED.
//   LIST\t<path>         -> OK\t<entry>...: direct children of <path> ("" = root, no trailing /),
//                           sub-folders with a trailing / first, then key names, each sorted, relative.
//   RMDIR\t<path>        -> OK: removes every key under <path>/.
//
// Internal I/O
//   MONITOR\t1|0 -> OK: unsolicited monitor packets on/off for this connection; on sends the current
//   packet at once.
//   MON -> OK\t<inputs>\t<outputs>\t<counts>\t<alarms>; while MONITOR is on, after any change of an
//   input, output, counter or counter alarm: *\tMON\t<inputs>\t<outputs>\t<counts>\t<alarms>.
//     <inputs>/<outputs>: one char 0/1 per point, first = point 1 (a latched input reports 1 until
//     reset, while its Latching key is true; output 1 = closed); <counts>: counters, comma separated
//     decimal; <alarms>: one digit per input, bit 0 = counter alarm 1 active, bit 1 = counter alarm 2
//     active.
//   RELAY\t<ch>\topen|close|toggle -> OK (ch 1-based).
//   BLOCK\t<mask>\t<states>\t<ms> -> OK: each relay with its bit (bit 0 = relay 1) set in <mask> takes
//     that bit of <states>; <ms> > 0 makes it a pulse (back to the previous state after <ms> ms).
//   RESETLATCH\t<ch>, CLEARCOUNT\t<ch>, CLEARUSAGE\tin|out\t<ch> -> OK (the last sets $HourMeter "0.00").
//   Keys kept by the controller: IO/Inputs/din<n>/$HourMeter, IO/Outputs/rout<n>/$HourMeter (hours of
//   on-time, two decimals). Counter alarm k of input n is active when IO/Inputs/din<n>/Count/Alarm<k> is
//   "true" and the count >= Count/Limit<k>; Latching "true" latches an input on until RESETLATCH.
//   REBOOT -> OK, then the controller closes every connection, stops listening for about 3 s, updates
//   $BootTime and listens (or dials) again.
//
// Expansion modules (1-Wire): addresses are 16 upper-case hex digits, the family is the last two:
//   10/28 temperature, F9 3-channel dimmer, FA control panel, FB 4-relay, FC RTD, FD 10 V analog,
//   FE 4-20 mA analog; others unknown.
//   ENUM -> OK\t<addr1>\t<addr2>...
//   MODSUB\t<addr>... -> OK; then at once and after every change *\tMOD\t<addr>\t<ins>\t<outs> (comma
//     separated decimals, either may be empty): temperature ins = Celsius; F9 outs = 3 raw 0..65520;
//     FA nothing; FB outs = 4 relay states 0/1; FC ins = 4 Celsius (65535 = no sensor); FD/FE ins = 4
//     raw, outs = 2 raw (0..65520).
//   MODUNSUB\t<addr>... -> OK: no more MOD for them on this connection.
//   MODOUT\t<addr>\t<ch>\t<value>\t<ms> -> OK: output <ch> (1-based) to <value> (raw 0..65520 for
//     F9/FD/FE, 0/1 for FB), back to the previous value after <ms> ms when <ms> > 0. A percent p is
//     sent as p * 65520 / 100.
//
// Keys with a fixed meaning: Email/<p>/{ToAddress, CcAddress, BccAddress, Subject, Message, MessageFile,
// HtmlMessageFile, Attachments}; IO/Outputs/rout<n>/Slave = "" | <point> | <point>, <port>, <user>,
// <password>, <host>; run/slaving (the command line's ps lists slaveservice.jar when it was non-empty
// at the last boot).
//
// Command line (second port, plain text): "login: ", "password: " ("Login incorrect" on a wrong pair),
// prompt "<IpConfig/HostName> /> " after login and after each command; help, ps, reboot (asks
// "Reboot now? [Y/N] ", y/Y reboots as above), quit, else "Unknown command: <cmd>". Lines end in CR LF.
// What is typed is echoed (the password excepted; a line end as CR LF, an applied backspace as "\b \b").
//
// Port lookup (web, when the connection properties give port 0): HTTP GET /port on the codebase's host
// and port answers the protocol port as decimal text.
package JniorProtocol;

import JniorProtocol.Devices.Device;
import JniorProtocol.Devices.Jr310Externals;
import JniorProtocol.Devices.Jr310InternalInput;
import JniorProtocol.Devices.Jr310InternalOutput;
import JniorProtocol.Devices.Jr310Internals;
import JniorProtocol.Exceptions.CommandTimeoutException;
import JniorProtocol.Exceptions.NotLoggedInException;
import JniorProtocol.Exceptions.NotYetConnectedException;
import JniorProtocol.Helpers.Debug.Debug;
import JniorProtocol.Listeners.ConnectionListener;
import JniorProtocol.Listeners.EnumerationListener;
import JniorProtocol.Listeners.LoginListener;
import JniorProtocol.Listeners.ProtocolListener;
import JniorProtocol.Properties.ConnectionProperties;
import JniorProtocol.Properties.LoginProperties;
import JniorProtocol.Registry.Registry;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class JniorSession {
    // Receives the reply fields after the id ([0] = OK | DENIED | ERR), or null when the connection was
    // lost first. Called on the socket reader thread: it must not block.
    public interface Reply {
        void onReply(String[] fields);
    }

    private static final int TIMEOUT = 10000;
    private static final int DEFAULT_PORT = 9200;
    private static final int RETRY_PAUSE = 1000;
    private static final int SUCCESS = 0, ATTEMPT = 1, FAILED = 2, LOST = 3, QUERY = 4, QUERY_SUCCESS = 5;

    private final Registry m_registry;
    private final Jr310Internals m_internals;
    private final Jr310Externals m_externals;
    private final CopyOnWriteArrayList<ConnectionListener> m_connectionListeners = new CopyOnWriteArrayList<ConnectionListener>();
    private final CopyOnWriteArrayList<EnumerationListener> m_enumerationListeners = new CopyOnWriteArrayList<EnumerationListener>();
    private final CopyOnWriteArrayList<ProtocolListener> m_protocolListeners = new CopyOnWriteArrayList<ProtocolListener>();
    private final LinkedBlockingQueue<Runnable> m_callbacks = new LinkedBlockingQueue<Runnable>();

    private volatile ConnectionProperties m_props;
    private volatile LoginProperties m_login = new LoginProperties("", "", false);
    private volatile int m_level = -1;
    private volatile int m_direction = 0;
    private volatile int m_port;
    private volatile boolean m_display = false;
    private volatile boolean m_closing = false;
    private String m_codebase;

    // Connection state, guarded by m_lock.
    private final Object m_lock = new Object();
    private Socket m_socket;
    private Socket m_connecting;
    private Writer m_out;
    private volatile boolean m_connected = false;
    private CountDownLatch m_hello;
    private int m_nextId = 1;
    private final Map<Integer, Reply> m_pending = new HashMap<Integer, Reply>();

    // Protocol counts, guarded by m_counts; at most one notification per direction is queued.
    private final long[] m_counts = new long[4];
    private final AtomicBoolean m_sentQueued = new AtomicBoolean();
    private final AtomicBoolean m_readQueued = new AtomicBoolean();

    public JniorSession() {
        m_registry = new Registry(this);
        m_internals = new Jr310Internals(this);
        m_externals = new Jr310Externals(this);
        Thread callbacks = new Thread(new Runnable() {
            public void run() {
                while (true) {
                    Runnable r;
                    try {
                        r = m_callbacks.take();
                    } catch (InterruptedException e) {
                        return;
                    }
                    try {
                        r.run();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }
        }, "JniorSession callbacks");
        callbacks.setDaemon(true);
        callbacks.start();
    }

    public static String getVersion() {
        return "1.0 (stand-in)";
    }

    // Runs r on the session's single callback thread.
    public void dispatch(Runnable r) {
        m_callbacks.add(r);
    }

    public void addProtocolListener(ProtocolListener l) {
        m_protocolListeners.addIfAbsent(l);
    }

    public void addConnectionListener(ConnectionListener l) {
        m_connectionListeners.addIfAbsent(l);
    }

    public void addEnumerationListener(EnumerationListener l) {
        m_enumerationListeners.addIfAbsent(l);
    }

    public void setConnectionProperties(ConnectionProperties p) {
        m_props = p;
    }

    public ConnectionProperties getConnectionProperties() {
        return m_props;
    }

    // The properties take the level this connection holds.
    public void setLoginProperties(LoginProperties p) {
        p.setLoginLevel(m_level);
        m_login = p;
    }

    public LoginProperties getLoginProperties() {
        return m_login;
    }

    public void setCodebase(String codebase) {
        m_codebase = codebase;
    }

    public void setDisplayPackets(boolean display) {
        m_display = display;
    }

    public boolean isConnected() {
        return m_connected;
    }

    // 0 = opened by this program, 1 = handed over by a SessionServer.
    public int getDirection() {
        return m_direction;
    }

    public String getHost() {
        return m_props == null ? "" : m_props.getHostAddress();
    }

    public Registry getRegistryInstance() {
        return m_registry;
    }

    public Jr310Internals getInternalsInstance() {
        return m_internals;
    }

    public Jr310Externals getExternalsInstance() {
        return m_externals;
    }

    public Jr310InternalInput getInput(short channel) {
        return m_internals.getInput(channel);
    }

    public Jr310InternalOutput getOutput(short channel) {
        return m_internals.getOutput(channel);
    }

    // Connects with the retry rules of the connection properties; blocks until connected or given up.
    public void connect() {
        m_closing = false;
        int port = m_props.getPort();
        if (port == 0) {
            fire(QUERY, false, 0);
            port = queryPort();
            fire(QUERY_SUCCESS, false, port);
        }
        m_port = port;
        connectWithRetries(false);
    }

    // Asks the web server at the codebase for the protocol port; DEFAULT_PORT when that fails.
    private int queryPort() {
        try {
            URLConnection web = new URL(new URL(m_codebase), "/port").openConnection();
            web.setConnectTimeout(m_props.getRetryTimeout());
            web.setReadTimeout(TIMEOUT);
            BufferedReader in = new BufferedReader(new InputStreamReader(web.getInputStream(), StandardCharsets.UTF_8));
            try {
                return Integer.parseInt(in.readLine().trim());
            } finally {
                in.close();
            }
        } catch (IOException | RuntimeException e) {
            Debug.log("Port query at " + m_codebase + " failed (" + e + "), using port " + DEFAULT_PORT);
            return DEFAULT_PORT;
        }
    }

    private void connectWithRetries(boolean reconnect) {
        int left = m_props.getRetryCount() + 1;
        m_props.setRetriesLeft(m_props.getRetryCount());
        for (boolean retry = false; !m_closing; retry = true) {
            fire(ATTEMPT, retry, 0);
            Socket s = new Socket();
            synchronized (m_lock) {
                m_connecting = s;
            }
            boolean ok = false;
            try {
                s.connect(new InetSocketAddress(m_props.getHostAddress(), m_port), m_props.getRetryTimeout());
                ok = start(s, m_props.getRetryTimeout());
            } catch (IOException | IllegalArgumentException e) {
                Debug.log("Connection to " + m_props.getHostAddress() + ":" + m_port + " failed: " + e.getMessage());
                close(s);
            } finally {
                synchronized (m_lock) {
                    m_connecting = null;
                }
            }
            if (ok) {
                fire(SUCCESS, reconnect, 0);
                return;
            }
            if (m_closing) {
                return;
            }
            m_props.setRetriesLeft(--left);
            fire(FAILED, false, 0);
            if (left <= 0) {
                return;
            }
            try {
                Thread.sleep(RETRY_PAUSE);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    // Takes over a connection accepted by a SessionServer; true once its HELLO has arrived.
    boolean accept(Socket s) throws IOException {
        m_direction = 1;
        m_props = new ConnectionProperties(s.getInetAddress().getHostAddress(), 0);
        return start(s, TIMEOUT);
    }

    // Starts the reader on a connected socket and waits for the HELLO.
    private boolean start(final Socket s, int timeout) throws IOException {
        final CountDownLatch hello = new CountDownLatch(1);
        synchronized (m_lock) {
            m_socket = s;
            m_out = new BufferedWriter(new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8));
            m_hello = hello;
            m_level = -1;
        }
        Thread reader = new Thread(new Runnable() {
            public void run() {
                read(s, hello);
            }
        }, "JniorSession reader " + s.getInetAddress().getHostAddress());
        reader.setDaemon(true);
        reader.start();
        boolean received = false;
        try {
            received = hello.await(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        synchronized (m_lock) {
            if (received && m_socket == s) {
                m_connected = true;
                return true;
            }
        }
        Debug.log("No greeting from " + s.getInetAddress().getHostAddress());
        dropped(s);
        close(s);
        return false;
    }

    private void read(Socket s, CountDownLatch hello) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null) {
                if (m_display) {
                    System.out.println("<< " + line);
                }
                count(false, line);
                try {
                    handle(split(line), hello);
                } catch (RuntimeException e) {
                    Debug.log("Bad message from the controller: " + line + " (" + e + ")");
                }
            }
        } catch (IOException e) {
            // The connection is gone.
        }
        dropped(s);
    }

    private void handle(String[] f, CountDownLatch hello) {
        if (f[0].equals("*")) {
            if (f[1].equals("HELLO")) {
                m_level = Integer.parseInt(f[2].trim());
                m_login.setLoginLevel(m_level);
                m_internals.setModel(f[3]);
                hello.countDown();
            } else if (f[1].equals("MON")) {
                m_internals.onMonitorPacket(Arrays.copyOfRange(f, 2, 6));
            } else if (f[1].equals("MOD")) {
                m_externals.onModuleReading(Arrays.copyOfRange(f, 2, 5));
            } else if (f[1].equals("KEY")) {
                m_registry.onKeyUpdate(f[2], f[3]);
            }
            return;
        }
        Reply r;
        synchronized (m_lock) {
            r = m_pending.remove(Integer.valueOf(f[0]));
        }
        if (r != null) {
            r.onReply(Arrays.copyOfRange(f, 1, f.length));
        }
    }

    // Forgets a connection that ended; true if it had been established (then onConnectionLost fires,
    // and a session this program opened reconnects unless disconnect() was called).
    private boolean dropped(Socket s) {
        List<Reply> failed;
        boolean established;
        synchronized (m_lock) {
            if (m_socket != s) {
                return false;
            }
            established = m_connected;
            m_socket = null;
            m_out = null;
            m_connected = false;
            m_level = -1;
            m_hello.countDown();
            failed = new ArrayList<Reply>(m_pending.values());
            m_pending.clear();
        }
        close(s);
        for (Reply r : failed) {
            r.onReply(null);
        }
        if (!established) {
            return false;
        }
        m_registry.clearSubscriptions();
        boolean reconnect = !m_closing && m_direction == 0;
        fire(LOST, reconnect, 0);
        if (reconnect) {
            try {
                Thread.sleep(RETRY_PAUSE);
            } catch (InterruptedException e) {
                return true;
            }
            connectWithRetries(true);
        }
        return true;
    }

    public void disconnect() throws IOException {
        m_closing = true;
        Socket s;
        Socket connecting;
        synchronized (m_lock) {
            s = m_socket;
            connecting = m_connecting;
        }
        if (connecting != null) {
            connecting.close();
        }
        if (s == null || !dropped(s)) {
            fire(LOST, false, 0);
        }
    }

    private static void close(Socket s) {
        try {
            s.close();
        } catch (IOException e) {
            // already closed
        }
    }

    // Sends a request; the reply goes to reply (if not null). Returns the id.
    private int send(Reply reply, String... fields) throws NotYetConnectedException {
        Writer out;
        int id;
        synchronized (m_lock) {
            if (!m_connected) {
                throw new NotYetConnectedException("Not connected");
            }
            out = m_out;
            id = m_nextId++;
            if (reply != null) {
                m_pending.put(id, reply);
            }
        }
        StringBuilder line = new StringBuilder().append(id);
        for (String field : fields) {
            line.append('\t').append(escape(field));
        }
        try {
            synchronized (out) {
                out.write(line.append('\n').toString());
                out.flush();
            }
        } catch (IOException e) {
            synchronized (m_lock) {
                m_pending.remove(id);
            }
            throw new NotYetConnectedException("Connection lost: " + e.getMessage());
        }
        line.setLength(line.length() - 1);
        if (m_display) {
            System.out.println(">> " + line);
        }
        count(true, line.toString());
        return id;
    }

    public void requestAsync(Reply callback, String... fields) throws NotYetConnectedException {
        send(callback, fields);
    }

    public String[] request(String... fields) throws NotYetConnectedException, CommandTimeoutException {
        final String[][] reply = new String[1][];
        final CountDownLatch done = new CountDownLatch(1);
        int id = send(new Reply() {
            public void onReply(String[] f) {
                reply[0] = f;
                done.countDown();
            }
        }, fields);
        boolean answered = false;
        try {
            answered = done.await(TIMEOUT, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (!answered) {
            synchronized (m_lock) {
                m_pending.remove(id);
            }
            throw new CommandTimeoutException("No reply to " + fields[0]);
        }
        if (reply[0] == null) {
            throw new NotYetConnectedException("Connection lost");
        }
        return reply[0];
    }

    public String[] requestAuthorized(String... fields) throws NotYetConnectedException, CommandTimeoutException, NotLoggedInException {
        String[] r = request(fields);
        if (r[0].equals("DENIED")) {
            throw new NotLoggedInException(r.length > 1 ? r[1] : "Access denied");
        }
        return r;
    }

    public void post(final String... fields) throws NotYetConnectedException {
        send(new Reply() {
            public void onReply(String[] r) {
                if (r != null && !r[0].equals("OK")) {
                    Debug.log(fields[0] + " refused: " + Arrays.toString(r));
                }
            }
        }, fields);
    }

    public void requireLevel(int level) throws NotLoggedInException {
        if (m_level < level) {
            throw new NotLoggedInException("Login level " + level + " required, this connection holds " + m_level);
        }
    }

    public void login(final LoginProperties p, final LoginListener l) throws NotYetConnectedException {
        if (!m_connected) {
            throw new NotYetConnectedException("Not connected");
        }
        final EventObject evt = new EventObject(this);
        dispatch(new Runnable() {
            public void run() {
                l.onLoginSent(evt, p);
                boolean ok = false;
                try {
                    String[] r = request("LOGIN", p.getUsername(), p.getPassword());
                    if (r[0].equals("OK")) {
                        m_level = Integer.parseInt(r[1].trim());
                        p.setLoginLevel(m_level);
                        m_login = p;
                        ok = true;
                    }
                } catch (Exception e) {
                    Debug.log("Login failed: " + e);
                }
                if (ok) {
                    l.onLoginSuccess(evt, p);
                } else {
                    l.onLoginFailed(evt, p);
                }
            }
        });
    }

    public int getAnonymousStatus() throws CommandTimeoutException, NotYetConnectedException {
        String[] r = request("ANON");
        try {
            return r[0].equals("OK") ? Integer.parseInt(r[1].trim()) : -1;
        } catch (RuntimeException e) {
            return -1;
        }
    }

    public void setUnsolicitedMessages(boolean on) throws NotLoggedInException, NotYetConnectedException {
        requireLevel(0);
        post("MONITOR", on ? "1" : "0");
    }

    public void reboot() throws NotLoggedInException, NotYetConnectedException {
        requireLevel(128);
        post("REBOOT");
    }

    // Blocking ENUM; the devices go to the enumeration listeners.
    public void enumerate(int x) throws CommandTimeoutException, NotYetConnectedException {
        final Device[] devices = m_externals.enumerate();
        final EventObject evt = new EventObject(this);
        for (final EnumerationListener l : m_enumerationListeners) {
            dispatch(new Runnable() {
                public void run() {
                    l.enumerationReceived(evt, devices);
                }
            });
        }
    }

    private void fire(final int kind, final boolean flag, final int port) {
        final EventObject evt = new EventObject(this);
        for (final ConnectionListener l : m_connectionListeners) {
            dispatch(new Runnable() {
                public void run() {
                    switch (kind) {
                        case SUCCESS: l.onConnectionSuccess(evt, flag); break;
                        case ATTEMPT: l.onConnectionAttempt(evt, flag); break;
                        case FAILED: l.onConnectionFailed(evt); break;
                        case LOST: l.onConnectionLost(evt, flag); break;
                        case QUERY: l.onQueryForPortAttempt(evt); break;
                        default: l.onQueryForPortSuccess(evt, port); break;
                    }
                }
            });
        }
    }

    // Counts a line sent or read (with its line end) and tells the protocol listeners.
    private void count(final boolean sent, String line) {
        int i = sent ? 0 : 2;
        synchronized (m_counts) {
            m_counts[i]++;
            m_counts[i + 1] += line.getBytes(StandardCharsets.UTF_8).length + 1;
        }
        final AtomicBoolean queued = sent ? m_sentQueued : m_readQueued;
        if (m_protocolListeners.isEmpty() || !queued.compareAndSet(false, true)) {
            return;
        }
        final EventObject evt = new EventObject(this);
        dispatch(new Runnable() {
            public void run() {
                queued.set(false);
                int n;
                long bytes;
                synchronized (m_counts) {
                    n = (int) m_counts[sent ? 0 : 2];
                    bytes = m_counts[sent ? 1 : 3];
                }
                for (ProtocolListener l : m_protocolListeners) {
                    if (sent) {
                        l.onBytesSent(evt, n, bytes);
                    } else {
                        l.onBytesRead(evt, n, bytes);
                    }
                }
            }
        });
    }

    static String escape(String s) {
        StringBuilder b = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '\\': b.append("\\\\"); break;
                case '\t': b.append("\\t"); break;
                case '\n': b.append("\\n"); break;
                case '\r': b.append("\\r"); break;
                default: b.append(c);
            }
        }
        return b.toString();
    }

    static String[] split(String line) {
        String[] f = line.split("\t", -1);
        for (int i = 0; i < f.length; i++) {
            if (f[i].indexOf('\\') < 0) {
                continue;
            }
            StringBuilder b = new StringBuilder();
            for (int j = 0; j < f[i].length(); j++) {
                char c = f[i].charAt(j);
                if (c == '\\' && j + 1 < f[i].length()) {
                    c = f[i].charAt(++j);
                    c = c == 't' ? '\t' : c == 'n' ? '\n' : c == 'r' ? '\r' : c;
                }
                b.append(c);
            }
            f[i] = b.toString();
        }
        return f;
    }
}
