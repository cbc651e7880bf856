// Stand-in for the networked I/O controller device, used to run and test the program: options, accounts,
// the listening (or dialling) sockets, the web port's answer to the port lookup, reboot, and its own
// terminal for driving the inputs by hand.
package StandInController;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Controller {
    private static final String[][] ACCOUNTS = {{"admin", "admin", "256"}, {"user", "user", "64"}};
    private static final int PROTOCOL = 0, COMMAND_LINE = 1, WEB = 2;

    final int anonLevel;
    private final String model;
    private final boolean help;
    private String dialHost;
    private int port = 9200, telnetPort = 23, dialPort, webPort = -1;
    private State st;
    private ServerSocket protoServer, telnetServer, webServer;
    private volatile boolean running;
    private volatile int generation;
    private boolean rebooting;
    final List<Socket> telnetSockets = new CopyOnWriteArrayList<Socket>();

    public static void main(String[] args) throws IOException {
        Controller c;
        try {
            c = new Controller(args);
        } catch (IllegalArgumentException e) {
            System.err.println(e.getMessage());
            System.err.println(usage());
            System.exit(2);
            return;
        }
        if (c.help) {
            System.out.println(usage());
            return;
        }
        c.start();
        System.out.println("Stand-in controller, model " + c.model + ", "
                + (c.dialHost == null ? "protocol port " + c.getPort() : "dialling " + c.dialHost + ":" + c.dialPort)
                + ", command line port " + c.getTelnetPort()
                + (c.webServer == null ? "" : ", web port " + c.webServer.getLocalPort()) + ". Type help.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            String r = c.command(line);
            if (!r.isEmpty()) {
                System.out.println(r);
            }
        }
        while (true) {
            // standard input closed (e.g. started in the background): keep serving
            try {
                Thread.sleep(Long.MAX_VALUE);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    static String usage() {
        return "Options:\n"
                + "  --port N          protocol port (default 9200, 0 = any free port)\n"
                + "  --telnet N        command line port (default 23, 0 = any free port)\n"
                + "  --model M         310, 312, 314, 412 or 414 (default 310)\n"
                + "  --anonymous L     allow anonymous login at level L (default: off)\n"
                + "  --web N           web port answering the program's port lookup (default: off)\n"
                + "  --dial HOST:PORT  connect out to a waiting program instead of listening on --port\n"
                + "  --help            this text\n"
                + "Accounts: admin / admin (level 256), user / user (level 64)";
    }

    static int accountLevel(String user, String password) {
        for (String[] a : ACCOUNTS) {
            if (a[0].equals(user) && a[1].equals(password)) {
                return Integer.parseInt(a[2]);
            }
        }
        return -1;
    }

    public Controller(String[] args) {
        String m = "310";
        int anon = -1;
        boolean h = false;
        for (int i = 0; i < args.length; i++) {
            String o = args[i];
            if (o.equals("--help")) {
                h = true;
                continue;
            }
            if (i + 1 >= args.length) {
                throw new IllegalArgumentException("missing value for " + o);
            }
            String v = args[++i];
            if (o.equals("--port")) {
                port = Integer.parseInt(v);
            } else if (o.equals("--telnet")) {
                telnetPort = Integer.parseInt(v);
            } else if (o.equals("--model") && Arrays.asList("310", "312", "314", "412", "414").contains(v)) {
                m = v;
            } else if (o.equals("--web")) {
                webPort = Integer.parseInt(v);
            } else if (o.equals("--anonymous")) {
                anon = Integer.parseInt(v);
            } else if (o.equals("--dial") && v.lastIndexOf(':') > 0) {
                dialHost = v.substring(0, v.lastIndexOf(':'));
                dialPort = Integer.parseInt(v.substring(v.lastIndexOf(':') + 1));
            } else {
                throw new IllegalArgumentException("bad option: " + o + " " + v);
            }
        }
        model = m;
        anonLevel = anon;
        help = h;
    }

    public synchronized void start() throws IOException {
        st = new State(model);
        running = true;
        st.boot();
        listen();
    }

    public int getPort() {
        return port;
    }

    public int getTelnetPort() {
        return telnetPort;
    }

    public void stop() {
        synchronized (this) {
            running = false;
        }
        closeAll(true);
        if (st != null) {
            st.shutdown();
        }
    }

    private static ServerSocket bind(int p) throws IOException {
        ServerSocket s = new ServerSocket();
        s.setReuseAddress(true);
        s.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), p));
        return s;
    }

    private static void daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    private static void quietClose(Closeable c) {
        try {
            if (c != null) {
                c.close();
            }
        } catch (IOException e) {
            // closed anyway
        }
    }

    private synchronized void listen() throws IOException {
        final int g = generation;
        telnetServer = bind(telnetPort);
        telnetPort = telnetServer.getLocalPort();
        if (dialHost == null) {
            try {
                protoServer = bind(port);
                webServer = webPort < 0 ? null : bind(webPort);
            } catch (IOException e) {
                quietClose(telnetServer);
                quietClose(protoServer);
                throw e;
            }
            port = protoServer.getLocalPort();
            acceptLoop(protoServer, PROTOCOL);
            if (webServer != null) {
                acceptLoop(webServer, WEB);
            }
        } else {
            daemon(new Runnable() {
                public void run() {
                    dialLoop(g);
                }
            }, "stand-in dial");
        }
        acceptLoop(telnetServer, COMMAND_LINE);
    }

    // A socket accepted once a reboot has begun is closed at once.
    private void acceptLoop(final ServerSocket ss, final int kind) {
        daemon(new Runnable() {
            public void run() {
                try {
                    while (true) {
                        Socket s = ss.accept();
                        synchronized (Controller.this) {
                            if (rebooting) {
                                quietClose(s);
                                continue;
                            }
                        }
                        if (kind == COMMAND_LINE) {
                            telnetSockets.add(s);
                            new CommandLine(Controller.this, st, s).startThread();
                        } else if (kind == WEB) {
                            answerPortLookup(s);
                        } else {
                            new ProtocolConnection(Controller.this, st, s, -1).startThread();
                        }
                    }
                } catch (IOException e) {
                    // listening socket closed
                }
            }
        }, "stand-in " + new String[] {"protocol", "command line", "web"}[kind] + " accept");
    }

    // Answers GET /port with the protocol port as decimal text; any other request is not found.
    private void answerPortLookup(Socket s) {
        try {
            s.setSoTimeout(5000);
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            String request = in.readLine();
            for (String header = request; header != null && !header.isEmpty(); header = in.readLine()) {
                // read the rest of the request head
            }
            boolean found = request != null && request.startsWith("GET /port ");
            String body = found ? port + "\n" : "Not found\n";
            OutputStream out = s.getOutputStream();
            out.write(("HTTP/1.0 " + (found ? "200 OK" : "404 Not Found") + "\r\nContent-Type: text/plain\r\n"
                    + "Content-Length: " + body.length() + "\r\n\r\n" + body).getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
        } catch (IOException e) {
            // that client is gone
        } finally {
            quietClose(s);
        }
    }

    // Connects out to the waiting program and serves that connection; again 2 s after it fails or drops.
    private void dialLoop(int g) {
        while (running && g == generation) {
            Socket s = new Socket();
            try {
                s.connect(new InetSocketAddress(dialHost, dialPort), 2000);
                new ProtocolConnection(this, st, s, 256).run();
            } catch (IOException e) {
                // not there (yet)
            } finally {
                quietClose(s);
            }
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void closeAll(boolean force) {
        synchronized (this) {
            generation++;
            quietClose(protoServer);
            quietClose(telnetServer);
            quietClose(webServer);
        }
        if (st != null) {
            for (ProtocolConnection c : st.conns) {
                if (force) {
                    c.kill();
                } else {
                    c.close();
                }
            }
        }
        for (Socket s : telnetSockets) {
            quietClose(s);
        }
    }

    // Drops every connection and the listening sockets, waits 3 s, then boots and listens (or dials) again.
    void reboot() {
        synchronized (this) {
            if (rebooting || !running) {
                return;
            }
            rebooting = true;
        }
        daemon(new Runnable() {
            public void run() {
                closeAll(false);
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    return;
                }
                for (ProtocolConnection c : st.conns) {
                    c.kill();
                }
                synchronized (Controller.this) {
                    rebooting = false;
                    if (!running) {
                        return;
                    }
                    st.boot();
                    try {
                        listen();
                    } catch (IOException e) {
                        System.err.println("Stand-in controller: cannot listen again after reboot: " + e);
                    }
                }
            }
        }, "stand-in reboot");
    }

    // One line of the stand-in's own terminal.
    public String command(String line) {
        String[] w = line.trim().split("\\s+");
        try {
            if (w[0].equals("input") && w.length == 3 && (w[2].equals("0") || w[2].equals("1"))) {
                int n = Integer.parseInt(w[1]);
                if (n < 1 || n > st.inputs) {
                    return "no input " + n + " (this model has inputs 1-" + st.inputs + ")";
                }
                st.setInput(n, w[2].equals("1"));
                return "input " + n + " = " + w[2];
            } else if (w[0].equals("module") && w.length == 4) {
                st.setModuleInput(w[1], Integer.parseInt(w[2]), Double.parseDouble(w[3]));
                return "module " + w[1].toUpperCase() + " input " + w[2] + " = " + w[3];
            } else if (w[0].equals("help")) {
                StringBuilder b = new StringBuilder("Commands:\n"
                        + "  input <n> 0|1                      set input n (1-" + st.inputs + ") off or on\n"
                        + "  module <address> <channel> <value> set a module input (Celsius; FD/FE raw 0..65520)\n"
                        + "  help                               this text\n"
                        + "Modules:");
                for (State.Module m : st.modules.values()) {
                    b.append("\n  ").append(m.addr).append("  ").append(m.ins.length).append(" in, ")
                            .append(m.outs.length).append(" out");
                }
                return b.toString();
            } else if (w[0].isEmpty()) {
                return "";
            }
            return "Unknown command: " + line.trim() + " (type help)";
        } catch (IllegalArgumentException e) {
            return "error: " + e.getMessage();
        }
    }
}
