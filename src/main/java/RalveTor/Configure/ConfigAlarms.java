/*
 * Shows a per-input alarm table and keeps it in step with the device registry. Each row is one
 * input, and the columns fall into four alarm groups: transition, counter 1, counter 2 and usage
 * meter. getConfig fills the rows from the input objects, then sends one registry read per input
 * on a background thread. Replies come back through onRegistryKeyReceived, which turns each key
 * path and value into table cells. saveChanges turns the table's recorded cell changes into a
 * single registry write, and cancelChanges rolls edits back through the table.
 */
package RalveTor.Configure;

import JniorProtocol.Exceptions.CommandTimeoutException;
import JniorProtocol.Exceptions.NotLoggedInException;
import JniorProtocol.Exceptions.NotYetConnectedException;
import JniorProtocol.Helpers.Boolean2;
import JniorProtocol.Helpers.Debug.Debug;
import JniorProtocol.Listeners.RegistryListener;
import JniorProtocol.Registry.Registry;
import JniorProtocol.Registry.RegistryKey;
import JniorProtocol.Registry.RegistryRequest;
import JniorProtocol.Registry.RegistryRequestGroup;

import RalveTor.Configure.Table.ColumnGroup;
import RalveTor.Configure.Table.GroupableTableHeader;
import RalveTor.Configure.Table.JNIORTable;
import RalveTor.Jr310Main;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.EventObject;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumnModel;

public class ConfigAlarms extends ConfigBase implements RegistryListener  {

	private static final boolean DEBUG = false;
	/**
	 * Widths are indexed by column, so the 17 entries must match the 17 model columns;
	 * initComponents reads one entry per column and would fail if a column were added without a
	 * width.
	 */
	private static final int ALARMS_COL_SIZE[] = {40,50,40,50,75,40,45,50,75,40,45,50,75,40,45,50,75};

	/**
	 * Column 0 holds the input name, and each alarm group takes four columns in the order enable,
	 * second setting, email, profile: transition 1-4, counter 1 5-8, counter 2 9-12, usage 13-16.
	 */
	public static final int INPUT_TRANSITION_ENABLE_COL = 1;
	public static final int INPUT_TRANSITION_INVERT_COL = 2;
	public static final int INPUT_TRANSITION_EMAIL_COL = 3;
	public static final int INPUT_TRANSITION_PROFILE_COL = INPUT_TRANSITION_EMAIL_COL + 1;

	/**
	 * This one is a literal, not chained like the others, so it must stay one past
	 * INPUT_TRANSITION_PROFILE_COL (4); the later groups all derive from it.
	 */
	public static final int INPUT_COUNTER1_ALARM_ENABLE_COL = 5;
			
	public static final int INPUT_COUNTER1_ALARM_LIMIT_COL = INPUT_COUNTER1_ALARM_ENABLE_COL + 1;
	public static final int INPUT_COUNTER1_ALARM_EMAIL_COL = INPUT_COUNTER1_ALARM_LIMIT_COL + 1;
	public static final int INPUT_COUNTER1_ALARM_PROFILE_COL = INPUT_COUNTER1_ALARM_EMAIL_COL + 1;

	
	public static final int INPUT_COUNTER2_ALARM_ENABLE_COL = INPUT_COUNTER1_ALARM_PROFILE_COL + 1;
			
	public static final int INPUT_COUNTER2_ALARM_LIMIT_COL = INPUT_COUNTER2_ALARM_ENABLE_COL + 1;
	public static final int INPUT_COUNTER2_ALARM_EMAIL_COL = INPUT_COUNTER2_ALARM_LIMIT_COL + 1;
	public static final int INPUT_COUNTER2_ALARM_PROFILE_COL = INPUT_COUNTER2_ALARM_EMAIL_COL + 1;

	public static final int INPUT_USAGE_ALARM_ENABLE_COL = INPUT_COUNTER2_ALARM_PROFILE_COL + 1;
			
	public static final int INPUT_USAGE_ALARM_LIMIT_COL = INPUT_USAGE_ALARM_ENABLE_COL + 1;
	public static final int INPUT_USAGE_ALARM_EMAIL_COL = INPUT_USAGE_ALARM_LIMIT_COL + 1;
	public static final int INPUT_USAGE_ALARM_PROFILE_COL = INPUT_USAGE_ALARM_EMAIL_COL + 1;
	
	/**
	 * Each '#' is replaced with the 1-based input number, so table row 2 reads
	 * "IO/Inputs/din3/...". The counter enable and limit cells are not read here; getConfig takes
	 * them from the input objects instead.
	 */
	private static final String alarmKeys[] = {
		"IO/Inputs/din#/Alarm/Inversion",
		"IO/Inputs/din#/Alarm/Email", 
		"IO/Inputs/din#/Alarm1/Email",
		"IO/Inputs/din#/Alarm2/Email",
		"IO/Inputs/din#/Usage/Alarm",
		"IO/Inputs/din#/Usage/Limit",
		"IO/Inputs/din#/Usage/Email"
	};

	
	/**
	 * Replaced at the start of every load, so its percentage only counts the requests of the
	 * current load.
	 */
	RegistryRequestGroup requestGroup = new RegistryRequestGroup();
	
    private javax.swing.JPanel panel_config_alarms;
    private javax.swing.JScrollPane scroll_table_alarms;
    public JNIORTable table_config_alarms;

	/**
	 * initComponents must run first because it creates the table that every later line uses.
	 */
	public ConfigAlarms(Jr310Main main) {
		super(main);
		initComponents();

		table_config_alarms.addConfigListener(this);
		
		// The header is replaced before it is read back, because the cast on the next lines only
		// holds once the GroupableTableHeader is installed. Each group then nests an "Email"
		// subgroup that spans its email and profile columns.
		table_config_alarms.setTableHeader(new GroupableTableHeader(table_config_alarms.getColumnModel()));
		TableColumnModel cm = table_config_alarms.getColumnModel();
		GroupableTableHeader header = (GroupableTableHeader)table_config_alarms.getTableHeader();
			
	    ColumnGroup transitionGroup = new ColumnGroup("Transition Alarm");
	    transitionGroup.add(cm.getColumn(INPUT_TRANSITION_ENABLE_COL));
	    transitionGroup.add(cm.getColumn(INPUT_TRANSITION_INVERT_COL));
	    ColumnGroup emailGroup = new ColumnGroup("Email");
	    emailGroup.add(cm.getColumn(INPUT_TRANSITION_EMAIL_COL));
	    emailGroup.add(cm.getColumn(INPUT_TRANSITION_PROFILE_COL));
	    transitionGroup.add(emailGroup);
	    header.addColumnGroup(transitionGroup);
	    
	    ColumnGroup counter1Group = new ColumnGroup("Counter Alarm 1");
	    counter1Group.add(cm.getColumn(INPUT_COUNTER1_ALARM_ENABLE_COL));
	    counter1Group.add(cm.getColumn(INPUT_COUNTER1_ALARM_LIMIT_COL));
	    ColumnGroup C1emailGroup = new ColumnGroup("Email");
	    C1emailGroup.add(cm.getColumn(INPUT_COUNTER1_ALARM_EMAIL_COL));
	    C1emailGroup.add(cm.getColumn(INPUT_COUNTER1_ALARM_PROFILE_COL));
	    counter1Group.add(C1emailGroup);
	    header.addColumnGroup(counter1Group);
	    
	    ColumnGroup counter2Group = new ColumnGroup("Counter Alarm 2");
	    counter2Group.add(cm.getColumn(INPUT_COUNTER2_ALARM_ENABLE_COL));
	    counter2Group.add(cm.getColumn(INPUT_COUNTER2_ALARM_LIMIT_COL));
	    ColumnGroup C2emailGroup = new ColumnGroup("Email");
	    C2emailGroup.add(cm.getColumn(INPUT_COUNTER2_ALARM_EMAIL_COL));
	    C2emailGroup.add(cm.getColumn(INPUT_COUNTER2_ALARM_PROFILE_COL));
	    counter2Group.add(C2emailGroup);
	    header.addColumnGroup(counter2Group);
	    
	    ColumnGroup usageGroup = new ColumnGroup("Usage Meter Alarm");
	    usageGroup.add(cm.getColumn(INPUT_USAGE_ALARM_ENABLE_COL));
	    usageGroup.add(cm.getColumn(INPUT_USAGE_ALARM_LIMIT_COL));
	    ColumnGroup UMemailGroup = new ColumnGroup("Email");
	    UMemailGroup.add(cm.getColumn(INPUT_USAGE_ALARM_EMAIL_COL));
	    UMemailGroup.add(cm.getColumn(INPUT_USAGE_ALARM_PROFILE_COL));
	    usageGroup.add(UMemailGroup);
	    header.addColumnGroup(usageGroup);

	}

	
	/**
	 * Does nothing unless isInvalidConfig reports true. The silent flag only suppresses the first
	 * status message; the progress percentage is shown either way.
	 */
	public void getConfig(final boolean silent) {
		if(!isInvalidConfig()) return;
		validateConfig();
		if(!silent) m_main.m_details.setStatusText("Retrieving Alarm Configuration");
		
		Thread th = new Thread(new Runnable(){
			public void run() {
					// Set the capacity of the table based on the number of inputs in the system
					DefaultTableModel model = (DefaultTableModel)table_config_alarms.getModel();
					// Rows are only ever added, starting at the current count, so the four rows
					// made in initComponents are reused. For example, with INPUTS of 8 this adds
					// "din 5" through "din 8".
					for(int i = model.getRowCount(); i < m_main.INPUTS; i++){
						model.addRow(new Object[]{"din "+ (i+1), null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null });
					}
					

					// Must come before the loop, because the profile cell editors are built on
					// m_main.m_cmbEmailProfile, which this call is expected to fill.
					m_main.loadEmailProfiles();	

					// Table rows are 0-based and inputs are 1-based, so row i takes its values
					// from getInput(i+1). The four profile columns all get editors that wrap the
					// same shared combo box.
					for(int i = 0; i < m_main.INPUTS; i++){
						setTableData(table_config_alarms, i, INPUT_TRANSITION_ENABLE_COL, m_main.getInput(i+1).isAlarming());
						setTableData(table_config_alarms, i, INPUT_COUNTER1_ALARM_LIMIT_COL, m_main.getInput(i+1).getAlarmLimit(1));
						setTableData(table_config_alarms, i, INPUT_COUNTER2_ALARM_LIMIT_COL, m_main.getInput(i+1).getAlarmLimit(2));
						setTableData(table_config_alarms, i, INPUT_COUNTER1_ALARM_ENABLE_COL, m_main.getInput(i+1).getAlarmEnabled(1));
						setTableData(table_config_alarms, i, INPUT_COUNTER2_ALARM_ENABLE_COL, m_main.getInput(i+1).getAlarmEnabled(2));
						
						table_config_alarms.getColumnModel().getColumn(INPUT_TRANSITION_PROFILE_COL).setCellEditor(new DefaultCellEditor(m_main.m_cmbEmailProfile));
						table_config_alarms.getColumnModel().getColumn(INPUT_COUNTER1_ALARM_PROFILE_COL).setCellEditor(new DefaultCellEditor(m_main.m_cmbEmailProfile));
						table_config_alarms.getColumnModel().getColumn(INPUT_COUNTER2_ALARM_PROFILE_COL).setCellEditor(new DefaultCellEditor(m_main.m_cmbEmailProfile));
						table_config_alarms.getColumnModel().getColumn(INPUT_USAGE_ALARM_PROFILE_COL).setCellEditor(new DefaultCellEditor(m_main.m_cmbEmailProfile));
					}
					
					// Retrieve configuration values for inputs
					Registry registry = m_main.m_session.getRegistryInstance();
					// One request per input, all added to a new requestGroup so that the progress
					// below covers every input of this load and none of an earlier one.
					requestGroup = new RegistryRequestGroup();
					// Every request registers this panel as its listener, so every key reply lands
					// in onRegistryKeyReceived. A timeout or lost connection on any input stops
					// the thread after readFailed, which skips both the wait loop and the overlay
					// call below.
					for(int i = 0; i < m_main.INPUTS; i++){  // registry input names start at din1
						RegistryRequest req = new RegistryRequest();
						req.addRegistryListener(ConfigAlarms.this);
						
						// Add the keys to this request
						for(int x = 0; x < alarmKeys.length; x++) {
							req.addKey(registry.getRegKey(alarmKeys[x].replace("#", Integer.toString(i + 1))));
						}
						requestGroup.add(req);
						
						// Read the registry
						try {
							registry.readRegistry(req, false, false);
						} catch (CommandTimeoutException e) {
							e.printStackTrace();
							readFailed("Alarm configuration", e);
							return;
						} catch (NotYetConnectedException e) {
							e.printStackTrace();
							readFailed("Alarm configuration", e);
							return;
						}
					}
					
					// Wait for keys to come back.
					do {
						// Polls every 50 ms. The loop only ends once the group reports 100 percent
						// received.
						m_main.m_details.setStatusText( "Retrieving Alarm Configuration... " + (int)requestGroup.getPercentReceived() + "%" );
						try { Thread.sleep( 50  ); } catch(InterruptedException ie) {}
					} while(requestGroup.getPercentReceived() < 100.0);
					// Hides m_blur once all keys have arrived, passing this panel as the lock
					// owner.
					m_main.m_blur.setVisibleWithLock(false, ConfigAlarms.this);
				}
		});
		th.start();
	}
	
	/**
	 * Nothing is held between loads, so there is nothing to release.
	 */
	public void unloadConfig(){
	}
	
	/**
	 * Returns true when there is nothing to write or the write succeeds, and otherwise returns the
	 * result of saveFailed. Every changed cell goes into one request, so the whole batch is
	 * written in a single writeRegistry call.
	 */
	public boolean saveChanges(){
		
		// Commits any edit still open in a cell, so that it shows up in getDataChange.
		table_config_alarms.commitChange();
		
		Registry registry = m_main.m_session.getRegistryInstance();
		RegistryRequest req = new RegistryRequest();
		
		Vector OutgoingChanges = table_config_alarms.getDataChange();
		if(OutgoingChanges == null)
			return true;
		for (int i = 0; i < OutgoingChanges.size(); i++) {
			DataChange dataChange = (DataChange) OutgoingChanges.get(i);
			Object newDataObj = dataChange.getValue();
			// Cells whose new value is null are skipped, so clearing a cell writes nothing. Column
			// 0 has no case and is ignored as well.
			if( newDataObj == null)
				continue;
			switch(dataChange.col) {
				// Checkbox values are turned into text with Boolean2(value, 1). The transition
				// enable writes ".../Alarming" and the counter cells write ".../Count/...", which
				// are paths outside alarmKeys; their read-back comes from getInput in getConfig.
				case INPUT_TRANSITION_ENABLE_COL: req.addKey(registry.getRegKey("IO/Inputs/din"+ (dataChange.row+1) +"/Alarming", new Boolean2(newDataObj, 1).toString())); break;
				case INPUT_TRANSITION_EMAIL_COL: {
					// The email checkbox and the profile name share one registry value, so
					// getEmailValue builds it from this email column together with its row.
					req.addKey(registry.getRegKey("IO/Inputs/din"+ (dataChange.row+1) +"/Alarm/Email",	getEmailValue(table_config_alarms, dataChange.row, dataChange.col)  ));
					break;
				}
				case INPUT_TRANSITION_INVERT_COL: req.addKey(registry.getRegKey("IO/Inputs/din"+ (dataChange.row+1) +"/Alarm/Inversion",new Boolean2(newDataObj, 1).toString()));  break;
				case INPUT_COUNTER1_ALARM_ENABLE_COL: req.addKey(registry.getRegKey("IO/Inputs/din"+ (dataChange.row+1) +"/Count/Alarm1",new Boolean2(newDataObj, 1).toString())); break;
				case INPUT_COUNTER1_ALARM_LIMIT_COL: req.addKey(registry.getRegKey("IO/Inputs/din"+ (dataChange.row+1) +"/Count/Limit1",	newDataObj.toString()));  break;
				case INPUT_COUNTER1_ALARM_EMAIL_COL: req.addKey(registry.getRegKey("IO/Inputs/din"+ (dataChange.row+1) +"/Alarm1/Email", getEmailValue(table_config_alarms, dataChange.row, dataChange.col)) ); break;
				case INPUT_COUNTER2_ALARM_ENABLE_COL: req.addKey(registry.getRegKey("IO/Inputs/din"+ (dataChange.row+1) +"/Count/Alarm2",new Boolean2(newDataObj, 1).toString())); break;
				case INPUT_COUNTER2_ALARM_LIMIT_COL: req.addKey(registry.getRegKey("IO/Inputs/din"+ (dataChange.row+1) +"/Count/Limit2",	newDataObj.toString())); break;
				case INPUT_COUNTER2_ALARM_EMAIL_COL: req.addKey(registry.getRegKey("IO/Inputs/din"+ (dataChange.row+1) +"/Alarm2/Email", getEmailValue(table_config_alarms, dataChange.row, dataChange.col)) ); break;

				// A profile edit rewrites the same Email key as its email column. Passing col - 1
				// points getEmailValue at that email column, for example profile column 4 maps to
				// email column 3.
				case INPUT_TRANSITION_PROFILE_COL: 
					req.addKey(registry.getRegKey("IO/Inputs/din"+ (dataChange.row+1) +"/Alarm/Email", getEmailValue(table_config_alarms, dataChange.row, dataChange.col - 1)));		
					break;
				case INPUT_COUNTER1_ALARM_PROFILE_COL: 
					req.addKey(registry.getRegKey("IO/Inputs/din"+ (dataChange.row+1) +"/Alarm1/Email", getEmailValue(table_config_alarms, dataChange.row, dataChange.col - 1) ));		
					break;
				case INPUT_COUNTER2_ALARM_PROFILE_COL: 
					req.addKey(registry.getRegKey("IO/Inputs/din"+ (dataChange.row+1) +"/Alarm2/Email", getEmailValue(table_config_alarms, dataChange.row, dataChange.col - 1)) ); 
					break;
					
				case INPUT_USAGE_ALARM_ENABLE_COL: 
					req.addKey(registry.getRegKey("IO/Inputs/din"+ (dataChange.row+1) +"/Usage/Alarm", new Boolean2(newDataObj, 1).toString())); 
					break;
				case INPUT_USAGE_ALARM_LIMIT_COL: 
					req.addKey(registry.getRegKey("IO/Inputs/din"+ (dataChange.row+1) +"/Usage/Limit",	newDataObj.toString())); 
					break;
				case INPUT_USAGE_ALARM_EMAIL_COL: 
					req.addKey(registry.getRegKey("IO/Inputs/din"+ (dataChange.row+1) +"/Usage/Email",	getEmailValue(table_config_alarms, dataChange.row, dataChange.col))); 
					break;
				case INPUT_USAGE_ALARM_PROFILE_COL: 
					req.addKey(registry.getRegKey("IO/Inputs/din"+ (dataChange.row+1) +"/Usage/Email",	getEmailValue(table_config_alarms, dataChange.row, dataChange.col - 1))); 
					break;
			}								
		}
		try {
			// If the write fails, clearRevert is skipped, so cancelChanges can still restore the
			// values from before the edits.
			registry.writeRegistry(req, false);
		} catch (NotYetConnectedException e) {
			e.printStackTrace();
			return saveFailed("Alarm settings", e);
		} catch (NotLoggedInException e) {
			e.printStackTrace();
			return saveFailed("Alarm settings", e);
		} catch (CommandTimeoutException e) {
			e.printStackTrace();
			return saveFailed("Alarm settings", e);
		}		
		
		// Clears the revert state after a successful write, so cancelChanges can no longer restore
		// the values from before the save.
		table_config_alarms.clearRevert();
		return true;
	}

	/**
	 * Rolls back the edits recorded by the table since the last clearRevert.
	 */
	public void cancelChanges(){
		table_config_alarms.revert();
	}
	
	
	/**
	 * Builds a model with four starting rows. They are enough for four inputs, and getConfig adds
	 * more when the device has more.
	 */
	private void initComponents() {
		panel_config_alarms = new JPanel();
        scroll_table_alarms = new JScrollPane();
        table_config_alarms = new JNIORTable();

        setLayout(new BorderLayout());

        panel_config_alarms.setLayout(new BorderLayout());

        scroll_table_alarms.setBorder(null);
        scroll_table_alarms.setPreferredSize(new Dimension(454, 205));
        table_config_alarms.setModel(new DefaultTableModel(
            new Object [][] {
                {"din 1", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null},
                {"din 2", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null},
                {"din 3", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null},
                {"din 4", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null}
            },
            new String [] {
                "din#", "Enable", "Invert", "Enable", "Profile", "AL 1", "Limit", "Enable", "Profile", "AL 2", "Limit", "Enable", "Profile", "UM", "Limit", "Enable", "Profile"
            }
        ) {
            // Per-column classes, indexed like the column constants. JTable uses them to choose
            // renderers and editors, so Boolean columns show as checkboxes, counter limits edit as
            // Integer and the usage limit as Double.
            Class[] types = new Class [] {
                String.class, Boolean.class, Boolean.class, Boolean.class, Object.class, Boolean.class, Integer.class, Boolean.class, Object.class,
                	Boolean.class, Integer.class, Boolean.class, Object.class, Boolean.class, Double.class, Boolean.class, Object.class
            };
            // Only the name column is read-only; every alarm cell can be edited.
            boolean[] canEdit = new boolean [] {
            	false, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true 
            };

            public Class getColumnClass(int columnIndex) {
                return types [columnIndex];
            }

            public boolean isCellEditable(int rowIndex, int columnIndex) {
                return canEdit [columnIndex];
            }
        });
        
        // With auto-resize off, the widths from ALARMS_COL_SIZE are kept and the scroll pane
        // scrolls sideways once the columns are wider than the view.
        table_config_alarms.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        table_config_alarms.setRowSelectionAllowed(false);
        // Set the default column sizing
        for(int i = 0; i < table_config_alarms.getColumnCount(); i++) setColumnWidth(table_config_alarms, i, ALARMS_COL_SIZE[i]);

        scroll_table_alarms.setViewportView(table_config_alarms);

        panel_config_alarms.add(scroll_table_alarms, BorderLayout.CENTER);

        add(panel_config_alarms, BorderLayout.CENTER);

	}
	

	/**
	 * Runs once for each key that comes back from a getConfig read. The key's 1-based input
	 * number, minus one, picks the table row.
	 */
	public void onRegistryKeyReceived(EventObject e, RegistryKey key) {
		int inputNumber = key.getInputChannelNumber();
		String profileName = "";
		// Get the email profile name
		if(key.getKey().indexOf("/Email") > 0) {
			int index = key.getValue().indexOf(",");
			if(index >= 0)
				profileName = key.getValue().substring(index + 1).trim();
		}
		
		// Apply to correct table
		try {
			// Each check needs its path piece to appear after the first character, so a key that
			// starts with the piece does not match. "/Alarm/Email" and "/Alarm1/Email" differ in
			// the digit, so the checks do not overlap.
			if(key.getKey().indexOf("/Alarm/Inversion") > 0)
				setTableData(table_config_alarms, inputNumber-1, INPUT_TRANSITION_INVERT_COL, Boolean2.parseBoolean(key.getValue()));
			else if(key.getKey().indexOf("/Alarm/Email") > 0) {
				// Email counts as enabled when "enabled" appears anywhere in the value. An enabled
				// value with no profile shows "<default>", so the profile cell is never blank
				// while email is on.
				Boolean enabled = new Boolean(key.getValue().indexOf("enabled") >= 0);			
				if(enabled && profileName.equals(""))
					profileName = "<default>";
				setTableData(table_config_alarms, inputNumber-1, INPUT_TRANSITION_EMAIL_COL, enabled);
				setTableData(table_config_alarms, inputNumber-1, INPUT_TRANSITION_PROFILE_COL, profileName);
			}
			else if(key.getKey().indexOf("/Alarm1/Email") > 0) {
				Boolean enabled = new Boolean(key.getValue().indexOf("enabled") >= 0);
				if(enabled && profileName.equals(""))
					profileName = "<default>";
				setTableData(table_config_alarms, inputNumber-1, INPUT_COUNTER1_ALARM_EMAIL_COL, enabled);
				setTableData(table_config_alarms, inputNumber-1, INPUT_COUNTER1_ALARM_PROFILE_COL, profileName);

			}
			else if(key.getKey().indexOf("/Alarm2/Email") > 0) {
				Boolean enabled = new Boolean(key.getValue().indexOf("enabled") >= 0);
				if(enabled && profileName.equals(""))
					profileName = "<default>";
				setTableData(table_config_alarms, inputNumber-1, INPUT_COUNTER2_ALARM_EMAIL_COL, enabled);
				setTableData(table_config_alarms, inputNumber-1, INPUT_COUNTER2_ALARM_PROFILE_COL, profileName);
			}
			// Usage meter keys
			else if(key.getKey().indexOf("/Usage/Limit") > 0) {
				// The limit is stored as the raw string from the registry, even though the column
				// class is Double.
				setTableData(table_config_alarms, inputNumber-1, INPUT_USAGE_ALARM_LIMIT_COL, key.getValue());
			}
			else if(key.getKey().indexOf("/Usage/Alarm") > 0) {
				setTableData(table_config_alarms, inputNumber-1, INPUT_USAGE_ALARM_ENABLE_COL, Boolean2.parseBoolean(key.getValue()));
			}
			else if(key.getKey().indexOf("/Usage/Email") > 0) {
				Boolean enabled = new Boolean(key.getValue().indexOf("enabled") >= 0);
				if(enabled && profileName.equals(""))
					profileName = "<default>";
				setTableData(table_config_alarms, inputNumber-1, INPUT_USAGE_ALARM_EMAIL_COL, enabled);
				setTableData(table_config_alarms, inputNumber-1, INPUT_USAGE_ALARM_PROFILE_COL, profileName);
			}
			else
				Debug.log("Unhandled Key: "+key.toString());
		} catch(Exception e1) {
			// Exceptions are caught inside each key, so one bad reply does not stop the others
			// from being shown.
			e1.printStackTrace();
		}
	}

	/**
	 * List replies are not used by this table, so this listener method does nothing.
	 */
	public void onRegistryListReceived(EventObject e, String topNode, String[] childNodes) {
	}



}
