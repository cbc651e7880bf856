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
    private final Controller ctl;
    private final State st;
    private final Socket sock;
    private InputStream in;
    private OutputStream out;
    private boolean skipLf;

    CommandLine(Controller ctl, State st, Socket sock) {
        this.ctl = ctl;
        this.st = st;
        this.sock = sock;
    }

    void startThread() {
        Thread t = new Thread(this, "stand-in command line " + sock.getRemoteSocketAddress());
        t.setDaemon(true);
        t.start();
    }

    private void write(String s) throws IOException {
        out.write(s.getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }

    // A line ends with CR or LF; CR LF counts once. Backspace edits, escape sequences (arrow keys) are dropped.
    // Echoes the characters kept (only when echo is set), a backspace applied as "\b \b" and the line end.
    private String readLine(boolean echo) throws IOException {
        StringBuilder b = new StringBuilder();
        while (true) {
            int c = in.read();
            if (c == -1) {
                return null;
            }
            if (c == 0) {
                continue;
            }
            boolean lfAfterCr = c == '\n' && skipLf;
            skipLf = false;
            if (lfAfterCr) {
                continue;
            }
            if (c == '\r' || c == '\n') {
                skipLf = c == '\r';
                write("\r\n");
                return b.toString();
            }
            if (c == 8 || c == 127) {
                if (b.length() > 0 && echo) {
                    write("\b \b");
                }
                b.setLength(Math.max(0, b.length() - 1));
            } else if (c == 27) {
                if (in.read() == '[') {
                    in.read();
                }
            } else {
                b.append((char) c);
                if (echo) {
                    write(String.valueOf((char) c));
                }
            }
        }
    }

    private String prompt() {
        return st.get("IpConfig/HostName") + " /> ";
    }

    public void run() {
        try {
            in = new BufferedInputStream(sock.getInputStream());
            out = sock.getOutputStream();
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
                String cmd = line.trim().split("\\s+")[0];
                if (cmd.equals("quit")) {
                    return;
                } else if (cmd.equals("reboot")) {
                    write("Reboot now? [Y/N] ");
                    int c = in.read();
                    while (c == 0 || c == '\n' && skipLf) {
                        c = in.read();
                    }
                    skipLf = false;
                    if (c == 'y' || c == 'Y') {
                        write((char) c + "\r\nRebooting...\r\n");
                        ctl.reboot();
                        return;
                    }
                    if (c == '\r' || c == '\n') {
                        skipLf = c == '\r';
                        write("\r\n");
                    } else if (c == -1) {
                        return;
                    } else {
                        write(String.valueOf((char) c));
                        if (readLine(true) == null) {
                            return;
                        }
                    }
                    write("Reboot cancelled.\r\n");
                } else if (cmd.equals("help")) {
                    write("Commands:\r\n"
                            + "  help     this list\r\n"
                            + "  ps       list the running processes\r\n"
                            + "  reboot   restart the controller\r\n"
                            + "  quit     close this session\r\n");
                } else if (cmd.equals("ps")) {
                    write("  PID  NAME\r\n"
                            + "    1  system\r\n"
                            + "    2  protocol server\r\n"
                            + "    3  command line\r\n"
                            + (st.bootSlaving ? "    4  /flash/slaveservice.jar\r\n" : ""));
                } else if (!cmd.isEmpty()) {
                    write("Unknown command: " + cmd + "\r\n");
                }
                write(prompt());
            }
        } catch (IOException e) {
            // connection gone
        } finally {
            ctl.telnetSockets.remove(sock);
            try {
                sock.close();
            } catch (IOException e) {
                // closed anyway
            }
        }
    }
}
