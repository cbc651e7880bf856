// Stand-in for the absent JniorProtocol client library: writes the hint registered for a component
// into a status label (on mouse-enter) and clears it again (on mouse-exit).
package JniorProtocol.Helpers.StatusBar;

import java.util.IdentityHashMap;
import java.util.Map;
import javax.swing.JLabel;

public class StatusBarInfo {
    private final JLabel m_label;
    private final Map<Object, String> m_hints = new IdentityHashMap<Object, String>();

    public StatusBarInfo(JLabel statusLabel) {
        m_label = statusLabel;
    }

    public synchronized void addStatusBarInfo(StatusBarData data) {
        m_hints.put(data.m_component, data.m_hint);
    }

    public synchronized void setStatusBarText(Object source) {
        String hint = m_hints.get(source);
        if (hint != null) {
            m_label.setText(hint);
        }
    }

    public void clearStatusBarText() {
        // A single space keeps the label's height.
        m_label.setText(" ");
    }
}
