package RalveTor.Configure;

import JniorProtocol.Exceptions.CommandTimeoutException;
import JniorProtocol.Exceptions.NotLoggedInException;
import JniorProtocol.Exceptions.NotYetConnectedException;
import JniorProtocol.Registry.Registry;
import JniorProtocol.Registry.RegistryRequest;

import RalveTor.Configure.Table.JNIORTable;
import RalveTor.Devices.Jr310Input;
import RalveTor.Devices.Jr310Output;
import RalveTor.Jr310Main;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.EventObject;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.table.DefaultTableModel;

/**
 * The Input / Output configuration pane: descriptions, state texts, inversion, latching and
 * counter units of the internal inputs, and descriptions and state texts of the outputs. The
 * values come from the I/O panels, which subscribe to these keys and so update after a save.
 */
public class ConfigIo extends ConfigBase {

    // Registry key names of columns 1 and up; column 0 is the channel number. Open = off, closed = on.
    private static final String[] INPUT_KEYS = { "Desc", "OpenDesc", "ClosedDesc", "Inversion", "Latching", "Count/Units" };
    private static final String[] OUTPUT_KEYS = { "Desc", "OpenDesc", "ClosedDesc" };

    private JNIORTable table_config_inputs;
    private JNIORTable table_config_outputs;

    public ConfigIo(Jr310Main main) {
        super(main);
        initComponents();

        // table edits come back through onChangeMade / onChangesUndone
        table_config_inputs.addConfigListener(this);
        table_config_outputs.addConfigListener(this);
    }

    private void initComponents() {
        table_config_inputs = createTable(new String[] { "Channel #", "Description", "Open Text", "Closed Text", "Inversion", "Latching", "Counter Units" },
                new Class[] { String.class, String.class, String.class, String.class, Boolean.class, Boolean.class, String.class });
        table_config_outputs = createTable(new String[] { "Channel #", "Description", "Open Text", "Closed Text" },
                new Class[] { String.class, String.class, String.class, String.class });

        JPanel panel = new JPanel(new GridLayout(2, 1));
        panel.add(createScroll(table_config_inputs, "Inputs"));
        panel.add(createScroll(table_config_outputs, "Outputs"));

        setLayout(new BorderLayout());
        add(panel, BorderLayout.CENTER);
    }

    private JNIORTable createTable(String[] names, final Class[] types) {
        JNIORTable table = new JNIORTable();
        // Rows are added by getConfig, once the model's I/O counts are known.
        table.setModel(new DefaultTableModel(names, 0) {
            public Class getColumnClass(int col) {
                return types[col];
            }

            public boolean isCellEditable(int row, int col) {
                // Only the channel number column is read-only.
                return col > 0;
            }
        });
        table.setRowSelectionAllowed(false);
        table.getTableHeader().setReorderingAllowed(false);
        return table;
    }

    private JScrollPane createScroll(JNIORTable table, String title) {
        JScrollPane scroll = new JScrollPane(table);
        scroll.setBorder(BorderFactory.createTitledBorder(title));
        return scroll;
    }

    private void addRows(JNIORTable table, int count) {
        DefaultTableModel dtm = (DefaultTableModel) table.getModel();
        for (int row = dtm.getRowCount(); row < count; row++) {
            dtm.addRow(new Object[] { String.valueOf(row + 1) });
        }
    }

    public void getConfig(boolean background) {
        if (!isInvalidConfig()) {
            return;
        }
        validateConfig();

        if (!background) {
            m_main.m_details.setStatusText("Retrieving Input / Output Configuration");
        }

        new Thread(new Runnable() {
            public void run() {
                addRows(table_config_inputs, Jr310Main.INPUTS);
                addRows(table_config_outputs, Jr310Main.OUTPUTS);

                // the panels hold what they last received from the registry; channels are 1-based
                for (int x = 0; x < Jr310Main.INPUTS; x++) {
                    Jr310Input input = m_main.getInput(x + 1);
                    setTableData(table_config_inputs, x, 1, input.getDescription());
                    setTableData(table_config_inputs, x, 2, input.getOffText());
                    setTableData(table_config_inputs, x, 3, input.getOnText());
                    setTableData(table_config_inputs, x, 4, input.isInversion());
                    setTableData(table_config_inputs, x, 5, input.isLatching());
                    setTableData(table_config_inputs, x, 6, input.getCountDescription());
                }
                for (int x = 0; x < Jr310Main.OUTPUTS; x++) {
                    Jr310Output output = m_main.getOutput(x + 1);
                    setTableData(table_config_outputs, x, 1, output.getDescription());
                    setTableData(table_config_outputs, x, 2, output.getOffText());
                    setTableData(table_config_outputs, x, 3, output.getOnText());
                }

                m_main.m_blur.setVisibleWithLock(false, ConfigIo.this);
            }
        }).start();
    }

    public void unloadConfig() {
    }

    /**
     * Writes the changed cells of both tables in one request.
     */
    public boolean saveChanges() {
        table_config_inputs.commitChange();
        table_config_outputs.commitChange();

        Registry reg = m_main.m_session.getRegistryInstance();
        RegistryRequest request = new RegistryRequest();
        addChanges(reg, request, table_config_inputs, "IO/Inputs/din", INPUT_KEYS);
        addChanges(reg, request, table_config_outputs, "IO/Outputs/rout", OUTPUT_KEYS);

        try {
            reg.writeRegistry(request, false);
        } catch (NotYetConnectedException e) {
            e.printStackTrace();
        } catch (NotLoggedInException e) {
            e.printStackTrace();
        } catch (CommandTimeoutException e) {
            e.printStackTrace();
        }

        table_config_inputs.clearRevert();
        table_config_outputs.clearRevert();
        return true;
    }

    private void addChanges(Registry reg, RegistryRequest request, JNIORTable table, String prefix, String[] keys) {
        Vector data = table.getDataChange();
        if (data == null) {
            return;
        }
        for (int x = 0; x < data.size(); x++) {
            DataChange change = (DataChange) data.get(x);
            Object value = change.getValue();
            // row 0 is channel 1, for example "IO/Inputs/din1/OpenDesc"
            // Boolean cells give "true" or "false"; an emptied text removes the key
            request.addKey(reg.getRegKey(prefix + (change.row + 1) + "/" + keys[change.col - 1], value.toString()));
        }
    }

    public void cancelChanges() {
        table_config_inputs.revert();
        table_config_outputs.revert();
    }

    /**
     * Passed on only when neither table holds edits any more, so an undo in one table does not
     * drop the other table's pending changes.
     */
    public void onChangesUndone(EventObject event) {
        if (table_config_inputs.getUndoBufferSize() == 0 && table_config_outputs.getUndoBufferSize() == 0) {
            fireConfigChangesUndoneEvent();
        }
    }
}
