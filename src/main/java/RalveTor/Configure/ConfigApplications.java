/*
 * A configuration pane with three check boxes that choose which of three applications the device
 * starts at boot, stored as the registry keys Run/SerialControl, Run/SerialToEthernet and
 * Run/TaskManager. getConfig reads the three keys on a background thread, and
 * onRegistryKeyReceived copies each value into both a boolean field and its check box. Check box
 * clicks compare the boxes with those fields to enable Save and Cancel, and they refuse to let
 * both serial applications be selected at once. Save writes the keys on another thread, updates
 * the fields, prompts for a reboot, and releases the overlay lock it took.
 */
package RalveTor.Configure;

import JniorProtocol.Exceptions.CommandTimeoutException;
import JniorProtocol.Exceptions.NotYetConnectedException;
import JniorProtocol.Listeners.RegistryListener;
import JniorProtocol.Registry.Registry;
import JniorProtocol.Registry.RegistryKey;
import JniorProtocol.Registry.RegistryRequest;

import RalveTor.Jr310Main;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.EventObject;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;

/**
 * Config tab for the applications started at boot
 */

public class ConfigApplications extends ConfigBase implements RegistryListener {
	/**
	 * Last values read from or written to the device: true when the key held a non-empty path.
	 * These are the baseline that click handling and saving compare the boxes against.
	 */
	private boolean serialControl = false, serialToEthernet = false, taskManager = false;
	private JButton btnCancel;
	private JButton btnSave;
	private JCheckBox cbSerialControl;
	private JCheckBox cbSerialToEthernet;
	private JCheckBox cbTaskManager;
	private JLabel jLabel2;
	private JPanel jPanel1;
	private JPanel jPanel2;
	private JPanel jPanel3;
	private JPanel jPanel4;
	private JPanel jPanel5;
	private JPanel jPanel6;
	private JPanel jPanel7;
	private JPanel jPanel8;
	private JPanel jPanel9;
	private JTextArea jTextArea1;
	private JTextArea jTextArea2;
	private JTextArea jTextArea3;
	private JTextArea jTextArea4;

	/**
	 * Builds the widgets only; the boxes stay unticked until getConfig's read delivers the keys.
	 */
	public ConfigApplications(Jr310Main main) {
		super(main);

		initComponents();
	}

	/** This method is called from within the constructor to
	 * initialize the form.
	 */
	private void initComponents() {//GEN-BEGIN:initComponents
		// The layout is one column of four equal rows from the GridLayout(0, 1). Each application
		// row has its check box at the top and an indented read-only description below it, and the
		// last row holds the buttons and the notes.
		jPanel1 = new JPanel();
		cbSerialControl = new JCheckBox();
		jPanel4 = new JPanel();
		jTextArea1 = new JTextArea();
		jPanel2 = new JPanel();
		jPanel5 = new JPanel();
		jTextArea2 = new JTextArea();
		cbSerialToEthernet = new JCheckBox();
		jPanel3 = new JPanel();
		jPanel6 = new JPanel();
		jTextArea3 = new JTextArea();
		cbTaskManager = new JCheckBox();
		jPanel7 = new JPanel();
		jPanel8 = new JPanel();
		btnSave = new JButton();
		btnCancel = new JButton();
		jPanel9 = new JPanel();
		jLabel2 = new JLabel();
		jTextArea4 = new JTextArea();

		setBorder(BorderFactory.createEmptyBorder(20, 40, 20, 25));
		setLayout(new GridLayout(0, 1));

		jPanel1.setLayout(new BorderLayout());

		cbSerialControl.setFont(new Font("Tahoma", Font.BOLD, 12));
		cbSerialControl.setText("Serial Control PLUS");
		cbSerialControl.setBorder(BorderFactory.createEmptyBorder(0,0,0,0));
		cbSerialControl.setMargin(new Insets(0,0,0,0));
		// All three boxes share one handler, so each click reevaluates the whole set of boxes
		// rather than just the one that changed.
		cbSerialControl.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				ConfigApplications.this.actionPerformed(evt);
			}
		});

		jPanel1.add(cbSerialControl, BorderLayout.NORTH);

		jPanel4.setBorder(BorderFactory.createEmptyBorder(5, 20, 1, 1));
		jPanel4.setLayout(new BorderLayout());

		jTextArea1.setColumns(20);
		jTextArea1.setEditable(false);
		jTextArea1.setRows(5);
		jTextArea1.setText("The Serial Control PLUS software application provides the user with a way to monitor and control the \ninternal JNIOR I/O and external 4 Relay Out expansion modules through a serial connection OR via an \nEthernet connection.  The AUX Serial port is the default serial port and port 9202 is the default TCP/IP port.  \nPlease consult the Serial Control PLUS Manual for more details.");
		jTextArea1.setOpaque(false);
		jPanel4.add(jTextArea1, BorderLayout.NORTH);

		jPanel1.add(jPanel4, BorderLayout.CENTER);

		add(jPanel1);

		jPanel2.setLayout(new BorderLayout());

		jPanel5.setBorder(BorderFactory.createEmptyBorder(5, 20, 1, 1));
		jPanel5.setLayout(new BorderLayout());

		jTextArea2.setColumns(20);
		jTextArea2.setEditable(false);
		jTextArea2.setRows(5);
		jTextArea2.setText("The Serial to Ethernet Converter software application provides the user with the ability to use the JNIOR as \na bridge connecting serial devices to the Ethernet vial the Auxiliary Serial port or the RS-232 port.  The AUX \nserial port is the default port.  Please consult the Serial To Ethernet Manual on how to change to the \nRS-232 port.");
		jTextArea2.setOpaque(false);
		jPanel5.add(jTextArea2, BorderLayout.NORTH);

		jPanel2.add(jPanel5, BorderLayout.CENTER);

		cbSerialToEthernet.setFont(new Font("Tahoma", Font.BOLD, 12));
		cbSerialToEthernet.setText("Serial to Ethernet Converter");
		cbSerialToEthernet.setBorder(BorderFactory.createEmptyBorder(0,0,0,0));
		cbSerialToEthernet.setMargin(new Insets(0,0,0,0));
		cbSerialToEthernet.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				ConfigApplications.this.actionPerformed(evt);
			}
		});

		jPanel2.add(cbSerialToEthernet, BorderLayout.NORTH);

		add(jPanel2);

		jPanel3.setLayout(new BorderLayout());

		jPanel6.setBorder(BorderFactory.createEmptyBorder(5, 20, 1, 1));
		jPanel6.setLayout(new BorderLayout());

		jTextArea3.setColumns(20);
		jTextArea3.setEditable(false);
		jTextArea3.setRows(5);
		jTextArea3.setText("The Task Manager software application provides the user with the ability to configure tasks on the JNIOR \nfor output control, data logging, resetting data and/or sending emails.  These tasks can be defined as \nrecurring based on time or interrupt driven.");
		jTextArea3.setOpaque(false);
		jPanel6.add(jTextArea3, BorderLayout.NORTH);

		jPanel3.add(jPanel6, BorderLayout.CENTER);

		cbTaskManager.setFont(new Font("Tahoma", Font.BOLD, 12));
		cbTaskManager.setText("Task Manager");
		cbTaskManager.setBorder(BorderFactory.createEmptyBorder(0,0,0,0));
		cbTaskManager.setMargin(new Insets(0,0,0,0));
		cbTaskManager.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				ConfigApplications.this.actionPerformed(evt);
			}
		});

		jPanel3.add(cbTaskManager, BorderLayout.NORTH);

		add(jPanel3);

		jPanel7.setLayout(new BorderLayout());

		jPanel8.setBorder(BorderFactory.createEmptyBorder(1, 1, 10, 1));
		jPanel8.setLayout(new FlowLayout(FlowLayout.LEFT));

		btnSave.setText("Save");
		// Save and Cancel start disabled and are enabled only while the boxes differ from the
		// stored fields.
		btnSave.setEnabled(false);
		btnSave.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				btnSaveActionPerformed(evt);
			}
		});

		jPanel8.add(btnSave);

		btnCancel.setText("Cancel");
		btnCancel.setEnabled(false);
		btnCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				btnCancelActionPerformed(evt);
			}
		});

		jPanel8.add(btnCancel);

		jPanel7.add(jPanel8, BorderLayout.NORTH);

		// This fixed preferred size keeps the notes row from collapsing inside its GridLayout
		// cell.
		jPanel9.setPreferredSize(new Dimension(557, 100));
		jPanel9.setLayout(new BorderLayout());

		jLabel2.setFont(new Font("Tahoma", Font.BOLD, 12));
		jLabel2.setText("NOTES:   ");
		jLabel2.setVerticalAlignment(SwingConstants.TOP);
		jPanel9.add(jLabel2, BorderLayout.WEST);

		jTextArea4.setBackground(new Color(236, 233, 216));
		jTextArea4.setColumns(20);
		jTextArea4.setEditable(false);
		jTextArea4.setRows(5);
		jTextArea4.setText("1. In order to run the Serial Control and Serial to Ethernet Converter applications at the same time \n     you must make the necessary configuration changes to use different serial ports and start the \n     programs one at a time via the Command Line tab or a telnet session.\n2. Please see the manuals for each application on the INTEG Process Group, inc. website.");
		jTextArea4.setOpaque(false);
		jTextArea4.setPreferredSize(new Dimension(502, 80));
		jPanel9.add(jTextArea4, BorderLayout.CENTER);

		jPanel7.add(jPanel9, BorderLayout.CENTER);

		add(jPanel7);

	}//GEN-END:initComponents

	/**
	 * Runs after every user click on any of the three boxes, once the box has already toggled.
	 */
	private void actionPerformed(ActionEvent e) {//GEN-FIRST:event_actionPerformed
		// This is computed before the conflict check. For example, if all three loaded as false
		// and the user ticks Task Manager, hasChanged is true; unticking it again gives false and
		// disables both buttons.
		boolean hasChanged = (cbSerialControl.isSelected() != serialControl ||
			cbSerialToEthernet.isSelected() != serialToEthernet ||
			cbTaskManager.isSelected() != taskManager);

		// The two serial applications are mutually exclusive here. A click that would leave both
		// ticked is refused.
		if (cbSerialControl.isSelected() && cbSerialToEthernet.isSelected()) {
			JOptionPane.showMessageDialog(this,
				"Serial Control and Serial to Ethernet applications can not be set to run at the same time.\n" +
				"Please review the selections and select only one application.",
				"Error", JOptionPane.ERROR_MESSAGE);

			// The box that was just clicked is flipped back. setSelected raises no ActionEvent, so
			// this handler is not reentered. Returning early leaves the buttons in the state they
			// had before the refused click, which matches the restored boxes.
			JCheckBox source = (JCheckBox)e.getSource();
			source.setSelected(!source.isSelected());

			return;
		}

		btnSave.setEnabled(hasChanged);
		btnCancel.setEnabled(hasChanged);
	}//GEN-LAST:event_actionPerformed

	private void btnCancelActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnCancelActionPerformed
		// Cancel discards the edits by reading the device again. The key callbacks reset both the
		// boxes and the stored fields, and getConfig disables both buttons.
		getConfig(false);
	}//GEN-LAST:event_btnCancelActionPerformed

	private void btnSaveActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnSaveActionPerformed
		m_main.m_details.setStatusText("Saving Application Startup Status");
		// Shows the overlay with a lock held by this pane. The worker thread must release it on
		// both the failure path and the success path.
		m_main.m_blur.setVisibleWithLock(true, this);

		new Thread(new Runnable() {
			public void run() {
				Registry registry = m_main.m_session.getRegistryInstance();

				RegistryRequest req = new RegistryRequest();

				try {
					// Takes the model string from its third character onward and parses it as a
					// number. For example, a string whose tail is "310" takes the first branch. A
					// tail that is not numeric throws NumberFormatException, and the catch below
					// treats that as a failed save.
					int modelNumber = Integer.parseInt(m_main.m_session.getInternalsInstance().m_model.substring(2));

					if (modelNumber < 400) { // models below 400 run .jnior applications
						// Every key is written on this branch. An unticked box writes an empty
						// string, which clears the startup entry.
						req.addKey(registry.getRegKey("Run/SerialControl", cbSerialControl.isSelected() ? "/flash/serialcontrol.jnior" : ""));
						req.addKey(registry.getRegKey("Run/SerialToEthernet", cbSerialToEthernet.isSelected() ? "/flash/serialethernet.jnior" : ""));
						req.addKey(registry.getRegKey("Run/TaskManager", cbTaskManager.isSelected() ? "/flash/task.jnior" : ""));
					} else {
						// Only keys whose box differs from the stored field are added. If nothing
						// changed, the request goes out with no keys.
						if (cbSerialControl.isSelected() != serialControl)
							req.addKey(registry.getRegKey("Run/SerialControl", cbSerialControl.isSelected() ? "/flash/serialcontrol.jar" : ""));

						if (cbSerialToEthernet.isSelected() != serialToEthernet)
							req.addKey(registry.getRegKey("Run/SerialToEthernet", cbSerialToEthernet.isSelected() ? "/flash/serialethernet.jar" : ""));

						if (cbTaskManager.isSelected() != taskManager)
							req.addKey(registry.getRegKey("Run/TaskManager", cbTaskManager.isSelected() ? "/flash/task.jar" : ""));
					}

					// The fields are updated only after the write returns. If the write throws,
					// they keep the old values, so hasChanged stays true and the edits can be
					// saved again.
					registry.writeRegistry(req, true);
					serialControl = cbSerialControl.isSelected();
					serialToEthernet = cbSerialToEthernet.isSelected();
					taskManager = cbTaskManager.isSelected();

					/* prompt the user that we are going to have to reboot */
					m_main.promptForReboot();
				} catch (Exception e) {
					// A failed save keeps Save and Cancel enabled, so the change can be saved again.
					e.printStackTrace();
					// The lock is released before the error dialog so the overlay does not stay up
					// behind it.
					m_main.m_blur.setVisibleWithLock(false, ConfigApplications.this);
					saveFailed("Application startup status", e);
					return;
				}

				// Reached only after a successful write; the lock taken before the thread started is
				// released on either path.
				btnSave.setEnabled(false);
				btnCancel.setEnabled(false);

				m_main.m_blur.setVisibleWithLock(false, ConfigApplications.this);
			}
		}).start();
	}//GEN-LAST:event_btnSaveActionPerformed

	/* (non-Javadoc)
	 * @see RalveTor.Configure.ConfigBase#getConfig(boolean)
	 */
	public void getConfig(boolean reget) {
		// A reget call skips the status text. Either way the read below runs.
		if (!reget) { m_main.m_details.setStatusText("Retrieving Application Startup Status"); }

		new Thread(new Runnable() {
			public void run() {
				Registry registry = m_main.m_session.getRegistryInstance();

				RegistryRequest req = new RegistryRequest();
				// Requests only these three keys. onRegistryKeyReceived matches them by name, so
				// adding another key here needs a matching branch there.
				req.addKey(registry.getRegKey("Run/SerialControl"));
				req.addKey(registry.getRegKey("Run/SerialToEthernet"));
				req.addKey(registry.getRegKey("Run/TaskManager"));

				// Registers this pane so each received key arrives through onRegistryKeyReceived,
				// which updates the fields and the boxes.
				req.addRegistryListener(ConfigApplications.this);

				try { registry.readRegistry(req); }
				catch (NotYetConnectedException e) { e.printStackTrace(); readFailed("Application startup status", e); return; }
				catch (CommandTimeoutException e) { e.printStackTrace(); readFailed("Application startup status", e); return; }

				// Waits in 50 ms steps until every requested key has been received, so the lock is
				// released only after all three boxes are set. A read that failed above has
				// already released it and ended here.
				while (req.getPercentReceived() < 100) {
					// An interrupt is ignored, and the loop simply checks again.
					try { Thread.sleep(50); } catch (InterruptedException e) { }
				}

				// Releases an overlay lock that this method never takes, so its caller is expected
				// to hold it.
				m_main.m_blur.setVisibleWithLock(false, ConfigApplications.this);
			}
		}).start();

		// The buttons are disabled right away on the calling thread, before the read on the worker
		// thread has finished.
		btnSave.setEnabled(false);
		btnCancel.setEnabled(false);
	}

	/* (non-Javadoc)
	 * @see RalveTor.Configure.ConfigBase#unloadConfig()
	 */
	public void unloadConfig() {

	}

	/* (non-Javadoc)
	 * @see RalveTor.Configure.ConfigBase#saveChanges()
	 */
	public boolean saveChanges() { return true; }

	/* (non-Javadoc)
	 * @see RalveTor.Configure.ConfigBase#cancelChanges()
	 */
	public void cancelChanges() { }

	/* (non-Javadoc)
	 * @see JniorProtocol.Listeners.RegistryListener#onRegistryListReceived(java.util.EventObject, java.lang.String, java.lang.String[])
	 */
	public void onRegistryListReceived(EventObject e, String regKeySet, String[] regKeys) { }

	/* (non-Javadoc)
	 * @see JniorProtocol.Listeners.RegistryListener#onRegistryKeyReceived(java.util.EventObject, JniorProtocol.Registry.RegistryKey)
	 */
	public void onRegistryKeyReceived(EventObject e, RegistryKey regKey) {
		// indexOf must be greater than 0, so the name has to follow a prefix. For
		// "Run/SerialControl" the match is at index 3, while a key that begins with
		// "/SerialControl" would be ignored. Keys that match none of the three names are ignored.
		if (regKey.getKey().indexOf("/SerialControl") > 0) {
			// Any non-empty value counts as enabled, whichever path it names. An empty value
			// counts as disabled. setSelected fires no ActionEvent, so loading never enables Save
			// or Cancel.
			serialControl = !regKey.getValue().equals("");
			cbSerialControl.setSelected(serialControl);
		} else if (regKey.getKey().indexOf("/SerialToEthernet") > 0) {
			serialToEthernet = !regKey.getValue().equals("");
			cbSerialToEthernet.setSelected(serialToEthernet);
		} else if (regKey.getKey().indexOf("/TaskManager") > 0) {
			taskManager = !regKey.getValue().equals("");
			cbTaskManager.setSelected(taskManager);
		}
	}
}
