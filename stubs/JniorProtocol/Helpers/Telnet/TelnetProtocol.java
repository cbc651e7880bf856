// Stand-in for the absent JniorProtocol client library: a plain client of the controller's command
// line (port 23, or the system property telnet.port). Bytes map 1:1 to chars (ISO-8859-1).
// Listeners are called on the event thread, in the order the text arrived.
package JniorProtocol.Helpers.Telnet;

import JniorProtocol.Helpers.Debug.Debug;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import javax.swing.SwingUtilities;

public class TelnetProtocol {
    private final Socket m_socket = new Socket();
    private volatile boolean m_connected = false;
    private volatile boolean m_closed = false;
    // Text received since the last send, for getUnprocessedData.
    private final StringBuilder m_unprocessed = new StringBuilder();
    // Listeners and the text that arrived before the first one; guarded by m_listeners.
    private final List<TelnetListener> m_listeners = new ArrayList<TelnetListener>();
    private final StringBuilder m_pending = new StringBuilder();
    private boolean m_lost = false;

    public TelnetProtocol(String host) {
        try {
            m_socket.connect(new InetSocketAddress(host, Integer.getInteger("telnet.port", 23)), 10000);
            m_connected = true;
            Thread reader = new Thread(new Runnable() {
                public void run() {
                    read();
                }
            }, "telnet-reader " + host);
            reader.setDaemon(true);
            reader.start();
        } catch (IOException e) {
            Debug.log("Command line connection to " + host + " failed: " + e);
            lost();
        }
    }

    private void read() {
        byte[] buf = new byte[4096];
        try {
            InputStream in = m_socket.getInputStream();
            int n;
            while ((n = in.read(buf)) > 0) {
                String text = new String(buf, 0, n, "ISO-8859-1");
                synchronized (m_unprocessed) {
                    m_unprocessed.append(text);
                }
                synchronized (m_listeners) {
                    if (m_listeners.isEmpty()) {
                        m_pending.append(text);
                    }
                    for (TelnetListener l : m_listeners) {
                        deliver(l, text);
                    }
                }
            }
        } catch (IOException e) {
            if (!m_closed) {
                Debug.log("Command line connection ended: " + e);
            }
        }
        m_connected = false;
        if (!m_closed) {
            lost();
        }
    }

    private void lost() {
        synchronized (m_listeners) {
            m_lost = true;
            for (TelnetListener l : m_listeners) {
                deliver(l, null);
            }
        }
    }

    // Queues the text, or the loss when text is null, for the listener on the event thread.
    private void deliver(final TelnetListener l, final String text) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (text != null) {
                    l.GetResponse(text, true);
                } else {
                    l.connectionLost(new EventObject(TelnetProtocol.this));
                }
            }
        });
    }

    // Delivers the text received so far (and a loss that already happened) to the new listener.
    public void addTelnetListener(TelnetListener l) {
        synchronized (m_listeners) {
            if (m_listeners.contains(l)) {
                return;
            }
            m_listeners.add(l);
            if (m_pending.length() > 0) {
                String text = m_pending.toString();
                m_pending.setLength(0);
                deliver(l, text);
            }
            if (m_lost) {
                deliver(l, null);
            }
        }
    }

    // Sends each char as one byte, as given.
    public void send(String s) {
        synchronized (m_unprocessed) {
            m_unprocessed.setLength(0);
        }
        byte[] bytes = new byte[s.length()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) s.charAt(i);
        }
        try {
            OutputStream out = m_socket.getOutputStream();
            synchronized (out) {
                out.write(bytes);
                out.flush();
            }
        } catch (IOException e) {
            Debug.log("Command line send failed: " + e);
        }
    }

    public void sendCommand(String s) {
        send(s + "\r\n");
    }

    public String getUnprocessedData() {
        synchronized (m_unprocessed) {
            return m_unprocessed.toString();
        }
    }

    public boolean isConnected() {
        return m_connected && !m_closed;
    }

    public void disconnect() throws IOException {
        m_closed = true;
        m_connected = false;
        m_socket.close();
    }
}
