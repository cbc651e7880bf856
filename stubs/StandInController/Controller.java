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

    final int m_anonLevel;
    private final String m_model;
    private final boolean m_help;
    private String m_dialHost;
    private int m_port = 9200, m_telnetPort = 23, m_dialPort, m_webPort = -1;
    private State m_state;
    private ServerSocket m_protocolServer, m_telnetServer, m_webServer;
    private volatile boolean m_running;
    private volatile int m_generation;
    private boolean m_rebooting;
    final List<Socket> m_telnetSockets = new CopyOnWriteArrayList<Socket>();

    public static void main(String[] args) throws IOException {
        Controller controller;
        try {
            controller = new Controller(args);
        } catch (IllegalArgumentException e) {
            System.err.println(e.getMessage());
            System.err.println(usage());
            System.exit(2);
            return;
        }
        if (controller.m_help) {
            System.out.println(usage());
            return;
        }
        controller.start();
        System.out.println("Stand-in controller, model " + controller.m_model + ", "
                + (controller.m_dialHost == null ? "protocol port " + controller.getPort()
                        : "dialling " + controller.m_dialHost + ":" + controller.m_dialPort)
                + ", command line port " + controller.getTelnetPort()
                + (controller.m_webServer == null ? "" : ", web port " + controller.m_webServer.getLocalPort())
                + ". Type help.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            String reply = controller.command(line);
            if (!reply.isEmpty()) {
                System.out.println(reply);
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
        for (String[] account : ACCOUNTS) {
            if (account[0].equals(user) && account[1].equals(password)) {
                return Integer.parseInt(account[2]);
            }
        }
        return -1;
    }

    public Controller(String[] args) {
        String model = "310";
        int anonymousLevel = -1;
        boolean help = false;
        for (int i = 0; i < args.length; i++) {
            String option = args[i];
            if (option.equals("--help")) {
                help = true;
                continue;
            }
            if (i + 1 >= args.length) {
                throw new IllegalArgumentException("missing value for " + option);
            }
            String value = args[++i];
            if (option.equals("--port")) {
                m_port = Integer.parseInt(value);
            } else if (option.equals("--telnet")) {
                m_telnetPort = Integer.parseInt(value);
            } else if (option.equals("--model") && Arrays.asList("310", "312", "314", "412", "414").contains(value)) {
                model = value;
            } else if (option.equals("--web")) {
                m_webPort = Integer.parseInt(value);
            } else if (option.equals("--anonymous")) {
                anonymousLevel = Integer.parseInt(value);
            } else if (option.equals("--dial") && value.lastIndexOf(':') > 0) {
                m_dialHost = value.substring(0, value.lastIndexOf(':'));
                m_dialPort = Integer.parseInt(value.substring(value.lastIndexOf(':') + 1));
            } else {
                throw new IllegalArgumentException("bad option: " + option + " " + value);
            }
        }
        m_model = model;
        m_anonLevel = anonymousLevel;
        m_help = help;
    }

    public synchronized void start() throws IOException {
        m_state = new State(m_model);
        m_running = true;
        m_state.boot();
        listen();
    }

    public int getPort() {
        return m_port;
    }

    public int getTelnetPort() {
        return m_telnetPort;
    }

    public void stop() {
        synchronized (this) {
            m_running = false;
        }
        closeAll(true);
        if (m_state != null) {
            m_state.shutdown();
        }
    }

    private static ServerSocket bind(int port) throws IOException {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        return server;
    }

    private static void daemon(Runnable task, String name) {
        Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        thread.start();
    }

    private static void quietClose(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
            // closed anyway
        }
    }

    private synchronized void listen() throws IOException {
        final int generation = m_generation;
        m_telnetServer = bind(m_telnetPort);
        m_telnetPort = m_telnetServer.getLocalPort();
        if (m_dialHost == null) {
            try {
                m_protocolServer = bind(m_port);
                m_webServer = m_webPort < 0 ? null : bind(m_webPort);
            } catch (IOException e) {
                quietClose(m_telnetServer);
                quietClose(m_protocolServer);
                throw e;
            }
            m_port = m_protocolServer.getLocalPort();
            acceptLoop(m_protocolServer, PROTOCOL);
            if (m_webServer != null) {
                acceptLoop(m_webServer, WEB);
            }
        } else {
            daemon(new Runnable() {
                public void run() {
                    dialLoop(generation);
                }
            }, "stand-in dial");
        }
        acceptLoop(m_telnetServer, COMMAND_LINE);
    }

    // A socket accepted once a reboot has begun is closed at once.
    private void acceptLoop(final ServerSocket server, final int kind) {
        daemon(new Runnable() {
            public void run() {
                try {
                    while (true) {
                        Socket socket = server.accept();
                        synchronized (Controller.this) {
                            if (m_rebooting) {
                                quietClose(socket);
                                continue;
                            }
                        }
                        if (kind == COMMAND_LINE) {
                            m_telnetSockets.add(socket);
                            new CommandLine(Controller.this, m_state, socket).startThread();
                        } else if (kind == WEB) {
                            answerPortLookup(socket);
                        } else {
                            new ProtocolConnection(Controller.this, m_state, socket, -1).startThread();
                        }
                    }
                } catch (IOException e) {
                    // listening socket closed
                }
            }
        }, "stand-in " + new String[] {"protocol", "command line", "web"}[kind] + " accept");
    }

    // Answers GET /port with the protocol port as decimal text; any other request is not found.
    private void answerPortLookup(Socket socket) {
        try {
            socket.setSoTimeout(5000);
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            String request = in.readLine();
            for (String header = request; header != null && !header.isEmpty(); header = in.readLine()) {
                // read the rest of the request head
            }
            boolean found = request != null && request.startsWith("GET /port ");
            String body = found ? m_port + "\n" : "Not found\n";
            OutputStream out = socket.getOutputStream();
            out.write(("HTTP/1.0 " + (found ? "200 OK" : "404 Not Found") + "\r\nContent-Type: text/plain\r\n"
                    + "Content-Length: " + body.length() + "\r\n\r\n" + body).getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
        } catch (IOException e) {
            // that client is gone
        } finally {
            quietClose(socket);
        }
    }

    // Connects out to the waiting program and serves that connection; again 2 s after it fails or drops.
    private void dialLoop(int generation) {
        while (m_running && generation == m_generation) {
            Socket socket = new Socket();
            try {
                socket.connect(new InetSocketAddress(m_dialHost, m_dialPort), 2000);
                new ProtocolConnection(this, m_state, socket, 256).run();
            } catch (IOException e) {
                // not there (yet)
            } finally {
                quietClose(socket);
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
            m_generation++;
            quietClose(m_protocolServer);
            quietClose(m_telnetServer);
            quietClose(m_webServer);
        }
        if (m_state != null) {
            for (ProtocolConnection connection : m_state.m_connections) {
                if (force) {
                    connection.kill();
                } else {
                    connection.close();
                }
            }
        }
        for (Socket socket : m_telnetSockets) {
            quietClose(socket);
        }
    }

    // Drops every connection and the listening sockets, waits 3 s, then boots and listens (or dials) again.
    void reboot() {
        synchronized (this) {
            if (m_rebooting || !m_running) {
                return;
            }
            m_rebooting = true;
        }
        daemon(new Runnable() {
            public void run() {
                closeAll(false);
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    return;
                }
                for (ProtocolConnection connection : m_state.m_connections) {
                    connection.kill();
                }
                synchronized (Controller.this) {
                    m_rebooting = false;
                    if (!m_running) {
                        return;
                    }
                    m_state.boot();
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
        String[] words = line.trim().split("\\s+");
        try {
            if (words[0].equals("input") && words.length == 3 && (words[2].equals("0") || words[2].equals("1"))) {
                int input = Integer.parseInt(words[1]);
                if (input < 1 || input > m_state.m_inputs) {
                    return "no input " + input + " (this model has inputs 1-" + m_state.m_inputs + ")";
                }
                m_state.setInput(input, words[2].equals("1"));
                return "input " + input + " = " + words[2];
            } else if (words[0].equals("module") && words.length == 4) {
                m_state.setModuleInput(words[1], Integer.parseInt(words[2]), Double.parseDouble(words[3]));
                return "module " + words[1].toUpperCase() + " input " + words[2] + " = " + words[3];
            } else if (words[0].equals("help")) {
                StringBuilder text = new StringBuilder("Commands:\n"
                        + "  input <n> 0|1                      set input n (1-" + m_state.m_inputs + ") off or on\n"
                        + "  module <address> <channel> <value> set a module input (Celsius; FD/FE raw 0..65520)\n"
                        + "  help                               this text\n"
                        + "Modules:");
                for (State.Module module : m_state.m_modules.values()) {
                    text.append("\n  ").append(module.m_address).append("  ").append(module.m_ins.length)
                            .append(" in, ").append(module.m_outs.length).append(" out");
                }
                return text.toString();
            } else if (words[0].isEmpty()) {
                return "";
            }
            return "Unknown command: " + line.trim() + " (type help)";
        } catch (IllegalArgumentException e) {
            return "error: " + e.getMessage();
        }
    }
}
