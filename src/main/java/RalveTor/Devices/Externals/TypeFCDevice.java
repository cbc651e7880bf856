package RalveTor.Devices.Externals;

import JniorProtocol.Devices.Device;
import JniorProtocol.Devices.Externals.ExternalTypeFC;
import JniorProtocol.Exceptions.CommandTimeoutException;
import JniorProtocol.Exceptions.NotLoggedInException;
import JniorProtocol.Exceptions.NotYetConnectedException;
import JniorProtocol.Helpers.Debug.Debug;
import JniorProtocol.Registry.Registry;
import JniorProtocol.Registry.RegistryKey;
import JniorProtocol.Registry.RegistryRequest;
import JniorProtocol.Registry.RegistryRequestGroup;

import RalveTor.Configure.DynamicConfigPane;
import RalveTor.Jr310Main;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.EventObject;

import javax.swing.JCheckBox;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

/**
 * Panel for a four-channel RTD module. Its settings live in the registry under OneWire/<hex
 * address>/, and each matching key arrives through onRegistryKeyReceived.
 */
public class TypeFCDevice extends ExternalDevice {

	private FourIn	content		= new FourIn();
	private JCheckBox	chkUnits	= new JCheckBox("Fahrenheit");

	/**
	 * Defaults per channel, indexed by channel number minus one. They are replaced whenever the
	 * AinChannelDesc or AinPrecision keys arrive. Precision is the number of decimals shown.
	 */
	String[] descriptions = { "Channel 1", "Channel 2", "Channel 3", "Channel 4"};
	int[] precision = { 2, 2, 2, 2 };

	public TypeFCDevice(Jr310Main main, Device d) {
		super(main, d);

		setTitle("RTD Module");
		add(content, BorderLayout.CENTER);

		chkUnits.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				fahrenheitSelectionChanged();
			}
		});
		chkUnits.setOpaque(false);
		content.pnlTitle.add(chkUnits, BorderLayout.EAST);
	}

	/**
	 * Saves the unit choice as "true" or "false" under OneWire/<hex address>/Fahrenheit, the same
	 * key that onRegistryKeyReceived reads back into the checkbox.
	 */
	private void fahrenheitSelectionChanged () {
		try {
			m_main.m_session.getRegistryInstance()
				.writeRegistry("OneWire/" + device.getHexAddress() + "/Fahrenheit",
					String.valueOf(chkUnits.isSelected()));
		} catch (NotYetConnectedException e) {
			e.printStackTrace();
			showFailure("The temperature unit could not be saved", e);
		} catch (CommandTimeoutException e) {
			e.printStackTrace();
			showFailure("The temperature unit could not be saved", e);
		} catch (NotLoggedInException e) {
			e.printStackTrace();
			showFailure("The temperature unit could not be saved", e);
		}

		// Runs whether or not the write succeeded, so the display follows the checkbox right away.
		refresh();
	}

	private void setStatusBar(MouseEvent e) {
	}

	private void clearStatusBar(MouseEvent e) {
	}

	private void initComponents() {

		// Set layout
		setLayout(new BorderLayout());
	}

	@Override
	public void onStateChange (EventObject e, Device dev) {
		refresh();
	}

	@Override
	public void refresh () {
		// Use localized decimal format
		NumberFormat df = NumberFormat.getInstance();
		// Channels are passed 1 to 4. The (int) cast below drops the fraction, so only the whole
		// part of the reading is compared with 0xFFFF (65535).
		ExternalTypeFC d = (ExternalTypeFC) device;

		/*
		 * Each channel is handled separately. A reading of 0xFFFF means the
		 * sensor is not connected and is shown as "NC"; otherwise the value is
		 * shown in Celsius or Fahrenheit depending on the checkbox.
		 */

		if ((int) d.getCelsius(1) != 0xFFFF) {
			// type one value to be either C or F with units
			df.setMinimumFractionDigits(precision[0]);
			// Equal minimum and maximum fix the decimal count: with precision 2, a reading of 21.5
			// shows as "21.50" in the default locale's format.
			df.setMaximumFractionDigits(precision[0]);
			// Fahrenheit values come from getFahrenheit on the device and are not converted from
			// Celsius here.
			if (!chkUnits.isSelected()) {
				content.setInValue(1, df.format(d.getCelsius(1)) + " C");
			} else {
				content.setInValue(1, df.format(d.getFahrenheit(1)) + " F");
			}
		} else
			// Non-connected
			content.setInValue(1, "NC");

		if ((int) d.getCelsius(2) != 0xFFFF) {
			// type two value to be either C or F with units
			df.setMinimumFractionDigits(precision[1]);
			df.setMaximumFractionDigits(precision[1]);
			if (!chkUnits.isSelected()) {
				content.setInValue(2, df.format(d.getCelsius(2)) + " C");
			} else {
				content.setInValue(2, df.format(d.getFahrenheit(2)) + " F");
			}
		} else
			// Non-connected
			content.setInValue(2, "NC");

		if ((int) d.getCelsius(3) != 0xFFFF) {
			// type three value to be either C or F with units
			df.setMinimumFractionDigits(precision[2]);
			df.setMaximumFractionDigits(precision[2]);
			if (!chkUnits.isSelected()) {
				content.setInValue(3, df.format(d.getCelsius(3)) + " C");
			} else {
				content.setInValue(3, df.format(d.getFahrenheit(3)) + " F");
			}
		} else
			// Non-connected
			content.setInValue(3, "NC");

		if ((int) d.getCelsius(4) != 0xFFFF) {
			// type four value to be either C or F with units
			df.setMinimumFractionDigits(precision[3]);
			df.setMaximumFractionDigits(precision[3]);
			if (!chkUnits.isSelected()) {
				content.setInValue(4, df.format(d.getCelsius(4)) + " C");
			} else {
				content.setInValue(4, df.format(d.getFahrenheit(4)) + " F");
			}
		} else
			// Non-connected
			content.setInValue(4, "NC");
	}

	/**
	 * Subscribes this panel to every registry key it displays. The Desc key is requested with "RTD
	 * Module" as its value.
	 */
	@Override
	public void getConfig(RegistryRequestGroup grp) {
		Registry r = m_main.m_session.getRegistryInstance();
		RegistryRequest req = new RegistryRequest();
		grp.add(req);

		req.addKey(r.getRegKey("OneWire/" + device.getHexAddress() + "/Desc", "RTD Module", true));

		/*
		 * ExternalTypeFC specific config items
		 */
		req.addKey(r.getRegKey("OneWire/" + device.getHexAddress() + "/AinDesc"));
		req.addKey(r.getRegKey("OneWire/" + device.getHexAddress() + "/AinChannelDesc"));
		req.addKey(r.getRegKey("OneWire/" + device.getHexAddress() + "/AinPrecision"));
		req.addKey(r.getRegKey("OneWire/" + device.getHexAddress() + "/Fahrenheit"));

		/* Look up external module index */
		req.addKey(r.getRegKey("Externals/DeviceOrder/TypeFC_1"));
		req.addKey(r.getRegKey("Externals/DeviceOrder/TypeFC_2"));

		/* Set listener */
		req.addRegistryListener(this);

		// A failed subscription is only printed, so the panel keeps its defaults until the keys
		// arrive some other way.
		try {
			r.subscribeRegistry(req);
		} catch (NotYetConnectedException e) {
			e.printStackTrace();
		} catch (CommandTimeoutException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Dispatches on the key's suffix. "/Desc" does not match "/AinDesc" or "/AinChannelDesc",
	 * because in those no slash comes directly before "Desc".
	 */
	@Override
	public void onRegistryKeyReceived (EventObject e, RegistryKey k) {
		if (k.getKey().lastIndexOf("/Desc") > 0)
			setTitle(k.getValue());
		/**
		 * Input descriptions
		 */
		else if (k.getKey().lastIndexOf("/AinDesc") > 0) {
			arrayFill(descriptions, k.getValue());
		}
		/**
		 * Input channel descriptions, also shown on the labels
		 */
		else if (k.getKey().lastIndexOf("/AinChannelDesc") > 0) {
			// The channel labels are only updated when this key arrives.
			arrayFill(descriptions, k.getValue());
			content.setInChannelDesc(1, descriptions[0]);
			content.setInChannelDesc(2, descriptions[1]);
			content.setInChannelDesc(3, descriptions[2]);
			content.setInChannelDesc(4, descriptions[3]);

		}
		/**
		 * Precision for each input
		 */
		else if (k.getKey().lastIndexOf("AinPrecision") > 0) {
			arrayFill(precision, k.getValue());
		}
		/**
		 * Set Celcius or Fahrenheit for display and conversion
		 */
		else if (k.getKey().indexOf("/Fahrenheit") > 0) {
			// Any value other than "true" (in any case) unchecks the box.
			chkUnits.setSelected(Boolean.parseBoolean(k.getValue()));
		}
		/**
		 * Check whether this device is mapped as TypeFC module one
		 */
		else if (k.getKey().indexOf("/TypeFC_1") > 0) {
			// The registry value is upper-cased before the comparison, so a lower-case address in
			// the registry still matches an upper-case hex address.
			if (k.getValue().toUpperCase().equals(device.getHexAddress())) {
				// This is my mapping
				// External one, start with sample one.
				content.setInChannelPrefix(1, "1");
				content.setInChannelPrefix(2, "2");
				content.setInChannelPrefix(3, "3");
				content.setInChannelPrefix(4, "4");
				externalModuleIndex = 1;
			} else if (externalModuleIndex == 1) {
				// This was my mapping, but now it is not
				content.setInChannelPrefix(1, "");
				content.setInChannelPrefix(2, "");
				content.setInChannelPrefix(3, "");
				content.setInChannelPrefix(4, "");
				externalModuleIndex = 0;
			}
		}
		/**
		 * Check whether this device is mapped as TypeFC module two
		 */
		else if (k.getKey().indexOf("/TypeFC_2") > 0) {
			if (k.getValue().toUpperCase().equals(device.getHexAddress())) {
				// This is my mapping
				// External two, start with sample 5.
				content.setInChannelPrefix(1, "5");
				content.setInChannelPrefix(2, "6");
				content.setInChannelPrefix(3, "7");
				content.setInChannelPrefix(4, "8");
				externalModuleIndex = 2;
			} else if (externalModuleIndex == 2) {
				// This was my mapping, but now it is not
				content.setInChannelPrefix(1, "");
				content.setInChannelPrefix(2, "");
				content.setInChannelPrefix(3, "");
				content.setInChannelPrefix(4, "");
				externalModuleIndex = 0;
			}
		}
		/**
		 * Unknown Key set
		 */
		else {
			Debug.log("Unhandled Registry Key: " + k.toString());
		}

		// Every key, handled or not, is followed by a redraw.
		refresh();
	}

	@Override
	public void showPopupMenu(MouseEvent e) {
		// setSecurity decides this flag, so users below the required level get no menu.
		if (! configPopupMenuEnabled) return;

		// clear the menu
		if (popupMenu.getComponentCount() > 0) popupMenu.removeAll();

		// The same popupMenu is reused on each call, which is why it is emptied first. The address
		// item is disabled so it acts as a header only.
		final JMenuItem mi_id = new JMenuItem(device.getHexAddress());
		mi_id.setEnabled(false);

		JMenuItem mi_edit = new JMenuItem("Edit Description");
		JMenuItem mi_editC1 = new JMenuItem("Edit Input Channel 1");
		JMenuItem mi_editC2 = new JMenuItem("Edit Input Channel 2");
		JMenuItem mi_editC3 = new JMenuItem("Edit Input Channel 3");
		JMenuItem mi_editC4 = new JMenuItem("Edit Input Channel 4");

		mi_edit.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				editTitle();
			}
		});

		mi_editC1.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				editChannel(1);
			}
		});

		mi_editC2.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				editChannel(2);
			}
		});

		mi_editC3.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				editChannel(3);
			}
		});

		mi_editC4.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				editChannel(4);
			}
		});

		// put the actions to the menu
		popupMenu.add(mi_id);
		popupMenu.addSeparator();
		popupMenu.add(mi_edit);
		popupMenu.add(mi_editC1);
		popupMenu.add(mi_editC2);
		popupMenu.add(mi_editC3);
		popupMenu.add(mi_editC4);

		popupMenu.show(e.getComponent(), e.getX(), e.getY());
	}

	/**
	 * Channel numbers are 1 to 4 and become array indexes 0 to 3.
	 */
	@Override
	public void editChannel (int channel) {
		channel--;

		String[] caption = { "Channel Description", "Precision (0 - 4)" };
		String[] value = { descriptions[channel], Integer.toString(precision[channel]) };

		Window wnd = SwingUtilities.getWindowAncestor(this);
		DynamicConfigPane dlg = new DynamicConfigPane((Frame) wnd, "Edit Channel " + (channel + 1), caption, value);
		dlg.setVisible(true);
		value = dlg.getReturnValues();
		// Cancel gives null and closing the window gives empty entries: nothing changes.
		if (value == null || value[0] == null) return;
		// The precision is read before anything is stored, so a bad entry changes nothing.
		if (!readsAsNumbers(value, false)) return;

		descriptions[channel] = value[0];

		// Precision is clamped to 0 to 4, so an entry of 7 is stored as 4 and -1 as 0.
		precision[channel] = Integer.parseInt(value[1]);
		if (precision[channel] < 0) precision[channel] = 0;
		else if (precision[channel] > 4) precision[channel] = 4;

		// Save the data
		final Registry r = m_main.m_session.getRegistryInstance();
		final RegistryRequest req = new RegistryRequest();
		// The list is saved comma-separated without brackets: {"A","B","C","D"} becomes "A, B, C,
		// D", and precision {2,2,3,2} becomes "2, 2, 3, 2".
		req.addKey(r.getRegKey("OneWire/" + device.getHexAddress() + "/AinChannelDesc", Arrays.toString(descriptions).substring(
				1).replace("]", "")));
		req.addKey(r.getRegKey("OneWire/" + device.getHexAddress() + "/AinPrecision",
			Arrays.toString(precision).substring(1).replace("]", "")));

		m_main.m_details.setStatusText("Saving Configuration");
		// The overlay is locked before the write is queued. invokeLater runs the write on the
		// event thread after the current event finishes.
		m_main.m_blur.setVisibleWithLock(true, this);
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				try {
					r.writeRegistry(req, true);
				} catch (NotYetConnectedException e) {
					e.printStackTrace();
					showFailure("The channel settings could not be saved", e);
				} catch (CommandTimeoutException e) {
					e.printStackTrace();
					showFailure("The channel settings could not be saved", e);
				} catch (NotLoggedInException e) {
					e.printStackTrace();
					showFailure("The channel settings could not be saved", e);
				}
				
				// Unlocks the overlay even when the write threw one of the caught exceptions.
				m_main.m_blur.setVisibleWithLock(false, TypeFCDevice.this);
			}
		});

	}

	@Override
	public void setSecurity (int security) {
		// Configuration menu requires a level of at least 128
		configPopupMenuEnabled = (security >= 128);
		chkUnits.setEnabled(security >= 128);
	}

}
