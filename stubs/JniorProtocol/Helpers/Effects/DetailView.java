// Stand-in for the absent JniorProtocol client library: the status panel shown inside the BlurPane, a
// status line (optionally coloured) and a sub-status line. Its setters may be called from any thread.
package JniorProtocol.Helpers.Effects;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridLayout;
import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class DetailView extends JPanel {
    private final JLabel m_status = new JLabel(" ", SwingConstants.CENTER);
    public JLabel lblSubStatus = new JLabel(" ", SwingConstants.CENTER);

    public DetailView() {
        super(new GridLayout(2, 1, 0, 6));
        setBackground(new Color(250, 250, 250));
        setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.GRAY),
                BorderFactory.createEmptyBorder(12, 24, 12, 24)));
        m_status.setFont(m_status.getFont().deriveFont(Font.BOLD, 16f));
        add(m_status);
        add(lblSubStatus);
    }

    public void setStatusText(String text) {
        setStatusText(text, Color.BLACK);
    }

    public void setStatusText(final String text, final Color color) {
        onEdt(new Runnable() {
            public void run() {
                m_status.setForeground(color);
                m_status.setText(text);
                revalidate();
                repaint();
            }
        });
    }

    public void setSubStatusText(final String text) {
        onEdt(new Runnable() {
            public void run() {
                lblSubStatus.setText(text == null || text.isEmpty() ? " " : text);
                revalidate();
                repaint();
            }
        });
    }

    public void clearSubStatus() {
        setSubStatusText(" ");
    }

    // Always queued, so updates from several threads are applied in the order they were made.
    private static void onEdt(Runnable r) {
        SwingUtilities.invokeLater(r);
    }
}
