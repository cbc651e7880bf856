// Stand-in for the absent JniorProtocol client library: listens for controllers that dial in and hands
// each one over as a connected JniorSession (getDirection() == 1) through onConnectionSuccess.
package JniorProtocol;

import JniorProtocol.Helpers.Debug.Debug;
import JniorProtocol.Listeners.ConnectionListener;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.EventObject;
import java.util.concurrent.CopyOnWriteArrayList;

public class SessionServer {
    private final int m_port;
    private final CopyOnWriteArrayList<ConnectionListener> m_listeners = new CopyOnWriteArrayList<ConnectionListener>();
    private volatile ServerSocket m_server;

    public SessionServer(int port) {
        m_port = port;
    }

    public void addConnectionListener(ConnectionListener l) {
        m_listeners.addIfAbsent(l);
    }

    // Listens on every interface at the port, accepting on a thread of its own.
    public void start() {
        final ServerSocket server;
        try {
            server = new ServerSocket(m_port);
        } catch (IOException e) {
            Debug.log("Cannot listen on port " + m_port + ": " + e.getMessage());
            return;
        }
        m_server = server;
        Debug.log("Waiting for controllers on port " + m_port);
        Thread t = new Thread(new Runnable() {
            public void run() {
                while (true) {
                    final Socket s;
                    try {
                        s = server.accept();
                    } catch (IOException e) {
                        return; // stopped
                    }
                    Thread handover = new Thread(new Runnable() {
                        public void run() {
                            handOver(s);
                        }
                    }, "SessionServer handover");
                    handover.setDaemon(true);
                    handover.start();
                }
            }
        }, "SessionServer " + m_port);
        t.setDaemon(true);
        t.start();
    }

    private void handOver(Socket s) {
        final JniorSession session = new JniorSession();
        try {
            if (!session.accept(s)) {
                return;
            }
        } catch (IOException e) {
            Debug.log("Incoming connection failed: " + e.getMessage());
            return;
        }
        final EventObject evt = new EventObject(session);
        session.dispatch(new Runnable() {
            public void run() {
                for (ConnectionListener l : m_listeners) {
                    l.onConnectionSuccess(evt, false);
                }
            }
        });
    }

    public void stop() {
        ServerSocket server = m_server;
        if (server != null) {
            try {
                server.close();
            } catch (IOException e) {
                Debug.log("Closing the server socket failed: " + e.getMessage());
            }
        }
    }
}
