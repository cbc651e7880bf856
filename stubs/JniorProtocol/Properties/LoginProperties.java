// Stand-in for the absent JniorProtocol client library: the credentials of a login and the level the
// controller granted (-1 = none).
package JniorProtocol.Properties;

public class LoginProperties {
    private final String m_username;
    private final String m_password;
    private volatile int m_level = -1;

    // The third argument has no effect in this stand-in.
    public LoginProperties(String username, String password, boolean flag) {
        m_username = username == null ? "" : username;
        m_password = password == null ? "" : password;
    }

    public String getUsername() {
        return m_username;
    }

    public String getPassword() {
        return m_password;
    }

    public int getLoginLevel() {
        return m_level;
    }

    public void setLoginLevel(int level) {
        m_level = level;
    }
}
