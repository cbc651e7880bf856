/*
 * Shows a module with four analog inputs and two outputs, and keeps its settings in step with the
 * registry. getConfig subscribes to this device's OneWire keys and to the module-order keys, so it
 * must run before any key arrives. Each key is routed by onRegistryKeyReceived into the inherited
 * per-channel arrays and labels, and the view is then redrawn. editChannel edits one channel in a
 * dialog, checks and stores the entries, and writes that side's arrays back on a worker thread.
 * setValue sends an output value to the device.
 */
package RalveTor.Devices.Externals;

import JniorProtocol.Devices.Device;
import JniorProtocol.Devices.Externals.ExternalTypeFD;
import JniorProtocol.Exceptions.CommandTimeoutException;
import JniorProtocol.Exceptions.NotLoggedInException;
import JniorProtocol.Exceptions.NotYetConnectedException;
import JniorProtocol.Exceptions.NotYetImplementedException;
import JniorProtocol.Helpers.Debug.Debug;
import JniorProtocol.Registry.Registry;
import JniorProtocol.Registry.RegistryKey;
import JniorProtocol.Registry.RegistryRequest;
import JniorProtocol.Registry.RegistryRequestGroup;

import RalveTor.Configure.DynamicConfigPane;
import RalveTor.Jr310Main;

import java.awt.Frame;
import java.awt.Window;
import java.util.Arrays;
import java.util.EventObject;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class TypeFDDevice extends ExternalAnalogDevice {
	public TypeFDDevice(Jr310Main main, Device d) {
		super(main, d);

		// The input limits and units set here are only defaults, and are replaced as soon as the
		// AinMin, AinMax and AinUnits keys arrive.
		setTitle("10v Analog Module");

		inputMin = new double[] { -10.0, -10.0, -10.0, -10.0 };
		inputMax = new double[] { 10.0, 10.0, 10.0, 10.0 };
		inputUnits = new String[] { "V", "V", "V", "V" };
	}

	@Override
	public void getConfig(RegistryRequestGroup grp) {
		// Every key below is added to one request, and that request joins the caller's group, so
		// all of this device's settings arrive through the same listener.
		Registry r = m_main.m_session.getRegistryInstance();
		RegistryRequest req = new RegistryRequest();
		grp.add(req);

		// Device
		req.addKey(r.getRegKey("OneWire/" + device.getHexAddress() + "/Desc", "10v Analog Module", true));

		// Inputs
		req.addKey(r.getRegKey("OneWire/" + device.getHexAddress() + "/AinChannelDesc"));
		req.addKey(r.getRegKey("OneWire/" + device.getHexAddress() + "/AinMin"));
		req.addKey(r.getRegKey("OneWire/" + device.getHexAddress() + "/AinMax"));
		req.addKey(r.getRegKey("OneWire/" + device.getHexAddress() + "/AinUnits"));
		req.addKey(r.getRegKey("OneWire/" + device.getHexAddress() + "/AinPrecision"));

		// Outputs
		req.addKey(r.getRegKey("OneWire/" + device.getHexAddress() + "/AoutChannelDesc"));
		req.addKey(r.getRegKey("OneWire/" + device.getHexAddress() + "/AoutMin"));
		req.addKey(r.getRegKey("OneWire/" + device.getHexAddress() + "/AoutMax"));
		req.addKey(r.getRegKey("OneWire/" + device.getHexAddress() + "/AoutUnits"));
		req.addKey(r.getRegKey("OneWire/" + device.getHexAddress() + "/AoutPrecision"));

		// Look up external module index
		req.addKey(r.getRegKey("Externals/DeviceOrder/TypeFD_1"));
		req.addKey(r.getRegKey("Externals/DeviceOrder/TypeFD_2"));

		// Set listener
		req.addRegistryListener(this);

		// If subscribing fails, the error is only printed: no keys arrive, and the defaults set in
		// the constructor stay on screen.
		try {
			r.subscribeRegistry(req);
		} catch (NotYetConnectedException e) {
			e.printStackTrace();
		} catch (CommandTimeoutException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onRegistryKeyReceived (EventObject e, RegistryKey k) {
		// Device
		if (k.getKey().lastIndexOf("/Desc") > 0) setTitle(k.getValue());

		// Inputs
		else if (k.getKey().lastIndexOf("/AinChannelDesc") > 0) {
			// The channel labels are updated right after the array is filled, so they always show
			// the values just parsed.
			arrayFill(inputDescriptions, k.getValue());
			content.setInChannelDesc(1, inputDescriptions[0]);
			content.setInChannelDesc(2, inputDescriptions[1]);
			content.setInChannelDesc(3, inputDescriptions[2]);
			content.setInChannelDesc(4, inputDescriptions[3]);
		} else if (k.getKey().lastIndexOf("/AinMin") > 0) arrayFill(inputMin, k.getValue());
		else if (k.getKey().lastIndexOf("/AinMax") > 0) arrayFill(inputMax, k.getValue());
		else if (k.getKey().lastIndexOf("/AinUnits") > 0) arrayFill(inputUnits, k.getValue());
		else if (k.getKey().lastIndexOf("/AinPrecision") > 0) arrayFill(inputPrecision, k.getValue());

		// Outputs
		else if (k.getKey().lastIndexOf("/AoutChannelDesc") > 0) {
			arrayFill(outputDescriptions, k.getValue());
			
			content.setOutChannelDesc(1, outputDescriptions[0]);
			content.setOutChannelDesc(2, outputDescriptions[1]);
		} else if (k.getKey().lastIndexOf("/AoutMin") > 0) arrayFill(outputMin, k.getValue(), 0);
		else if (k.getKey().lastIndexOf("/AoutMax") > 0) arrayFill(outputMax, k.getValue(), 0);
		else if (k.getKey().lastIndexOf("/AoutUnits") > 0) arrayFill(outputUnits, k.getValue(), 0);
		else if (k.getKey().lastIndexOf("/AoutPrecision") > 0) arrayFill(outputPrecision, k.getValue(), 0);

		// Mapping
		else if (k.getKey().indexOf("/TypeFD_1") > 0) {
			// The stored address is upper-cased before it is compared, so a lower-case entry in
			// the registry still matches this device.
			if (k.getValue().toUpperCase().equals(device.getHexAddress())) {
				// This is my mapping!
				content.setInChannelPrefix(1, "1");
				content.setInChannelPrefix(2, "2");
				content.setInChannelPrefix(3, "3");
				content.setInChannelPrefix(4, "4");
				content.setOutChannelPrefix(1, "1");
				content.setOutChannelPrefix(2, "2");
				externalModuleIndex = 1;
			} else if (externalModuleIndex == 1) {
				// This was once my mapping, but now its not.
				content.setInChannelPrefix(1, "");
				content.setInChannelPrefix(2, "");
				content.setInChannelPrefix(3, "");
				content.setInChannelPrefix(4, "");
				content.setOutChannelPrefix(1, "");
				content.setOutChannelPrefix(2, "");
				externalModuleIndex = 0;
			}
		} else if (k.getKey().indexOf("/TypeFD_2") > 0) {
			// As the second module, its inputs are numbered 5 to 8 and its outputs 3 and 4. If the
			// key names another device and this one held index 2, the prefixes are cleared and the
			// index drops back to 0. A key that names another device while this one holds index 1
			// changes nothing here.
			if (k.getValue().toUpperCase().equals(device.getHexAddress())) {
				// This is my mapping!
				// External two, start with sample 5.
				content.setInChannelPrefix(1, "5");
				content.setInChannelPrefix(2, "6");
				content.setInChannelPrefix(3, "7");
				content.setInChannelPrefix(4, "8");
				content.setOutChannelPrefix(1, "3");
				content.setOutChannelPrefix(2, "4");
				externalModuleIndex = 2;
			} else if (externalModuleIndex == 2) {
				// This was once my mapping, but now its not.
				content.setInChannelPrefix(1, "");
				content.setInChannelPrefix(2, "");
				content.setInChannelPrefix(3, "");
				content.setInChannelPrefix(4, "");
				content.setOutChannelPrefix(1, "");
				content.setOutChannelPrefix(2, "");
				externalModuleIndex = 0;
			}
		}

		// Default
		else {
			Debug.log("Unhandled Registry Key: " + k.toString());
		}

		// This runs for every key, including unhandled ones, so a single refresh covers whichever
		// array changed.
		refresh();
	}

	/**
	 * The channel is passed straight to the device, with no offset, unlike editChannel.
	 */
	protected void setValue (int channel, double value) {
		try {
			// Only values from 0 to 100 inclusive reach the device. Anything else shows an error
			// dialog and returns before the device is touched.
			if (value < 0 || value > 100) {
				JOptionPane.showMessageDialog(this, "Value out of range", "Invalid Value", JOptionPane.ERROR_MESSAGE);
				return;
			}

			((ExternalTypeFD) device).setOut(channel, value);
			// The value is set on the device object before write() is called. A
			// NotYetImplementedException is only printed, and no failure dialog is shown.
			device.write();
		} catch (NotYetConnectedException e1) {
			e1.printStackTrace();
			showFailure("The output could not be set", e1);
		} catch (NotYetImplementedException e1) {
			e1.printStackTrace();
		}
	}

	protected void editChannel (int channel) {
		// Channels are 1-based on entry. After the decrement, 0 to 3 are inputs and 4 and up are
		// outputs: for example, channel 6 becomes 5 and maps to output index 1.
		channel--;
		
		// Get Data; channels 0-3 are inputs, the rest are outputs
		String[] caption = null;
		if (channel < 4) {
			caption = new String[] { "Channel Description", "Minimum", "Maximum", "Units", "Precision (0 - 4)" };
		}
		else {
			caption = new String[] { "Channel Description", "Units", "Precision (0 - 4)" };
		} // end if else

		String[] value = null;
		if (channel < 4) {
			value = new String[] { inputDescriptions[channel], Double.toString(inputMin[channel]),
					Double.toString(inputMax[channel]), inputUnits[channel], Integer.toString(inputPrecision[channel]) };
		}
		else {
			// The output dialog has no Minimum or Maximum fields, so outputMin and outputMax are
			// never changed here, although they are still written back below.
			value = new String[] { outputDescriptions[channel - 4], outputUnits[channel - 4],
					Integer.toString(outputPrecision[channel - 4]) };
		}

		Window wnd = SwingUtilities.getWindowAncestor(this);
		DynamicConfigPane dlg = new DynamicConfigPane((Frame) wnd, "Edit Channel " + (channel + 1), caption, value);
		dlg.setVisible(true);
		value = dlg.getReturnValues();
		// Cancel gives null and closing the window gives empty entries: nothing changes.
		if (value == null || value[0] == null) return;
		// Every number is read before anything is stored, so a bad entry changes nothing.
		if (!readsAsNumbers(value, channel < 4)) return;

		// Store the edited values
		if (channel < 4) {
			inputDescriptions[channel] = value[0];

			inputMin[channel] = Double.parseDouble(value[1]);
			inputMax[channel] = Double.parseDouble(value[2]);
			inputUnits[channel] = value[3];

			// Precision is clamped to 0 to 4: an entry of 7 is stored as 4, and -2 as 0.
			inputPrecision[channel] = Integer.parseInt(value[4]);
			if (inputPrecision[channel] < 0) inputPrecision[channel] = 0;
			else if (inputPrecision[channel] > 4) inputPrecision[channel] = 4;
		} else {
			outputDescriptions[channel - 4] = value[0];

			outputUnits[channel - 4] = value[1];

			outputPrecision[channel - 4] = Integer.parseInt(value[2]);
			if (outputPrecision[channel - 4] < 0) outputPrecision[channel - 4] = 0;
			else if (outputPrecision[channel - 4] > 4) outputPrecision[channel - 4] = 4;
		}

		// Save the data
		final Registry r = m_main.m_session.getRegistryInstance();
		// Only the keys for the edited side (inputs or outputs) are written. Each key holds the
		// whole array, not just the edited channel.
		final RegistryRequest req = new RegistryRequest();
		
		if (channel < 4) {
			// Arrays.toString gives "[a, b]". Dropping the first character and removing "]" leaves
			// a comma list: the default minimums become "-10.0, -10.0, -10.0, -10.0".
			req.addKey(r.getRegKey("OneWire/" + device.getHexAddress() + "/AinChannelDesc", Arrays.toString(
				inputDescriptions).substring(1).replace("]", "")));
			req.addKey(r.getRegKey("OneWire/" + device.getHexAddress() + "/AinMin", Arrays.toString(inputMin).substring(
				1).replace("]", "")));
			req.addKey(r.getRegKey("OneWire/" + device.getHexAddress() + "/AinMax", Arrays.toString(inputMax).substring(
				1).replace("]", "")));
			req.addKey(r.getRegKey("OneWire/" + device.getHexAddress() + "/AinUnits", Arrays.toString(inputUnits)
				.substring(1).replace("]", "")));
			req.addKey(r.getRegKey("OneWire/" + device.getHexAddress() + "/AinPrecision", Arrays.toString(inputPrecision)
				.substring(1).replace("]", "")));
		}
		else {
			req.addKey(r.getRegKey("OneWire/" + device.getHexAddress() + "/AoutChannelDesc", Arrays.toString(
				outputDescriptions).substring(1).replace("]", "")));
			req.addKey(r.getRegKey("OneWire/" + device.getHexAddress() + "/AoutMin", Arrays.toString(outputMin).substring(
				1).replace("]", "")));
			req.addKey(r.getRegKey("OneWire/" + device.getHexAddress() + "/AoutMax", Arrays.toString(outputMax).substring(
				1).replace("]", "")));
			req.addKey(r.getRegKey("OneWire/" + device.getHexAddress() + "/AoutUnits", Arrays.toString(outputUnits)
				.substring(1).replace("]", "")));
			req.addKey(r.getRegKey("OneWire/" + device.getHexAddress() + "/AoutPrecision", Arrays.toString(outputPrecision)
				.substring(1).replace("]", "")));
		}

		// The blur is locked on before the write starts. The write runs on its own thread so the
		// Swing event thread is not blocked while the registry call waits.
		m_main.m_details.setStatusText("Saving Configuration");
		m_main.m_blur.setVisibleWithLock(true, this);
		(new Thread(new Runnable() {
			@Override
			public void run () {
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
				// This line is reached after success and after each caught failure, because no
				// catch rethrows. The blur is therefore released in both cases.
				m_main.m_blur.setVisibleWithLock(false, TypeFDDevice.this);
			}
		})).start();
	}


	private void initComponents() {
	}

}
