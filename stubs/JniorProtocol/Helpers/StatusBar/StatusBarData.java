// Stand-in for the absent JniorProtocol client library: a component and the hint the status bar shows
// while the mouse is over it.
package JniorProtocol.Helpers.StatusBar;

public class StatusBarData {
    final Object m_component;
    final String m_hint;

    public StatusBarData(Object component, String hint) {
        m_component = component;
        m_hint = hint;
    }
}
