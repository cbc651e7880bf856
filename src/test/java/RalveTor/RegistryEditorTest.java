/*
 * Drives the Registry Editor tab of a logged-in panel through its buttons, tree and list, and
 * checks each action twice: in the list rows and in the registry read back through the session.
 * setUp logs in at level 256, opens the tab, waits for the first listing and selects the tree
 * root. Each test then clicks a button later on the event thread, answers the modal dialog with
 * reply, and waits with waitRow or waitValue. Every wait also requires main.m_blur to be hidden,
 * because the editor relists while that overlay shows and a row picked too early would be
 * replaced.
 */
package RalveTor;

import static org.junit.Assert.*;

import RalveTor.Registry.RegistryEditor;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.Before;
import org.junit.Test;

/** The Registry Editor tab, its tree, list and buttons, against the stand-in's registry. */
public class RegistryEditorTest extends TestSupport {
    /**
     * The Comment value that Create Folder writes into a new folder; the test waits for it both in
     * the registry and in the folder's list row.
     */
    private static final String PLACEHOLDER = "This is a placeholder.  You can change the value to be meaningful.";
    private RegistryEditor editor;
    private JTree tree;
    private JList list;

    @Before
    public void setUp() throws Exception {
        // start waits for a login at exactly this level, not merely at least 128 as loggedIn does.
        start(256);
        editor = field(main, "m_registryEditor");
        tree = field(editor, "tree_registry");
        list = field(editor, "lst_registry");
        selectTab(main, "Registry Editor");
        // Waiting for this row confirms the first listing has arrived before the root is selected.
        waitRow("$Model = 310", true);
        onEdt(new Runnable() {
            public void run() {
                // Selecting the root is what enables Add Key; the wait below checks for that and
                // for the overlay being gone.
                tree.setSelectionRow(0);
            }
        });
        waitFor("the root selected", new Condition() {
            public boolean ok() {
                return button("Add Key").isEnabled() && !main.m_blur.isVisible();
            }
        });
    }

    @Test
    public void editsKeysAndFoldersRefreshesAndRefusesDynamicKeys() throws Exception {
        assertNotNull(child((DefaultMutableTreeNode) tree.getModel().getRoot(), "IO/"));
        click("Add Key");
        // At the root the folder part of the prompt is empty, so the text ends in "to :"; inside a
        // folder it reads "to TestFolder/:".
        reply("Enter the registry key that you would like to add to :", "OK", "TestKey");
        reply("Enter the value for TestKey:", "OK", "one");
        waitValue("TestKey", "one");
        waitRow("TestKey = one", true);

        // Edit Key acts on the selected list row, so the row must be picked again after the
        // previous relisting.
        pick("TestKey = one");
        click("Edit Key");
        reply("Edit Registry Key: ", "OK", "two");
        waitValue("TestKey", "two");
        waitRow("TestKey = two", true);

        pick("TestKey = two");
        click("Delete Key");
        reply("Are you sure you want to delete registry key TestKey", "Yes", null);
        // A deleted key reads back as the empty string, which is what waitValue compares against.
        waitValue("TestKey", "");
        waitRow("TestKey = two", false);

        // A key starting with '$' is dynamic: both Delete Key and Edit Key only show a refusal,
        // and the value stays 310.
        pick("$Model = 310");
        click("Delete Key");
        reply("Dynamic Keys are not editable.", "OK", null);
        click("Edit Key");
        reply("Dynamic Keys are not editable.", "OK", null);
        assertEquals("310", value("$Model"));

        // Written through the session, bypassing the editor, so only Refresh can bring it into the
        // list.
        main.m_session.getRegistryInstance().writeRegistry("Outside", "x");
        click("Refresh");
        waitRow("Outside = x", true);

        click("Create Folder");
        reply("Enter the name of the folder that you would like to add to :", "OK", "TestFolder");
        waitValue("TestFolder/Comment", PLACEHOLDER);
        // Selecting the new folder makes the next Add Key prefix its key with TestFolder/.
        open("TestFolder/");
        waitRow("TestFolder/Comment = " + PLACEHOLDER, true);
        click("Add Key");
        reply("Enter the registry key that you would like to add to TestFolder/:", "OK", "Second");
        reply("Enter the value for TestFolder/Second:", "OK", "2");
        waitRow("TestFolder/Second = 2", true);
        click("Delete Folder");
        reply("Are you sure you want to delete the folder TestFolder/", "Yes", null);
        waitValue("TestFolder/Comment", "");
        waitValue("TestFolder/Second", "");
        // The folder must leave the tree while IO/ stays, showing the tree was rebuilt rather than
        // emptied.
        waitFor("the folder gone from the tree", new Condition() {
            public boolean ok() {
                DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree.getModel().getRoot();
                return child(root, "TestFolder/") == null && child(root, "IO/") != null && !main.m_blur.isVisible();
            }
        });
    }

    @Test
    public void nestedFoldersTakeAbsoluteNamesAndRefuseDynamicKeys() throws Exception {
        open("IO/", "Inputs/", "din1/");
        waitRow("IO/Inputs/din1/$HourMeter = 0.00", true);
        // A leading '/' names the key from the root; spaces are dropped.
        click("Add Key");
        // The leading '/' makes the key absolute and the space is removed, so the value prompt and
        // the read-back both use TopKey.
        reply("Enter the registry key that you would like to add to IO/Inputs/din1/:", "OK", "/Top Key");
        reply("Enter the value for TopKey:", "OK", "t");
        waitValue("TopKey", "t");

        // A dynamic key in a folder is refused as one at the root is.
        pick("IO/Inputs/din1/$HourMeter = 0.00");
        click("Delete Key");
        reply("Dynamic Keys are not editable.", "OK", null);
    }

    /** A key chosen in the tree and then deleted leaves the editor working: the next listing still comes. */
    @Test
    public void deletingAKeyChosenInTheTreeKeepsTheEditorWorking() throws Exception {
        main.m_session.getRegistryInstance().writeRegistry("TestKey", "one");
        click("Refresh");
        waitRow("TestKey = one", true);
        final DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree.getModel().getRoot();
        onEdt(new Runnable() {
            public void run() {
                // The key's tree node is selected first, so the delete removes a node that the
                // tree still has selected; the refresh afterwards shows that listing still works.
                tree.setSelectionPath(new TreePath(root).pathByAddingChild(child(root, "TestKey")));
            }
        });
        pick("TestKey = one");
        click("Delete Key");
        reply("Are you sure you want to delete registry key TestKey", "Yes", null);
        waitRow("TestKey = one", false);
        main.m_session.getRegistryInstance().writeRegistry("Outside", "x");
        click("Refresh");
        waitRow("Outside = x", true);
    }

    /** A delete, a refresh and a first load hit by a dropped link are reported, and the editors are free once the link is back. */
    @Test
    public void aDroppedLinkIsReportedAndLeavesTheEditorFree() throws Exception {
        Jr310Main fresh = loggedIn(c); // a second panel, its editor never opened
        try {
            main.m_session.getRegistryInstance().writeRegistry("TestKey", "one");
            click("Refresh");
            waitRow("TestKey = one", true);
            pick("TestKey = one");
            click("Delete Key");
            // Only waits for the prompt; it is answered after the link drops, so the delete goes
            // out on a closed link.
            waitFor("the delete prompt", new Condition() {
                public boolean ok() {
                    return inShowingWindows(JLabel.class, "Are you sure you want to delete registry key TestKey") != null;
                }
            });
            // Stopping the controller drops the link for both panels at once.
            c.stop();
            waitFor("the link down", linked(false, main, fresh));
            answer("Yes", null);
            reply("The key could not be deleted: Not connected", "OK", null);
            click("Refresh");
            reply("The registry could not be read: Not connected", "OK", null);
            // The second panel's editor makes its first load only now, while the link is down.
            selectTab(fresh, "Registry Editor");
            reply("The registry could not be read: Not connected", "OK", null);
            // Restarts on the same port so both panels can reconnect; the @After teardown then
            // stops this new controller.
            c = controller("--anonymous", "256", "--port", String.valueOf(c.getPort()));
            waitFor("the login again and no overlay", linked(true, main, fresh));
        } finally {
            // main is closed by the inherited teardown, but this extra panel is not, so it is
            // closed here.
            close(fresh);
        }
    }

    /** Whether every panel's session is up, logged in again and free of its overlay (or down). */
    private static Condition linked(final boolean up, final Jr310Main... panels) {
        // With up true, every panel must be connected, at level 256 and free of its overlay. With
        // up false, every panel must only be disconnected. One panel that fails its case makes the
        // whole condition false.
        return new Condition() {
            public boolean ok() {
                for (Jr310Main p : panels) {
                    boolean free = p.m_session.isConnected() && p.m_session.getLoginProperties().getLoginLevel() == 256 && !p.m_blur.isVisible();
                    if (up ? !free : p.m_session.isConnected()) {
                        return false;
                    }
                }
                return true;
            }
        };
    }

    private JButton button(String text) {
        // Returns null when no button has that text, so a caller's isEnabled() would then throw.
        return find(editor, JButton.class, text);
    }

    private void click(String text) {
        // Clicking later keeps the modal dialog the button opens from blocking the test thread.
        clickLater(button(text));
    }

    private String value(String key) throws Exception {
        return main.m_session.getRegistryInstance().readRegistry(key);
    }

    private void waitValue(final String key, final String expected) throws Exception {
        waitFor(key + " = " + expected, new Condition() {
            public boolean ok() throws Exception {
                return value(key).equals(expected);
            }
        });
    }

    private List<String> rows() throws Exception {
        final List<String> rows = new ArrayList<String>();
        // The list model is copied on the event thread, so the test never reads it while Swing
        // changes it.
        onEdt(new Runnable() {
            public void run() {
                for (int i = 0; i < list.getModel().getSize(); i++) {
                    rows.add(list.getModel().getElementAt(i).toString());
                }
            }
        });
        return rows;
    }

    private void waitRow(final String row, final boolean shown) throws Exception {
        waitFor((shown ? "row " : "no row ") + row, new Condition() {
            public boolean ok() throws Exception {
                // A row counts only once the overlay is hidden, so a list that is about to be
                // replaced is not taken as final.
                return rows().contains(row) == shown && !main.m_blur.isVisible();
            }
        });
    }

    /** Selects a list row once the last action's relisting is done (it replaces the list). */
    private void pick(final String row) throws Exception {
        // The empty task runs after every event queued before it, such as an earlier click, so the
        // overlay check below sees any relisting that those events started.
        onEdt(new Runnable() {
            public void run() {
            }
        });
        waitFor("the listing done", new Condition() {
            public boolean ok() {
                return !main.m_blur.isVisible();
            }
        });
        onEdt(new Runnable() {
            public void run() {
                // If no row has exactly this text, nothing is selected and the assertion below
                // fails.
                list.setSelectedValue(row, true);
            }
        });
        assertTrue(button("Delete Key").isEnabled());
    }

    private static DefaultMutableTreeNode child(DefaultMutableTreeNode node, String name) {
        for (int i = 0; i < node.getChildCount(); i++) {
            // Nodes are matched by their text: folder nodes end in '/' ("IO/"), while key nodes do
            // not ("TestKey").
            if (node.getChildAt(i).toString().equals(name)) {
                return (DefaultMutableTreeNode) node.getChildAt(i);
            }
        }
        return null;
    }

    /** Selects the folders one below the other in the tree, as a click on each does, waiting for each listing. */
    private void open(String... folders) throws Exception {
        // The walk starts at the root; each name is looked up among the children of the node
        // selected before it.
        TreePath path = new TreePath(tree.getModel().getRoot());
        for (final String name : folders) {
            final DefaultMutableTreeNode parent = (DefaultMutableTreeNode) path.getLastPathComponent();
            waitFor(name + " in the tree", new Condition() {
                public boolean ok() {
                    return child(parent, name) != null && !main.m_blur.isVisible();
                }
            });
            final DefaultMutableTreeNode node = child(parent, name);
            // The path grows by one node per folder and is copied into a final variable for the
            // selection task.
            final TreePath p = path = path.pathByAddingChild(node);
            onEdt(new Runnable() {
                public void run() {
                    tree.setSelectionPath(p);
                }
            });
            waitFor(name + " listed", new Condition() {
                public boolean ok() {
                    // A folder counts as listed when it has a first child other than the
                    // "loading..." node; for din1/, that means its $HourMeter key has arrived.
                    return node.getChildCount() > 0 && !node.getFirstChild().toString().equals("loading...")
                            && !main.m_blur.isVisible();
                }
            });
        }
    }
}
