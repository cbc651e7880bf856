// Stand-in for the absent JniorProtocol client library: the outcome of JniorSession.login.
package JniorProtocol.Listeners;

import JniorProtocol.Properties.LoginProperties;
import java.util.EventObject;

public interface LoginListener {
    void onLoginSent(EventObject evt, LoginProperties properties);
    void onLoginSuccess(EventObject evt, LoginProperties properties);
    void onLoginFailed(EventObject evt, LoginProperties properties);
}
