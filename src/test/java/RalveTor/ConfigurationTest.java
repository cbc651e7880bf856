/*
 * Drives the Configuration and Applications tabs of a panel logged in at level 256. It edits table
 * cells through their editors, presses Save Configuration, and reads the registry through the
 * session to check what was written. Helpers open a pane and wait until it has loaded and the
 * overlay is gone, press buttons by their text, and wait for Save and Cancel to reach a given
 * state. The refused-save tests log in again at level 64, where writes are refused, and check that
 * each pane reports the failure and keeps its edits. The last tests check the email value format,
 * one save across two panes, and undo across two tables of one pane.
 */
package RalveTor;

import static org.junit.Assert.*;

import JniorProtocol.Registry.Registry;

import RalveTor.Configure.ConfigBase;
import RalveTor.Devices.Jr310Input;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.Test;

/** The Configuration and Applications tabs, driven through Jr310Main and its panes. */
public class ConfigurationTest extends TestSupport {
    /**
     * Every test starts from a fresh level 256 login; some replace it with a level 64 or model 412
     * one.
     */
    @Before
    public void setUp() throws Exception {
        start(256);
    }

    @Test
    public void editingACellEnablesSaveAndCancelUntilSetBackOrCancelled() throws Exception {
        JTable table = table(open("Display"), "table_config_dispopts");
        // Cell (0,2) starts true, as the last assertion shows. Setting it false enables Save and
        // Cancel, and setting it back to true leaves no pending change, so they are disabled
        // again.
        edit(table, 0, 2, false);
        buttons(true);
        edit(table, 0, 2, true);
        buttons(false);
        edit(table, 0, 2, false);
        buttons(true);
        click("Cancel Changes");
        buttons(false);
        // Cancel restores the loaded value in the cell.
        assertEquals(true, table.getValueAt(0, 2));
    }

    @Test
    public void displayAndAlarmTablesShowGroupedHeaders() throws Exception {
        JTable display = table(open("Display"), "table_config_dispopts");
        JTable alarms = table(open("Alarm Management"), "table_config_alarms");
        for (JTable t : new JTable[] { display, alarms }) {
            // the grouped header is the one shown, three rows high (group, sub-group, column)
            JScrollPane scroll = (JScrollPane) SwingUtilities.getAncestorOfClass(JScrollPane.class, t);
            assertSame(t.getTableHeader(), scroll.getColumnHeader().getView());
            // One label's height stands for one header row, so three rows need at least three
            // times that.
            int row = new JLabel("x").getPreferredSize().height;
            assertTrue(t.getTableHeader().getHeight() >= 3 * row);
        }
    }

    @Test
    public void savingDisplayHidesAnInputsCounter() throws Exception {
        // Row 2 of the display table is input 3, since rows count from channel 1.
        assertTrue(main.getInput(3).isShowCounter());
        edit(table(open("Display"), "table_config_dispopts"), 2, 2, false);
        save();
        waitFor("counter of input 3 hidden", new Condition() {
            public boolean ok() {
                return !main.getInput(3).isShowCounter();
            }
        });
        // The Boolean cell is written as the text false.
        assertEquals("false", read("IO/Inputs/din3/ShowCount"));
        // Input 2 was not edited, so its counter stays shown.
        assertTrue(main.getInput(2).isShowCounter());
    }

    @Test
    public void inputOutputSaveChangesTheInternalTabAndCancelRestoresTheTable() throws Exception {
        ConfigBase io = open("Input / Output");
        JTable inputs = table(io, "table_config_inputs");
        JTable outputs = table(io, "table_config_outputs");
        // Columns 1 to 6 of the inputs table in order: description, open text, closed text,
        // inversion, latching and counter units; row 1 is channel 2.
        Object[] values = { "Door", "Shut", "Ajar", true, true, "Pulses" };
        for (int col = 1; col < values.length + 1; col++) {
            edit(inputs, 1, col, values[col - 1]);
        }
        edit(outputs, 0, 1, "Pump");
        save();
        final Jr310Input input = main.getInput(2);
        waitFor("input 2 updated", new Condition() {
            public boolean ok() {
                return "Pulses".equals(input.getCountDescription()) && main.getOutput(1).getDescription().equals("Pump");
            }
        });
        assertEquals("   2 - Door", TestSupport.<JLabel>field(input, "txtDescription").getText());
        // The state label shows the open text.
        assertEquals("Shut", TestSupport.<JLabel>field(input, "txtStateDesc").getText());
        assertEquals("Ajar", input.getOnText());
        assertTrue(input.isInversion());
        assertTrue(input.isLatching());

        // A new edit after the save is cancelled, and both the table and the input keep the saved
        // value.
        edit(inputs, 1, 1, "Gate");
        buttons(true);
        click("Cancel Changes");
        buttons(false);
        assertEquals("Door", inputs.getValueAt(1, 1));
        assertEquals("Door", input.getDescription());
    }

    @Test
    public void alarmManagementSavesACounterAlarm() throws Exception {
        JTable table = table(open("Alarm Management"), "table_config_alarms");
        // Column 5 switches the counter alarm on and column 6 sets its limit.
        edit(table, 0, 5, true);
        edit(table, 0, 6, 50);
        save();
        final JLabel alarm1 = field(main.getInput(1), "txtAlarm1");
        waitFor("alarm 1 shown on input 1", new Condition() {
            public boolean ok() {
                return alarm1.isVisible() && alarm1.getText().equals("Alarm 1 : 50");
            }
        });
        // The limit is written as the text 50 and the switch as true.
        assertEquals("50", read("IO/Inputs/din1/Count/Limit1"));
        assertEquals("true", read("IO/Inputs/din1/Count/Alarm1"));
    }

    @Test
    public void emailProfilesCanBeAddedEditedAndRemoved() throws Exception {
        ConfigBase events = open("Events Management");
        final JList list = field(events, "lst_profiles");
        click("Add Email Profile");
        // The input dialog is answered with the new profile name.
        answer("OK", "alerts");
        waitFor("profile listed", new Condition() {
            public boolean ok() {
                return profiles(list).contains("alerts");
            }
        });
        onEdt(new Runnable() {
            public void run() {
                list.setSelectedValue("alerts", true);
            }
        });
        JTable profile = table(events, "table_config_profiles");
        // Selecting a profile puts its name in the header of column 1 of the profile table.
        assertEquals("alerts", profile.getColumnModel().getColumn(1).getHeaderValue());
        // Rows 0 and 3 of the profile table hold the to-address and the subject, as the keys read
        // back show.
        edit(profile, 0, 1, "ops@example.com");
        edit(profile, 3, 1, "Pump alarm");
        save();
        waitReg("Email/alerts/ToAddress", "ops@example.com");
        assertEquals("Pump alarm", read("Email/alerts/Subject"));

        click("Remove Email Profile");
        answer("OK", null);
        // After removal the key reads empty, while the default profile keeps its address.
        waitReg("Email/alerts/ToAddress", "");
        assertFalse(profiles(list).contains("alerts"));
        assertEquals("operator@example.com", read("Email/default/ToAddress"));
    }

    @Test
    public void savingASlavingRowOffersTheReboot() throws Exception {
        // Row 0 column 1 sets output 1's slave source to input 1.
        edit(table(open("Slaving"), "table_config_slaved"), 0, 1, "din1");
        save();
        declineReboot();
        // The keys are checked after the reboot offer is declined.
        assertEquals("din1", read("IO/Outputs/rout1/Slave"));
        // Saving a slaving row also writes the slaving service's run key.
        assertEquals("flash/slaveservice.jar", read("run/slaving"));
        waitFor("save done", new Condition() {
            public boolean ok() {
                // The save is over once the overlay is gone and Save is disabled again.
                return !main.m_blur.isVisible() && !main.btnSaveConfig.isEnabled();
            }
        });
        assertTrue(main.m_session.isConnected());
    }

    /** A 412 reboots over its command line to start the slaving service; the panel is free again after it. */
    @Test
    public void savingASlavingRowOnA412RebootsAndFreesThePanel() throws Exception {
        // The level 256 session is replaced by one against a controller started as model 412.
        stop();
        c = controller("--anonymous", "256", "--model", "412");
        main = loggedIn(c);
        edit(table(open("Slaving"), "table_config_slaved"), 0, 1, "din1");
        save();
        login("admin", "admin"); // the command line's login
        answer("OK", null); // the controller must reboot to start the service
        waitFor("the reboot", new Condition() {
            public boolean ok() {
                return !main.m_session.isConnected();
            }
        });
        // The session must come back after the reboot with the overlay gone.
        waitFor("the panel free after the reboot", new Condition() {
            public boolean ok() {
                return main.m_session.isConnected() && !main.m_blur.isVisible();
            }
        });
    }

    @Test
    public void ipConfigShowsTheControllersValuesAndRefreshRereadsThem() throws Exception {
        final JTable table = table(open("IP Config"), "table_config_ip");
        // The IP table is shown read-only.
        assertFalse(table.isEnabled());
        assertEquals("127.0.0.1", table.getValueAt(0, 1));
        assertEquals("255.0.0.0", table.getValueAt(1, 1));
        assertEquals("standin", table.getValueAt(5, 1));
        assertEquals("pool.ntp.org", table.getValueAt(9, 1));

        // changed behind the pane's back: shown again only after Refresh Current Tab
        main.m_session.getRegistryInstance().writeRegistry("IpConfig/HostName", "pumphouse");
        // Leaving the pane and coming back keeps the values already loaded.
        open("Misc.");
        open("IP Config");
        assertEquals("standin", table.getValueAt(5, 1));
        // Only Refresh Current Tab reads the values again.
        click("Refresh Current Tab");
        waitFor("host name reread", new Condition() {
            public boolean ok() {
                return "pumphouse".equals(table.getValueAt(5, 1));
            }
        });
    }

    @Test
    public void miscSavesTheDescriptionAndPacketDisplay() throws Exception {
        JTable table = table(open("Misc."), "table_config_misc");
        assertEquals("Stand-in controller", table.getValueAt(0, 1));
        edit(table, 0, 1, "Pump house");
        // Row 1 takes a Boolean, which its checkbox editor sets.
        edit(table, 1, 1, true);
        save();
        waitReg("Device/Desc", "Pump house");
        waitReg("Device/AppletDebug", "true");
    }

    @Test
    public void switchingOnAStartUpApplicationWritesItsRunKeyThenOffersTheReboot() throws Exception {
        // Written before the tab opens, so the Task Manager box starts checked.
        main.m_session.getRegistryInstance().writeRegistry("Run/TaskManager", "/flash/task.jnior");
        final Container apps = (Container) select("tabsMain", "Applications");
        waitFor("applications read", new Condition() {
            public boolean ok() {
                return find(apps, JCheckBox.class, "Task Manager").isSelected();
            }
        });
        final JButton save = find(apps, JButton.class, "Save");
        assertFalse(save.isEnabled());
        clickLater(find(apps, JCheckBox.class, "Serial Control PLUS"));
        waitFor("Save enabled", new Condition() {
            public boolean ok() {
                return save.isEnabled();
            }
        });
        clickLater(save);
        declineReboot();
        // The newly checked application's run key is written, the existing one is kept, and an
        // unchecked one stays empty.
        assertEquals("/flash/serialcontrol.jnior", read("Run/SerialControl"));
        assertEquals("/flash/task.jnior", read("Run/TaskManager"));
        assertEquals("", read("Run/SerialToEthernet"));
        waitFor("Save disabled", new Condition() {
            public boolean ok() {
                return !save.isEnabled();
            }
        });
        // a second change in the same visit is compared with what was written
        clickLater(find(apps, JCheckBox.class, "Serial Control PLUS"));
        waitFor("Save enabled again", new Condition() {
            public boolean ok() {
                return save.isEnabled();
            }
        });
    }

    // Reads and writes the controller does not carry out.

    @Test
    public void aFailedReadIsReportedAndLeftToLoadAgain() throws Exception {
        // Display is loaded while connected; the other panes are first read after the controller
        // stops.
        open("Display");
        c.stop();
        waitFor("the connection lost", new Condition() {
            public boolean ok() {
                return !main.m_session.isConnected();
            }
        });
        String[][] panes = { { "IP Config", "IP configuration" }, { "Alarm Management", "Alarm configuration" },
            { "Events Management", "Events and email configuration" } };
        // Each pane reports that it could not be read and stays invalid, so the next visit reads
        // it again.
        for (String[] pane : panes) {
            ConfigBase config = (ConfigBase) select("tabsConfig", pane[0]);
            told(pane[1] + " could not be read: ");
            assertTrue(config.isInvalidConfig());
        }
        // The Applications tab reports its own read failure.
        select("tabsMain", "Applications");
        told("Application startup status could not be read: ");
    }

    @Test
    public void aRefusedDisplaySaveIsReportedAndKeepsTheEdit() throws Exception {
        JTable table = table(openAsUser("Display"), "table_config_dispopts");
        // Row 2 column 2 is input 3's counter switch, as in the display save test.
        edit(table, 2, 2, false);
        saveRefused("Display settings");
        // The refused save leaves the edit in the cell and the key never written.
        assertEquals(false, table.getValueAt(2, 2));
        assertEquals("", read("IO/Inputs/din3/ShowCount"));
    }

    @Test
    public void aRefusedAlarmSaveIsReportedAndKeepsTheEdit() throws Exception {
        edit(table(openAsUser("Alarm Management"), "table_config_alarms"), 0, 6, 50);
        saveRefused("Alarm settings");
    }

    @Test
    public void aRefusedEventSaveIsReportedAndKeepsTheEdit() throws Exception {
        edit(table(openAsUser("Events Management"), "table_config_events"), 0, 1, true);
        saveRefused("Event settings");
    }

    @Test
    public void aRefusedEmailProfileSaveIsReportedAndKeepsTheEdit() throws Exception {
        ConfigBase events = openAsUser("Events Management");
        edit(table(events, "table_config_profiles"), 1, 1, "cc@example.com");
        saveRefused("Email profile");
    }

    @Test
    public void aRefusedSlavingSaveIsReportedAndKeepsTheEdit() throws Exception {
        edit(table(openAsUser("Slaving"), "table_config_slaved"), 0, 1, "din1");
        saveRefused("Slaving");
        // The slaving run key is not written either.
        assertEquals("", read("run/slaving"));
    }

    @Test
    public void aRefusedApplicationSaveIsReportedAndKeepsSaveEnabled() throws Exception {
        // Level 64 login, under which writes are refused.
        stop();
        start(64);
        final Container apps = (Container) select("tabsMain", "Applications");
        final JButton save = find(apps, JButton.class, "Save");
        clickLater(find(apps, JCheckBox.class, "Task Manager"));
        waitFor("Save enabled", new Condition() {
            public boolean ok() {
                return save.isEnabled();
            }
        });
        clickLater(save);
        told("Application startup status could not be saved: ");
        // The pause lets the refused save finish before Save is checked to still be enabled.
        Thread.sleep(300);
        assertTrue(save.isEnabled());
        assertFalse(main.m_blur.isVisible());
    }

    // Faults in the rules the panes rest on.

    @Test
    public void emailValuesRoundTripAsEnabledCommaProfile() throws Exception {
        final JTable events = table(open("Events Management"), "table_config_events");
        // Events rows 0 and 1 get email switched on, row 0 with the <default> profile and row 1
        // with default.
        edit(events, 0, 1, true);
        edit(events, 0, 2, "<default>");
        edit(events, 1, 1, true);
        edit(events, 1, 2, "default");
        final JTable alarms = table(open("Alarm Management"), "table_config_alarms");
        edit(alarms, 0, 3, true);
        edit(alarms, 0, 4, "default");
        save();
        // A switched-on row writes enabled, a comma and the profile; the <default> profile writes
        // enabled alone.
        waitReg("Events/OnAlarm/Email", "enabled,default");
        assertEquals("enabled", read("Events/OnBoot/Email"));
        waitReg("IO/Inputs/din1/Alarm/Email", "enabled,default");

        // read back into the tables: "enabled" alone is the <default> profile, ",x" is x switched off
        Registry reg = main.m_session.getRegistryInstance();
        // Reading back, a value starting with a comma shows the email switched off for that
        // profile, and enabled alone shows <default>.
        reg.writeRegistry("Events/OnBoot/Email", ",default");
        reg.writeRegistry("Events/OnAlarm/Email", "enabled");
        reg.writeRegistry("IO/Inputs/din1/Alarm/Email", "enabled");
        open("Events Management");
        click("Refresh Current Tab");
        waitRow(events, 0, 1, false, "default");
        waitRow(events, 1, 1, true, "<default>");
        open("Alarm Management");
        click("Refresh Current Tab");
        waitRow(alarms, 0, 3, true, "<default>");
    }

    @Test
    public void oneSaveWritesEveryPaneWithChanges() throws Exception {
        // Edits in two panes are pending before one save.
        edit(table(open("Display"), "table_config_dispopts"), 0, 3, false);
        edit(table(open("Misc."), "table_config_misc"), 0, 1, "Both saved");
        save();
        waitReg("Device/Desc", "Both saved");
        // The display edit at row 0 column 3 is written as input 1's ShowUsageMeter key.
        assertEquals("false", read("IO/Inputs/din1/ShowUsageMeter"));
        // After both panes are saved, nothing is pending.
        buttons(false);
    }

    @Test
    public void undoingOneTableKeepsSaveWhileTheOtherHoldsEdits() throws Exception {
        ConfigBase io = open("Input / Output");
        JTable inputs = table(io, "table_config_inputs");
        JTable outputs = table(io, "table_config_outputs");
        edit(inputs, 0, 1, "Door");
        edit(outputs, 0, 1, "Pump");
        buttons(true);
        // The input cell goes back to empty, undoing its only edit, but outputs still hold one, so
        // Save stays enabled; the pause lets any late event arrive before the check.
        edit(inputs, 0, 1, "");
        Thread.sleep(300);
        buttons(true);
        edit(outputs, 0, 1, "");
        // With the last edit undone in outputs, both buttons are disabled.
        buttons(false);

        // The same rule across the events and profile tables of the Events Management pane.
        ConfigBase events = open("Events Management");
        edit(table(events, "table_config_events"), 0, 1, true);
        edit(table(events, "table_config_profiles"), 1, 1, "cc@example.com");
        edit(table(events, "table_config_events"), 0, 1, false);
        Thread.sleep(300);
        buttons(true);
    }

    // Helpers

    /** Reconnects at level 64, where the controller refuses every write, and opens the pane. */
    private ConfigBase openAsUser(String title) throws Exception {
        // Drops the level 256 session first, so the pane loads under level 64.
        stop();
        start(64);
        return open(title);
    }

    /** Saves, answers the failure message, and finds Save and Cancel still enabled for the edits kept. */
    private void saveRefused(String what) throws Exception {
        save();
        told(what + " could not be saved: ");
        // The pause lets the refused save finish before the buttons are checked.
        Thread.sleep(300);
        buttons(true);
    }

    /** Waits for a message that starts with text, and closes it with OK. */
    private static void told(final String text) throws Exception {
        // Holds the matching pane so its OK button can be clicked after the wait.
        final JOptionPane[] shown = new JOptionPane[1];
        waitFor("a message: " + text, new Condition() {
            public boolean ok() {
                for (Window w : Window.getWindows()) {
                    // Only showing windows are searched, and the last match found is kept.
                    JOptionPane p = w.isShowing() ? find(w, JOptionPane.class, null) : null;
                    if (p != null && String.valueOf(p.getMessage()).startsWith(text)) {
                        shown[0] = p;
                    }
                }
                return shown[0] != null;
            }
        });
        clickLater(find(shown[0], JButton.class, "OK"));
    }

    /** Selects the Configuration tab and the named pane in it, and waits until the pane has loaded. */
    private ConfigBase open(String title) throws Exception {
        select("tabsMain", "Configuration");
        final ConfigBase pane = (ConfigBase) select("tabsConfig", title);
        // The pane counts as loaded once its config is no longer marked invalid.
        waitFor(title + " loading", new Condition() {
            public boolean ok() {
                return !pane.isInvalidConfig();
            }
        });
        // An empty run on the event thread lets events already queued by loading run before the
        // overlay check.
        onEdt(new Runnable() {
            public void run() {
            }
        });
        waitFor(title + " loaded", new Condition() {
            public boolean ok() {
                return !main.m_blur.isVisible();
            }
        });
        settle(main);
        return pane;
    }

    private Component select(String tabs, final String title) throws Exception {
        final JTabbedPane t = field(main, tabs);
        onEdt(new Runnable() {
            public void run() {
                t.setSelectedIndex(t.indexOfTab(title));
            }
        });
        // Returns the tab's component, so callers can search inside it.
        return t.getComponentAt(t.indexOfTab(title));
    }

    private static JTable table(Object pane, String name) throws Exception {
        return field(pane, name);
    }

    /** Edits a cell through its editor, as a click or typing and Enter would. */
    private static void edit(final JTable table, final int row, final int col, final Object value) throws Exception {
        onEdt(new Runnable() {
            public void run() {
                // editCellAt returns false on a read-only cell, which fails the test at once.
                assertTrue(table.editCellAt(row, col));
                Component c = table.getEditorComponent();
                // The editor component decides how the value is applied: a checkbox takes a
                // Boolean, a combo box selects the item, and any other editor is treated as a text
                // field holding the value's text.
                if (c instanceof JCheckBox) {
                    ((JCheckBox) c).setSelected((Boolean) value);
                } else if (c instanceof JComboBox) {
                    ((JComboBox) c).setSelectedItem(value);
                } else {
                    ((JTextField) c).setText(value.toString());
                }
                // The editor may have stopped already; otherwise stopCellEditing stores the value
                // as Enter would.
                if (table.isEditing()) {
                    table.getCellEditor().stopCellEditing();
                }
            }
        });
    }

    private void click(String text) throws Exception {
        clickLater(find(main, AbstractButton.class, text));
    }

    private void save() throws Exception {
        // Save is clicked only once it and Cancel are enabled, so a test with no pending edit
        // fails here.
        buttons(true);
        click("Save Configuration");
    }

    private void buttons(final boolean enabled) throws Exception {
        final JButton cancel = find(main, JButton.class, "Cancel Changes");
        waitFor("Save and Cancel " + (enabled ? "enabled" : "disabled"), new Condition() {
            public boolean ok() {
                // Both buttons must reach the state together.
                return main.btnSaveConfig.isEnabled() == enabled && cancel.isEnabled() == enabled;
            }
        });
    }

    private String read(String key) throws Exception {
        return main.m_session.getRegistryInstance().readRegistry(key);
    }

    private void waitReg(final String key, final String value) throws Exception {
        waitFor(key + " = " + value, new Condition() {
            public boolean ok() throws Exception {
                // The key is read again on each check until it holds the value; a missing key
                // reads as an empty string in these tests.
                return value.equals(read(key));
            }
        });
    }

    private static void waitRow(final JTable t, final int row, final int col, final boolean on, final String profile) throws Exception {
        waitFor("row " + row + " = " + on + "," + profile, new Condition() {
            public boolean ok() {
                // Both the switch in col and the profile text in col + 1 must match.
                return Boolean.valueOf(on).equals(t.getValueAt(row, col)) && profile.equals(t.getValueAt(row, col + 1));
            }
        });
    }

    /**
     * Copies the list model's entries in order.
     */
    private static List<Object> profiles(JList list) {
        List<Object> names = new ArrayList<Object>();
        for (int i = 0; i < list.getModel().getSize(); i++) {
            names.add(list.getModel().getElementAt(i));
        }
        return names;
    }
}
