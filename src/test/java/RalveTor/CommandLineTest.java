/*
 * Drives the Command Line tab by sending key presses into its terminal and checking the whole
 * terminal text for prompts and replies. Each test first logs in through the dialog that selecting
 * the tab opens. The first test runs commands, line editing and the console buttons, then
 * disconnects, reconnects with the remembered credentials, and stops the controller to see the
 * lost connection reported. The second test checks that a wrong password leads back to the login
 * prompt with Help still disabled, and that typing a correct login at that prompt enables Help.
 */
package RalveTor;

import JniorProtocol.Helpers.Dialogs.LoginDialog;
import RalveTor.Telnet.TelnetConsole;

import java.awt.Window;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.Test;

/** The Command Line tab, a terminal on the stand-in's command line port (telnet.port). */
public class CommandLineTest extends TestSupport {
    /**
     * The controller's command prompt; a finished command leaves the terminal text ending in it.
     */
    private static final String PROMPT = "standin /> ";
    private TelnetConsole console;
    private JTextArea terminal;

    @Before
    public void setUp() throws Exception {
        // Each test starts from a fresh panel logged in at level 256.
        start(256);
        // Console and terminal are taken from private fields before the tab opens the login
        // dialog.
        console = field(main, "m_telnetConsole");
        terminal = field(console, "txt_terminal");
        // The anonymous login has no credentials, so selecting the tab opens a modal login dialog.
        selectTab(main, "Command Line");
    }

    @Test
    public void logsInRunsCommandsAndReconnects() throws Exception {
        consoleLogin("admin", "admin");
        // An empty start matches any text, so only the trailing prompt is checked.
        waitText("the prompt", "", PROMPT, null);
        type("help\n");
        waitText("the help list", "", PROMPT, "Commands:");
        // Two letters and three backspaces leave an empty line after the prompt, the Ctrl press
        // adds nothing, and the line sent is ps, so the text shows the prompt, ps, and the answer
        // starting with PID.
        type("px\b\b\b\uffffps\n");
        waitText("the corrected line and its answer", "", PROMPT, PROMPT + "ps\r\n  PID");

        click("Clear Window");
        // Clear Window leaves a line break followed by the prompt.
        waitText("a cleared window", "\r\n" + PROMPT, PROMPT, null);
        click("Help");
        waitText("the help list", "", PROMPT, "Commands:");

        click("Disconnect");
        waitFor("Connect enabled", enabled("Connect", true));
        click("Connect");
        // The credentials of the first login are used again: no dialog, a new session from its login prompt.
        waitText("a new login", "login: ", PROMPT, null);
        waitFor("Disconnect enabled", enabled("Disconnect", true));

        // Stopping the controller must print the lost-connection line and enable Connect again.
        c.stop();
        waitText("the lost connection", "login: ", "Connection to host lost.", null);
        waitFor("Connect enabled", enabled("Connect", true));
    }

    @Test
    public void aWrongPasswordGivesTheLoginPromptAgain() throws Exception {
        consoleLogin("admin", "wrong");
        // The text must show Login incorrect and end in a fresh login prompt.
        waitText("the login prompt again", "", "login: ", "Login incorrect");
        waitFor("an editable terminal", new Condition() {
            public boolean ok() {
                // Typing is allowed again, but Help stays off until a login succeeds.
                return terminal.isEditable() && !button("Help").isEnabled();
            }
        });
        // The answers now go to the controller's own login: user name first, then password.
        type("admin\n");
        waitText("the password prompt", "", "password: ", "Login incorrect");
        type("admin\n");
        waitText("the prompt", "", PROMPT, "Login incorrect");
        waitFor("Help enabled", enabled("Help", true));
    }

    private void consoleLogin(String user, String password) throws Exception {
        // The console's own dialog, over this panel's frame (not one left by an earlier test's panel).
        final Window frame = SwingUtilities.getWindowAncestor(main);
        final LoginDialog[] dialog = new LoginDialog[1];
        waitFor("the login dialog", new Condition() {
            public boolean ok() {
                for (Window w : frame.getOwnedWindows()) {
                    // A non-dialog window leaves the earlier pick in place, so the last showing
                    // LoginDialog is kept.
                    dialog[0] = w instanceof LoginDialog && w.isShowing() ? (LoginDialog) w : dialog[0];
                }
                return dialog[0] != null;
            }
        });
        // User and password are filled in before Login is clicked.
        find(dialog[0], JTextField.class, null).setText(user);
        find(dialog[0], JPasswordField.class, null).setText(password);
        clickLater(find(dialog[0], JButton.class, "Login"));
    }

    private JButton button(String text) {
        return find(console, JButton.class, text);
    }

    private void click(String text) {
        clickLater(button(text));
    }

    private Condition enabled(final String text, final boolean on) {
        return new Condition() {
            public boolean ok() {
                return button(text).isEnabled() == on;
            }
        };
    }

    /** Key presses into the terminal, as typed (it sends each key to the controller); CHAR_UNDEFINED is a Ctrl press. */
    private void type(final String keys) throws Exception {
        onEdt(new Runnable() {
            public void run() {
                for (char k : keys.toCharArray()) {
                    // Enter becomes VK_ENTER, CHAR_UNDEFINED becomes VK_CONTROL, and any other
                    // char its extended key code.
                    int code = k == '\n' ? KeyEvent.VK_ENTER : k == KeyEvent.CHAR_UNDEFINED ? KeyEvent.VK_CONTROL
                            : KeyEvent.getExtendedKeyCodeForChar(k);
                    // Only KEY_PRESSED events are dispatched, each carrying its char.
                    terminal.dispatchEvent(new KeyEvent(terminal, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, code, k));
                }
            }
        });
    }

    /** Waits for the terminal text to start and end as given (null: anything) and to contain a part. */
    private void waitText(String what, final String start, final String end, final String part) throws Exception {
        // Keeps the last text read so a timeout message can show it.
        final String[] text = new String[1];
        try {
            waitFor(what, new Condition() {
                public boolean ok() throws Exception {
                    // The text is read through onEdt, so it is taken on the event thread.
                    onEdt(new Runnable() {
                        public void run() {
                            text[0] = terminal.getText();
                        }
                    });
                    return (start == null || text[0].startsWith(start)) && (end == null || text[0].endsWith(end))
                            && (part == null || text[0].contains(part));
                }
            });
        } catch (AssertionError e) {
            // Adds the terminal text to the failure, which makes a timeout readable.
            throw new AssertionError(e.getMessage() + ", the terminal shows: " + text[0]);
        }
    }
}
