/*
 * Shows one JR310 input channel as a Swing panel and keeps it in step with the device. The
 * constructor registers for state changes on the session's input for this channel and fires one at
 * once, so setInput paints the current state, counter and alarm colours straight away. getConfig
 * subscribes to this channel's registry keys. Each key that arrives is routed by
 * onRegistryKeyReceived to a setter that changes the latch label, the alarm labels, panel
 * visibility or the inversion and alarming flags. The latch label's text doubles as the latching
 * flag: SetLatch and setInput both rewrite it from m_state, and isLatching reads it back.
 */
package RalveTor.Devices;

import JniorProtocol.Devices.Device;
import JniorProtocol.Devices.Jr310InternalInput;
import JniorProtocol.Devices.Jr310Internals;
import JniorProtocol.Exceptions.CommandTimeoutException;
import JniorProtocol.Exceptions.NotLoggedInException;
import JniorProtocol.Exceptions.NotYetConnectedException;
import JniorProtocol.Helpers.Boolean2;
import JniorProtocol.Helpers.StatusBar.StatusBarData;
import JniorProtocol.Listeners.RegistryListener;
import JniorProtocol.Listeners.StateListener;
import JniorProtocol.Registry.Registry;
import JniorProtocol.Registry.RegistryKey;
import JniorProtocol.Registry.RegistryRequest;
import JniorProtocol.Registry.RegistryRequestGroup;

import RalveTor.Jr310Main;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

public class Jr310Input extends Jr310InternalIo implements StateListener, RegistryListener {
	private JLabel txtLatch = new JLabel();
	private JLabel txtAlarm1 = new JLabel();
	private JLabel txtAlarm2 = new JLabel();
	private boolean inversion = false;
	private boolean alarming = false;
	/**
	 * Index 0 holds the limit for alarm 1 and index 1 the limit for alarm 2, so callers pass alarm
	 * numbers 1 or 2.
	 */
	private int[] alarmLimits = new int[2];

	public Jr310Input(Jr310Main main, short channel) {
		super(main, channel);

		IO = 0;
		// For channel 2 this gives "   2 - ".
		descriptionPrefix = "   " + m_channel + " - ";
        
		main.m_session.getInput(channel).addStateListener(this);
		// Firing right after registering makes onStateChange run setInput now, without waiting for
		// the device to change. The latch label is still empty at this point, so its text is left
		// alone.
		main.m_session.getInput(channel).fireStateChange();
		
		txtLatch.setHorizontalAlignment(SwingConstants.CENTER);
		// A click asks the device to clear the latch. The label then changes only when the new
		// state arrives through onStateChange.
		txtLatch.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent event) { resetLatch(); }
			public void mouseExited(MouseEvent event) { m_main.m_statusBar.clearStatusBarText(); }
			public void mouseEntered(MouseEvent event) { m_main.m_statusBar.setStatusBarText(event.getSource()); }
		});
		pnlAction.add(txtLatch, BorderLayout.CENTER);
		
		lblInfoHeader.setText("Alarms");
		txtAlarm1.setHorizontalAlignment(SwingConstants.CENTER);
		pnlInfoDetails.add(txtAlarm1);
		txtAlarm2.setHorizontalAlignment(SwingConstants.CENTER);
		pnlInfoDetails.add(txtAlarm2);
		
		m_main.m_statusBar.addStatusBarInfo(new StatusBarData(txtLatch, "If Latching is enabled and the Input is high then 'Clear Latch' appears"));
	}

	@Override
	public void getConfig(RegistryRequestGroup requestGroup) {
		super.getConfig(requestGroup);
		
		Registry registry = m_main.m_session.getRegistryInstance();
		
		RegistryRequest req = new RegistryRequest();
		// The request is added to the group before subscribing, so it stays in the group even if
		// subscribing fails and only prints the exception.
		requestGroup.add(req);
		
		// For channel 3 the keys read like "IO/Inputs/din3/Count/Limit1".
		String regprefix = "IO/Inputs/din" + m_channel + "/";
		req.addKey(registry.getRegKey(regprefix + "Alarming"));
		req.addKey(registry.getRegKey(regprefix + "Inversion"));
		req.addKey(registry.getRegKey(regprefix + "Latching"));
		req.addKey(registry.getRegKey(regprefix + "ShowCount"));
		req.addKey(registry.getRegKey(regprefix + "ShowAlarms"));
		req.addKey(registry.getRegKey(regprefix + "Count/Units"));
		req.addKey(registry.getRegKey(regprefix + "Count/Alarm1"));
		req.addKey(registry.getRegKey(regprefix + "Count/Limit1"));
		req.addKey(registry.getRegKey(regprefix + "Count/Alarm2"));
		req.addKey(registry.getRegKey(regprefix + "Count/Limit2"));
		// Replies come back through onRegistryKeyReceived.
		req.addRegistryListener(this);
		
		try {
			registry.subscribeRegistry(req);
		} catch (CommandTimeoutException ex) {
			ex.printStackTrace();
		} catch (NotYetConnectedException ex) {
			ex.printStackTrace();
		}
	}
	
	public boolean isAlarming() {
		return alarming;
	}

	public boolean isInversion() {
		return inversion;
	}
	
	public void SetLatch(boolean hasLatch) {
		// After this if, the label text is non-empty exactly when hasLatch is true. The checks
		// below rely on that.
		if (hasLatch == true)
			this.txtLatch.setText("<html>Latching</html>");
		else
			this.txtLatch.setText("");
		
		// When the input is high (state 1) and latching is on, the label becomes a red underlined
		// "Clear Latch" prompt. Otherwise it goes back to black "Latching". Without latching, the
		// empty text is kept.
		if (this.m_state == 1) {
			if (!this.txtLatch.getText().equals("")) {
				this.txtLatch.setForeground(new Color(204,0,0));
				this.txtLatch.setText("<html><u>Clear Latch</u></html>");
			}
		}
		else {
			if (!this.txtLatch.getText().equals("")) {
				
				this.txtLatch.setForeground(new Color(0,0,0));
				this.txtLatch.setText("<html>Latching</html>");
			}
		}
	}

	private void resetLatch() {
		try {
			m_main.m_session.getInput(this.m_channel).resetLatch();
		} catch (NotYetConnectedException e) {
			e.printStackTrace();
		} catch (NotLoggedInException e) {
			e.printStackTrace();
		}
	}
	
	public boolean isLatching() {
		// Latching is not stored in a field. It is read from whether the label currently shows any
		// text.
		return !txtLatch.getText().equals("");
	}
	
	public void setShowAlarms(boolean showAlarms) {
		pnlInfo.setVisible(showAlarms);
	}
	
	public boolean isShowAlarms() {
		return pnlInfo.isVisible();
	}
	
	public void setShowCounter(boolean showCount) {
		pnlCounts.setVisible(showCount);
	}
	
	public boolean isShowCounter() {
		return pnlCounts.isVisible();
	}
	
	@Override
	public void setCountDescription(String desc) {
		txtCountDesc.setText(desc);
	}
	
	public String getCountDescription() {
		return txtCountDesc.getText();
	}
	
	public void setAlarmEnabled(int alarm, boolean enabled) {
		switch (alarm) {
			case 1:
				txtAlarm1.setVisible(enabled);
				break;
			case 2:
				txtAlarm2.setVisible(enabled);
				break;
		}
	}
	
	public boolean getAlarmEnabled(int alarm) {
		switch (alarm) {
			case 1:
				return txtAlarm1.isVisible();
			case 2:
				return txtAlarm2.isVisible();
		}
		
		return false;
	}
	
	public void setAlarmLimit(int alarm, int limit) {
		// An alarm number other than 1 or 2 makes this index throw before the switch runs. A limit
		// of zero or less is still stored, but it blanks the label.
		this.alarmLimits[alarm - 1] = limit;
		switch (alarm) {
			case 1:
				if (limit > 0) {
					txtAlarm1.setText("Alarm 1 : " + limit);
				}
				else {
					txtAlarm1.setText("");
				}
				break;
			case 2:
				if (limit > 0) {
					txtAlarm2.setText("Alarm 2 : " + limit);
				}
				else {
					txtAlarm2.setText("");
				}
				break;
		}
	}
	
	public int getAlarmLimit(int alarm) {
		return this.alarmLimits[alarm - 1];
	}
	
	public void setInput(Jr310InternalInput input) {
		try {
			// If reading the state throws, m_state keeps its previous value and the rest of the
			// method repaints with it.
			m_state = input.getState();
		} catch (NotYetConnectedException e) {
			e.printStackTrace();
		} catch (CommandTimeoutException e) {
			e.printStackTrace();
		}
		
		if (m_state == 1) {
			pnlState.setBackground(trueColor);
			if (!this.txtLatch.getText().equals("")) {
				this.txtLatch.setForeground(new Color(204,0,0));
				this.txtLatch.setText("<html><u>Clear Latch</u></html>");
			}
		} else {
			pnlState.setBackground(falseColor);
			if (!this.txtLatch.getText().equals("")) {
				this.txtLatch.setForeground(new Color(0,0,0));
				this.txtLatch.setText("<html>Latching</html>");
			}
		}
		
		// m_state is used as an index into m_state_description, so it has to be a valid position
		// in that array.
		txtStateDesc.setText(m_state_description[m_state]);
		txtCount.setText(String.valueOf(input.m_count));
		// A value of 1 marks the alarm as tripped: the label turns bold, in (204,102,0) for alarm
		// 1 or (204,0,0) for alarm 2. Any other value gives plain green text.
		if (input.m_countAlarm1 == 1) {
			txtAlarm1.setFont(new Font("MS Sans Serif", Font.BOLD, 12));
			txtAlarm1.setForeground(new Color(204,102,0));
		}
		else {
			txtAlarm1.setFont(new Font("MS Sans Serif", Font.PLAIN, 12));
			txtAlarm1.setForeground(new Color(0,102,0));
		}
		if (input.m_countAlarm2 == 1) {
			txtAlarm2.setFont(new Font("MS Sans Serif", Font.BOLD, 12));
			txtAlarm2.setForeground(new Color(204,0,0));
		}
		else {
			txtAlarm2.setFont(new Font("MS Sans Serif", Font.PLAIN, 12));
			txtAlarm2.setForeground(new Color(0,102,0));
		}
		lastChange = System.currentTimeMillis();
	}

	@Override
	public void onMonitorPacketReceived(EventObject event, Jr310Internals internals) {
	}

	@Override
	public void onStateChange(EventObject event, Device device) {
		if (device instanceof Jr310InternalInput) {
			this.setInput((Jr310InternalInput) device);
		}
	}

	public void onRegistryKeyReceived(EventObject e, RegistryKey key) {
		try {
			// Keys are matched by substring at a position past 0, so the din prefix before the
			// match is required. The first branch that matches wins, and keys that match none go
			// to the superclass.
			if (key.getKey().indexOf("/ShowCount") > 0) {
				// Any value other than the exact string "false" shows the counter. ShowAlarms
				// below works the same way.
				setShowCounter(!key.getValue().equals("false"));
			}
			else if (key.getKey().indexOf("/Count/Units") > 0) {
				setCountDescription(key.getValue());
			}
			else if (key.getKey().indexOf("/Count/Alarm1") > 0) {
				setAlarmEnabled(1, Boolean2.parseBoolean(key.getValue()));
			}
			else if (key.getKey().indexOf("/Count/Limit1") > 0) {
				// An empty limit is ignored and the old limit stays. A value that is not a number
				// throws, and the catch below prints it.
				if (!key.getValue().equals(""))
					setAlarmLimit(1, Integer.parseInt(key.getValue()));
			}
			else if (key.getKey().indexOf("/Count/Alarm2") > 0) {
				setAlarmEnabled(2, Boolean2.parseBoolean(key.getValue()));
			}
			else if (key.getKey().indexOf("/Count/Limit2") > 0) {
				if (!key.getValue().equals(""))
					setAlarmLimit(2, Integer.parseInt(key.getValue()));
			}
			else if (key.getKey().indexOf("/Inversion") > 0) {
				inversion = Boolean2.parseBoolean(key.getValue());
			}
			else if (key.getKey().indexOf("/Alarming") > 0) {
				alarming = Boolean2.parseBoolean(key.getValue());
			}
			else if (key.getKey().indexOf("/ShowAlarms") > 0) {
				setShowAlarms(!key.getValue().equals("false"));
			}
			else if (key.getKey().indexOf("/Latching") > 0) {
				SetLatch(Boolean2.parseBoolean(key.getValue()));
			}
			else {
				super.onRegistryKeyReceived(key);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
    	
    	// This runs once for every key received, whether it was handled, passed to the superclass
    	// or failed.
    	m_main.updateRequestStatus(configRequest);
	}

	public void onRegistryListReceived(EventObject e, String dirname, String[] list) {
	}
}
