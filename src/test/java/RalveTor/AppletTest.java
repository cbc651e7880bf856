/*
 * Hosts RalveTor.Applet in a frame with its own AppletStub, passing the test controller's port and
 * optional extra name/value pairs as parameters, then waits for the anonymous login. The demo test
 * checks that a configuration save and each write button of the registry editor bring up the demo
 * refusal message, that the registry keeps its values, and that stop() closes the connection. The
 * other test checks that without the demo parameter the main panel is not in demo mode.
 */
package RalveTor;

import static org.junit.Assert.*;

import RalveTor.Registry.RegistryEditor;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTree;

import org.junit.Test;

/** RalveTor.Applet in a host frame, as examples/AppletHost.java runs it, with and without demo. */
public class AppletTest extends TestSupport {
    /**
     * Kept so the demo test can call stop() on the hosted applet.
     */
    private Applet applet;

    @Test
    public void demoAppletLogsInRefusesSavesAndRegistryEditsAndStopCloses() throws Exception {
        // The demo parameter is passed with an empty value.
        start("demo", "");
        // Written straight through the session, so the registry editor has an ordinary entry to
        // select and a value to compare afterwards.
        main.m_session.getRegistryInstance().writeRegistry("Plain", "p");

        selectTab(main, "Configuration");
        final JCheckBox invert = find(main, JCheckBox.class, "Invert the colors on the I/O points?");
        // The checkbox must be showing and the overlay gone before a click can reach it.
        waitFor("the display configuration", new Condition() {
            public boolean ok() {
                return invert.isShowing() && !main.m_blur.isVisible();
            }
        });
        clickLater(invert);
        waitFor("Save Configuration enabled", new Condition() {
            public boolean ok() {
                return main.btnSaveConfig.isEnabled();
            }
        });
        clickLater(main.btnSaveConfig);
        demoRefusal();
        // An empty read shows the refused save wrote nothing.
        assertEquals("", value("IO/Applet/InvertColors"));

        RegistryEditor editor = openRegistryEditor();
        final JList list = field(editor, "lst_registry");
        // The entry is selected again before each button, so every button acts on the same key.
        for (String button : new String[] {"Add Key", "Create Folder", "Delete Folder", "Edit Key", "Delete Key"}) {
            onEdt(new Runnable() {
                public void run() {
                    list.setSelectedValue("Plain = p", true);
                }
            });
            clickLater(find(editor, JButton.class, button));
            demoRefusal();
        }
        // After all five refusals the key still holds its first value.
        assertEquals("p", value("Plain"));

        // Called directly, as the host does when its window closes; the test then waits for the
        // session to report disconnected.
        applet.stop();
        waitFor("the connection closed", new Condition() {
            public boolean ok() {
                return !main.m_session.isConnected();
            }
        });
    }

    @Test
    public void withoutTheDemoParameterTheAppletIsNoDemo() throws Exception {
        start();
        assertFalse(main.m_demo);
    }

    /** Hosts the applet as examples/AppletHost.java does and waits for the anonymous login. */
    private void start(String... extra) throws Exception {
        // The login check below expects a level of at least 128.
        c = controller("--anonymous", "256");
        final Map<String, String> params = new HashMap<String, String>();
        params.put("port", String.valueOf(c.getPort()));
        // extra holds name, value pairs, so it must have an even length.
        for (int i = 0; i < extra.length; i += 2) {
            params.put(extra[i], extra[i + 1]);
        }
        // Document base and code base are the same local URL.
        final URL base = new URL("http://127.0.0.1/");
        applet = new Applet();
        applet.setStub(new AppletStub() {
            public boolean isActive() {
                return true;
            }
            public URL getDocumentBase() {
                return base;
            }
            public URL getCodeBase() {
                return base;
            }
            public String getParameter(String name) {
                return params.get(name);
            }
            public AppletContext getAppletContext() {
                return null;
            }
            public void appletResize(int width, int height) {
            }
        });
        // init() runs before the frame is shown and start() after, as in the example host.
        onEdt(new Runnable() {
            public void run() {
                JFrame frame = new JFrame("applet");
                frame.add(applet);
                frame.setSize(700, 625);
                applet.init();
                frame.setVisible(true);
                applet.start();
            }
        });
        // The main panel is taken from the applet's private field after init() has run.
        main = field(applet, "m_main");
        waitFor("login", new Condition() {
            public boolean ok() {
                // Connected, logged in at 128 or above, and no overlay: only then do the tests
                // touch the panel.
                return main.m_session.isConnected() && main.m_session.getLoginProperties().getLoginLevel() >= 128
                        && !main.m_blur.isVisible();
            }
        });
    }

    /** Selects the Registry Editor tab and its root folder, which enables the buttons. */
    private RegistryEditor openRegistryEditor() throws Exception {
        final RegistryEditor editor = field(main, "m_registryEditor");
        final JTree tree = field(editor, "tree_registry");
        selectTab(main, "Registry Editor");
        waitFor("the root listed", new Condition() {
            public boolean ok() {
                // A model appears once the root folder has been listed.
                return tree.getModel() != null && !main.m_blur.isVisible();
            }
        });
        onEdt(new Runnable() {
            public void run() {
                tree.setSelectionRow(0);
            }
        });
        waitFor("the root selected", new Condition() {
            public boolean ok() {
                // Add Key enables only once a folder is selected.
                return find(editor, JButton.class, "Add Key").isEnabled() && !main.m_blur.isVisible();
            }
        });
        return editor;
    }

    /**
     * Each refusal must open and close before the next step, so the next button press is not
     * blocked by an open dialog.
     */
    private void demoRefusal() throws Exception {
        waitFor("Demo Version", new Condition() {
            public boolean ok() {
                return inShowingWindows(JLabel.class, Jr310Main.DEMO_STRING) != null;
            }
        });
        answer("OK", null);
        waitFor("Demo Version closed", new Condition() {
            public boolean ok() {
                return inShowingWindows(JLabel.class, Jr310Main.DEMO_STRING) == null;
            }
        });
    }

    /**
     * Read through the session, not the user interface, to see what the controller holds.
     */
    private String value(String key) throws Exception {
        return main.m_session.getRegistryInstance().readRegistry(key);
    }
}
