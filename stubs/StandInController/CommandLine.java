// Stand-in for the networked I/O controller device, used to run and test the program: its command line on
// the telnet port (login, prompt, help, ps, reboot, quit). Plain text, no option negotiation; what is
// typed is echoed, the password excepted.
package StandInController;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

final class CommandLine implements Runnable {
    private final Controller m_controller;
    private final State m_state;
    private final Socket m_socket;
    private InputStream m_in;
    private OutputStream m_out;
    private boolean m_skipLf;

    CommandLine(Controller controller, State state, Socket socket) {
        m_controller = controller;
        m_state = state;
        m_socket = socket;
    }

    void startThread() {
        Thread thread = new Thread(this, "stand-in command line " + m_socket.getRemoteSocketAddress());
        thread.setDaemon(true);
        thread.start();
    }

    private void write(String text) throws IOException {
        m_out.write(text.getBytes(StandardCharsets.ISO_8859_1));
        m_out.flush();
    }

    // A line ends with CR or LF; CR LF counts once. Backspace edits, escape sequences (arrow keys) are dropped.
    // Echoes the characters kept (only when echo is set), a backspace applied as "\b \b" and the line end.
    private String readLine(boolean echo) throws IOException {
        StringBuilder line = new StringBuilder();
        while (true) {
            int character = m_in.read();
            if (character == -1) {
                return null;
            }
            if (character == 0) {
                continue;
            }
            boolean lfAfterCr = character == '\n' && m_skipLf;
            m_skipLf = false;
            if (lfAfterCr) {
                continue;
            }
            if (character == '\r' || character == '\n') {
                m_skipLf = character == '\r';
                write("\r\n");
                return line.toString();
            }
            if (character == 8 || character == 127) {
                if (line.length() > 0 && echo) {
                    write("\b \b");
                }
                line.setLength(Math.max(0, line.length() - 1));
            } else if (character == 27) {
                if (m_in.read() == '[') {
                    m_in.read();
                }
            } else {
                line.append((char) character);
                if (echo) {
                    write(String.valueOf((char) character));
                }
            }
        }
    }

    private String prompt() {
        return m_state.get("IpConfig/HostName") + " /> ";
    }

    public void run() {
        try {
            m_in = new BufferedInputStream(m_socket.getInputStream());
            m_out = m_socket.getOutputStream();
            while (true) {
                write("login: ");
                String user = readLine(true);
                if (user == null) {
                    return;
                }
                write("password: ");
                String password = readLine(false);
                if (password == null) {
                    return;
                }
                if (Controller.accountLevel(user.trim(), password) >= 0) {
                    break;
                }
                write("Login incorrect\r\n");
            }
            write(prompt());
            String line;
            while ((line = readLine(true)) != null) {
                String command = line.trim().split("\\s+")[0];
                if (command.equals("quit")) {
                    return;
                } else if (command.equals("reboot")) {
                    write("Reboot now? [Y/N] ");
                    int answer = m_in.read();
                    while (answer == 0 || answer == '\n' && m_skipLf) {
                        answer = m_in.read();
                    }
                    m_skipLf = false;
                    if (answer == 'y' || answer == 'Y') {
                        write((char) answer + "\r\nRebooting...\r\n");
                        m_controller.reboot();
                        return;
                    }
                    if (answer == '\r' || answer == '\n') {
                        m_skipLf = answer == '\r';
                        write("\r\n");
                    } else if (answer == -1) {
                        return;
                    } else {
                        write(String.valueOf((char) answer));
                        if (readLine(true) == null) {
                            return;
                        }
                    }
                    write("Reboot cancelled.\r\n");
                } else if (command.equals("help")) {
                    write("Commands:\r\n"
                            + "  help     this list\r\n"
                            + "  ps       list the running processes\r\n"
                            + "  reboot   restart the controller\r\n"
                            + "  quit     close this session\r\n");
                } else if (command.equals("ps")) {
                    write("  PID  NAME\r\n"
                            + "    1  system\r\n"
                            + "    2  protocol server\r\n"
                            + "    3  command line\r\n"
                            + (m_state.m_bootSlaving ? "    4  /flash/slaveservice.jar\r\n" : ""));
                } else if (!command.isEmpty()) {
                    write("Unknown command: " + command + "\r\n");
                }
                write(prompt());
            }
        } catch (IOException e) {
            // connection gone
        } finally {
            m_controller.m_telnetSockets.remove(m_socket);
            try {
                m_socket.close();
            } catch (IOException e) {
                // closed anyway
            }
        }
    }
}
