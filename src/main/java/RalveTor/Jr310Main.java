/*
 * Builds a Swing panel that connects to one JNIOR session, reads the device model and registry,
 * and offers tabs for I/O control, configuration, registry editing, a command line, applications
 * and device info. ConnectionManager and LoginManager react to session events: once a connection
 * is made, they invalidate the config panes, create the input and output widgets for the model,
 * request the About and I/O keys, and then log in anonymously or prompt for credentials.
 * Successful login enables tabs by level and turns on unsolicited messages. Config panes report
 * edits through onChangeMade and onChangesUndone, which fill m_configChanges and drive the Save
 * and Cancel buttons. main hosts several panels as tabs in one frame, some dialed out to and some
 * accepted through a SessionServer.
 */
package RalveTor;

import JniorProtocol.Devices.Device;
import JniorProtocol.Devices.Externals.ExternalTemperature;
import JniorProtocol.Devices.Externals.ExternalTypeF9;
import JniorProtocol.Devices.Externals.ExternalTypeFA;
import JniorProtocol.Devices.Externals.ExternalTypeFB;
import JniorProtocol.Devices.Externals.ExternalTypeFC;
import JniorProtocol.Devices.Externals.ExternalTypeFD;
import JniorProtocol.Devices.Externals.ExternalTypeFE;
import JniorProtocol.Exceptions.CommandTimeoutException;
import JniorProtocol.Exceptions.NotLoggedInException;
import JniorProtocol.Exceptions.NotYetConnectedException;
import JniorProtocol.Exceptions.NotYetImplementedException;
import JniorProtocol.Helpers.Boolean2;
import JniorProtocol.Helpers.Debug.Debug;
import JniorProtocol.Helpers.Dialogs.LoginDialog;
import JniorProtocol.Helpers.Effects.BlurPane;
import JniorProtocol.Helpers.Effects.DetailView;
import JniorProtocol.Helpers.Email.EmailBlock;
import JniorProtocol.Helpers.StatusBar.StatusBarInfo;
import JniorProtocol.JniorSession;
import JniorProtocol.Listeners.ConnectionListener;
import JniorProtocol.Listeners.ConnectionListenerAdapter;
import JniorProtocol.Listeners.EnumerationListener;
import JniorProtocol.Listeners.LoginListener;
import JniorProtocol.Listeners.ProtocolListener;
import JniorProtocol.Listeners.RegistryListener;
import JniorProtocol.Properties.ConnectionProperties;
import JniorProtocol.Properties.LoginProperties;
import JniorProtocol.Registry.Registry;
import JniorProtocol.Registry.RegistryKey;
import JniorProtocol.Registry.RegistryRequest;
import JniorProtocol.Registry.RegistryRequestGroup;
import JniorProtocol.SessionServer;

import RalveTor.Configure.ConfigAlarms;
import RalveTor.Configure.ConfigApplications;
import RalveTor.Configure.ConfigBase;
import RalveTor.Configure.ConfigDisplay;
import RalveTor.Configure.ConfigEvents;
import RalveTor.Configure.ConfigIo;
import RalveTor.Configure.ConfigIp;
import RalveTor.Configure.ConfigListener;
import RalveTor.Configure.ConfigMisc;
import RalveTor.Configure.ConfigSlaving;
import RalveTor.Devices.Externals.ExternalDevice;
import RalveTor.Devices.Externals.ExternalDisplayPane;
import RalveTor.Devices.Externals.Type10Device;
import RalveTor.Devices.Externals.TypeF9Device;
import RalveTor.Devices.Externals.TypeFADevice;
import RalveTor.Devices.Externals.TypeFBDevice;
import RalveTor.Devices.Externals.TypeFCDevice;
import RalveTor.Devices.Externals.TypeFDDevice;
import RalveTor.Devices.Externals.TypeFEDevice;
import RalveTor.Devices.Externals.UnknownDevice;
import RalveTor.Devices.Jr310Input;
import RalveTor.Devices.Jr310Output;
import RalveTor.General.AssemblyInfo;
import RalveTor.Registry.RegistryEditor;
import RalveTor.Telnet.TelnetConsole;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.Date;
import java.util.EventObject;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

/**
 * Listens to the session for enumeration results and byte counters, and to its config panes for
 * edits. Much of its work runs on threads it starts, or on session callback threads, instead of
 * the Swing event thread.
 */
public class Jr310Main extends JPanel implements EnumerationListener, ProtocolListener, ConfigListener{
    private static final String APPLET_VERSION = AssemblyInfo.getVersion();
    private static final boolean DEBUG = false;
    /**
     * 10 * 60 * 1000 gives 600,000 milliseconds.
     */
    private static final int DIRTY_CONFIG_TIMEOUT = 10 * 60 * 1000;
    /**
     * Default I/O counts for the "310" model. onConnectionSuccess replaces all three once the real
     * $Model is read, so they are only final after the first successful connection.
     */
    public String MODEL = "310";
    public int OUTPUTS = 8;
    public int INPUTS = 8;
    
    /**
     * Set once in the constructor, which also registers this panel as a protocol listener so
     * onBytesSent and onBytesRead fill the About tab counters.
     */
    public JniorSession m_session = null;
    /**
     * Set by close before disconnecting so that onConnectionLost ignores the loss that the
     * disconnect itself causes.
     */
    public boolean closed = false;
    /**
     * Non-null only while promptForLogin has the modal dialog up; promptForLogin uses it to refuse
     * to open a second dialog.
     */
    private LoginDialog loginDialog = null;
    public static final String DEMO_STRING = "Demo Version";
    public boolean m_demo = false;
    private TelnetConsole m_telnetConsole = null;
    private RegistryEditor m_registryEditor = null;
    
    /**
     * Registered with the session in setConnection; for sessions accepted by the server in main,
     * its onConnectionSuccess is called directly instead.
     */
    public ConnectionManager m_connection = new ConnectionManager();
    private LoginManager m_login = new LoginManager();
    /**
     * Stays -1 until getAnonymousStatus answers during a connection. A value of 0 or more makes
     * onConnectionSuccess log in with empty credentials; Integer.MIN_VALUE makes onLoginFailed
     * treat a failure as a level-128 login.
     */
    private int m_anonymousLevel = -1;
    /**
     * Both arrays hold 16 slots, more than any model count used here (at most 12), and are filled
     * with 1-based widgets at index number-1 the first time the model is read.
     */
    private Jr310Input[] m_inputs = null;
    private Jr310Output[] m_outputs = null;
    public DetailView m_details;
    public BlurPane m_blur;
    /**
     * Config panes with unsaved edits, each held once; the Save thread and the Cancel handler walk
     * it and remove panes as they finish.
     */
    private Vector m_configChanges = new Vector();
    /**
     * True from a successful reboot request until the next connection succeeds; while set,
     * connection progress goes to the sub-status line so the "Rebooting..." headline stays up.
     */
    private boolean m_rebooting = false;
    /**
     * Shared profile list for the email combo and the events pane, which starts with an empty
     * entry and "<default>"; addProfile and removeProfile keep it free of duplicates.
     */
    private DefaultComboBoxModel m_model_profile = new javax.swing.DefaultComboBoxModel(new Object[] { "", "<default>" });
    public JComboBox m_cmbEmailProfile = new JComboBox(m_model_profile);
    /**
     * Maps a profile name to its EmailBlock; addProfile adds a block only when the name has none
     * yet.
     */
    public java.util.Hashtable emailBlockHash = new Hashtable();
    private Object m_selectedConfigPane = null;
    /**
     * Becomes true once a registry group reports 100 percent, which stops updateRequestStatus from
     * rewriting the status text.
     */
    private boolean m_configReceived = false;
    /**
     * Cleared on each successful login so that the next visit to the External tab enumerates again
     * instead of reusing m_externalDevices.
     */
    private boolean m_expansionIoEnumerated = false;
    
    private ConfigDisplay m_configDisplay = new ConfigDisplay(this);
    private ConfigIo m_configIo = new ConfigIo(this);
    private ConfigEvents m_configEvents = new ConfigEvents(this);
    private ConfigAlarms m_configAlarms = new ConfigAlarms(this);
    private ConfigSlaving m_configSlaving = new ConfigSlaving(this);
    private ConfigIp m_configIp = new ConfigIp(this);
    private ConfigMisc m_configMisc = new ConfigMisc(this);
    private ConfigApplications m_configApplications = new ConfigApplications(this);
    public StatusBarInfo m_statusBar = null;
    public boolean ioColorInverted = false;
    private javax.swing.Timer m_configTimer;

    private ExternalDisplayPane pnlExternalDevices = new ExternalDisplayPane();
    private Device[] m_externalDevices;

    public boolean m_clientCancel = false;
    
    /**
     * Creates its own session; main uses this form for panels it dials out from, and the session
     * form for sessions the server accepts.
     */
    public Jr310Main() {
        this(new JniorSession());
    }

    /**
     * The order matters: m_blur is built after initMyComponents, so tab changes fired while the
     * widgets are added see a null blur, which loadSelectedConfig tolerates.
     */
    public Jr310Main(JniorSession session) {
        m_session = session;
        m_session.addProtocolListener(this);
        initComponents();
        initMyComponents();
        m_details = new DetailView();
        m_blur = new BlurPane(this, m_details);
    }

    /**
     * Set once the model's input and output widgets exist, so reconnects reuse them instead of
     * adding a second set to the panels.
     */
    protected boolean modelLoaded;
    
    /**
     * Adds the panes that aren't part of the form layout: the registry editor, command line and
     * applications tabs go in at indexes 2 to 4 of the main tabs, after "I/O Control" and
     * "Configuration". Adding the first config tab selects it and fires tabsConfigStateChanged
     * before m_blur exists.
     */
    private void initMyComponents() {
        lblAppletVersion.setText(APPLET_VERSION);
        lblProtocolLibraryVersion.setText(JniorSession.getVersion());
        Debug.log("Applet: " + APPLET_VERSION);
        Debug.log("Jnior Library: " + JniorSession.getVersion());
        pnlProtocolTitle.setVisible(false);
        pnlProtocol.setVisible(false);
        m_statusBar = new StatusBarInfo(lblStatus);

        m_registryEditor = new RegistryEditor(this);
        tabsMain.insertTab("Registry Editor", null, m_registryEditor, null, 2);

        m_telnetConsole = new TelnetConsole(this);
        tabsMain.insertTab("Command Line", null, m_telnetConsole, null, 3);
        
        tabsMain.insertTab("Applications", null, m_configApplications, null, 4);
            
        tabsConfig.add("Display", m_configDisplay);
        tabsConfig.add("Input / Output", m_configIo);       
        tabsConfig.add("Alarm Management", m_configAlarms);
        tabsConfig.add("Events Management", m_configEvents);   
        tabsConfig.add("Slaving", m_configSlaving);
        tabsConfig.add("IP Config", m_configIp);
        tabsConfig.add("Misc.", m_configMisc);
        m_inputs = new Jr310Input[16];
        m_outputs = new Jr310Output[16];
        pnlDevices.add(pnlExternalDevices, BorderLayout.NORTH);
        m_configEvents.setProfilesModel(m_model_profile);
    }
    
    /**
     * Numbers are 1-based: input 1 is m_inputs[0]. Anything outside 1..INPUTS throws, so for a 312
     * (4 inputs) getInput(5) fails even though the array has 16 slots; a slot inside the range can
     * still be null before the model is read.
     */
    public Jr310Input getInput(int number) {
        Jr310Input input = null;
        if ((number >= 1) && (number <= INPUTS)) {
            input = m_inputs[--number];
        } else {
            throw new IllegalArgumentException("Input out of range");
        }
        return input;
    }

    /**
     * Same 1-based mapping as getInput, bounded by OUTPUTS; unlike getInput, callers here do not
     * null-check the result.
     */
    public Jr310Output getOutput(int number) {
        if ((number >= 1) && (number <= OUTPUTS)) {
            return m_outputs[--number];
        } else {
            throw new IllegalArgumentException("Output out of range");
        }
    }

    /**
     * The session retries up to 30 times, 10 seconds apart. Registering m_connection here is what
     * routes connection events into this panel; startConnection should only be called after this.
     */
    public void setConnection(String host, int port) {
        ConnectionProperties properties = new ConnectionProperties(host, port);
        properties.setRetryCount(30);
        properties.setRetryTimeout(10 * 1000);
        System.out.println("retry count: " + properties.getRetryCount());
        System.out.println("retry timeout: " + properties.getRetryTimeout());
        m_session.setConnectionProperties(properties);
        m_session.addConnectionListener(m_connection);
    }

    public void setCodebase(String codebase) {
        m_session.setCodebase(codebase);
    }

    public void startConnection() {
        m_details.setStatusText("Connecting...");
        JRootPane rootPane = SwingUtilities.getRootPane(this);
        // The glass pane can only be set once the panel is inside a window, and only when the
        // window has not placed the blur itself (main lays every tab's blur over the frame).
        // Connecting runs on its own thread, so the event thread stays free to paint the blur.
        if (rootPane != null && m_blur.getParent() == null) {
            rootPane.setGlassPane(m_blur);
        }
        m_blur.setVisibleWithLock(true, this);
        Thread connectionThread = new Thread(new Runnable()  {
            public void run() {
                m_session.setDisplayPackets(false);
                m_session.connect();
            }
        });
        connectionThread.start();
    }

    /**
     * The telnet console is disconnected only if the session disconnect returns without an
     * IOException, since both calls share one try.
     */
    public void close() {
        try {
            closed = true;
            Debug.log("Window Closed, Disconnecting.");
            m_session.disconnect();
            m_telnetConsole.disconnect();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void setDeviceDesc(String s) {
        lblDeviceDesc.setText(s);
    }

    public String getDeviceDesc() {
        return lblDeviceDesc.getText();
    }

    /**
     * Registers this panel for enumeration results, clears the old device widgets and locks the
     * blur over the panel before asking the session to enumerate.
     */
    private void enumerateExpansionIo() {
        m_session.addEnumerationListener(this);
        try {
            pnlExternalDevices.removeAll();
            lblNoDevices.setVisible(true);
            m_details.setStatusText("Enumerating External IO");
            m_details.clearSubStatus();
            m_blur.setVisibleWithLock(true, this);
            // The results arrive in enumerationReceived, which also hides the blur. The flag is
            // set only when the enumerate call returns without an exception; a failure hides the
            // blur here and is shown to the user.
            m_session.enumerate(2);
            m_expansionIoEnumerated = true;
        } catch (CommandTimeoutException e) {
            e.printStackTrace();
            m_blur.setVisibleWithLock(false, this);
            JOptionPane.showMessageDialog(this, "The external modules could not be read: " + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        } catch (Exception e) {
            e.printStackTrace();
            m_blur.setVisibleWithLock(false, this);
            JOptionPane.showMessageDialog(this, "The external modules could not be read: " + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * The guard keeps a second dialog from opening while one is up, for example when a failed
     * login calls back in. On cancel the old click handlers on the sub-status label are all
     * removed before one new handler is added, so repeated cancels don't stack several prompts on
     * one click.
     */
    private void promptForLogin() {
        if (loginDialog != null) {
            return;
        }
        m_details.setStatusText("Prompting for Login");
        try {
            Window window = SwingUtilities.getWindowAncestor(this);
            if (window instanceof Frame) {
                loginDialog = new LoginDialog((Frame)window, true);
            } else {
                // Any window that isn't a Frame is cast to Dialog; a ClassCastException from that
                // lands in the outer catch and is only printed.
                loginDialog = new LoginDialog((Dialog)window, true);
            }
            loginDialog.centerParent();
            // The dialog is modal, so this call blocks until it is closed. A result of RET_LOGIN means
            // the user accepted it.
            loginDialog.setVisible(true);

            if (loginDialog.getResult() == LoginDialog.RET_LOGIN) {
                // The third argument is true only while the anonymous level is negative, meaning
                // unknown or not granted.
                LoginProperties properties = new LoginProperties(loginDialog.getUsername(), loginDialog.getPassword(), (m_anonymousLevel < 0));
                try {                
                    // The result comes back through m_login: onLoginSuccess hides the blur,
                    // onLoginFailed either prompts again or grants level 128.
                    m_session.login(properties, m_login);
                } catch (NotYetConnectedException e) {
                    e.printStackTrace();
                }
                // Cleared after the login request is sent, so a failure callback can open a fresh
                // dialog.
                loginDialog = null;
            } else {
                loginDialog = null;
                m_details.setStatusText("Login Canceled by User");
                m_details.setSubStatusText("Click here to Login");
                while (m_details.lblSubStatus.getMouseListeners().length > 0) {
                    m_details.lblSubStatus.removeMouseListener(m_details.lblSubStatus.getMouseListeners()[0]);
                }
                m_details.lblSubStatus.addMouseListener(new MouseAdapter() {
                    public void mouseClicked(MouseEvent evt) {
                        promptForLogin();
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the host and port the user accepted, or null when the dialog is canceled or anything
     * throws, including a port text that Integer.parseInt rejects (for example "92a0").
     */
    private ConnectionInfoProperties promptForConnectionInfo(JFrame frame) {
        m_details.setStatusText("Prompting for Connection Information");
        try {
            Window window = null;
            ConnectionInfoDlg dlg = null;
            window = SwingUtilities.getWindowAncestor(frame.getRootPane());
            if (window instanceof Frame) {
                dlg = new ConnectionInfoDlg((Frame)window, true);
            } else {
                dlg = new ConnectionInfoDlg((Dialog)window, true);
            }
            // The port field starts at 9200, the same port main hands to the SessionServer.
            dlg.setPort(9200);
            dlg.centerParent();
            dlg.setVisible(true);

            if (dlg.getResult() == ConnectionInfoDlg.RET_LOGIN) {
                return new ConnectionInfoProperties(dlg.getHost(), Integer.parseInt(dlg.getPort()));
            } else {
                m_details.setStatusText("Connection Canceled by User");
                m_details.setSubStatusText("Click here to Connect");
                // As in promptForLogin, the label ends up with exactly one click handler.
                while (m_details.lblSubStatus.getMouseListeners().length > 0) {
                    m_details.lblSubStatus.removeMouseListener(m_details.lblSubStatus.getMouseListeners()[0]);
                }
                m_details.lblSubStatus.addMouseListener(new MouseAdapter() {
                    public void mouseClicked(MouseEvent evt) {
                        promptForLogin();
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Shared by config panes whose changes need a restart; choosing no only shows how to reboot
     * later from the About tab.
     */
    public void promptForReboot() {
        if (JOptionPane.showConfirmDialog(this, "This action requires a reboot.  Would you like to reboot now?\nPress no if you are going to reboot later.", "Reboot Now", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
            reboot();
        } else {
            JOptionPane.showMessageDialog(this, "By selecting no, you must reboot for these changes to take effect.\nYou can reboot the JNIOR under the 'About' tab.");
        }
    }

    /**
     * m_rebooting is set only after the session accepts the reboot request; if the call throws,
     * the flag and blur stay as they were.
     */
    private void reboot() {
        try {
            m_session.reboot();
            m_rebooting = true;
            m_details.setStatusText("Rebooting...",  new Color(102, 0, 0, 200));
            m_details.setSubStatusText("This may take a minute or two");
            m_blur.setVisibleWithLock(true, this);
        } catch (NotLoggedInException e) {
            e.printStackTrace();
        } catch (NotYetConnectedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Called as a config group arrives. The percent is shown with no fraction digits, so 37.6
     * shows as "38%". The flag is recomputed on every call, so a later group under 100 percent
     * brings the progress text back.
     */
    public void updateRequestStatus(RegistryRequestGroup request) {
        NumberFormat format = NumberFormat.getInstance();
        format.setMaximumFractionDigits(0);
        if (!m_configReceived) {
            m_details.setStatusText("Retrieving I/O Configuration... " + format.format(request.getPercentReceived()) + "%");
        }
        m_configReceived = (request.getPercentReceived() >= 100);
    }

    /**
     * The scan compares by toString, so a profile already in the model (even the empty or
     * "<default>" entry) is not added twice. The EmailBlock check is separate: a name already in
     * the model still gets a block if it has none.
     */
    public void addProfile(String profile) {
        boolean found = false;
        for (int i = 0; i < m_model_profile.getSize(); i++) {
            if (m_model_profile.getElementAt(i).toString().equals(profile)) {
                found = true;                
            }
        }
        if (!found) {
            m_model_profile.addElement(profile);
        }
        if (!emailBlockHash.containsKey(profile)) {
            emailBlockHash.put(profile, new EmailBlock(m_session, profile));
        }
    }
    
    /**
     * Only the combo model changes; any block for the profile stays in emailBlockHash. The model
     * is handed to the events pane again afterwards.
     */
    public void removeProfile(String profile) {
        boolean found = false;
        for (int i = 0; i < m_model_profile.getSize(); i++) {
            if (m_model_profile.getElementAt(i).toString().equals(profile)) {
                found = true;
            }
        }
        if (found) {
            m_model_profile.removeElement(profile);
        }
        m_configEvents.setProfilesModel(m_model_profile);
    }
    
    /**
     * A null pane comes from a selection change with no pane selected, and a null blur from tab
     * changes fired during construction. The blur is locked only when a non-forced load finds the
     * pane stale; getConfig is responsible for releasing it.
     */
    private void loadSelectedConfig(ConfigBase pane, boolean force) {
        if (pane == null || m_blur == null) {
            return;
        }
        if (!force && (pane.isInvalidConfig())) {
            m_blur.setVisibleWithLock(true, pane);            
        }
        pane.getConfig(force);
        m_selectedConfigPane = pane;
    }

    /**
     * Lays out the panel: device title on top, the main tabs in the centre, and the status bar
     * with the login link at the bottom. Both the input and output columns are 8-row grids, which
     * is why onConnectionSuccess moves I/O past number 8 into the other column.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        jPanel2 = new javax.swing.JPanel();
        lblDeviceDesc = new javax.swing.JLabel();
        tabsMain = new javax.swing.JTabbedPane();
        jPanel1 = new javax.swing.JPanel();
        tabsIo = new javax.swing.JTabbedPane();
        pnlInternals = new javax.swing.JPanel();
        jPanel15 = new javax.swing.JPanel();
        jLabel6 = new javax.swing.JLabel();
        pnlInputs = new javax.swing.JPanel();
        jPanel9 = new javax.swing.JPanel();
        jLabel14 = new javax.swing.JLabel();
        pnlOutputs = new javax.swing.JPanel();
        pnlExternals = new javax.swing.JPanel();
        labelSearchAgain = new javax.swing.JLabel();
        jScrollPane1 = new javax.swing.JScrollPane();
        pnlDevices = new javax.swing.JPanel();
        lblNoDevices = new javax.swing.JLabel();
        pnlConfig = new javax.swing.JPanel();
        jPanel26 = new javax.swing.JPanel();
        btnSaveConfig = new javax.swing.JButton();
        btnCancelConfig = new javax.swing.JButton();
        btnRefreshCurrentTab = new javax.swing.JButton();
        tabsConfig = new javax.swing.JTabbedPane();
        pnlAbout = new javax.swing.JPanel();
        jPanel4 = new javax.swing.JPanel();
        jPanel6 = new javax.swing.JPanel();
        jLabel12 = new javax.swing.JLabel();
        jPanel3 = new javax.swing.JPanel();
        jLabel1 = new javax.swing.JLabel();
        lblSerialNumber = new javax.swing.JLabel();
        jLabel2 = new javax.swing.JLabel();
        lblModel = new javax.swing.JLabel();
        jLabel7 = new javax.swing.JLabel();
        lblOsVersion = new javax.swing.JLabel();
        jLabel8 = new javax.swing.JLabel();
        lblBootTime = new javax.swing.JLabel();
        pnlProtocolTitle = new javax.swing.JPanel();
        jLabel15 = new javax.swing.JLabel();
        pnlProtocol = new javax.swing.JPanel();
        jLabel3 = new javax.swing.JLabel();
        lblConnectedTime = new javax.swing.JLabel();
        jLabel9 = new javax.swing.JLabel();
        lblSentTime = new javax.swing.JLabel();
        jLabel13 = new javax.swing.JLabel();
        lblProtocolWrites = new javax.swing.JLabel();
        jLabel11 = new javax.swing.JLabel();
        lblReceiveTime = new javax.swing.JLabel();
        jLabel19 = new javax.swing.JLabel();
        lblProtocolReads = new javax.swing.JLabel();
        jPanel8 = new javax.swing.JPanel();
        jLabel16 = new javax.swing.JLabel();
        jPanel10 = new javax.swing.JPanel();
        jLabel20 = new javax.swing.JLabel();
        lblAppletVersion = new javax.swing.JLabel();
        jLabel18 = new javax.swing.JLabel();
        lblProtocolLibraryVersion = new javax.swing.JLabel();
        jPanel11 = new javax.swing.JPanel();
        jLabel26 = new javax.swing.JLabel();
        jPanel12 = new javax.swing.JPanel();
        jPanel14 = new javax.swing.JPanel();
        btnReboot = new javax.swing.JButton();
        jPanel13 = new javax.swing.JPanel();
        jLabel17 = new javax.swing.JLabel();
        jPanel16 = new javax.swing.JPanel();
        jLabel21 = new javax.swing.JLabel();
        jLabel22 = new javax.swing.JLabel();
        jLabel24 = new javax.swing.JLabel();
        pnlStatus = new javax.swing.JPanel();
        lblStatus = new javax.swing.JLabel();
        lblLogin = new javax.swing.JLabel();

        setLayout(new java.awt.BorderLayout());

        jPanel2.setLayout(new java.awt.BorderLayout());

        lblDeviceDesc.setFont(new java.awt.Font("Tahoma", 1, 18));
        lblDeviceDesc.setForeground(new java.awt.Color(0, 0, 204));
        lblDeviceDesc.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        lblDeviceDesc.setText("JNIOR");
        lblDeviceDesc.setBorder(javax.swing.BorderFactory.createEmptyBorder(5, 0, 5, 0));
        jPanel2.add(lblDeviceDesc, java.awt.BorderLayout.CENTER);

        add(jPanel2, java.awt.BorderLayout.NORTH);

        tabsMain.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                tabsMainStateChanged(evt);
            }
        });
        tabsMain.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                tabsMainMouseClicked(evt);
            }
        });

        jPanel1.setLayout(new java.awt.BorderLayout());

        tabsIo.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                tabsIoMouseClicked(evt);
            }
        });
        tabsIo.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                tabsIoStateChanged(evt);
            }
        });

        pnlInternals.setLayout(new java.awt.GridLayout(1, 2, 8, 0));

        jPanel15.setLayout(new java.awt.BorderLayout());

        jLabel6.setFont(new java.awt.Font("MS Sans Serif", 1, 14));
        jLabel6.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jLabel6.setText("INPUTS");
        jLabel6.setPreferredSize(new java.awt.Dimension(50, 30));
        jPanel15.add(jLabel6, java.awt.BorderLayout.NORTH);

        pnlInputs.setLayout(new java.awt.GridLayout(8, 0, 0, 3));

        jPanel15.add(pnlInputs, java.awt.BorderLayout.CENTER);

        pnlInternals.add(jPanel15);

        jPanel9.setLayout(new java.awt.BorderLayout());

        jLabel14.setFont(new java.awt.Font("MS Sans Serif", 1, 14));
        jLabel14.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jLabel14.setText("OUTPUTS");
        jLabel14.setPreferredSize(new java.awt.Dimension(65, 30));
        // Right-clicking the OUTPUTS heading opens the block command menu through
        // jLabel14MouseReleased.
        jLabel14.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                jLabel14MouseClicked(evt);
            }
            public void mouseReleased(java.awt.event.MouseEvent evt) {
                jLabel14MouseReleased(evt);
            }
        });

        jPanel9.add(jLabel14, java.awt.BorderLayout.NORTH);

        pnlOutputs.setLayout(new java.awt.GridLayout(8, 0, 0, 3));

        jPanel9.add(pnlOutputs, java.awt.BorderLayout.CENTER);

        pnlInternals.add(jPanel9);

        tabsIo.addTab("Internal", pnlInternals);

        pnlExternals.setLayout(new java.awt.BorderLayout());

        labelSearchAgain.setForeground(new java.awt.Color(0, 0, 255));
        labelSearchAgain.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
        labelSearchAgain.setText("<html><u>Search Again</u></html>");
        labelSearchAgain.setBorder(javax.swing.BorderFactory.createEmptyBorder(2, 0, 2, 2));
        // Lets the user re-run enumeration of the external modules without switching tabs.
        labelSearchAgain.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                labelSearchAgainMouseClicked(evt);
            }
        });

        pnlExternals.add(labelSearchAgain, java.awt.BorderLayout.SOUTH);

        jScrollPane1.setVerticalScrollBarPolicy(javax.swing.ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);

        pnlDevices.setLayout(new java.awt.BorderLayout());

        lblNoDevices.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        lblNoDevices.setText("No Devices");
        pnlDevices.add(lblNoDevices, java.awt.BorderLayout.CENTER);

        jScrollPane1.setViewportView(pnlDevices);

        pnlExternals.add(jScrollPane1, java.awt.BorderLayout.CENTER);

        tabsIo.addTab("External", pnlExternals);

        jPanel1.add(tabsIo, java.awt.BorderLayout.CENTER);

        tabsMain.addTab("I/O Control", jPanel1);

        pnlConfig.setLayout(new java.awt.BorderLayout());

        jPanel26.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT));

        btnSaveConfig.setBackground(new java.awt.Color(200, 200, 200));
        btnSaveConfig.setText("Save Configuration");
        // Save and Cancel start disabled; onChangeMade enables them and onChangesUndone disables
        // them once no pane has pending edits.
        btnSaveConfig.setEnabled(false);
        btnSaveConfig.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnSaveConfigActionPerformed(evt);
            }
        });

        jPanel26.add(btnSaveConfig);

        btnCancelConfig.setBackground(new java.awt.Color(200, 200, 200));
        btnCancelConfig.setText("Cancel Changes");
        btnCancelConfig.setEnabled(false);
        btnCancelConfig.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnCancelConfigActionPerformed(evt);
            }
        });

        jPanel26.add(btnCancelConfig);

        btnRefreshCurrentTab.setBackground(new java.awt.Color(200, 200, 200));
        btnRefreshCurrentTab.setText("Refresh Current Tab");
        btnRefreshCurrentTab.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnRefreshCurrentTabActionPerformed(evt);
            }
        });

        jPanel26.add(btnRefreshCurrentTab);

        pnlConfig.add(jPanel26, java.awt.BorderLayout.NORTH);

        tabsConfig.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                tabsConfigMouseClicked(evt);
            }
        });
        tabsConfig.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                tabsConfigStateChanged(evt);
            }
        });

        pnlConfig.add(tabsConfig, java.awt.BorderLayout.CENTER);

        tabsMain.addTab("Configuration", pnlConfig);

        pnlAbout.setBorder(javax.swing.BorderFactory.createEmptyBorder(20, 40, 20, 5));
        pnlAbout.setLayout(new java.awt.BorderLayout());

        jPanel4.setLayout(new javax.swing.BoxLayout(jPanel4, javax.swing.BoxLayout.Y_AXIS));

        jPanel6.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 0, 5));

        jLabel12.setFont(new java.awt.Font("Tahoma", 1, 18));
        jLabel12.setForeground(new java.awt.Color(102, 102, 102));
        jLabel12.setText("Device Info");
        jPanel6.add(jLabel12);

        jPanel4.add(jPanel6);

        jPanel3.setLayout(new java.awt.GridLayout(0, 2, 0, 2));

        jLabel1.setText("Serial Number");
        jPanel3.add(jLabel1);

        jPanel3.add(lblSerialNumber);

        jLabel2.setText("Model");
        jPanel3.add(jLabel2);

        jPanel3.add(lblModel);

        jLabel7.setText("OS Version");
        jPanel3.add(jLabel7);

        jPanel3.add(lblOsVersion);

        jLabel8.setText("Boot Time");
        jPanel3.add(jLabel8);

        jPanel3.add(lblBootTime);

        jPanel4.add(jPanel3);

        pnlProtocolTitle.setBorder(javax.swing.BorderFactory.createEmptyBorder(10, 0, 0, 0));
        pnlProtocolTitle.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 0, 5));

        jLabel15.setFont(new java.awt.Font("Tahoma", 1, 18));
        jLabel15.setForeground(new java.awt.Color(102, 102, 102));
        jLabel15.setText("Protocol Info");
        pnlProtocolTitle.add(jLabel15);

        jPanel4.add(pnlProtocolTitle);

        pnlProtocol.setLayout(new java.awt.GridLayout(0, 2, 0, 2));

        jLabel3.setText("Connected Time");
        pnlProtocol.add(jLabel3);

        pnlProtocol.add(lblConnectedTime);

        jLabel9.setText("Last Time Sent");
        pnlProtocol.add(jLabel9);

        pnlProtocol.add(lblSentTime);

        jLabel13.setText("Writes / BytesSent");
        pnlProtocol.add(jLabel13);

        pnlProtocol.add(lblProtocolWrites);

        jLabel11.setText("Last Time Received");
        pnlProtocol.add(jLabel11);

        pnlProtocol.add(lblReceiveTime);

        jLabel19.setText("Reads / Bytes Read");
        pnlProtocol.add(jLabel19);

        pnlProtocol.add(lblProtocolReads);

        jPanel4.add(pnlProtocol);

        jPanel8.setBorder(javax.swing.BorderFactory.createEmptyBorder(10, 0, 0, 0));
        jPanel8.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 0, 5));

        jLabel16.setFont(new java.awt.Font("Tahoma", 1, 18));
        jLabel16.setForeground(new java.awt.Color(102, 102, 102));
        jLabel16.setText("Version Info");
        jPanel8.add(jLabel16);

        jPanel4.add(jPanel8);

        jPanel10.setLayout(new java.awt.GridLayout(0, 2, 0, 2));

        jLabel20.setText("Applet");
        jPanel10.add(jLabel20);

        jPanel10.add(lblAppletVersion);

        jLabel18.setText("Protocol Library");
        jPanel10.add(jLabel18);

        jPanel10.add(lblProtocolLibraryVersion);

        jPanel4.add(jPanel10);

        jPanel11.setBorder(javax.swing.BorderFactory.createEmptyBorder(10, 0, 0, 0));
        jPanel11.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 0, 5));

        jLabel26.setFont(new java.awt.Font("Tahoma", 1, 18));
        jLabel26.setForeground(new java.awt.Color(102, 102, 102));
        jLabel26.setText("Administrative");
        jPanel11.add(jLabel26);

        jPanel4.add(jPanel11);

        jPanel12.setLayout(new java.awt.GridLayout(0, 1));

        jPanel14.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT));

        btnReboot.setBackground(new java.awt.Color(200, 200, 200));
        btnReboot.setText("Reboot");
        // Stays disabled until onLoginSuccess sees a login level whose absolute value is 128 or
        // more.
        btnReboot.setEnabled(false);
        btnReboot.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnRebootActionPerformed(evt);
            }
        });

        jPanel14.add(btnReboot);

        jPanel12.add(jPanel14);

        jPanel4.add(jPanel12);

        jPanel13.setBorder(javax.swing.BorderFactory.createEmptyBorder(10, 0, 0, 0));
        jPanel13.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 0, 5));

        jLabel17.setFont(new java.awt.Font("Tahoma", 1, 18));
        jLabel17.setForeground(new java.awt.Color(102, 102, 102));
        jLabel17.setText("Contact Info");
        jPanel13.add(jLabel17);

        jPanel4.add(jPanel13);

        jPanel16.setLayout(new java.awt.GridLayout(0, 1, 0, 2));

        jLabel21.setText("Example Controls, Inc.");
        jPanel16.add(jLabel21);

        jLabel22.setText("www.vendor.example");
        jPanel16.add(jLabel22);

        jLabel24.setText("sales@vendor.example");
        jPanel16.add(jLabel24);

        jPanel4.add(jPanel16);

        pnlAbout.add(jPanel4, java.awt.BorderLayout.NORTH);

        tabsMain.addTab("About", pnlAbout);

        add(tabsMain, java.awt.BorderLayout.CENTER);

        pnlStatus.setLayout(new java.awt.BorderLayout());

        lblStatus.setText(" ");
        lblStatus.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.LOWERED));
        pnlStatus.add(lblStatus, java.awt.BorderLayout.CENTER);

        lblLogin.setForeground(new java.awt.Color(0, 0, 255));
        lblLogin.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        lblLogin.setText("<html><u>Login as Different User</u></html>");
        lblLogin.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.LOWERED));
        lblLogin.setPreferredSize(new java.awt.Dimension(150, 0));
        // Re-locks the blur and opens the login dialog so a different user can sign in over the
        // same session.
        lblLogin.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                lblLoginMouseClicked(evt);
            }
        });

        pnlStatus.add(lblLogin, java.awt.BorderLayout.EAST);

        add(pnlStatus, java.awt.BorderLayout.SOUTH);

    }//GEN-END:initComponents

    /**
     * Selecting a config sub-tab loads it without forcing, so a pane that already holds a valid
     * config is not fetched again.
     */
    private void tabsConfigStateChanged(javax.swing.event.ChangeEvent evt) {//GEN-FIRST:event_tabsConfigStateChanged
        ConfigBase selected = (ConfigBase)tabsConfig.getSelectedComponent();
        loadSelectedConfig(selected, false);
    }//GEN-LAST:event_tabsConfigStateChanged

    /**
     * The Configuration load runs on its own thread because getConfig talks to the device and
     * would otherwise stall the event thread. The telnet console reuses the host, user and
     * password of the current session login.
     */
    private void tabsMainStateChanged(javax.swing.event.ChangeEvent evt) {//GEN-FIRST:event_tabsMainStateChanged
        if (tabsMain.getSelectedComponent() == pnlConfig) {
            Thread t = new Thread(new Runnable() {
                public void run() {
                    loadSelectedConfig((ConfigBase)tabsConfig.getSelectedComponent(), false);
                }
            });
            t.start();
        } else if (tabsMain.getSelectedComponent() == m_telnetConsole) {
            m_telnetConsole.connect(m_session.getConnectionProperties().getHostAddress(),
                                    m_session.getLoginProperties().getUsername(), m_session.getLoginProperties().getPassword());
        } else if (tabsMain.getSelectedComponent() == m_registryEditor) {
            m_registryEditor.loadEditor();
        } else if (tabsMain.getSelectedComponent() == m_configApplications) {
            m_configApplications.getConfig(false);
        }
    }//GEN-LAST:event_tabsMainStateChanged

    /**
     * Switching the I/O sub-tab decides which live data the session pushes: the External tab turns
     * unsolicited monitor messages off and subscribes the external devices, while the Internal tab
     * requests a fresh monitor packet and unsubscribes them. With no connected session nothing
     * happens.
     */
    private void tabsIoStateChanged(javax.swing.event.ChangeEvent evt) {//GEN-FIRST:event_tabsIoStateChanged
        if (m_session == null || !m_session.isConnected()) { 
            return;
        }
        boolean showMonitor = true;
        try {
            if (tabsIo.isEnabled() && tabsIo.getSelectedComponent() != null) {
                if (tabsIo.getSelectedComponent() == pnlExternals) {
                    showMonitor = false;                
                    // The first visit enumerates; later visits resubscribe the known devices and
                    // re-request their configuration into a new group.
                    if (!m_expansionIoEnumerated) {
                        enumerateExpansionIo();
                    } else {
                        if (m_externalDevices != null && m_externalDevices.length > 0) {
                            try {
                                m_session.getExternalsInstance().subscribe(m_externalDevices);
                            } catch (NotYetConnectedException e) {
                                e.printStackTrace();
                            } catch (NotYetImplementedException e) {
                                e.printStackTrace();
                            }
                        }
                        RegistryRequestGroup group = new RegistryRequestGroup();
                        for(int d = 0; m_externalDevices != null && d < m_externalDevices.length; d++) {
                            Device device = m_externalDevices[d];
                            ExternalDevice extDevice = null;
                            // The device class picks the widget: temperature sensors get
                            // Type10Device, the six typed externals their matching widget, and
                            // anything else UnknownDevice.
                            if(device instanceof ExternalTemperature) {
                                extDevice = new Type10Device(this, device);
                            } else if(device instanceof ExternalTypeFA) {
                                extDevice = new TypeFADevice(this, device);
                            } else if(device instanceof ExternalTypeFB) {
                                extDevice = new TypeFBDevice(this, device);
                            } else if(device instanceof ExternalTypeFC) {
                                extDevice = new TypeFCDevice(this, device);
                            } else if(device instanceof ExternalTypeFD) {
                                extDevice = new TypeFDDevice(this, device);
                            } else if(device instanceof ExternalTypeFE) {
                                extDevice = new TypeFEDevice(this, device);
                            } else if(device instanceof ExternalTypeF9) {
                                extDevice = new TypeF9Device(this, device);
                            } else {
                                extDevice = new UnknownDevice(this, device);
                            }
                            extDevice.getConfig(group);
                        }
                    }  
                } else if (tabsIo.getSelectedComponent() == pnlInternals) {
                    // Asks the session for one monitor packet so the internal widgets refresh
                    // right away instead of waiting for the next change.
                    m_session.getInternalsInstance().requestMonitorPacket();
                    if (m_externalDevices != null && m_externalDevices.length > 0) {
                        try {
                            m_session.getExternalsInstance().unsubscribe(m_externalDevices);
                        } catch (NotYetConnectedException e) {
                            e.printStackTrace();
                        } catch (NotYetImplementedException e) {
                            e.printStackTrace();
                        }
                    }
                    for(int d = 0; m_externalDevices != null && d < m_externalDevices.length; d++) {
                        Device device = m_externalDevices[d];
                        ExternalDevice extDevice = null;
                        if(device instanceof ExternalTemperature) {
                            extDevice = new Type10Device(this, device);
                        } else if(device instanceof ExternalTypeFA) {
                            extDevice = new TypeFADevice(this, device);
                        } else if(device instanceof ExternalTypeFB) {
                            extDevice = new TypeFBDevice(this, device);
                        } else if(device instanceof ExternalTypeFC) {
                            extDevice = new TypeFCDevice(this, device);
                        } else if(device instanceof ExternalTypeFD) {
                            extDevice = new TypeFDDevice(this, device);
                        } else if(device instanceof ExternalTypeFE) {
                            extDevice = new TypeFEDevice(this, device);
                        } else if(device instanceof ExternalTypeF9) {
                            extDevice = new TypeF9Device(this, device);
                        } else {
                            extDevice = new UnknownDevice(this, device);
                        }
                    }
                }
            }
            long[] devices = null;
            if (m_externalDevices != null) {
                devices = new long[m_externalDevices.length];
                for (int i = 0; i < m_externalDevices.length; i++) {
                    devices[i] = m_externalDevices[i].getAddress();
                }
            }
            if (showMonitor) {
                Debug.log("Subscribing to the monitor packet");
            } else {
                Debug.log("Unsubscribing from the monitor packet");
            }
            // Runs for both tabs and for a disabled or empty tab set, where showMonitor stays
            // true.
            m_session.setUnsolicitedMessages(showMonitor);
        } catch (NotYetConnectedException e) {
            e.printStackTrace();
        } catch (NotLoggedInException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }//GEN-LAST:event_tabsIoStateChanged

    /**
     * Reacting on release with BUTTON3 opens the menu on a right button release.
     */
    private void jLabel14MouseReleased(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_jLabel14MouseReleased
        if (evt.getButton() == MouseEvent.BUTTON3) {
            showCommandMenu(evt);
        }
    }//GEN-LAST:event_jLabel14MouseReleased

    private void jLabel14MouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_jLabel14MouseClicked
    }//GEN-LAST:event_jLabel14MouseClicked

    public void showCommandMenu(MouseEvent evt) {
        // The menu opens on a right-button release, which on some platforms is not the popup
        // trigger (that comes with the press).
        if (evt.isPopupTrigger() || SwingUtilities.isRightMouseButton(evt)) {
            JPopupMenu menu = new JPopupMenu();
            JMenuItem item = new javax.swing.JMenuItem("Block Set");
            item.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    command(evt);
                }
            });
            menu.add(item);

            item = new javax.swing.JMenuItem("Block Pulse");
            item.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    command(evt);
                }
            });
            menu.add(item);

            menu.show(evt.getComponent(), evt.getX(), evt.getY());
        }
    }

    /**
     * Dispatches on the menu item's text, so the labels here must match those in showCommandMenu.
     * The bitmap is parsed as hex, so "0F" gives 15. A canceled dialog returns null, and a bad
     * entry makes parseInt throw NumberFormatException, an IllegalArgumentException, which is
     * caught and printed.
     */
    public void command(ActionEvent evt) {
        try {
            String command = ((JMenuItem)evt.getSource()).getText();
            if (command.equals("Block Set")) {
                String strBitmap = JOptionPane.showInputDialog("Enter the bitmap - HEX 0x");
                m_session.getInternalsInstance().blockSetRelay(0xFFFF, Integer.parseInt(strBitmap, 16));
            } else if (command.equals("Block Pulse")) {
                String strBitmap = JOptionPane.showInputDialog("Enter the bitmap - HEX 0x");
                String strDuration = JOptionPane.showInputDialog("Enter the duration");
                m_session.getInternalsInstance().blockPulseRelay(Integer.parseInt(strBitmap, 16), 0xFFFF, Integer.parseInt(strDuration));
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (NotLoggedInException e) {
            e.printStackTrace();
        } catch (NotYetConnectedException e) {
            e.printStackTrace();
        }        
    }
    /**
     * Invalidating first makes the non-forced load below treat the pane as stale, so it locks the
     * blur and fetches again.
     */
    private void btnRefreshCurrentTabActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnRefreshCurrentTabActionPerformed
        ((ConfigBase)tabsConfig.getSelectedComponent()).invalidateConfig();
        loadSelectedConfig((ConfigBase)tabsConfig.getSelectedComponent(), false);
    }//GEN-LAST:event_btnRefreshCurrentTabActionPerformed

    /**
     * The reboot runs only after the user confirms.
     */
    private void btnRebootActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnRebootActionPerformed
        if (JOptionPane.showConfirmDialog(this, "Are you sure you wish to reboot", "Reboot", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
            reboot();
        }
    }//GEN-LAST:event_btnRebootActionPerformed

    private void tabsConfigMouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_tabsConfigMouseClicked
    }//GEN-LAST:event_tabsConfigMouseClicked

    private void btnCancelConfigActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnCancelConfigActionPerformed
       // Each cancel removes its pane from m_configChanges on another thread, so a copy is walked.
       Object[] panes = m_configChanges.toArray();
       for (int i = 0; i < panes.length; i++)  {
            ((ConfigBase)panes[i]).cancelChanges();
       }
    }//GEN-LAST:event_btnCancelConfigActionPerformed

    /**
     * In demo mode nothing is saved. Otherwise each pending pane saves on a background thread;
     * panes whose saveChanges returns false stay in the list, so the buttons remain enabled for
     * another try. The blur stays up if a pane started a reboot.
     */
    private void btnSaveConfigActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnSaveConfigActionPerformed
        if (m_demo) {
            JOptionPane.showMessageDialog(this, DEMO_STRING, "Demo Applet", JOptionPane.ERROR_MESSAGE);
            return;
        }
        m_details.setStatusText("Saving Configuration Changes");
        m_blur.setVisibleWithLock(true, this);
        Thread t = new Thread(new Runnable() {
            public void run() {
                for (int i = 0; i < m_configChanges.size(); i++)  {
                    Object o = m_configChanges.get(i);
                    if (((ConfigBase)o).saveChanges()) {
                        m_configChanges.remove(o);
                        // the next entry has moved into this slot
                        i--;
                    }
                }
                if (!m_rebooting) {
                    m_blur.setVisibleWithLock(false, Jr310Main.this);
                }
            }
        });
        t.start();
    }//GEN-LAST:event_btnSaveConfigActionPerformed

    private void lblLoginMouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_lblLoginMouseClicked
        m_blur.setVisibleWithLock(true, this);
        promptForLogin();
    }//GEN-LAST:event_lblLoginMouseClicked

    /**
     * Lists the Email registry branch and treats entries ending in '/' as profiles, so "Alerts/"
     * becomes "Alerts". Each block is read before it is stored, and addProfile then adds the name
     * to the combo without replacing the stored block. A failed block read is printed and the
     * block is still stored.
     */
    public void loadEmailProfiles() {
        Registry r = m_session.getRegistryInstance();
        String[] emailList = null;
        try {
            emailList = r.listRegistry("Email", true);
            for (int p = 0; p < emailList.length; p++) {
                if (emailList[p].charAt(emailList[p].length() - 1) == '/') {                    
                    String profile = emailList[p].substring(0, emailList[p].length() - 1);
                    EmailBlock emailBlock = new EmailBlock(m_session, profile);
                    try {
                        emailBlock.get();
                    } catch (NotYetConnectedException e) {
                        e.printStackTrace();
                    } catch (CommandTimeoutException e) {
                        e.printStackTrace();
                    }
                    emailBlockHash.put(profile, emailBlock);
                    addProfile(profile);
                }
            }
        } catch (NotYetConnectedException e) {
            e.printStackTrace();
        } catch (CommandTimeoutException e) {
            e.printStackTrace();
        }
    }
    private void tabsMainMouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_tabsMainMouseClicked
    }//GEN-LAST:event_tabsMainMouseClicked

    /**
     * Marks the listed config panes stale so each is refetched when next shown;
     * onConnectionSuccess calls this so a reconnect never shows config from a previous session.
     */
    private void dirtyAllConfig() {
        Debug.log("Invalidating Config Panes");
        m_configDisplay.invalidateConfig();
        m_configIo.invalidateConfig();
        m_configEvents.invalidateConfig();
        m_configAlarms.invalidateConfig();
        m_configSlaving.invalidateConfig();
        m_configIp.invalidateConfig();
        m_configMisc.invalidateConfig();
    }

    private void labelSearchAgainMouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_labelSearchAgainMouseClicked
        enumerateExpansionIo();
    }//GEN-LAST:event_labelSearchAgainMouseClicked

    private void tabsIoMouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_tabsIoMouseClicked
    }//GEN-LAST:event_tabsIoMouseClicked

    /**
    * @param args the command line arguments
    */
    public static void main(String[] args) {
        // Builds the frame on the event thread. Each connection gets its own Jr310Main tab, and
        // each tab's blur is also added to the frame-wide overlay glass pane.
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                try {
                    int discoveryPort = 9200;
                    // Listens on the same port the connection dialog suggests; it is started only
                    // when the user gives no host.
                    final SessionServer server = new SessionServer(discoveryPort);
                    final JFrame f = new JFrame("");
                    Container c = f.getContentPane();
                    final JTabbedPane tabs = new JTabbedPane();
                    c.add(tabs);
                    // Every tab's blur lies in one glass pane. Only the selected tab's shows, as a
                    // blur covers nothing while its panel is not showing.
                    final JPanel overlays = new JPanel();
                    overlays.setLayout(new javax.swing.OverlayLayout(overlays));
                    overlays.setOpaque(false);
                    f.setGlassPane(overlays);
                    overlays.setVisible(true);
                    // This first panel also hosts the connection prompts for New Tab, so their
                    // status text goes to its details view even when it is not in a tab.
                    final Jr310Main main = new Jr310Main();
                    f.setSize(700, 625);
                    f.setVisible(true);
                    final CancelKeyListener listener = new CancelKeyListener();
                    listener.tabs = tabs;
                    tabs.addKeyListener(listener);
                    f.addWindowListener(new java.awt.event.WindowAdapter() {
                        public void windowOpened(java.awt.event.WindowEvent evt) {
                            SwingUtilities.invokeLater(new Runnable() {
                                public void run() {
                                    // The prompt waits until the window is open and then runs
                                    // later on the event thread, so the dialog has a showing
                                    // parent to center on.
                                    ConnectionInfoProperties properties = main.promptForConnectionInfo(f);
                                    if (properties != null && !properties.getHost().equals("")){
                                        String strTitle = properties.getHost() + ":" + properties.getPort();
                                        tabs.addTab(strTitle, main);
                                        overlays.add(main.m_blur);
                                        main.setConnection(properties.getHost(), properties.getPort());
                                        main.startConnection();
                                    } else {
                                        // no host given: wait for JNIORs to connect to us
                                        server.addConnectionListener(new ConnectionListenerAdapter() {
                                            public void onConnectionSuccess(EventObject evt, boolean reconnect) {
                                                JniorSession incomingSession = (JniorSession)evt.getSource();
                                                Jr310Main incomingMain = new Jr310Main(incomingSession);
                                                tabs.addTab(incomingSession.getHost(), incomingMain);
                                                overlays.add(incomingMain.m_blur);
                                                // Sessions accepted by the server never go through
                                                // setConnection, so the success event is forwarded
                                                // to the new panel's connection manager by hand.
                                                incomingMain.m_connection.onConnectionSuccess(evt, reconnect);
                                            }
                                        });
                                        server.start();
                                    }
                                }
                            });
                        }
                        public void windowClosing(java.awt.event.WindowEvent evt) {
                            super.windowClosing(evt);
                            // Every tab must hold a Jr310Main, since each is cast and closed
                            // before the server stops and the frame is disposed.
                            for (int i = 0; i < tabs.getTabCount(); i++) {
                                ((Jr310Main)tabs.getComponentAt(i)).close();
                            }
                            server.stop();
                            f.dispose();
                        }
                    });
                    tabs.addMouseListener(new MouseAdapter() {
                        public void mouseReleased(MouseEvent evt) {
                            if (evt.isPopupTrigger() || SwingUtilities.isRightMouseButton(evt)) {
                                JPopupMenu menu = new JPopupMenu();
                                // Close Tab is offered only when a tab exists; it closes the
                                // selected panel's session before removing the tab.
                                if (tabs.getTabCount() > 0) {
                                    JMenuItem item = new JMenuItem("Close Tab");
                                    item.addActionListener(new java.awt.event.ActionListener() {
                                        public void actionPerformed(java.awt.event.ActionEvent evt) {
                                            ((Jr310Main)tabs.getSelectedComponent()).close();
                                            tabs.remove(tabs.getSelectedIndex());
                                        }
                                    });
                                    menu.add(item);
                                }
                                JMenuItem item = new JMenuItem("New Tab");
                                item.addActionListener(new java.awt.event.ActionListener() {
                                    public void actionPerformed(java.awt.event.ActionEvent evt) {
                                        ConnectionInfoProperties properties = main.promptForConnectionInfo(f);
                                        if (properties != null && !properties.getHost().equals("")){
                                            String strTitle = properties.getHost() + ":" + properties.getPort();
                                            Jr310Main tabMain = new Jr310Main();
                                            tabs.addTab(strTitle, tabMain);
                                            overlays.add(tabMain.m_blur);
                                            tabMain.setConnection(properties.getHost(), properties.getPort());
                                            tabMain.startConnection();
                                        }
                                    }
                                });
                                menu.add(item);
                                menu.show(evt.getComponent(), evt.getX(), evt.getY());
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
    
    /**
     * Receives the results of every login this panel starts; the level in LoginProperties gates
     * tabs, I/O controls, external devices and reboot.
     */
    class LoginManager implements LoginListener {
        public void onLoginSent(EventObject evt, LoginProperties properties) {
            Debug.log("Login Sent.");
            m_details.setSubStatusText("Login Sent...");
        }
        
        public void onLoginSuccess(EventObject evt, LoginProperties properties) {
            String statusText = "Login Success.  Login Level is " + properties.getLoginLevel();
            Debug.log(statusText);
            m_details.setStatusText(statusText);
            m_blur.setVisibleWithLock(false, Jr310Main.this);
            
            try {
                Registry r = m_session.getRegistryInstance();
                RegistryRequest request = new RegistryRequest();
                // Records the applet and protocol library versions in the device registry after
                // each successful login.
                request.addKey(r.getRegKey("Device/AppletVersion", APPLET_VERSION));
                request.addKey(r.getRegKey("Device/ProtocolVersion", JniorSession.getVersion()));
                r.writeRegistry(request, false);
            } catch (NotYetConnectedException e) {
                e.printStackTrace();
            } catch (NotLoggedInException e) {
                e.printStackTrace();
            } catch (CommandTimeoutException e) {
                e.printStackTrace();
            }
            
            int loginLevel = properties.getLoginLevel();
            int index = tabsMain.indexOfTab("Configuration");
            // The four admin tabs use the raw level, while the controls below use its absolute
            // value, so a negative level such as -128 leaves these tabs disabled but still unlocks
            // reboot.
            tabsMain.setEnabledAt(index, loginLevel >= 128);
            index = tabsMain.indexOfTab("Registry Editor");
            tabsMain.setEnabledAt(index, loginLevel >= 128);
            index = tabsMain.indexOfTab("Command Line");
            tabsMain.setEnabledAt(index, loginLevel >= 128);
            index = tabsMain.indexOfTab("Applications");
            tabsMain.setEnabledAt(index, loginLevel >= 128);

            // The loops stop at the model counts and skip null slots, which covers a login that
            // finishes before the model has been read.
            for (int i = 0; i < INPUTS; i++) {
                if (i < m_inputs.length) {
                    if (m_inputs[i] != null) {
                        m_inputs[i].enableControls(Math.abs(loginLevel));
                    }
                }
            }
            for (int i = 0; i < OUTPUTS; i++) {
                if (i < m_outputs.length) {
                    if (m_outputs[i] != null) {
                        m_outputs[i].enableControls(Math.abs(loginLevel));
                    }
                }
            }
            
            btnReboot.setEnabled((Math.abs(properties.getLoginLevel()) >= 128));
            Vector devices = pnlExternalDevices.getDevices();
            if (devices != null) {
                for (int dev = 0; dev < devices.size(); dev++) {
                    ExternalDevice device = (ExternalDevice)devices.get(dev);
                    device.setSecurity(Math.abs(loginLevel));
                }
            }
            
            try {
                m_session.setUnsolicitedMessages(true);
            } catch (NotLoggedInException e) {
                e.printStackTrace();
            } catch (NotYetConnectedException e) {
                e.printStackTrace();
            }
            // Selecting the first tabs can fire the tab change handlers. Clearing the enumerated
            // flag makes the next External visit enumerate again under the new login.
            tabsMain.setSelectedIndex(0);
            tabsIo.setSelectedIndex(0);
            m_expansionIoEnumerated = false;
        }
        
        public void onLoginFailed(EventObject evt, LoginProperties properties) {
            // A failure becomes a level-128 success only when the anonymous level is
            // Integer.MIN_VALUE; otherwise the dialog comes back, and promptForLogin will not open
            // it twice.
            if (m_anonymousLevel == Integer.MIN_VALUE) {
                properties.setLoginLevel(128);
                onLoginSuccess(evt, properties);
            } else {
                Debug.log("Login Failed.");
                promptForLogin();
            }
        }
    }

    /**
     * Turns session connection events into status text; after a reboot request, progress goes to
     * the sub-status line instead.
     */
    class ConnectionManager implements ConnectionListener {
        /**
         * Runs on each connect and reconnect. After the per-session steps below, the About keys
         * and I/O configuration are requested in one group, and the login step runs only when the
         * session direction is 0. The registry editor is reset last so it does not keep data from
         * the earlier connection.
         */
        public void onConnectionSuccess(EventObject evt, boolean reconnect) {
            final JniorSession session = (JniorSession)evt.getSource();
            Debug.log("Connection Successfully Made.");
            lblConnectedTime.setText((new Date()).toString());
            m_rebooting = false;
            dirtyAllConfig();
            
            try {
                Registry r = session.getRegistryInstance();
                // Device/AppletDebug is watched with a default of "false"; whenever it arrives or
                // changes, the session's packet display follows it.
                RegistryKey key = r.getRegKey("Device/AppletDebug", "false");
                key.addRegistryListener(new RegistryListener() {
                    public void onRegistryKeyReceived(EventObject evt, RegistryKey key) {
                        boolean display = Boolean2.parseBoolean(key.getValue());
                        session.setDisplayPackets(display);
                    }
                    public void onRegistryListReceived(EventObject evt, String list, String[] keys) {
                    }
                });
                r.subscribeRegistry(key);
            } catch (CommandTimeoutException e) {
                e.printStackTrace();
            } catch (NotYetConnectedException e) {
                e.printStackTrace();
            }
                    
            if (session.getDirection() == 0) {
                m_details.setStatusText("Retrieving Anonymous Status");
                try {
                    // If this read fails, m_anonymousLevel keeps its old value, -1 on a first
                    // connection, which leads to the login prompt below.
                    m_anonymousLevel = m_session.getAnonymousStatus();
                } catch (CommandTimeoutException e) {
                    e.printStackTrace();
                } catch (NotYetConnectedException e) {
                    e.printStackTrace();
                }
                
                Debug.log("Anonymous level is " + m_anonymousLevel + ".");                
            }

            Registry r = m_session.getRegistryInstance();
            if (!modelLoaded) {
                try {
                    String model = r.readRegistry("$Model");
                    MODEL = model;
                    Debug.log("Model: " + model);
                    // Models 312 and 412 get 12 outputs and 4 inputs, and 314 and 414 get 4
                    // outputs and 12 inputs. Any other model keeps this panel's counts, which
                    // start at 8 and 8 for "310".
                    if (MODEL.equals("312") || MODEL.equals("412")) {
                        OUTPUTS = 12;
                        INPUTS = 4;
                    } else if (MODEL.equals("314") || MODEL.equals("414")) {
                        OUTPUTS = 4;
                        INPUTS = 12;
                    }
                    // A model with more than 8 inputs or outputs places the extras in the other
                    // column. For a 314, inputs 1-8 fill the INPUTS grid and inputs 9-12 join its
                    // 4 outputs, giving 8 rows each; a 312 mirrors this with outputs 9-12 in the
                    // inputs grid.
                    for (int i = 0; i < INPUTS; i++) {
                        m_inputs[i] = new Jr310Input(Jr310Main.this, (short)(i + 1));
                        if (i < 8) {
                            pnlInputs.add(m_inputs[i]);
                        } else {
                            pnlOutputs.add(m_inputs[i]);
                        }
                    }
                    for (int i = 0; i < OUTPUTS; i++) {
                        m_outputs[i] = new Jr310Output(Jr310Main.this, (short)(i + 1));
                        if (i < 8) {
                            pnlOutputs.add(m_outputs[i]);
                        } else {
                            pnlInputs.add(m_outputs[i]);
                        }
                    }
                    modelLoaded = true;
                } catch (CommandTimeoutException ex) {
                    Logger.getLogger(Jr310Main.class.getName()).log(Level.SEVERE, null, ex);
                } catch (NotYetConnectedException ex) {
                    Logger.getLogger(Jr310Main.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            // Each widget adds its config keys to one group, so progress for the whole I/O
            // configuration can be reported as one percentage.
            RegistryRequestGroup registryGroup = new RegistryRequestGroup();
            for (int i = 0; i < INPUTS; i++) {
                if (i < m_inputs.length) {
                    if (m_inputs[i] != null) {
                        m_inputs[i].getConfig(registryGroup);
                    }
                }
            }
            for (int i = 0; i < OUTPUTS; i++) {
                if (i < m_outputs.length) {
                    if (m_outputs[i] != null) {
                        m_outputs[i].getConfig(registryGroup);
                    }
                }
            }
            
            RegistryRequest request = new RegistryRequest();
            request.addKey(r.getRegKey("$SerialNumber"));
            request.addKey(r.getRegKey("$Model"));
            request.addKey(r.getRegKey("$Version"));
            request.addKey(r.getRegKey("$BootTime"));
            request.addKey(r.getRegKey("Device/Desc"));
            request.addKey(r.getRegKey("IO/Applet/InvertColors"));
            request.addRegistryListener(new RegistryListener() {
                public void onRegistryKeyReceived(EventObject evt, RegistryKey key) {
                    if (key.getKey().equals("$SerialNumber")) {
                        lblSerialNumber.setText(key.getValue());
                    } else if (key.getKey().equals("$Model")) {
                        lblModel.setText(key.getValue());
                    } else if (key.getKey().equals("$Version")) {
                        lblOsVersion.setText(key.getValue());
                    } else if (key.getKey().equals("$BootTime")) {
                        lblBootTime.setText(key.getValue());
                    } else if (key.getKey().equals("Device/Desc")) {
                        // An empty description falls back to the IP host name, and to "JNIOR" when
                        // that key has no value.
                        if (key.getValue().equals("")) {
                            try {
                                setDeviceDesc(r.readRegistry("IpConfig/HostName", "JNIOR"));
                            } catch (CommandTimeoutException e) {
                                e.printStackTrace();
                            } catch (NotYetConnectedException e) {
                                e.printStackTrace();
                            }
                        } else {
                            setDeviceDesc(key.getValue());
                        }
                    } else if (key.getKey().equals("IO/Applet/InvertColors")) {
                        // Boolean.parseBoolean is true only for "true" in any case, so a missing
                        // or other value keeps normal colors.
                        ioColorInverted = Boolean.parseBoolean(key.getValue());
                        for (int i = 1; i <= INPUTS; i++) {
                            if (getInput(i) != null) {
                                getInput(i).invertColors(ioColorInverted);
                            }
                        }
                        for (int i = 1; i <= OUTPUTS; i++) {
                            getOutput(i).invertColors(ioColorInverted);
                        }
                    }
                }
                public void onRegistryListReceived(EventObject evt, String list, String[] keys) {
                }
            });
            // The About request joins the group, so its keys count toward the same progress, and
            // it is also subscribed so later registry changes update the labels.
            registryGroup.add(request);
            try {
                r.subscribeRegistry(request);
            } catch (CommandTimeoutException e) {
                e.printStackTrace();
            } catch (NotYetConnectedException e) {
                e.printStackTrace();
            }
            
            if (session.getDirection() == 0) {
                try {
                    // An anonymous level of 0 or more logs in with empty credentials; a negative
                    // level asks the user.
                    if (m_anonymousLevel >= 0) {
                        m_session.login(new LoginProperties("", "", false), m_login);
                    } else {
                        try {
                            promptForLogin();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (NotYetConnectedException e) {
                    e.printStackTrace();
                }
            }
            m_registryEditor.resetEditor();
        }

        public void onConnectionAttempt(EventObject evt, boolean retry) {
            String statusText = (retry ?"Retrying Connection" : "Attempting to connect.");
            Debug.log(statusText);
            if (!m_rebooting) {
                m_details.setStatusText(statusText);
            } else {
                m_details.setSubStatusText(statusText);
            }
        }

        public void onConnectionFailed(EventObject evt) {
            ConnectionProperties properties = ((JniorSession)evt.getSource()).getConnectionProperties();
            String statusText = "Connection Failed.  " + properties.getRetriesLeft() + " retries remaining";
            Debug.log(statusText);
            if (!m_rebooting) {
                m_details.setStatusText(statusText, new Color(102, 0, 0, 200));
            } else {
                m_details.setSubStatusText(statusText);
            }
        }

        /**
         * A client cancel removes this panel from its container and hides its blur. A panel closed
         * through close ignores the loss, and any other loss locks the blur until the session
         * reconnects.
         */
        public void onConnectionLost(EventObject evt, boolean willReconnect) {
            if (m_clientCancel) {
                Container parent = Jr310Main.this.getParent();
                if (parent != null) {
                    parent.remove(Jr310Main.this);
                }
                m_blur.setVisible(false);
            } else {
                if (closed) {
                    return;
                }
                String statusText = "Connection Lost.  " + (willReconnect ?"Reconnecting." : "");
                Debug.log(statusText);
                m_blur.setVisibleWithLock(true, Jr310Main.this);
                if (!m_rebooting) {
                    m_details.setStatusText(statusText, new Color(102, 0, 0, 200));
                } else {
                    m_details.setSubStatusText(statusText);
                }
            }
        }
        
        public void onQueryForPortAttempt(EventObject evt) {
            String statusText = "Querying the JNIOR for the correct port";
            Debug.log(statusText);
            if (!m_rebooting) {
                m_details.setStatusText(statusText);
            } else {
                m_details.setSubStatusText(statusText);
            }
        }
        
        public void onQueryForPortSuccess(EventObject evt, int port) {
            String statusText = "JNIOR Protocol port is port " + port;
            Debug.log(statusText);
            if (!m_rebooting) {
                m_details.setStatusText(statusText);
            } else {
                m_details.setSubStatusText(statusText);
            }            
        }
    }

    /**
     * Replaces the known external devices: the old set is unsubscribed, the array is copied, and a
     * widget is built for each device and wired as its state listener. It then waits for the
     * widgets' config to arrive and finally hides the blur, whether or not any devices were found.
     */
    public void enumerationReceived(EventObject evt, Device[] devices) {    
        if (m_externalDevices != null && m_externalDevices.length > 0) {
            try {
                m_session.getExternalsInstance().unsubscribe(m_externalDevices);
            } catch (NotYetConnectedException e) {
                e.printStackTrace();
            } catch (NotYetImplementedException e) {
                e.printStackTrace();
            }
        }
        m_externalDevices = new Device[devices.length];
        System.arraycopy(devices, 0, m_externalDevices, 0, devices.length);
        if (devices.length > 0) {
            lblNoDevices.setVisible(false);
            int rows = 0;
            int cols = 0;
            RegistryRequestGroup group = new RegistryRequestGroup();
            for(int d = 0; d < devices.length; d++) {
                Device device = devices[d];
                ExternalDevice extDevice = null;
                if(device instanceof ExternalTemperature) {
                    extDevice = new Type10Device(this, device);
                } else if(device instanceof ExternalTypeFA) {
                    extDevice = new TypeFADevice(this, device);
                } else if(device instanceof ExternalTypeFB) {
                    extDevice = new TypeFBDevice(this, device);
                } else if(device instanceof ExternalTypeFC) {
                    extDevice = new TypeFCDevice(this, device);
                } else if(device instanceof ExternalTypeFD) {
                    extDevice = new TypeFDDevice(this, device);
                } else if(device instanceof ExternalTypeFE) {
                    extDevice = new TypeFEDevice(this, device);
                } else if(device instanceof ExternalTypeF9) {
                    extDevice = new TypeF9Device(this, device);
                } else {
                    extDevice = new UnknownDevice(this, device);
                }
                extDevice.getConfig(group);
                // Widgets are counted in rows two units wide: with widths 1, 1 and 2, the first
                // two share a row (cols 2) and the third starts a new row.
                if (cols + extDevice.width > 2) {
                    rows += 1;
                    cols = 0;
                }
                pnlExternalDevices.add(extDevice);
                cols += extDevice.width;
                device.addStateListener(extDevice);
                // New widgets get the same absolute login level that onLoginSuccess gives existing
                // widgets.
                extDevice.setSecurity(Math.abs(m_session.getLoginProperties().getLoginLevel()));
            }
            try {
                m_session.getExternalsInstance().subscribe(devices);
            } catch (NotYetConnectedException e) {
                e.printStackTrace();
            } catch (NotYetImplementedException e) {
                e.printStackTrace();
            }
            
            // wait up to 30 seconds for the device configuration to arrive
            long time = System.currentTimeMillis();
            // Polls every 50 ms and stops at 100 percent or once 30 seconds have passed since the
            // start, whichever comes first, so a device that never answers delays the blur by at
            // most about 30 seconds.
            do {
                m_details.setStatusText("Retrieving External Configuration... " + (int)group.getPercentReceived() + "%");
                try	{
                    Thread.sleep(50);
                } catch (InterruptedException e) {}
            } while (group.getPercentReceived() < 100 && (System.currentTimeMillis() -(1000 * 30) < time));
        }
        m_blur.setVisibleWithLock(false, this);
    }
    
    /**
     * Values are shown with exactly two decimals in the default locale. For example, 2048 bytes is
     * "2.00 Kb", and exactly 1048576 is not above the megabyte limit, so it shows as 1024 Kb
     * rather than 1 Mb. Counts of 1024 or less are shown as whole bytes.
     */
    private String getByteString(long bytes) {
        NumberFormat format = NumberFormat.getInstance();
        format.setMinimumFractionDigits(2);
        format.setMaximumFractionDigits(2);
        if (bytes > 1048576) {
            return format.format(bytes / 1048576.0) + " Mb";
        } else if (bytes > 1024) {
            return format.format(bytes / 1024.0) + " Kb";
        } else {
            return bytes + " bytes";
        }
    }
    
    /**
     * Called by the session for its protocol traffic; the count and byte total appear on the About
     * tab.
     */
    public void onBytesSent(EventObject evt, int count, long bytes) {
        lblSentTime.setText((new Date()).toString());
        lblProtocolWrites.setText(Integer.toString(count) + " / " + getByteString(bytes));
    }

    public void onBytesRead(EventObject evt, int count, long bytes) {
        lblReceiveTime.setText((new Date()).toString());
        lblProtocolReads.setText(Integer.toString(count) + " / " + getByteString(bytes));
    }
    
    /**
     * Config panes report their first edit here. A null source is ignored, and a pane already
     * listed (by equals) is not added again, so the list holds each dirty pane once.
     */
    public void onChangeMade(EventObject evt) {
        Object o = evt.getSource();
        if (o == null) {
            return;
        }
        for (int index = 0; index < m_configChanges.size(); index++) {
            if (m_configChanges.elementAt(index).equals(o)) {
                    return;
            }
        }
        m_configChanges.add(o);
        btnSaveConfig.setEnabled(true);
        btnCancelConfig.setEnabled(true);
    }
    
    /**
     * Called when a pane has no pending edits left; Save and Cancel are disabled only when no pane
     * remains in the list.
     */
    public void onChangesUndone(EventObject evt) {
        m_configChanges.remove(evt.getSource());
        if (m_configChanges.size() == 0) {
            btnSaveConfig.setEnabled(false);
            btnCancelConfig.setEnabled(false);
        }
    }
    
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton btnCancelConfig;
    private javax.swing.JButton btnReboot;
    private javax.swing.JButton btnRefreshCurrentTab;
    public javax.swing.JButton btnSaveConfig;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel11;
    private javax.swing.JLabel jLabel12;
    private javax.swing.JLabel jLabel13;
    private javax.swing.JLabel jLabel14;
    private javax.swing.JLabel jLabel15;
    private javax.swing.JLabel jLabel16;
    private javax.swing.JLabel jLabel17;
    private javax.swing.JLabel jLabel18;
    private javax.swing.JLabel jLabel19;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel20;
    private javax.swing.JLabel jLabel21;
    private javax.swing.JLabel jLabel22;
    private javax.swing.JLabel jLabel24;
    private javax.swing.JLabel jLabel26;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JLabel jLabel6;
    private javax.swing.JLabel jLabel7;
    private javax.swing.JLabel jLabel8;
    private javax.swing.JLabel jLabel9;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel10;
    private javax.swing.JPanel jPanel11;
    private javax.swing.JPanel jPanel12;
    private javax.swing.JPanel jPanel13;
    private javax.swing.JPanel jPanel14;
    private javax.swing.JPanel jPanel15;
    private javax.swing.JPanel jPanel16;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JPanel jPanel26;
    private javax.swing.JPanel jPanel3;
    private javax.swing.JPanel jPanel4;
    private javax.swing.JPanel jPanel6;
    private javax.swing.JPanel jPanel8;
    private javax.swing.JPanel jPanel9;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JLabel labelSearchAgain;
    private javax.swing.JLabel lblAppletVersion;
    private javax.swing.JLabel lblBootTime;
    private javax.swing.JLabel lblConnectedTime;
    private javax.swing.JLabel lblDeviceDesc;
    private javax.swing.JLabel lblLogin;
    private javax.swing.JLabel lblModel;
    private javax.swing.JLabel lblNoDevices;
    private javax.swing.JLabel lblOsVersion;
    private javax.swing.JLabel lblProtocolLibraryVersion;
    private javax.swing.JLabel lblProtocolReads;
    private javax.swing.JLabel lblProtocolWrites;
    private javax.swing.JLabel lblReceiveTime;
    private javax.swing.JLabel lblSentTime;
    private javax.swing.JLabel lblSerialNumber;
    public javax.swing.JLabel lblStatus;
    private javax.swing.JPanel pnlAbout;
    private javax.swing.JPanel pnlConfig;
    private javax.swing.JPanel pnlDevices;
    private javax.swing.JPanel pnlExternals;
    private javax.swing.JPanel pnlInputs;
    private javax.swing.JPanel pnlInternals;
    private javax.swing.JPanel pnlOutputs;
    private javax.swing.JPanel pnlProtocol;
    private javax.swing.JPanel pnlProtocolTitle;
    private javax.swing.JPanel pnlStatus;
    private javax.swing.JTabbedPane tabsConfig;
    private javax.swing.JTabbedPane tabsIo;
    private javax.swing.JTabbedPane tabsMain;
    // End of variables declaration//GEN-END:variables
    
}
