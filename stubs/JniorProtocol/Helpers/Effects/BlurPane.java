// Stand-in for the absent JniorProtocol client library: the glass pane that locks the panel while work
// runs. It is visible while at least one owner holds a lock, draws a translucent veil over the blurred
// component with the DetailView centred on it, and swallows mouse input there (except over an open
// popup menu) and key input meant for the blurred component.
package JniorProtocol.Helpers.Effects;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.util.HashSet;
import java.util.Set;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

public class BlurPane extends JComponent {
    private final Component m_blurred;
    private final DetailView m_details;
    private final Set<Object> m_owners = new HashSet<Object>();
    private final KeyEventDispatcher m_keys = new KeyEventDispatcher() {
        public boolean dispatchKeyEvent(KeyEvent e) {
            return isVisible() && e.getComponent() != null && SwingUtilities.isDescendingFrom(e.getComponent(), m_blurred);
        }
    };

    public BlurPane(Component blurred, DetailView details) {
        m_blurred = blurred;
        m_details = details;
        setLayout(null);
        add(details);
        MouseAdapter swallow = new MouseAdapter() { };
        addMouseListener(swallow);
        addMouseMotionListener(swallow);
        addMouseWheelListener(swallow);
        super.setVisible(false);
    }

    public void setVisibleWithLock(boolean visible, Object owner) {
        synchronized (m_owners) {
            if (visible) {
                m_owners.add(owner);
            } else {
                m_owners.remove(owner);
            }
        }
        update();
    }

    // setVisible(false) hides the pane whatever the locks and forgets every owner.
    public void setVisible(boolean visible) {
        if (!visible) {
            synchronized (m_owners) {
                m_owners.clear();
            }
        }
        update();
    }

    // Applies the owner set on the event thread; it is read there, so the last change always wins.
    private void update() {
        Runnable r = new Runnable() {
            public void run() {
                boolean show;
                synchronized (m_owners) {
                    show = !m_owners.isEmpty();
                }
                if (show != isVisible()) {
                    BlurPane.super.setVisible(show);
                    if (show) {
                        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(m_keys);
                    } else {
                        KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(m_keys);
                    }
                }
                revalidate();
                repaint();
            }
        };
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            SwingUtilities.invokeLater(r);
        }
    }

    // The area of the blurred component in this pane's coordinates (empty while it is not showing,
    // for example in a tab that is not selected).
    private Rectangle area() {
        if (m_blurred.isShowing() && isShowing()) {
            return SwingUtilities.convertRectangle(m_blurred.getParent(), m_blurred.getBounds(), this);
        }
        return new Rectangle();
    }

    public boolean contains(int x, int y) {
        for (MenuElement e : MenuSelectionManager.defaultManager().getSelectedPath()) {
            Component c = e.getComponent();
            if (c instanceof JPopupMenu && c.isShowing()
                    && SwingUtilities.convertRectangle(c, new Rectangle(c.getSize()), this).contains(x, y)) {
                return false;
            }
        }
        return area().contains(x, y);
    }

    public void doLayout() {
        Rectangle a = area();
        Dimension d = m_details.getPreferredSize();
        int w = Math.min(d.width, a.width);
        int h = Math.min(d.height, a.height);
        m_details.setBounds(a.x + (a.width - w) / 2, a.y + (a.height - h) / 2, w, h);
        m_details.validate();
    }

    protected void paintComponent(Graphics g) {
        doLayout();
        Rectangle a = area();
        g.setColor(new Color(235, 235, 235, 170));
        g.fillRect(a.x, a.y, a.width, a.height);
    }
}
