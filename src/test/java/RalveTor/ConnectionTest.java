package RalveTor;

import static RalveTor.TestSupport.*;
import static org.junit.Assert.*;

import JniorProtocol.Helpers.Dialogs.LoginDialog;
import JniorProtocol.JniorSession;
import RalveTor.Devices.Jr310Input;
import RalveTor.Devices.Jr310Output;
import StandInController.Controller;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Test;

/** Connecting, dial-in, outer tabs, reboot and reconnection, logins. */
public class ConnectionTest {
    /**
     * Controllers started by this test, stopped last in tearDown after every panel that talks to
     * them has been closed.
     */
    private final List<Controller> controllers = new ArrayList<Controller>();
    /**
     * Panels opened through panel, closed in tearDown before their controllers stop.
     */
    private final List<Jr310Main> mains = new ArrayList<Jr310Main>();
    /**
     * Owner frames of dialogs opened by startMain; tearDown sends each one a closing event rather
     * than disposing it.
     */
    private final List<Window> frames = new ArrayList<Window>();

    /**
     * Runs from the outside in: dialogs still showing are disposed first, then tracked frames get
     * WINDOW_CLOSING, then panels close, then controllers stop. Every window change goes through
     * onEdt so it happens on the event thread.
     */
    @After
    public void tearDown() throws Exception {
        for (final Window w : Window.getWindows()) {
            if (w instanceof Dialog && w.isShowing()) {
                onEdt(new Runnable() {
                    public void run() {
                        w.dispose();
                    }
                });
            }
        }
        for (final Window f : frames) {
            onEdt(new Runnable() {
                public void run() {
                    f.dispatchEvent(new WindowEvent(f, WindowEvent.WINDOW_CLOSING));
                }
            });
        }
        for (Jr310Main main : mains) {
            close(main);
        }
        for (Controller c : controllers) {
            c.stop();
        }
    }

    /**
     * Options go straight to the controller helper, for example "--anonymous", "256" or "--port",
     * "9200".
     */
    private Controller start(String... options) throws Exception {
        Controller c = controller(options);
        controllers.add(c);
        return c;
    }

    /**
     * anonymous selects loggedIn for a controller started with --anonymous, and connect otherwise,
     * where the test must answer the login itself.
     */
    private Jr310Main panel(Controller c, boolean anonymous) throws Exception {
        Jr310Main main = anonymous ? loggedIn(c) : connect(c);
        mains.add(main);
        return main;
    }

    /** Starts the program through main and returns its connection dialog. */
    private ConnectionInfoDlg startMain() throws Exception {
        // Called with no arguments, main shows the connection dialog that the test fills in next.
        Jr310Main.main(new String[0]);
        ConnectionInfoDlg dlg = window(ConnectionInfoDlg.class);
        // The owner frame is recorded so tearDown closes it even when a test fails midway.
        frames.add(dlg.getOwner());
        return dlg;
    }

    private static JTabbedPane tabs(ConnectionInfoDlg dlg) {
        // The session tabs belong to the frame that owns the dialog, not to the dialog itself.
        return find(((JFrame) dlg.getOwner()).getContentPane(), JTabbedPane.class, null);
    }

    private static void waitTabs(final JTabbedPane tabs, final int count) throws Exception {
        // Waits until the count is exactly equal, so it also serves for a tab count that has
        // dropped, as after Escape or Close Tab.
        waitFor(count + " tabs", new Condition() {
            public boolean ok() {
                return tabs.getTabCount() == count;
            }
        });
    }

    /** Starts main and connects its first tab to the controller, logged in anonymously at 256. */
    private JTabbedPane firstTab(Controller c) throws Exception {
        ConnectionInfoDlg dlg = startMain();
        JTabbedPane tabs = tabs(dlg);
        // The port comes from the controller because each controller listens on its own port.
        enter(dlg, "127.0.0.1", String.valueOf(c.getPort()));
        waitTabs(tabs, 1);
        // Level 256 is the one --anonymous 256 grants, so reaching it also shows that the overlay
        // has cleared.
        waitLevel((Jr310Main) tabs.getComponentAt(0), 256);
        return tabs;
    }

    /** Opens a second tab through the tab strip's New Tab and connects it to the port. */
    private static void newTab(JTabbedPane tabs, int port) throws Exception {
        popup(tabs, "New Tab");
        enter(window(ConnectionInfoDlg.class), "127.0.0.1", String.valueOf(port));
        waitTabs(tabs, 2);
    }

    /**
     * Both fields are set in one event-thread task so the Connect click, posted afterwards, sees
     * host and port together.
     */
    private static void enter(ConnectionInfoDlg dlg, final String host, final String port) throws Exception {
        final JTextField hostField = field(dlg, "ipAddressField");
        final JTextField portField = field(dlg, "portField");
        onEdt(new Runnable() {
            public void run() {
                hostField.setText(host);
                portField.setText(port);
            }
        });
        clickLater(find(dlg, JButton.class, "Connect"));
    }

    /** Every text the overlay's status line shows from now on (and the current one). */
    private static List<String> statuses(Jr310Main main) throws Exception {
        // The listener fires on the event thread while waitSeen iterates from the test thread,
        // hence the copy-on-write list.
        final List<String> seen = new CopyOnWriteArrayList<String>();
        JLabel status = field(main.m_details, "m_status");
        // The listener is attached before the current text is read, so a change between the two
        // steps is not lost; at worst a value appears twice.
        status.addPropertyChangeListener("text", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                seen.add(String.valueOf(e.getNewValue()));
            }
        });
        seen.add(status.getText());
        return seen;
    }

    private static void waitSeen(final List<String> seen, final String regex) throws Exception {
        waitFor("status " + regex, new Condition() {
            public boolean ok() {
                for (String s : seen) {
                    if (s.matches(regex)) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /**
     * All three must hold together: connected, at the requested level, and with the blur overlay
     * hidden.
     */
    private static void waitLevel(final Jr310Main main, final int level) throws Exception {
        waitFor("login at level " + level, new Condition() {
            public boolean ok() {
                return main.m_session.isConnected() && main.m_session.getLoginProperties().getLoginLevel() == level
                        && !main.m_blur.isVisible();
            }
        });
    }

    private static void waitText(final JLabel label, final String text) throws Exception {
        waitFor(text, new Condition() {
            public boolean ok() {
                return text.equals(label.getText());
            }
        });
    }

    private static void select(final JTabbedPane tabs, final int index) throws Exception {
        onEdt(new Runnable() {
            public void run() {
                tabs.setSelectedIndex(index);
            }
        });
    }

    /** A real click through the display at (x, y) in the component. */
    private static void mouseClick(Component c, int x, int y, int buttons) throws Exception {
        Point p = c.getLocationOnScreen();
        Robot robot = new Robot();
        robot.mouseMove(p.x + x, p.y + y);
        robot.mousePress(buttons);
        robot.mouseRelease(buttons);
    }

    /**
     * Posts a single left-button MOUSE_CLICKED at (5, 5) and returns without waiting, so callers
     * must wait for its effect.
     */
    private static void click(final JComponent c) {
        javax.swing.SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 1, false, MouseEvent.BUTTON1));
            }
        });
    }

    /** The input and output panels on the Internal tab. */
    private static String points(Jr310Main main) throws Exception {
        int inputs = 0;
        int outputs = 0;
        // Both containers are scanned for both kinds, so a point sitting in the wrong panel is
        // still counted by its type. A model 412 controller, for example, gives "4 inputs, 12
        // outputs".
        for (String panel : new String[] {"pnlInputs", "pnlOutputs"}) {
            for (Component point : ((Container) field(main, panel)).getComponents()) {
                inputs += point instanceof Jr310Input ? 1 : 0;
                outputs += point instanceof Jr310Output ? 1 : 0;
            }
        }
        return inputs + " inputs, " + outputs + " outputs";
    }

    private static int freePort() throws Exception {
        // Port 0 asks the system for an unused port; once the socket closes, nothing listens
        // there, so a connection to it fails.
        ServerSocket s = new ServerSocket(0);
        s.close();
        return s.getLocalPort();
    }

    /** One request on a connection of its own, logged in as admin: the controller's side of the story. */
    private static String[] raw(int port, String... request) throws Exception {
        Socket s = new Socket("127.0.0.1", port);
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            Writer out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
            // Two tab-separated requests with ids 1 and 2 go out in a single write; the login must
            // come first so request 2 runs as admin.
            out.write("1\tLOGIN\tadmin\tadmin\n2\t" + String.join("\t", request) + "\n");
            out.flush();
            String line;
            // Every line is skipped until the reply tagged 2 arrives. If the stream ends first,
            // readLine returns null and startsWith throws instead of looping forever.
            while (!(line = in.readLine()).startsWith("2\t")) {
                // HELLO, the login reply and unsolicited messages
            }
            // The limit of -1 keeps trailing empty fields, so a reply carrying an empty value
            // still has the index 2 that callers read.
            return line.split("\t", -1);
        } finally {
            s.close();
        }
    }

    @Test
    public void connectsThroughTheDialogRetriesUntilTheControllerIsUpAndLogsIn() throws Exception {
        // Nothing listens on this port yet, so the first attempts must fail and the retry status
        // must appear.
        int port = freePort();
        ConnectionInfoDlg dlg = startMain();
        // 9200 is the port the dialog offers before anything is typed.
        assertEquals("9200", ((JTextField) field(dlg, "portField")).getText());
        JTabbedPane tabs = tabs(dlg);
        enter(dlg, "127.0.0.1", String.valueOf(port));
        waitTabs(tabs, 1);
        assertEquals("127.0.0.1:" + port, tabs.getTitleAt(0));
        Jr310Main main = (Jr310Main) tabs.getComponentAt(0);
        waitSeen(statuses(main), "Connection Failed\\.  \\d+ retries remaining");
        assertTrue(main.m_blur.isVisible());

        // The controller comes up on the same port while the panel is still retrying. It has no
        // anonymous level, so the wrong password is tried first, then the right one.
        start("--port", String.valueOf(port));
        login("admin", "wrong");
        login("admin", "admin");
        waitLevel(main, 256);
        waitText((JLabel) field(main, "lblSerialNumber"), "12345678");
        waitText((JLabel) field(main, "lblModel"), "310");
        waitText((JLabel) field(main, "lblOsVersion"), "1.0 stand-in");
        // The expected boot time and applet version come from the controller over raw, not from
        // constants, since the controller sets them.
        waitText((JLabel) field(main, "lblBootTime"), raw(port, "READ", "$BootTime")[2]);
        waitText((JLabel) field(main, "lblDeviceDesc"), "Stand-in controller");
        assertEquals(((JLabel) field(main, "lblAppletVersion")).getText(), raw(port, "READ", "Device/AppletVersion")[2]);
        assertEquals(JniorSession.getVersion(), raw(port, "READ", "Device/ProtocolVersion")[2]);
    }

    @Test
    public void anEmptyHostWaitsForControllersToDialInEachWithItsOwnModel() throws Exception {
        // Binding and closing the socket checks that 9200 is free; if another process holds it,
        // the test fails here instead of waiting for dial-ins.
        new ServerSocket(9200).close(); // main listens on the fixed port 9200: it must be free
        ConnectionInfoDlg dlg = startMain();
        final JTabbedPane tabs = tabs(dlg);
        // An empty host with port 9200 makes main listen, and each controller started with --dial
        // connects to it and gets a tab.
        enter(dlg, "", "9200");
        start("--dial", "127.0.0.1:9200", "--model", "412");
        waitTabs(tabs, 1);
        // A dialed-in tab is titled with the host alone, while a connected tab gets host:port.
        assertEquals("127.0.0.1", tabs.getTitleAt(0));
        waitText((JLabel) field(tabs.getComponentAt(0), "lblSerialNumber"), "12345678");
        start("--dial", "127.0.0.1:9200", "--model", "310");
        waitTabs(tabs, 2);
        waitText((JLabel) field(tabs.getComponentAt(1), "lblSerialNumber"), "12345678");
        // Each tab builds its points from its own controller's model: 412 gives 4 and 12, 310
        // gives 8 and 8.
        assertEquals("4 inputs, 12 outputs", points((Jr310Main) tabs.getComponentAt(0)));
        assertEquals("8 inputs, 8 outputs", points((Jr310Main) tabs.getComponentAt(1)));
    }

    @Test
    public void outerTabsOpenAndCloseSessionsAndEscapeCancelsTheSelectedOne() throws Exception {
        Controller c = start("--anonymous", "256");
        final JTabbedPane tabs = firstTab(c);
        Jr310Main first = (Jr310Main) tabs.getComponentAt(0);

        // The second tab points at a port with no listener, so it stays under its failing overlay
        // while the test works on the tab strip.
        int dead = freePort();
        newTab(tabs, dead);
        assertEquals("127.0.0.1:" + dead, tabs.getTitleAt(1));
        waitSeen(statuses((Jr310Main) tabs.getComponentAt(1)), "Connection Failed\\.  \\d+ retries remaining");

        select(tabs, 1);
        // picked with the real mouse, New Tab reaches over the failing tab's overlay
        mouseClick(tabs, 5, 5, InputEvent.BUTTON3_DOWN_MASK);
        AbstractButton item = shown("New Tab");
        mouseClick(item, item.getWidth() / 2, item.getHeight() / 2, InputEvent.BUTTON1_DOWN_MASK);
        // Cancel on the new dialog must leave the count at two, which the wait for one tab after
        // Escape depends on.
        clickLater(find(window(ConnectionInfoDlg.class), JButton.class, "Cancel"));

        onEdt(new Runnable() {
            public void run() {
                // With tab 1 selected, Escape on the tab strip removes only that failing session;
                // the first tab must stay, as the same object, and remain connected.
                tabs.dispatchEvent(new KeyEvent(tabs, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED));
            }
        });
        waitTabs(tabs, 1);
        assertSame(first, tabs.getComponentAt(0));
        assertTrue(first.m_session.isConnected());

        // With no tab left, the session has to disconnect, and the overlay must not show as if the
        // connection had been lost.
        popup(tabs, "Close Tab");
        waitFor("the first session to close", new Condition() {
            public boolean ok() {
                return tabs.getTabCount() == 0 && !first.m_session.isConnected();
            }
        });
        assertFalse("a closed tab stays silent", first.m_blur.isVisible());
    }

    @Test
    public void aCancelledLoginOnTheFirstTabShowsThereAfterASecondWasOpened() throws Exception {
        Controller c = start("--anonymous", "256");
        final JTabbedPane tabs = firstTab(c);
        Jr310Main first = (Jr310Main) tabs.getComponentAt(0);
        // The second tab connects to the same controller, so both sessions receive the same input
        // change below.
        newTab(tabs, c.getPort());
        waitLevel((Jr310Main) tabs.getComponentAt(1), 256);

        click((JLabel) field(first, "lblLogin"));
        // Cancelling the login started from the first tab must put its login link on the first
        // tab, even though the second tab was opened later.
        clickLater(find(window(LoginDialog.class), JButton.class, "Cancel"));
        final JLabel link = first.m_details.lblSubStatus;
        waitFor("the link to log in, showing on the first tab", new Condition() {
            public boolean ok() {
                return link.isShowing() && link.getText().equals("Click here to Login");
            }
        });

        // hidden while the second tab's input changes, the box is laid out again when the first shows
        select(tabs, 1);
        // The first tab stays hidden while input 1 changes, so any relayout caused by the change
        // happens while it cannot show.
        c.command("input 1 1");
        waitText((JLabel) field(((Jr310Main) tabs.getComponentAt(1)).getInput(1), "txtStateDesc"), "Closed");
        select(tabs, 0);
        waitFor("the box to get its size back", new Condition() {
            public boolean ok() {
                return first.m_details.getWidth() > 0;
            }
        });
        // The width is read on the event thread so it reflects the layout that thread has
        // finished; a one-element array carries it out of the Runnable.
        final int[] width = new int[1];
        onEdt(new Runnable() {
            public void run() {
                width[0] = link.getWidth();
            }
        });
        assertTrue("the link is laid out in its box", width[0] > 0);
    }

    @Test
    public void rebootFromTheAboutTabReconnectsWithANewBootTime() throws Exception {
        final Jr310Main main = panel(start("--anonymous", "256"), true);
        final JTabbedPane tabsMain = field(main, "tabsMain");
        // The boot time label is read on the About tab, which is also where the reboot button is
        // clicked.
        select(tabsMain, tabsMain.indexOfTab("About"));
        final JLabel bootTime = field(main, "lblBootTime");
        waitFor("the boot time", new Condition() {
            public boolean ok() {
                return bootTime.getText().length() > 0;
            }
        });
        // The old value is kept so the reconnection can be told apart from a session that never
        // dropped.
        final String before = bootTime.getText();
        List<String> seen = statuses(main);
        clickLater((JButton) field(main, "btnReboot"));
        // Confirms the reboot prompt with Yes; the status list must then show "Rebooting..."
        // before the reconnection.
        answer("Yes", null);
        waitSeen(seen, "Rebooting\\.\\.\\.");
        waitFor("the reconnection after the reboot", new Condition() {
            public boolean ok() {
                return !main.m_blur.isVisible() && main.m_session.isConnected() && !bootTime.getText().equals(before);
            }
        });
    }

    @Test
    public void aLostConnectionReconnectsToTheRestartedController() throws Exception {
        Controller c = start("--anonymous", "256");
        Jr310Main main = panel(c, true);
        List<String> seen = statuses(main);
        // Stopping the controller drops the session; the panel must report the loss and keep its
        // overlay up while it retries.
        c.stop();
        waitSeen(seen, "Connection Lost\\.  Reconnecting\\.");
        assertTrue(main.m_blur.isVisible());
        // The restart reuses the old port so the panel's retries can reach it.
        start("--anonymous", "256", "--port", String.valueOf(c.getPort()));
        waitLevel(main, 256);
    }

    @Test
    public void loginAsDifferentUserLowersTheLevel() throws Exception {
        final Jr310Main main = panel(start("--anonymous", "256"), true);
        final JTabbedPane tabsMain = field(main, "tabsMain");
        // Configuration is enabled at level 256 and must become disabled once the user login
        // brings the level down to 64.
        assertTrue(tabsMain.isEnabledAt(tabsMain.indexOfTab("Configuration")));
        click((JLabel) field(main, "lblLogin"));
        login("user", "user");
        waitLevel(main, 64);
        waitFor("the Configuration tab to be disabled", new Condition() {
            public boolean ok() {
                return !tabsMain.isEnabledAt(tabsMain.indexOfTab("Configuration"));
            }
        });
    }

    @Test
    public void connectionDialogHarnessShowsAndClosesOnEitherButton() throws Exception {
        // One pass per button, each with a fresh dialog and harness thread, since each pass ends
        // by disposing its dialog's owner.
        for (String button : new String[] {"Connect", "Cancel"}) {
            Thread harness = new Thread(new Runnable() {
                public void run() {
                    ConnectionInfoDlg.main(new String[0]);
                }
            });
            harness.start();
            final ConnectionInfoDlg dlg = window(ConnectionInfoDlg.class);
            // the harness ends the JVM once its dialog closes: keep this one alive
            for (WindowListener l : dlg.getWindowListeners()) {
                // Only listeners whose anonymous class is declared inside a method named main are
                // removed, which leaves the dialog's other listeners in place.
                if (l.getClass().getEnclosingMethod() != null && l.getClass().getEnclosingMethod().getName().equals("main")) {
                    dlg.removeWindowListener(l);
                }
            }
            clickLater(find(dlg, JButton.class, button));
            // The join waits at most ten seconds; the assertion then requires both that the
            // harness thread has ended and that the dialog is hidden.
            harness.join(10000);
            assertFalse(button + " closes the dialog", harness.isAlive() || dlg.isShowing());
            onEdt(new Runnable() {
                public void run() {
                    dlg.getOwner().dispose(); // its hidden frame exits on close: dispose, never close it
                }
            });
        }
    }

    @Test
    public void aCancelledLoginOffersToLogInAgain() throws Exception {
        // No anonymous level, so connect leaves a login dialog open for the test to cancel.
        Controller c = start();
        Jr310Main main = panel(c, false);
        List<String> seen = statuses(main);
        LoginDialog first = window(LoginDialog.class);
        clickLater(find(first, JButton.class, "Cancel"));
        waitSeen(seen, "Login Canceled by User");
        final JLabel link = main.m_details.lblSubStatus;
        waitFor("the link to log in", new Condition() {
            public boolean ok() {
                // Exactly one mouse listener means a click on the link runs a single login
                // handler.
                return link.getText().equals("Click here to Login") && link.getMouseListeners().length == 1;
            }
        });
        // Input 3 changes while logged out, so the Closed state after login shows that the state
        // was fetched on login.
        c.command("input 3 1"); // changed while logged out: the login shows it
        click(link);
        login("admin", "admin");
        waitLevel(main, 256);
        waitText((JLabel) field(main.getInput(3), "txtStateDesc"), "Closed");
    }

    @Test
    public void theTitleFollowsTheDescriptionAndFallsBackToTheHostName() throws Exception {
        Controller c = start("--anonymous", "256");
        Jr310Main main = panel(c, true);
        JLabel title = field(main, "lblDeviceDesc");
        waitText(title, "Stand-in controller");
        // Writing through a separate admin session checks that the panel follows changes it did
        // not make itself.
        raw(c.getPort(), "WRITE", "Device/Desc", "Lobby");
        waitText(title, "Lobby");
        // An empty description makes the title fall back to the host name, which is read from the
        // controller rather than assumed.
        raw(c.getPort(), "WRITE", "Device/Desc", "");
        waitText(title, raw(c.getPort(), "READ", "IpConfig/HostName")[2]);
    }
}
