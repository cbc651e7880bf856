package RalveTor;

import JniorProtocol.Helpers.Dialogs.LoginDialog;
import StandInController.Controller;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;

/**
 * Shared steps of the tests: a stand-in controller on free ports, the program's panel in a frame.
 * A test class extends it for the fixture: start(level) sets c and main, and both are closed after each test.
 */
public abstract class TestSupport {
    protected Controller c;
    protected Jr310Main main;

    public interface Condition {
        boolean ok() throws Exception;
    }

    /** Starts a stand-in controller on free ports; the command line is found through telnet.port. */
    public static Controller controller(String... options) throws Exception {
        String[] args = new String[options.length + 4];
        System.arraycopy(new String[] {"--port", "0", "--telnet", "0"}, 0, args, 0, 4);
        System.arraycopy(options, 0, args, 4, options.length);
        Controller controller = new Controller(args);
        controller.start();
        System.setProperty("telnet.port", String.valueOf(controller.getTelnetPort()));
        return controller;
    }

    /** Puts a new Jr310Main in a frame and connects it the way main does after the connection dialog. */
    public static Jr310Main connect(final Controller controller) throws Exception {
        final Jr310Main[] main = new Jr310Main[1];
        onEdt(new Runnable() {
            public void run() {
                JFrame frame = new JFrame("test");
                JTabbedPane tabs = new JTabbedPane();
                frame.getContentPane().add(tabs);
                main[0] = new Jr310Main();
                tabs.addTab("127.0.0.1:" + controller.getPort(), main[0]);
                frame.setSize(700, 625);
                frame.setVisible(true);
                main[0].setConnection("127.0.0.1", controller.getPort());
                main[0].startConnection();
            }
        });
        return main[0];
    }

    /** Connects and waits until the anonymous login (stand-in option --anonymous) has gone through. */
    public static Jr310Main loggedIn(Controller controller) throws Exception {
        final Jr310Main main = connect(controller);
        waitFor("login", new Condition() {
            public boolean ok() {
                return main.m_session.getLoginProperties().getLoginLevel() >= 128 && !main.m_blur.isVisible();
            }
        });
        return main;
    }

    /** Starts a stand-in with anonymous logins at the level and connects the panel, waiting for that login. */
    protected void start(final int level) throws Exception {
        c = controller("--anonymous", String.valueOf(level));
        main = connect(c);
        waitFor("login at level " + level, new Condition() {
            public boolean ok() {
                return main.m_session.getLoginProperties().getLoginLevel() == level && !main.m_blur.isVisible();
            }
        });
    }

    @After
    public void stop() throws Exception {
        close(main);
        if (c != null) {
            c.stop();
        }
    }

    /** Answers the reboot prompt after a save with No, and the message that follows with OK. */
    public static void declineReboot() throws Exception {
        answer("No", null);
        answer("OK", null);
    }

    /** Logs in through the login dialog that is showing, and waits until it closes. */
    public static void login(final String user, final String password) throws Exception {
        final LoginDialog dlg = window(LoginDialog.class);
        onEdt(new Runnable() {
            public void run() {
                find(dlg, JTextField.class, null).setText(user);
                find(dlg, JPasswordField.class, null).setText(password);
            }
        });
        clickLater(find(dlg, JButton.class, "Login"));
        waitFor("the login dialog to close", new Condition() {
            public boolean ok() {
                return !dlg.isShowing();
            }
        });
    }

    /** Closes the panel's session as the frame's window listener does, and disposes its frame. */
    public static void close(final Jr310Main main) throws Exception {
        if (main != null) {
            main.close();
            onEdt(new Runnable() {
                public void run() {
                    SwingUtilities.getWindowAncestor(main).dispose();
                }
            });
        }
    }

    /** Waits until the session's callback thread has run everything queued so far (the login handler ends by selecting tabs). */
    public static void settle(Jr310Main main) throws Exception {
        final CountDownLatch settled = new CountDownLatch(1);
        main.m_session.dispatch(new Runnable() {
            public void run() {
                settled.countDown();
            }
        });
        if (!settled.await(20, TimeUnit.SECONDS)) {
            throw new AssertionError("timed out waiting for the session's callbacks");
        }
    }

    /** Selects a main tab once the session has settled (later, on the event thread, as its modal dialogs block). */
    public static void selectTab(Jr310Main main, final String title) throws Exception {
        settle(main);
        final JTabbedPane tabs = field(main, "tabsMain");
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                tabs.setSelectedIndex(tabs.indexOfTab(title));
            }
        });
    }

    public static void waitFor(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    public static void onEdt(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    /** Clicks a button later on the event thread, so a modal dialog it opens does not block the test. */
    public static void clickLater(final AbstractButton button) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                button.doClick();
            }
        });
    }

    @SuppressWarnings("unchecked")
    public static <T> T field(Object owner, String name) throws Exception {
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return (T) f.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** The first component of the type under root whose text is text (any text when null). */
    public static <T extends Component> T find(Container root, Class<T> type, String text) {
        for (Component c : root.getComponents()) {
            if (type.isInstance(c) && (text == null || text.equals(textOf(c)))) {
                return type.cast(c);
            }
            if (c instanceof Container) {
                T found = find((Container) c, type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A showing window of the type, waiting for it to open. */
    public static <T extends Window> T window(final Class<T> type) throws Exception {
        final Window[] found = new Window[1];
        waitFor(type.getSimpleName(), new Condition() {
            public boolean ok() {
                for (Window w : Window.getWindows()) {
                    if (type.isInstance(w) && w.isShowing()) {
                        found[0] = w;
                    }
                }
                return found[0] != null;
            }
        });
        return type.cast(found[0]);
    }

    /** Waits for a showing button or menu item with that text. */
    public static AbstractButton shown(final String text) throws Exception {
        final AbstractButton[] found = new AbstractButton[1];
        waitFor("a window with " + text, new Condition() {
            public boolean ok() {
                found[0] = inShowingWindows(AbstractButton.class, text);
                return found[0] != null;
            }
        });
        return found[0];
    }

    /** Waits for a showing window holding a button with that text, and clicks it (after typing input into its first text field). */
    public static void answer(String button, String input) throws Exception {
        AbstractButton found = shown(button);
        if (input != null) {
            ((JTextField) find(SwingUtilities.getWindowAncestor(found), JTextField.class, null)).setText(input);
        }
        clickLater(found);
    }

    /** Waits for a dialog showing the message, answers it and waits for it to close. */
    public static void reply(final String message, String button, String input) throws Exception {
        waitFor(message, new Condition() {
            public boolean ok() {
                return inShowingWindows(JLabel.class, message) != null;
            }
        });
        answer(button, input);
        waitFor(message + " closed", new Condition() {
            public boolean ok() {
                return inShowingWindows(JLabel.class, message) == null;
            }
        });
    }

    /** Right-clicks the component (the release X11 sends: button 3, no popup trigger) and picks the menu item with that text. */
    public static void popup(final Component c, final String item) throws Exception {
        onEdt(new Runnable() {
            public void run() {
                c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0, 5, 5, 1, false, MouseEvent.BUTTON3));
            }
        });
        answer(item, null);
    }

    public static <T extends Component> T inShowingWindows(Class<T> type, String text) {
        for (Window w : Window.getWindows()) {
            T found = w.isShowing() ? find(w, type, text) : null;
            if (found != null && found.isShowing()) {
                return found;
            }
        }
        return null;
    }

    private static String textOf(Component c) {
        if (c instanceof AbstractButton) {
            return ((AbstractButton) c).getText();
        }
        return c instanceof JLabel ? ((JLabel) c).getText() : null;
    }
}
