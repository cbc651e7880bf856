/*
 * Edits which email profile each of six unit events uses, and the contents of each email profile,
 * reading and writing them through the session's registry. getConfig reads the Events/<name>/Email
 * keys on a worker thread, and onRegistryKeyReceived fills the events table as each key arrives;
 * it also fetches the default EmailBlock and stores it in the main window's emailBlockHash.
 * Choosing a name in the profile list copies that cached EmailBlock into the profiles table
 * through loadEmailBlock. saveChanges writes edited event rows back as registry keys, then pushes
 * edited profile rows into the matching EmailBlock and commits it, while cancelChanges reverts
 * both tables.
 */
package RalveTor.Configure;

import JniorProtocol.Exceptions.CommandTimeoutException;
import JniorProtocol.Exceptions.NotLoggedInException;
import JniorProtocol.Exceptions.NotYetConnectedException;
import JniorProtocol.Helpers.Boolean2;
import JniorProtocol.Helpers.Email.EmailBlock;
import JniorProtocol.Listeners.RegistryListener;
import JniorProtocol.Registry.Registry;
import JniorProtocol.Registry.RegistryKey;
import JniorProtocol.Registry.RegistryRequest;

import RalveTor.Configure.Table.JNIORTable;
import RalveTor.Jr310Main;

import java.util.EventObject;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.event.ListSelectionEvent;

/**
 * Receives registry replies for the reads started in getConfig, and change notifications from both
 * tables once the constructor registers it with them.
 */
public class ConfigEvents extends ConfigBase implements RegistryListener{
  private static final boolean DEBUG = false;
  /**
   * Widths in pixels by column index; initComponents reads one entry per table column, so the
   * events table with three columns uses only the first three.
   */
  private static final int[] EVENTS_COL_SIZE = { 75, 50, 175, 175, 175, 225, 225,
								 225, 225, 225 };
  /**
   * One width for the label column and one for the value column of the profiles table.
   */
  private static final int[] PROFILES_COL_SIZE = { 125, 200 };

  /**
   * Row indexes into the profiles table; they must match the order of the row labels given in its
   * model in initComponents.
   */
  private static final int TO_ADDRESS_ROW = 0;
  private static final int CC_ADDRESS_ROW = 1;
  private static final int BCC_ADDRESS_ROW = 2;
  private static final int SUBJECT_ROW = 3;
  private static final int MESSAGE_ROW = 4;
  private static final int MESSAGE_FILE_ROW = 5;
  private static final int HTML_MESSAGE_FILE_ROW = 6;
  private static final int ATTACHMENTS_ROW = 7;

  private JButton btn_add_profile;
  private JButton btn_remove_profile;
  private javax.swing.JScrollPane jScrollPane9;
  private javax.swing.JScrollPane jScrollPane8;
  private javax.swing.JPanel jPanel7;
  private javax.swing.JPanel jPanel34;
  private javax.swing.JPanel panel_config_events;
  private javax.swing.JList lst_profiles;
  private JNIORTable table_config_events;
  private JNIORTable table_config_profiles;

  /**
   * The tables exist only after initComponents runs, so the listeners can be added only after that
   * call.
   */
  public ConfigEvents(Jr310Main main) {
    super(main);
    initComponents();
    table_config_events.addConfigListener(this);
    table_config_profiles.addConfigListener(this);
  }

  /**
   * The model comes from the main window; its entries are profile names, and "<default>" stands
   * for the profile stored under "default".
   */
  public void setProfilesModel(DefaultComboBoxModel model) {
    lst_profiles.setModel(model);
  }

  /**
   * The name must already be a key in emailBlockHash; a missing entry leaves block null, and the
   * first getter call then throws. Values go into column 1, the only editable column.
   */
  private void loadEmailBlock(String profile_name) {
    EmailBlock block = (EmailBlock)m_main.emailBlockHash.get(profile_name);
    setTableData(table_config_profiles, TO_ADDRESS_ROW,
		 1, block.getToAddress());
    setTableData(table_config_profiles, CC_ADDRESS_ROW,
		 1, block.getCcAddress());
    setTableData(table_config_profiles, BCC_ADDRESS_ROW,
		 1, block.getBccAddress());
    setTableData(table_config_profiles, SUBJECT_ROW,
		 1, block.getSubject());
    setTableData(table_config_profiles, MESSAGE_ROW,
		 1, block.getMessage());
    setTableData(table_config_profiles, MESSAGE_FILE_ROW,
		 1, block.getMessageFile());
    setTableData(table_config_profiles, HTML_MESSAGE_FILE_ROW,
		 1, block.getHtmlMessageFile());
    setTableData(table_config_profiles, ATTACHMENTS_ROW,
		 1, block.getAttachments());
  }

  private void initComponents() {//GEN-BEGIN:initComponents
    java.awt.GridBagConstraints gridBagConstraints;

    panel_config_events = new javax.swing.JPanel();
    jPanel7 = new javax.swing.JPanel();
    jScrollPane9 = new javax.swing.JScrollPane();
    table_config_profiles = new JNIORTable();
    jScrollPane8 = new javax.swing.JScrollPane();
    table_config_events = new JNIORTable();
    jPanel34 = new javax.swing.JPanel();
    lst_profiles = new javax.swing.JList();
    btn_add_profile = new javax.swing.JButton();
    btn_remove_profile = new javax.swing.JButton();

    setLayout(new java.awt.BorderLayout());

    panel_config_events.setLayout(new java.awt.BorderLayout());

    jPanel7.setLayout(new java.awt.BorderLayout(5, 0));

    jScrollPane9.setBorder(null);
    jScrollPane9.setPreferredSize(new java.awt.Dimension(454, 155));
    // Column 0 holds read-only labels and column 1 the values; the header text of column 1 records
    // which profile is shown, and saveChanges reads it back to find the block to update.
    table_config_profiles.setModel(new javax.swing.table.DefaultTableModel(
				   new java.lang.Object [][] {
					       { "To Address", null },
					       { "CC Address", null },
					       { "BCC Address", null },
					       { "Subject", null },
					       { "Message", null },
					       { "Message File", null },
					       { "HTML Message File", null },
					       { "Attachments", null},
				   },
				   new java.lang.String [] {
					    " ", "default"
				   }
			    ) {
	Class[] types = new Class [] {
	    java.lang.String.class, java.lang.String.class
	};
	boolean[] canEdit = new boolean [] {
	    false, true
	};

	public Class getColumnClass(int columnIndex) {
	    return types [columnIndex];
	}

	public boolean isCellEditable(int rowIndex, int columnIndex) {
	    return canEdit [columnIndex];
	}
    });
    // With automatic resizing off, the widths set below stay fixed and the scroll pane scrolls
    // sideways instead of squeezing columns.
    table_config_profiles.setAutoResizeMode(javax.swing.JTable.AUTO_RESIZE_OFF);
    table_config_profiles.setRowSelectionAllowed(false);
    table_config_profiles.getTableHeader().setReorderingAllowed(false);
    for(int i = 0; i < table_config_profiles.getColumnCount(); i++) {
      setColumnWidth(table_config_profiles, i, PROFILES_COL_SIZE[ i ]);
    }
    
    jScrollPane9.setViewportView(
      table_config_profiles);
    
    jPanel7.add(
      jScrollPane9,
      java.awt.BorderLayout.CENTER);
    
    
    jScrollPane8.setBorder(null);
    jScrollPane8.setPreferredSize(new java.awt.Dimension(454, 130));
    // Row order is fixed: onRegistryKeyReceived writes by row index, and getConfig and saveChanges
    // turn a label into a registry folder by removing spaces, so "On Alarm1" becomes
    // "Events/OnAlarm1/Email".
    table_config_events.setModel(new javax.swing.table.DefaultTableModel(
				  new java.lang.Object [][] {
					       { "On Boot", null, null },
					       { "On Alarm", null, null },
					       { "On Alarm1", null, null },
					       { "On Alarm2", null, null },
					       { "On Usage", null, null },
					       { "On Config", null, null }
				  },
				  new java.lang.String [] {
				    "Event Name", "Enabled", "Profile"
				  }
			    ) {
	// The Boolean class makes JTable show the Enabled column as a checkbox; the Profile column
	// gets its combo box editor later, in getConfig.
	Class[] types = new Class [] {
	    java.lang.String.class, java.lang.Boolean.class, java.lang.Object.class
	};
	boolean[] canEdit = new boolean [] {
	    false, true, true
	};

	public Class getColumnClass(int columnIndex) {
	    return types [columnIndex];
	}

	public boolean isCellEditable(int rowIndex, int columnIndex) {
	    return canEdit [columnIndex];
	}
    });
    table_config_events.setAutoResizeMode(javax.swing.JTable.AUTO_RESIZE_OFF);
    table_config_events.setRowSelectionAllowed(false);
    table_config_events.getTableHeader().setReorderingAllowed(false);
    for(int i = 0; i < table_config_events.getColumnCount(); i++) {
      setColumnWidth(table_config_events, i, EVENTS_COL_SIZE[ i ]);
    }
    jScrollPane8.setViewportView(
      table_config_events);

    jPanel7.add(
      jScrollPane8,
      java.awt.BorderLayout.NORTH);


    jPanel34.setLayout(new java.awt.GridBagLayout());


    // Only one profile can be selected at a time, so the profiles table shows one profile's values
    // in its single value column.
    lst_profiles.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
    lst_profiles.setPreferredSize(new java.awt.Dimension(150, 0));
    lst_profiles.addListSelectionListener(new javax.swing.event.ListSelectionListener() {
      public void valueChanged(javax.swing.event.ListSelectionEvent evt) {
        lst_profilesValueChanged(evt);
      }
    });

    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
    gridBagConstraints.weightx = 2.0;
    gridBagConstraints.weighty = 2.0;
    jPanel34.add(lst_profiles, gridBagConstraints);

    btn_add_profile.setBackground(new java.awt.Color(200, 200, 200));
    btn_add_profile.setText("Add Email Profile");
    btn_add_profile.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        btn_add_profileActionPerformed(evt);
      }
    });

    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 1;
    gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
    jPanel34.add(btn_add_profile, gridBagConstraints);

    btn_remove_profile.setBackground(new java.awt.Color(200, 200, 200));
    btn_remove_profile.setText("Remove Email Profile");
    btn_remove_profile.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        btn_remove_profileActionPerformed(evt);
      }
    });

    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 2;
    gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
    jPanel34.add(btn_remove_profile, gridBagConstraints);

    jPanel7.add(jPanel34, java.awt.BorderLayout.WEST);

    panel_config_events.add(jPanel7, java.awt.BorderLayout.CENTER);

    add(panel_config_events, java.awt.BorderLayout.CENTER);

  }//GEN-END:initComponents

  /**
   * Deletes the Email/<name> registry folder first and tells the main window only if that
   * succeeds; on any of the three exceptions the list stays unchanged. Selecting index 0
   * afterwards fires lst_profilesValueChanged, which loads that profile into the table.
   */
  private void btn_remove_profileActionPerformed(java.awt.event.ActionEvent evt) {
    Object o = lst_profiles.getSelectedValue();
    if(o == null) {
      return;
    }
    String profile_name = o.toString();
    // The default profile lives under "default" and is shown as "<default>", so this display name
    // is what blocks its removal.
    if(profile_name.equals("<default>")) {
      JOptionPane.showMessageDialog(this, "The default profile cannot be deleted");
      return;
    }
    if(JOptionPane.showConfirmDialog(this, "Are you usure you want to " +
				     "delete the email profile for " +
				     profile_name, "Confirm Delete",
				     JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
      try {
	m_main.m_session.getRegistryInstance().removeFolder("Email/" + profile_name);
	m_main.removeProfile(profile_name);
	if(lst_profiles.getModel().getSize() > 0) {
	  lst_profiles.setSelectedIndex(0);
	}
      } catch(NotLoggedInException e) {
	e.printStackTrace();
      } catch(NotYetConnectedException e) {
	e.printStackTrace();
      } catch(CommandTimeoutException e) {
	e.printStackTrace();
      }
    }
  }

  /**
   * Prompts again until the name is valid or the dialog is cancelled, which returns null. For
   * example "my profile" is rejected for its space and the prompt repeats, while "alerts" is
   * handed to m_main.addProfile.
   */
  private void btn_add_profileActionPerformed(java.awt.event.ActionEvent evt) {
    while(true) {
      String profile_name = JOptionPane.showInputDialog(this, "Enter the " +
						"name of the new profile\n" +
						"No spaces allowed",
						"Enter the name of the new value",
						 JOptionPane.WARNING_MESSAGE);
      if(profile_name == null) {
	return;
      }
      if(profile_name.indexOf('/') >= 0 ||
	 profile_name.indexOf(' ') >= 0) {
	JOptionPane.showMessageDialog(this, "The '/' and " +
				      "space characters are not allowed.",
				      "Invalid characters",
				      JOptionPane.ERROR_MESSAGE);
      } else {
	m_main.addProfile(profile_name);
	return;
      }
    }
  }


  /**
   * Runs on every selection change, including a cleared selection. With unsaved profile edits and
   * the save button enabled, Yes saves them first. The header still names the old profile at that
   * point, so saveChanges writes to the right block. No or Cancel return before loading, so the
   * table keeps the previous profile's values. Closing the dialog matches no case and falls
   * through to load the new profile.
   */
  private void lst_profilesValueChanged(ListSelectionEvent ev) {
    if(m_main.btnSaveConfig.isEnabled() &&
       table_config_profiles.getUndoBufferSize() > 0) {
      switch(JOptionPane.showConfirmDialog(this, "Would you like to save " +
					   "the changes you made before " +
					   "continuing?")) {
	case JOptionPane.YES_OPTION:
	  saveChanges();
          break;
	case JOptionPane.NO_OPTION:
          return;
        case JOptionPane.CANCEL_OPTION:
          return;
      }
    }
    // A selection change can leave nothing selected (index -1); there is then no profile to load.
    if(((javax.swing.JList)ev.getSource()).getSelectedIndex() < 0) {
      return;
    }
    // Both an empty entry and "<default>" map to "default", the key under which getConfig caches
    // the default block.
    String profile_name = ((javax.swing.JList)ev.getSource()).getSelectedValue().toString();
    if(profile_name.equals("")) {
      profile_name = "default";
    } else if(profile_name.equals("<default>")) {
      profile_name = "default";
    }
    if(!profile_name.equals("")) {
      loadEmailBlock(profile_name);
    }
    // saveChanges reads this header to learn which profile the table holds, so it must be updated
    // on every load.
    table_config_profiles.getColumnModel().getColumn(1).setHeaderValue(profile_name);
    table_config_profiles.getTableHeader().repaint();
  }

  /**
   * Runs only while the pane is flagged invalid; validateConfig clears the flag at once, so a
   * second call does not start a second worker thread. With bg_refresh true, the status text, the
   * default profile load and the list selection are all skipped.
   */
  public void getConfig(final boolean bg_refresh) {
    if(!isInvalidConfig()) {
      return;
    }
    validateConfig();
    if(!bg_refresh) {
      m_main.m_details.setStatusText("Retrieving Events and Email " +
				      "Configuration");
    }
    Thread t = new Thread(new Runnable() {
      public void run() {
	// populate the list of email profiles
	m_main.loadEmailProfiles();

	Registry reg = m_main.m_session.getRegistryInstance();
	RegistryRequest req = new RegistryRequest();
	// Six matches the six rows of the events table, one registry key per event.
	for(int i = 0; i < 6; i++) {
	  String event = table_config_events.getValueAt(i, 0).toString().
	    replaceAll(" ", "");
	  req.addKey(reg.getRegKey("Events/" + event + "/Email"));
	}
	// Each key that arrives is delivered to onRegistryKeyReceived, which fills the matching row.
	req.addRegistryListener(ConfigEvents.this);
	try {
	  reg.readRegistry(req, false, false);
	} catch(CommandTimeoutException e) {
	  e.printStackTrace();
	  readFailed("Events and email configuration", e);
	  return;
	} catch(NotYetConnectedException e) {
	  e.printStackTrace();
	  readFailed("Events and email configuration", e);
	  return;
	}

	// get the default email profile details from the unit
	EmailBlock block = new EmailBlock(m_main.m_session,
					  "default");
	try {
	  block.get();
	} catch(NotYetConnectedException e) {
	  e.printStackTrace();
	} catch(CommandTimeoutException e) {
	  e.printStackTrace();
	}
	m_main.emailBlockHash.put("default", block);

	// The combo box model is shared with the main window, so the Profile column offers the same
	// names as the profile list.
	table_config_events.getColumnModel().getColumn(2).setCellEditor(
	  new DefaultCellEditor(m_main.m_cmbEmailProfile));
	if(!bg_refresh) {
	  ConfigEvents.this.loadEmailBlock("default");
	  ConfigEvents.this.lst_profiles.setSelectedIndex(0);
	}
	// Polls every 50 ms until the request reports all keys received, so the overlay is hidden only
	// after every event row has been filled.
	while(req.getPercentReceived() < 100) {
	  try {
	    Thread.sleep(50);
	  } catch(InterruptedException ex) {}
	}
	m_main.m_blur.setVisibleWithLock(false, ConfigEvents.this);
      }
    });
    t.start();
  }

  public void unloadConfig() {
  }

  /**
   * Commits any edits in progress, then saves in two phases: event rows as registry keys, then the
   * shown email profile. A failure returns the result of saveFailed. A failure in the event phase
   * skips the profile phase.
   */
  public boolean saveChanges() {
    table_config_events.commitChange();
    table_config_profiles.commitChange();

    Registry reg = m_main.m_session.getRegistryInstance();
    RegistryRequest req = new RegistryRequest();
    
    // Null means the events table holds no changes, and the registry write is skipped.
    Vector change = table_config_events.getDataChange(); 
    if(change != null) {
      // Several edited cells in one row make several change records; the flags write each row
      // once, reading its current values from the table rather than from the change record.
      boolean[] keys_used = new boolean[ 8 ];
      for(int i = 0; i < change.size(); i++) {
	DataChange d_c = (DataChange)change.get(i);
	if(keys_used[ d_c.row ]) {
	  continue;
	}
	keys_used[ d_c.row ] = true;
	String event = table_config_events.getValueAt(d_c.row, 0).toString().
	  replaceAll(" ", "");
	String enabled = "";
	boolean val = false;
	// Any failure to read the checkbox value is printed and treated as disabled.
	try {
	  val = new Boolean2(table_config_events.getValueAt(d_c.row, 1).toString(),
		   1).booleanValue();
	} catch(Exception e) {
	  e.printStackTrace();
	}
	if(val) {
	  enabled = "enabled";
	}
	String profile = "";
	try {
	  profile = table_config_events.getValueAt(d_c.row,
						   2).toString();
	} catch(NullPointerException e) {}
	// Builds "enabled,<profile>". Enabled with "alerts" gives "enabled,alerts". Enabled with
	// "<default>" gives "enabled,<default>", which becomes "enabled," after the replace and then
	// "enabled". Disabled with an empty profile gives ",", which is stored as an empty string.
	String set_val = enabled + "," + profile;
	if(set_val.equals(",")) {
	  set_val = "";
	}

	set_val = set_val.replace("<default>", "");

	if(set_val.equals("enabled,")) {
	  set_val = "enabled";
	}
	RegistryKey key = reg.getRegKey("Events/" + event + "/Email",
			     set_val);
	req.addKey(key);
      }
      try {
	reg.writeRegistry(req, true);
      } catch(CommandTimeoutException e) {
	e.printStackTrace();
	return saveFailed("Event settings", e);
      } catch(NotYetConnectedException e) {
	e.printStackTrace();
	return saveFailed("Event settings", e);
      } catch(NotLoggedInException e) {
	e.printStackTrace();
	return saveFailed("Event settings", e);
      }
      // Clearing the revert buffer after a successful write stops cancelChanges from rolling back
      // values that are now saved.
      table_config_events.clearRevert();
    }
    change = table_config_profiles.getDataChange();
    if(change != null) {
      // With no profile selected, the method returns before saving the profile changes and before
      // clearing the profiles table's revert buffer.
      int selection = lst_profiles.getSelectedIndex();
      if(selection < 0) {
	return true;
      }
      String profile_name = table_config_profiles.getColumnModel().
	getColumn(1).getHeaderValue().toString();
      EmailBlock block = (EmailBlock)m_main.emailBlockHash.
	get(profile_name);
      try {
	String to_address = "";
	String subject = "";
	String message = "";
	try {
	  to_address = table_config_profiles.getValueAt(TO_ADDRESS_ROW, 1).toString();
	} catch(NullPointerException e) {}
	try {
	  subject = table_config_profiles.getValueAt(SUBJECT_ROW, 1).toString();
	} catch(NullPointerException e) {}
	try {
	  message = table_config_profiles.getValueAt(MESSAGE_ROW, 1).toString();
	} catch(NullPointerException e) {}
	// To, subject and message are always sent together, taken from the current table cells,
	// whatever rows were edited; an empty cell becomes an empty string.
	block.set(to_address, subject, message);
	// The other fields are set only for rows with a change record, using the value stored in that
	// record. The to, subject and message rows have no case here because they were set above.
	for(int i = 0; i < change.size(); i++) {
	  DataChange d_c = (DataChange)change.get(i);
	  String val = "";
	  try {
	    val = d_c.getValue().toString();
	  } catch(NullPointerException e) {
	  }
	  switch(d_c.row) {
	    case CC_ADDRESS_ROW:
	      block.setCcAddress(val);
	      break;
	    case BCC_ADDRESS_ROW:
	      block.setBccAddress(val);
	      break;
	    case MESSAGE_FILE_ROW:
	      block.setMessageFile(val);
	      break;
	    case HTML_MESSAGE_FILE_ROW:
	      block.setHtmlMessageFile(val);
	      break;
	    case ATTACHMENTS_ROW:
	      block.setAttachments(val);
	      break;
	  }
	}
	// Sends the updated block to the unit; the cached block in emailBlockHash is the same object,
	// so a later reload shows the saved values.
	block.commit();
      } catch(NotLoggedInException e) {
	e.printStackTrace();
	return saveFailed("Email profile", e);
      } catch(CommandTimeoutException e) {
	e.printStackTrace();
	return saveFailed("Email profile", e);
      } catch(NotYetConnectedException e) {
	e.printStackTrace();
	return saveFailed("Email profile", e);
      }
    }
    table_config_profiles.clearRevert();
    return true;
  }

  /**
   * Reverting both tables restores their last committed values, which the clearRevert calls in
   * saveChanges reset after each save.
   */
  public void cancelChanges() {
    table_config_events.revert();
    table_config_profiles.revert();
  }

  /**
   * Values look like "enabled,<profile>": "enabled" anywhere marks the event as on, and the text
   * after the first comma, trimmed, is the profile. For example, "enabled" gives on with profile
   * "<default>", and ",alerts" gives off with profile "alerts". Matching includes the slashes, so
   * "/OnAlarm/" cannot match a key for OnAlarm1 or OnAlarm2.
   */
  public void onRegistryKeyReceived(EventObject ev,
				    RegistryKey key) {
    if(key.getKey().indexOf("Events/") == 0) {
      String profile_name = "";
      int index = key.getValue().indexOf(",");
      if(index >= 0) {
	profile_name = key.getValue().
	  substring(index + 1).trim();
      }
      if(key.getKey().lastIndexOf("/OnBoot/") >= 0) {
	boolean enabled = key.getValue().indexOf("enabled") >= 0;
	if(enabled && profile_name.equals("")) {
	  profile_name = "<default>";
	}
	// Row 0 is "On Boot" in the events model; each branch below writes to the row whose label
	// matches its key.
	setTableData(table_config_events, 0, 1, enabled);
	setTableData(table_config_events, 0, 2, profile_name);
      } else if(key.getKey().lastIndexOf("/OnAlarm/") >= 0) {
	boolean enabled = key.getValue().indexOf("enabled") >= 0;
	if(enabled && profile_name.equals("")) {
	  profile_name = "<default>";
	}
	setTableData(table_config_events, 1, 1, enabled);
	setTableData(table_config_events, 1, 2, profile_name);
      } else if(key.getKey().lastIndexOf("/OnAlarm1/") >= 0) {
	boolean enabled = key.getValue().indexOf("enabled") >= 0;
	if(enabled && profile_name.equals("")) {
	  profile_name = "<default>";
	}
	setTableData(table_config_events, 2, 1, enabled);
	setTableData(table_config_events, 2, 2, profile_name);
      } else if(key.getKey().lastIndexOf("/OnAlarm2/") >= 0) {
	boolean enabled = key.getValue().indexOf("enabled") >= 0;
	if(enabled && profile_name.equals("")) {
	  profile_name = "<default>";
	}
	setTableData(table_config_events, 3, 1, enabled);
	setTableData(table_config_events, 3, 2, profile_name);
      } else if(key.getKey().lastIndexOf("/OnUsage/") >= 0) {
	boolean enabled = key.getValue().indexOf("enabled") >= 0;
	if(enabled && profile_name.equals("")) {
	  profile_name = "<default>";
	}
	setTableData(table_config_events, 4, 1, enabled);
	setTableData(table_config_events, 4, 2, profile_name);
      } else if(key.getKey().lastIndexOf("/OnConfig/") >= 0) {
	boolean enabled = key.getValue().indexOf("enabled") >= 0;
	if(enabled && profile_name.equals("")) {
	  profile_name = "<default>";
	}
	setTableData(table_config_events, 5, 1, enabled);
	setTableData(table_config_events, 5, 2, profile_name);
      }
    }
  }

  /**
   * No directory listings are requested here, so this callback has nothing to do.
   */
  public void onRegistryListReceived(EventObject ev, String dir,
				     String[] list) {}

  // Two tables: the pane is clean only when neither holds changes.
  public void onChangesUndone(EventObject event) {
    // A change undone in one table while the other still holds edits leaves the pane with unsaved
    // changes, so no event is fired.
    if(table_config_events.getUndoBufferSize() == 0 &&
       table_config_profiles.getUndoBufferSize() == 0) {
      fireConfigChangesUndoneEvent();
    }
  }
}
