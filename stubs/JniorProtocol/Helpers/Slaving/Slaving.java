// Stand-in for the absent JniorProtocol client library: the slaving of one relay output, the key
// IO/Outputs/rout<n>/Slave = "" | "<point>" | "<point>, <port>, <username>, <password>, <host>".
// After get(), a field that the key does not hold reads as null (the port as 0).
package JniorProtocol.Helpers.Slaving;

import JniorProtocol.Exceptions.CommandTimeoutException;
import JniorProtocol.Exceptions.NotLoggedInException;
import JniorProtocol.Exceptions.NotYetConnectedException;
import JniorProtocol.Exceptions.RequiresRebootException;
import JniorProtocol.JniorSession;
import JniorProtocol.Registry.Registry;

public class Slaving {
    private final JniorSession m_session;
    private int m_output;
    private String m_host, m_username, m_password, m_point;
    private int m_port;

    public Slaving(JniorSession session) {
        m_session = session;
    }

    private static String key(int output) {
        return "IO/Outputs/rout" + output + "/Slave";
    }

    public void get(int output) throws CommandTimeoutException, NotYetConnectedException {
        m_output = output;
        String value = m_session.getRegistryInstance().readRegistry(key(output));
        String[] p = value.split(",", -1);
        m_point = value.isEmpty() ? null : p[0].trim();
        if (p.length >= 5) {
            try {
                m_port = Integer.parseInt(p[1].trim());
            } catch (NumberFormatException e) {
                m_port = 0;
            }
            m_username = p[2].trim();
            m_password = p[3].trim();
            m_host = p[4].trim();
        } else {
            m_port = 0;
            m_host = m_username = m_password = null;
        }
    }

    public String getHost() { return m_host; }
    public int getPort() { return m_port; }
    public String getUsername() { return m_username; }
    public String getPassword() { return m_password; }
    public String getRemoteIoPoint() { return m_point; }

    // Slaves the output to a local I/O point ("" = not slaved).
    public void set(int output, String remoteIoPoint) {
        set(output, "", 0, "", "", remoteIoPoint);
    }

    public void set(int output, String host, int port, String username, String password, String remoteIoPoint) {
        m_output = output;
        m_host = host;
        m_port = port;
        m_username = username;
        m_password = password;
        m_point = remoteIoPoint;
    }

    // Writes the key; a changed value is saved and then reported with RequiresRebootException.
    public void commit() throws NotYetConnectedException, RequiresRebootException, NotLoggedInException, CommandTimeoutException {
        String value = m_point;
        if (!m_host.equals("") && !m_host.equals("localhost")) {
            value = m_point + ", " + m_port + ", " + m_username + ", " + m_password + ", " + m_host;
        }
        Registry reg = m_session.getRegistryInstance();
        if (!value.equals(reg.readRegistry(key(m_output)))) {
            reg.writeRegistry(key(m_output), value);
            throw new RequiresRebootException("Slaving of output " + m_output + " takes effect after a reboot");
        }
    }
}
