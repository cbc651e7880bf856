/*
 * Loads and saves two device settings shown as rows of a two-column table. getConfig reads both
 * registry keys on a background thread and fills the Value column as each key arrives through
 * onRegistryKeyReceived. saveChanges writes only the edited rows back in one request. Row index
 * matches the index in KEYS, so row 0 holds the description text and row 1 a Boolean that the
 * table draws as a checkbox. The blur lock on the main panel is released once the read returns or
 * one of its caught exceptions is printed.
 */
package RalveTor.Configure;

import JniorProtocol.Exceptions.CommandTimeoutException;
import JniorProtocol.Exceptions.NotLoggedInException;
import JniorProtocol.Exceptions.NotYetConnectedException;
import JniorProtocol.Helpers.Boolean2;
import JniorProtocol.Listeners.RegistryListener;
import JniorProtocol.Registry.Registry;
import JniorProtocol.Registry.RegistryKey;
import JniorProtocol.Registry.RegistryRequest;

import RalveTor.Configure.Table.JNIORTable;
import RalveTor.Jr310Main;

import java.awt.BorderLayout;
import java.util.EventObject;
import java.util.Vector;

import javax.swing.JScrollPane;
import javax.swing.table.DefaultTableModel;

/**
 * The Misc. configuration pane: the device description shown as the title, and whether the session
 * displays its packets. Jr310Main subscribes to both keys, so a save takes effect at once.
 */
public class ConfigMisc extends ConfigBase implements RegistryListener {

    // Registry key of each table row
    private static final String[] KEYS = { "Device/Desc", "Device/AppletDebug" };

    /**
     * Row index selects the registry key in KEYS, so the rows and KEYS must stay in the same
     * order.
     */
    private JNIORTable table_config_misc;

    public ConfigMisc(Jr310Main main) {
        super(main);

        table_config_misc = new JNIORTable();
        // Values start null and are filled in by onRegistryKeyReceived once the read replies.
        table_config_misc.setModel(new DefaultTableModel(new Object[][] {
            { "Device Description", null },
            { "Show Packet Debugging", null } }, new String[] { "Title", "Value" }) {
            public boolean isCellEditable(int row, int col) {
                // Only the Value column can be edited; the titles are fixed labels.
                return col == 1;
            }
        });
        table_config_misc.setRowSelectionAllowed(false);
        table_config_misc.getTableHeader().setReorderingAllowed(false);
        // Edits in this table reach this pane as first-change and all-undone events.
        table_config_misc.addConfigListener(this);

        JScrollPane scroll = new JScrollPane(table_config_misc);
        scroll.setPreferredSize(new java.awt.Dimension(454, 80));
        setLayout(new BorderLayout());
        add(scroll, BorderLayout.NORTH);
    }

    public void getConfig(boolean background) {
        // A pane already loaded is not read again until its config is marked invalid, so
        // revisiting the tab keeps the values on screen.
        if (!isInvalidConfig()) {
            return;
        }
        // Marked as loaded before the thread starts, so a second call while the read is running
        // returns at once.
        validateConfig();

        if (!background) {
            m_main.m_details.setStatusText("Retrieving Misc. Configuration");
        }

        // The registry read waits on the connection, so it runs on its own thread.
        new Thread(new Runnable() {
            public void run() {
                Registry registry = m_main.m_session.getRegistryInstance();
                try {
                    RegistryRequest rreq = new RegistryRequest();
                    for (int i = 0; i < KEYS.length; i++) {
                        rreq.addKey(registry.getRegKey(KEYS[i]));
                    }
                    // the listener goes on before the read so that no reply is missed
                    rreq.addRegistryListener(ConfigMisc.this);
                    registry.readRegistry(rreq, false, true);
                } catch (NotYetConnectedException e) {
                    e.printStackTrace();
                } catch (CommandTimeoutException e) {
                    e.printStackTrace();
                }

                // Reached after the read and after either caught exception, so the overlay lock is
                // released on every path that reaches it.
                m_main.m_blur.setVisibleWithLock(false, ConfigMisc.this);
            }
        }).start();
    }

    public void unloadConfig() {
    }

    public boolean saveChanges() {
        table_config_misc.commitChange();

        Registry reg = m_main.m_session.getRegistryInstance();
        RegistryRequest request = new RegistryRequest();
        // Null when the table holds no changes; the request is then written with no keys.
        Vector data = table_config_misc.getDataChange();
        if (data != null) {
            for (int x = 0; x < data.size(); x++) {
                DataChange change = (DataChange) data.get(x);
                // the debug cell holds a Boolean, so its text is "true" or "false"
                request.addKey(reg.getRegKey(KEYS[change.row], change.getValue().toString()));
            }
        }

        try {
            reg.writeRegistry(request, false);
        } catch (NotYetConnectedException e) {
            e.printStackTrace();
        } catch (NotLoggedInException e) {
            e.printStackTrace();
        } catch (CommandTimeoutException e) {
            e.printStackTrace();
        }

        // Done after the write, so a later Cancel reverts to the saved values.
        table_config_misc.clearRevert();
        return true;
    }

    public void cancelChanges() {
        table_config_misc.revert();
    }

    /**
     * Matching on the full key name lets the replies arrive in either order; any other key is
     * ignored.
     */
    public void onRegistryKeyReceived(EventObject e, RegistryKey k) {
        if (k.getKey().equals(KEYS[0])) {
            setTableData(table_config_misc, 0, 1, k.getValue());
        } else if (k.getKey().equals(KEYS[1])) {
            // a Boolean value makes the table show and edit this cell as a checkbox
            setTableData(table_config_misc, 1, 1, Boolean2.parseBoolean(k.getValue()));
        }
    }

    /**
     * Folder listings are not requested by this pane.
     */
    public void onRegistryListReceived(EventObject e, String path, String[] list) {
    }
}
