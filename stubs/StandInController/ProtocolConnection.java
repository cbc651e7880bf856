// Stand-in for the networked I/O controller device, used to run and test the program: one connection of
// the line protocol (see stubs/JniorProtocol/JniorSession.java), with a reader and a writer thread.
package StandInController;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

final class ProtocolConnection implements Runnable {
    private static final String CLOSE = new String("close");

    final Set<String> subs = Collections.synchronizedSet(new HashSet<String>());
    final Set<String> modSubs = Collections.synchronizedSet(new HashSet<String>());
    volatile boolean monitor;

    private final Controller ctl;
    private final State st;
    private final Socket sock;
    private int level;
    private final LinkedBlockingQueue<String> queue = new LinkedBlockingQueue<String>();

    ProtocolConnection(Controller ctl, State st, Socket sock, int level) {
        this.ctl = ctl;
        this.st = st;
        this.sock = sock;
        this.level = level;
    }

    void startThread() {
        Thread t = new Thread(this, "stand-in connection " + sock.getRemoteSocketAddress());
        t.setDaemon(true);
        t.start();
    }

    // Queues one message; the writer thread sends it.
    void send(String... fields) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < fields.length; i++) {
            b.append(i == 0 ? "" : "\t").append(escape(fields[i]));
        }
        queue.add(b.toString());
    }

    // Closes after everything queued so far has been sent.
    void close() {
        queue.add(CLOSE);
    }

    void kill() {
        try {
            sock.close();
        } catch (IOException e) {
            // closed anyway
        }
    }

    static String escape(String s) {
        return s.replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n").replace("\r", "\\r");
    }

    static String unescape(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                char n = s.charAt(++i);
                c = n == 't' ? '\t' : n == 'n' ? '\n' : n == 'r' ? '\r' : n;
            }
            b.append(c);
        }
        return b.toString();
    }

    public void run() {
        Thread writer = new Thread(new Runnable() {
            public void run() {
                writeLoop();
            }
        }, "stand-in writer");
        writer.setDaemon(true);
        writer.start();
        synchronized (st) {
            send("*", "HELLO", Integer.toString(level), st.model);
            st.conns.add(this);
        }
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(sock.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null) {
                handle(line);
            }
        } catch (IOException e) {
            // connection gone
        } finally {
            st.conns.remove(this);
            close();
        }
    }

    private void writeLoop() {
        try {
            OutputStream out = sock.getOutputStream();
            while (true) {
                String m = queue.take();
                if (m == CLOSE) {
                    break;
                }
                out.write((m + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (IOException e) {
            // connection gone
        } catch (InterruptedException e) {
            // stop
        }
        kill();
    }

    private static int required(String cmd) {
        if (cmd.equals("MONITOR")) {
            return 0;
        }
        if (cmd.equals("RELAY") || cmd.equals("BLOCK") || cmd.equals("MODOUT")) {
            return 64;
        }
        if (Arrays.asList("WRITE", "RMDIR", "RESETLATCH", "CLEARCOUNT", "CLEARUSAGE", "REBOOT").contains(cmd)) {
            return 128;
        }
        return Integer.MIN_VALUE;
    }

    private void handle(String line) {
        String[] f = line.split("\t", -1);
        for (int i = 0; i < f.length; i++) {
            f[i] = unescape(f[i]);
        }
        String id = f[0];
        if (f.length < 2) {
            send(id, "ERR", "missing command");
            return;
        }
        String cmd = f[1];
        String[] a = Arrays.copyOfRange(f, 2, f.length);
        synchronized (st) {
            if (level < required(cmd)) {
                send(id, "DENIED", "requires login level " + required(cmd));
                return;
            }
            String[] r;
            try {
                r = execute(cmd, a);
            } catch (RuntimeException e) {
                // bad numbers, channels out of range, missing arguments
                r = new String[] {"ERR", "bad argument: " + e.getMessage()};
            }
            String[] reply = new String[r.length + 1];
            reply[0] = id;
            System.arraycopy(r, 0, reply, 1, r.length);
            send(reply);
            if (cmd.equals("MODSUB") && r[0].equals("OK")) {
                for (String addr : a) {
                    send(st.modPacket(st.module(addr)));
                }
            }
        }
        if (cmd.equals("REBOOT")) {
            ctl.reboot();
        }
    }

    private static String[] ok(List<String> fields) {
        fields.add(0, "OK");
        return fields.toArray(new String[0]);
    }

    private String[] execute(String cmd, String[] a) {
        if (cmd.equals("ANON")) {
            return new String[] {"OK", Integer.toString(ctl.anonLevel)};
        } else if (cmd.equals("LOGIN")) {
            boolean anon = a[0].isEmpty() && a[1].isEmpty();
            int l = anon ? ctl.anonLevel : Controller.accountLevel(a[0], a[1]);
            if (l < 0) {
                return new String[] {"DENIED", anon ? "anonymous login is off" : "login incorrect"};
            }
            level = l;
            return new String[] {"OK", Integer.toString(l)};
        } else if (cmd.equals("READ") || cmd.equals("SUB")) {
            String[] r = new String[a.length + 1];
            r[0] = "OK";
            for (int i = 0; i < a.length; i++) {
                r[i + 1] = st.get(a[i]);
                if (cmd.equals("SUB")) {
                    subs.add(a[i]);
                }
            }
            return r;
        } else if (cmd.equals("WRITE")) {
            String err = st.write(a);
            return err == null ? new String[] {"OK"} : new String[] {"ERR", err};
        } else if (cmd.equals("LIST")) {
            return ok(st.list(a[0]));
        } else if (cmd.equals("RMDIR")) {
            st.rmdir(a[0]);
        } else if (cmd.equals("MONITOR")) {
            monitor = a[0].equals("1");
        } else if (cmd.equals("MON")) {
            return ("OK\t" + st.monPacket()).split("\t", -1);
        } else if (cmd.equals("RELAY")) {
            st.relay(Integer.parseInt(a[0]), a[1]);
        } else if (cmd.equals("BLOCK")) {
            st.block(Long.parseLong(a[0]), Long.parseLong(a[1]), Long.parseLong(a[2]));
        } else if (cmd.equals("RESETLATCH")) {
            st.resetLatch(Integer.parseInt(a[0]));
        } else if (cmd.equals("CLEARCOUNT")) {
            st.clearCount(Integer.parseInt(a[0]));
        } else if (cmd.equals("CLEARUSAGE")) {
            st.clearUsage(a[0], Integer.parseInt(a[1]));
        } else if (cmd.equals("REBOOT")) {
            return new String[] {"OK"};
        } else if (cmd.equals("ENUM")) {
            return ok(new java.util.ArrayList<String>(st.modules.keySet()));
        } else if (cmd.equals("MODSUB") || cmd.equals("MODUNSUB")) {
            for (String addr : a) {
                st.module(addr);
            }
            for (String addr : a) {
                if (cmd.equals("MODSUB")) {
                    modSubs.add(addr.toUpperCase());
                } else {
                    modSubs.remove(addr.toUpperCase());
                }
            }
        } else if (cmd.equals("MODOUT")) {
            st.setModuleOutput(a[0], Integer.parseInt(a[1]), Integer.parseInt(a[2]), Long.parseLong(a[3]));
        } else {
            return new String[] {"ERR", "unknown command " + cmd};
        }
        return new String[] {"OK"};
    }
}
