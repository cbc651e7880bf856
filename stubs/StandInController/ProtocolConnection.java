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

    final Set<String> m_subscriptions = Collections.synchronizedSet(new HashSet<String>());
    final Set<String> m_moduleSubscriptions = Collections.synchronizedSet(new HashSet<String>());
    volatile boolean m_monitor;

    private final Controller m_controller;
    private final State m_state;
    private final Socket m_socket;
    private int m_level;
    private final LinkedBlockingQueue<String> m_queue = new LinkedBlockingQueue<String>();

    ProtocolConnection(Controller controller, State state, Socket socket, int level) {
        m_controller = controller;
        m_state = state;
        m_socket = socket;
        m_level = level;
    }

    void startThread() {
        Thread thread = new Thread(this, "stand-in connection " + m_socket.getRemoteSocketAddress());
        thread.setDaemon(true);
        thread.start();
    }

    // Queues one message; the writer thread sends it.
    void send(String... fields) {
        StringBuilder message = new StringBuilder();
        for (int i = 0; i < fields.length; i++) {
            message.append(i == 0 ? "" : "\t").append(escape(fields[i]));
        }
        m_queue.add(message.toString());
    }

    // Closes after everything queued so far has been sent.
    void close() {
        m_queue.add(CLOSE);
    }

    void kill() {
        try {
            m_socket.close();
        } catch (IOException e) {
            // closed anyway
        }
    }

    static String escape(String text) {
        return text.replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n").replace("\r", "\\r");
    }

    static String unescape(String text) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char character = text.charAt(i);
            if (character == '\\' && i + 1 < text.length()) {
                char escaped = text.charAt(++i);
                character = escaped == 't' ? '\t' : escaped == 'n' ? '\n' : escaped == 'r' ? '\r' : escaped;
            }
            result.append(character);
        }
        return result.toString();
    }

    public void run() {
        Thread writer = new Thread(new Runnable() {
            public void run() {
                writeLoop();
            }
        }, "stand-in writer");
        writer.setDaemon(true);
        writer.start();
        synchronized (m_state) {
            send("*", "HELLO", Integer.toString(m_level), m_state.m_model);
            m_state.m_connections.add(this);
        }
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(m_socket.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null) {
                handle(line);
            }
        } catch (IOException e) {
            // connection gone
        } finally {
            m_state.m_connections.remove(this);
            close();
        }
    }

    private void writeLoop() {
        try {
            OutputStream out = m_socket.getOutputStream();
            while (true) {
                String message = m_queue.take();
                if (message == CLOSE) {
                    break;
                }
                out.write((message + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (IOException e) {
            // connection gone
        } catch (InterruptedException e) {
            // stop
        }
        kill();
    }

    private static int required(String command) {
        if (command.equals("MONITOR")) {
            return 0;
        }
        if (command.equals("RELAY") || command.equals("BLOCK") || command.equals("MODOUT")) {
            return 64;
        }
        if (Arrays.asList("WRITE", "RMDIR", "RESETLATCH", "CLEARCOUNT", "CLEARUSAGE", "REBOOT").contains(command)) {
            return 128;
        }
        return Integer.MIN_VALUE;
    }

    private void handle(String line) {
        String[] fields = line.split("\t", -1);
        for (int i = 0; i < fields.length; i++) {
            fields[i] = unescape(fields[i]);
        }
        String id = fields[0];
        if (fields.length < 2) {
            send(id, "ERR", "missing command");
            return;
        }
        String command = fields[1];
        String[] arguments = Arrays.copyOfRange(fields, 2, fields.length);
        synchronized (m_state) {
            if (m_level < required(command)) {
                send(id, "DENIED", "requires login level " + required(command));
                return;
            }
            String[] result;
            try {
                result = execute(command, arguments);
            } catch (RuntimeException e) {
                // bad numbers, channels out of range, missing arguments
                result = new String[] {"ERR", "bad argument: " + e.getMessage()};
            }
            String[] reply = new String[result.length + 1];
            reply[0] = id;
            System.arraycopy(result, 0, reply, 1, result.length);
            send(reply);
            if (command.equals("MODSUB") && result[0].equals("OK")) {
                for (String address : arguments) {
                    send(m_state.modPacket(m_state.module(address)));
                }
            }
        }
        if (command.equals("REBOOT")) {
            m_controller.reboot();
        }
    }

    private static String[] ok(List<String> fields) {
        fields.add(0, "OK");
        return fields.toArray(new String[0]);
    }

    private String[] execute(String command, String[] arguments) {
        if (command.equals("ANON")) {
            return new String[] {"OK", Integer.toString(m_controller.m_anonLevel)};
        } else if (command.equals("LOGIN")) {
            boolean anonymous = arguments[0].isEmpty() && arguments[1].isEmpty();
            int level = anonymous ? m_controller.m_anonLevel : Controller.accountLevel(arguments[0], arguments[1]);
            if (level < 0) {
                return new String[] {"DENIED", anonymous ? "anonymous login is off" : "login incorrect"};
            }
            m_level = level;
            return new String[] {"OK", Integer.toString(level)};
        } else if (command.equals("READ") || command.equals("SUB")) {
            String[] reply = new String[arguments.length + 1];
            reply[0] = "OK";
            for (int i = 0; i < arguments.length; i++) {
                reply[i + 1] = m_state.get(arguments[i]);
                if (command.equals("SUB")) {
                    m_subscriptions.add(arguments[i]);
                }
            }
            return reply;
        } else if (command.equals("WRITE")) {
            String error = m_state.write(arguments);
            return error == null ? new String[] {"OK"} : new String[] {"ERR", error};
        } else if (command.equals("LIST")) {
            return ok(m_state.list(arguments[0]));
        } else if (command.equals("RMDIR")) {
            m_state.rmdir(arguments[0]);
        } else if (command.equals("MONITOR")) {
            m_monitor = arguments[0].equals("1");
            if (m_monitor) {
                send(("*\tMON\t" + m_state.monPacket()).split("\t", -1));
            }
        } else if (command.equals("MON")) {
            return ("OK\t" + m_state.monPacket()).split("\t", -1);
        } else if (command.equals("RELAY")) {
            m_state.relay(Integer.parseInt(arguments[0]), arguments[1]);
        } else if (command.equals("BLOCK")) {
            m_state.block(Long.parseLong(arguments[0]), Long.parseLong(arguments[1]), Long.parseLong(arguments[2]));
        } else if (command.equals("RESETLATCH")) {
            m_state.resetLatch(Integer.parseInt(arguments[0]));
        } else if (command.equals("CLEARCOUNT")) {
            m_state.clearCount(Integer.parseInt(arguments[0]));
        } else if (command.equals("CLEARUSAGE")) {
            m_state.clearUsage(arguments[0], Integer.parseInt(arguments[1]));
        } else if (command.equals("REBOOT")) {
            return new String[] {"OK"};
        } else if (command.equals("ENUM")) {
            return ok(new java.util.ArrayList<String>(m_state.m_modules.keySet()));
        } else if (command.equals("MODSUB") || command.equals("MODUNSUB")) {
            for (String address : arguments) {
                m_state.module(address);
            }
            for (String address : arguments) {
                if (command.equals("MODSUB")) {
                    m_moduleSubscriptions.add(address.toUpperCase());
                } else {
                    m_moduleSubscriptions.remove(address.toUpperCase());
                }
            }
        } else if (command.equals("MODOUT")) {
            m_state.setModuleOutput(arguments[0], Integer.parseInt(arguments[1]), Integer.parseInt(arguments[2]),
                    Long.parseLong(arguments[3]));
        } else {
            return new String[] {"ERR", "unknown command " + command};
        }
        return new String[] {"OK"};
    }
}
