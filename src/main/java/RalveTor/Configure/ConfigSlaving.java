/*
 * Shows a table that ties each relay output to an I/O point, either local or on another host
 * reached by port and credentials, and writes edits back to the device. getConfig fills the table
 * on a worker thread by reading one Slaving record per output. saveChanges walks the rows the
 * table marks as changed and sets and commits one Slaving record per row. If that succeeds, it
 * writes the "run/slaving" registry key according to whether any row holds data. When a commit
 * asks for a reboot, 310, 312 and 314 models get a reboot prompt; other models get a telnet
 * session that logs in, looks for slaveservice.jar in the process list and reboots only when it is
 * absent. Every telnet step relies on waitFor, which blocks until the session's pending output
 * matches a regex.
 */
package RalveTor.Configure;

import JniorProtocol.Exceptions.CommandTimeoutException;
import JniorProtocol.Exceptions.NotLoggedInException;
import JniorProtocol.Exceptions.NotYetConnectedException;
import JniorProtocol.Exceptions.RequiresRebootException;
import JniorProtocol.Helpers.Dialogs.LoginDialog;
import JniorProtocol.Helpers.Slaving.Slaving;
import JniorProtocol.Helpers.Telnet.TelnetProtocol;
import JniorProtocol.Properties.LoginProperties;

import RalveTor.Configure.Table.JNIORTable;
import RalveTor.Jr310Main;

import java.awt.Dialog;
import java.awt.Frame;
import java.io.IOException;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

public class ConfigSlaving extends ConfigBase
{
    private static final boolean DEBUG = false;
    /**
     * Column indices into the slaving table; column 0 holds the fixed output label and is never
     * written by this class.
     */
    private static final int REMOTE_IO_COL = 1, HOST_COL = 2, PORT_COL = 3,
        USERNAME_COL = 4, PASSWORD_COL = 5;
    /**
     * Pixel width per column, indexed by column number, so it needs at least as many entries as
     * the model has columns (six).
     */
    private static final int[] SLAVED_COL_SIZE = new int[]
    {
        100, 120, 90, 80, 115, 110
    };
    /**
     * Choices for the remote I/O column editor; getConfig replaces this model with din1 to din8
     * and rout1 to rout8 and installs it on cmbRemoteIo.
     */
    private DefaultComboBoxModel model_remoteio = new DefaultComboBoxModel();
    private javax.swing.JComboBox cmbRemoteIo = new javax.swing.JComboBox(model_remoteio);
    private javax.swing.JButton btn_remove_slave;
    private javax.swing.JPanel jPanel30;
    private javax.swing.JScrollPane jScrollPane5;
    private javax.swing.JPanel panel_config_slaving;
    public JNIORTable table_config_slaved;

    public ConfigSlaving(Jr310Main main)
    {
        super(main);
        initComponents();
        // Must follow initComponents, because the table object is created there.
        table_config_slaved.addConfigListener(this);
    }

    private void initComponents()
    {

        panel_config_slaving = new javax.swing.JPanel();
        jScrollPane5 = new javax.swing.JScrollPane();
        table_config_slaved = new JNIORTable();
        jPanel30 = new javax.swing.JPanel();
        btn_remove_slave = new javax.swing.JButton();

        setLayout(new java.awt.BorderLayout());

        panel_config_slaving.setLayout(new java.awt.BorderLayout());

        jScrollPane5.setBorder(null);
        jScrollPane5.setPreferredSize(new java.awt.Dimension(750, 300));
        // Starts with four labelled rows; getConfig appends rows until there is one per device
        // output.
        table_config_slaved.setModel(new javax.swing.table.DefaultTableModel(
                new Object[][]
                {
                    {
                        "rout 1", null, null, null, null, null
                    },
                    {
                        "rout 2", null, null, null, null, null
                    },
                    {
                        "rout 3", null, null, null, null, null
                    },
                    {
                        "rout 4", null, null, null, null, null
                    }
                },
                new String[]
                {
                    "Relay Output", "Slaved to I/O Point",
                    "at IP Address", "over Port", "using User Name",
                    "and Password"
                })
        {

            Class[] types = new Class[]
            {
                java.lang.Object.class, java.lang.String.class,
                java.lang.String.class, java.lang.String.class,
                java.lang.String.class, java.lang.String.class
            };
            // Only column 0, the output label, is read-only.
            boolean[] canEdit = new boolean[]
            {
                false, true, true, true,
                true, true
            };

            public Class getColumnClass(int columnIndex)
            {
                return types[columnIndex];
            }

            public boolean isCellEditable(int rowIndex, int columnIndex)
            {
                return canEdit[columnIndex];
            }
        });
        // With auto-resize off, the widths from SLAVED_COL_SIZE hold and the scroll pane scrolls
        // sideways when the columns are wider than the view.
        table_config_slaved.setAutoResizeMode(javax.swing.JTable.AUTO_RESIZE_OFF);
        table_config_slaved.setRowSelectionAllowed(false);
        table_config_slaved.getTableHeader().setReorderingAllowed(false);
        for (int c = 0; c < table_config_slaved.getColumnCount(); c++)
        {
            setColumnWidth(table_config_slaved, c, SLAVED_COL_SIZE[c]);
        }
        jScrollPane5.setViewportView(table_config_slaved);

        panel_config_slaving.add(jScrollPane5, java.awt.BorderLayout.NORTH);

        jPanel30.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT));

        btn_remove_slave.setBackground(new java.awt.Color(200, 200, 200));
        btn_remove_slave.setText("Remove Selected Slaved I/O");
        btn_remove_slave.addActionListener(new java.awt.event.ActionListener()
        {

            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                btn_remove_slaveActionPerformed(evt);
            }
        });
        jPanel30.add(btn_remove_slave);

        panel_config_slaving.add(jPanel30, java.awt.BorderLayout.CENTER);

        add(panel_config_slaving, java.awt.BorderLayout.CENTER);
    }

    /**
     * Sets columns 1 to 5 of the selected row to empty strings and keeps the label; with no
     * selection (row -1) nothing changes. In saveChanges an empty host counts as a local slave,
     * and isSomethingConfigured treats "" as unset.
     */
    private void btn_remove_slaveActionPerformed(java.awt.event.ActionEvent evt)
    {
        int row = table_config_slaved.getSelectedRow();
        if (row >= 0)
        {
            for (int c = 1; c < table_config_slaved.getColumnCount(); c++)
            {
                table_config_slaved.setValueAt("", row, c);
            }
        }
    }

    /**
     * Copies one Slaving record into a row. A port of 0 is not written, so the port cell keeps
     * whatever it held before.
     */
    private void loadSlaveRow(Slaving vSlave, int row)
    {
        setTableData(table_config_slaved, row, HOST_COL, vSlave.getHost());
        if (vSlave.getPort() != 0) setTableData(table_config_slaved, row, PORT_COL, vSlave.getPort());
        setTableData(table_config_slaved, row, USERNAME_COL, vSlave.getUsername());
        setTableData(table_config_slaved, row, PASSWORD_COL, vSlave.getPassword());
        setTableData(table_config_slaved, row, REMOTE_IO_COL, vSlave.getRemoteIoPoint());
    }

    /**
     * Returns at once unless isInvalidConfig is true, and calls validateConfig before the worker
     * starts. The table is filled on the new thread, so this method returns before the data
     * arrives; the blur overlay is cleared only when that thread ends.
     */
    @Override
    public void getConfig(boolean background)
    {
        if (!isInvalidConfig()) return;
        super.validateConfig();
        if (!background) m_main.m_details.setStatusText("Retrieving Slaving Configuration");
        Thread t = new Thread(new Runnable()
        {

            public void run()
            {
                model_remoteio = new DefaultComboBoxModel();
                for (int i = 1; i <= 8; i++)
                    model_remoteio.addElement("din" + i);
                for (int i = 1; i <= 8; i++)
                    model_remoteio.addElement("rout" + i);
                cmbRemoteIo.setModel(model_remoteio);
                DefaultTableModel tm = (DefaultTableModel) table_config_slaved.getModel();
                // Only ever adds rows: with OUTPUTS of 8 and the four initial rows, rows 4 to 7
                // get the labels "rout 5" to "rout 8".
                for (int i = tm.getRowCount(); i < m_main.OUTPUTS; i++) tm.addRow(new Object[]
                    {
                        "rout " + String.valueOf(i + 1), null, null, null, null, null
                    });
                for (int row = 0; row < m_main.OUTPUTS; row++)
                {
                    // Records are numbered from 1, so row r reads record r+1. A timeout or missing
                    // connection prints the trace and goes on to the next row, leaving that row's
                    // cells as they were.
                    Slaving vSlave = new Slaving(m_main.m_session);
                    try
                    {
                        vSlave.get(row + 1);
                        loadSlaveRow(vSlave, row);
                        // Runs on each successful read, so the combo editor is installed as long
                        // as any row loads.
                        table_config_slaved.getColumnModel().getColumn(REMOTE_IO_COL).setCellEditor(new DefaultCellEditor(cmbRemoteIo));
                    }
                    catch (CommandTimeoutException e)
                    {
                        e.printStackTrace();
                    }
                    catch (NotYetConnectedException s)
                    {
                        s.printStackTrace();
                    }
                }
                m_main.m_blur.setVisibleWithLock(false, ConfigSlaving.this);
            }
        });
        t.start();
    }

    @Override
    public void unloadConfig()
    {
    }

    @Override
    public boolean saveChanges()
    {
        // Commits any cell still being edited, so it appears among the changes read next. With no
        // recorded changes (null), the method returns true and sends nothing.
        table_config_slaved.commitChange();
        boolean success = true;

        Vector<DataChange> changed = table_config_slaved.getDataChange();
        if (changed == null) return true;
        boolean needToReboot = false;
        // Each changed cell is a separate DataChange, so one row can appear several times; rowDone
        // sends each row once, using the current values of all its cells.
        boolean[] rowDone = new boolean[table_config_slaved.getRowCount()];
        for (int a = 0; a < changed.size(); a++)
        {
            DataChange dc = changed.get(a);
            if (rowDone[dc.row]) continue;
            rowDone[dc.row] = true;

            try
            {
                String host = "";
                int port = 0;
                // A null host cell leaves host as "", which makes the row local. A non-numeric
                // port keeps the host already read but leaves port at 0.
                try
                {
                    host = table_config_slaved.getValueAt(dc.row, HOST_COL).toString();
                    port = Integer.parseInt(table_config_slaved.getValueAt(dc.row, PORT_COL).toString());
                }
                catch (Exception e)
                {
                }

                // Used when the remote I/O cell is null; for example, row 2 falls back to "din3".
                String remoteio = "din" + Integer.toString(dc.row + 1);
                try
                {
                    remoteio = table_config_slaved.getValueAt(dc.row, REMOTE_IO_COL).toString();
                }
                catch (Exception e)
                {
                }

                Slaving vSlave = new Slaving(m_main.m_session);
                // An empty host or "localhost" sets only the remote point. Otherwise a null
                // username or password cell throws on toString, and the outer catch reports the
                // row as incomplete.
                if (host == null || host.equals("") || host.equals("localhost"))
                {
                    vSlave.set(dc.row + 1, remoteio);
                }
                else
                {
                    String username = table_config_slaved.getValueAt(dc.row, USERNAME_COL).toString();
                    String password = table_config_slaved.getValueAt(dc.row, PASSWORD_COL).toString();
                    vSlave.set(dc.row + 1, host, port, username, password, remoteio);
                }

                try
                {
                    // A reboot request reloads the row from vSlave and lets the loop continue.
                    // Every other commit failure returns through saveFailed at once, skipping the
                    // remaining rows and the registry write.
                    vSlave.commit();
                }
                catch (NotYetConnectedException e1)
                {
                    // A failed commit is reported and fails the save, leaving the edits pending.
                    e1.printStackTrace();
                    return saveFailed("Slaving", e1);
                }
                catch (RequiresRebootException e)
                {
                    loadSlaveRow(vSlave, dc.row);
                    needToReboot = true;
                }
                catch (NotLoggedInException e1)
                {
                    e1.printStackTrace();
                    return saveFailed("Slaving", e1);
                }
                catch (CommandTimeoutException e1)
                {
                    e1.printStackTrace();
                    return saveFailed("Slaving", e1);
                }
            }
            catch (Exception e)
            {
                // Stops the loop with success false; rows committed before this one stay
                // committed, and the registry key is not written.
                e.printStackTrace();
                JOptionPane.showConfirmDialog(this, "Slave Information Not Complete", "Error", JOptionPane.DEFAULT_OPTION);
                success = false;
                break;
            }
        }

        // set service registry key
        if (success)
        {
            // The key names slaveservice.jar when any cell in columns 1 and up is set, and is
            // cleared otherwise. Failures are only logged, so the method can still return true.
            table_config_slaved.clearRevert();
            boolean something = isSomethingConfigured();
            try
            {
                if (something)
                    m_main.m_session.getRegistryInstance().writeRegistry("run/slaving", "flash/slaveservice.jar");
                else
                    m_main.m_session.getRegistryInstance().writeRegistry("run/slaving", "");
            }
            catch (CommandTimeoutException ex)
            {
                Logger.getLogger(ConfigSlaving.class.getName()).
                    log(Level.SEVERE, null, ex);
            }
            catch (NotYetConnectedException ex)
            {
                Logger.getLogger(ConfigSlaving.class.getName()).
                    log(Level.SEVERE, null, ex);
            }
            catch (NotLoggedInException ex)
            {
                Logger.getLogger(ConfigSlaving.class.getName()).
                    log(Level.SEVERE, null, ex);
            }
        }
        if (success && needToReboot)
        {
            // The Jr310 models require a full reboot.
            if (m_main.MODEL.contains("310")
                || m_main.MODEL.contains("312")
                || m_main.MODEL.contains("314"))
            {
                // Returns right after the prompt, so these models never reach the telnet check
                // below.
                m_main.promptForReboot();
                return success;
            }

            m_main.m_details.setStatusText("Checking to see if a reboot is needed");
            // The overlay is raised before the blocking telnet steps, and each branch below clears
            // it.
            m_main.m_blur.setVisibleWithLock(true, this);

            System.out.println("Create telnet connection");
            // Connects to the same host as the main session; login blocks until the expected
            // prompts appear.
            TelnetProtocol telnet = new TelnetProtocol(m_main.
                m_session.getHost());
            System.out.println("log in to telnet connection");
            login(telnet);

            // A reboot is only needed when the slaving service is not running yet
            boolean needsToReboot = !checkForSlavingProcess(telnet);
            if (needsToReboot)
            {
                m_main.m_details.setStatusText("Rebooting...");
                JOptionPane.showMessageDialog(this,
                    "The JNIOR must reboot to start the slaving service");
                rebootViaTelnet(telnet);
                m_main.m_blur.setVisibleWithLock(false, this);
            }
            else
            {
                m_main.m_details.setStatusText("Reboot not needed");

                m_main.m_blur.setVisibleWithLock(false, this);
                try
                {
                    Thread.sleep(2500);
                }
                catch (InterruptedException ex)
                {
                    Logger.getLogger(ConfigSlaving.class.getName()).
                        log(Level.SEVERE, null, ex);
                }
            }
            try
            {
                // Runs on both branches; if the reboot went through, the device may already have
                // dropped the connection, and an IOException is only logged.
                telnet.disconnect();
            }
            catch (IOException ex)
            {
                Logger.getLogger(ConfigSlaving.class.getName()).
                    log(Level.SEVERE, null, ex);
            }
        }

        return success;
    }

    /**
     * Returns true at the first non-null, non-empty cell in columns 1 and up; it also prints each
     * cell it visits.
     */
    private boolean isSomethingConfigured()
    {
        boolean config = false;
        DefaultTableModel model = (DefaultTableModel) table_config_slaved.
            getModel();
        for (int row = 0; row < model.getRowCount(); row++)
        {
            for (int col = 1; col < model.getColumnCount(); col++)
            {
                Object value = model.getValueAt(row, col);
                System.out.println(row + " " + col + " " + value);
                config = (value != null) && !value.toString().equals("");
                if (config) return true;
            }
        }
        return false;
    }
    
    /**
     * Logs in to the telnet session, prompting for credentials when none
     * are stored.
     */
    private void login(TelnetProtocol telnet)
    {
        // Wait for login prompt
        waitFor(telnet, "login:");

        // Get login properties - username, password
        LoginProperties props = m_main.m_session.getLoginProperties();

        // Missing credentials trigger the dialog, and its result is stored on the session. A
        // cancelled dialog returns the stored properties unchanged, so empty values can still be
        // sent.
        if (props.getUsername() == null || props.getUsername().equals("")
            || props.getPassword() == null || props.getPassword().equals(""))
        {
            props = promptForLogin();
            m_main.m_session.setLoginProperties(props);
        }

        // Send login information
        telnet.sendCommand(props.getUsername());
        waitFor(telnet, "password:");
        telnet.sendCommand(props.getPassword());
        // Waits for a shell prompt: a word, a space, a slash path and ">".
        waitFor(telnet, "\\w* /(/?\\w+)*>");
    }

    /**
     * Uses the window that holds this panel as the dialog owner; a window that is not a Frame is
     * cast to Dialog.
     */
    private LoginProperties promptForLogin()
    {
        LoginDialog dlg;
        
         java.awt.Window parent = SwingUtilities.getWindowAncestor(this);
        
        if (parent instanceof Frame)
        {
           dlg = new LoginDialog((Frame) parent, true);
        }
        else
        {
            dlg = new LoginDialog((Dialog) parent, true);
        }
        dlg.centerParent();

        dlg.setVisible(true);

        // RET_LOGIN means accepted. Any other result returns the stored properties unchanged.
        if (dlg.getResult() == LoginDialog.RET_LOGIN)
        {
            return new LoginProperties(dlg.getUsername(), dlg.getPassword(),
                false);
        }
        else
        {
            return m_main.m_session.getLoginProperties();
        }
    }

    /**
     * Return true if the slaving service shows up in the process list,
     * false otherwise
     */
    private boolean checkForSlavingProcess(TelnetProtocol telnet)
    {
        // Waiting for the prompt after "ps" means the whole listing is in the pending output.
        // Lowercasing makes the match on "slaveservice.jar" case-insensitive.
        telnet.sendCommand("ps");
        waitFor(telnet, "\\w* /(/?\\w+)*>");

        String data = telnet.getUnprocessedData().toLowerCase();

        return data.indexOf("slaveservice.jar") != -1;
    }

    private void rebootViaTelnet(TelnetProtocol m_telnet)
    {
        // The reboot command asks for confirmation with "[Y/N]"; "y" is sent only after that
        // appears.
        m_telnet.sendCommand("reboot");
        waitFor(m_telnet, "\\[Y/N\\]");
        m_telnet.send("y");
    }

    /**
     *  Waits for the expected pattern by looking for it in the input data
     *   specifed using a reg expression
     *
     * @param telnet    Connection whose input is searched
     * @param expected  Pattern to look for
     */
    private void waitFor(TelnetProtocol telnet, String expected)
    {
        // Polls getUnprocessedData in a loop with no delay and no time limit, and returns only
        // when the pattern is found somewhere in the data. A prompt that never arrives keeps the
        // caller blocked.
        Pattern expectedPattern = Pattern.compile(expected);
        String data;

        while (true)
        {
            data = telnet.getUnprocessedData();
            Matcher matcher = expectedPattern.matcher(data);

            if (matcher.find())
            {
                break;
            }
        }
    }

    @Override
    public void cancelChanges()
    {
        // Undoes the edits the table still holds since its last clearRevert, which saveChanges
        // calls after a successful save.
        table_config_slaved.revert();
    }
}
