/*
 * Shows and configures a 4-20 mA analog external module with four input channels and two output
 * channels. The constructor seeds the input ranges and units, and getConfig subscribes this object
 * to the module's registry keys and to two device-order keys. Each key that arrives goes to
 * onRegistryKeyReceived, which fills the channel arrays shared with the parent class, updates
 * labels or channel number prefixes, and then calls refresh. setValue sends an output value to the
 * device. editChannel changes one channel's entries in those same arrays and writes that side's
 * full set back to the registry on a background thread.
 */
package RalveTor.Devices.Externals;

import JniorProtocol.Devices.Device;
import JniorProtocol.Devices.Externals.ExternalTypeFE;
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

public class TypeFEDevice extends ExternalAnalogDevice
{
	/**
	 * Constructor
	 * @param p_main
	 * @param p_externalTypeFE
	 */
	public TypeFEDevice(Jr310Main p_main, Device p_externalTypeFE)
	{
		super(p_main, p_externalTypeFE);
		
		setTitle("4-20ma Analog Module");
		
		// These defaults stand until the IinMin, IinMax and IinUnits keys arrive and overwrite
		// them.
		inputMin = 			new double[]{4,4,4,4};
		inputMax = 			new double[]{20,20,20,20};
		inputUnits =		new String[]{"mA","mA","mA","mA"};
	}

	private void initComponents()
	{
	}

	@Override
	public void getConfig(RegistryRequestGroup grp)
	{
		Registry reg = m_main.m_session.getRegistryInstance();
		
		// Intialize new request
		RegistryRequest m_request = new RegistryRequest();
		grp.add(m_request);
		
		// Desc is the only key built with a default value, and that value matches the
		// constructor's title.
		m_request.addKey(reg.getRegKey("OneWire/" + device.getHexAddress() + "/Desc", "4-20ma Analog Module", true));
		m_request.addKey(reg.getRegKey("OneWire/" + device.getHexAddress() + "/IinChannelDesc"));
		m_request.addKey(reg.getRegKey("OneWire/" + device.getHexAddress() + "/IinMin"));
		m_request.addKey(reg.getRegKey("OneWire/" + device.getHexAddress() + "/IinMax"));
		m_request.addKey(reg.getRegKey("OneWire/" + device.getHexAddress() + "/IinUnits"));
		m_request.addKey(reg.getRegKey("OneWire/" + device.getHexAddress() + "/IinPrecision"));
		m_request.addKey(reg.getRegKey("OneWire/" + device.getHexAddress() + "/IoutChannelDesc"));
		m_request.addKey(reg.getRegKey("OneWire/" + device.getHexAddress() + "/IoutMin"));
		m_request.addKey(reg.getRegKey("OneWire/" + device.getHexAddress() + "/IoutMax"));
		m_request.addKey(reg.getRegKey("OneWire/" + device.getHexAddress() + "/IoutUnits"));
		m_request.addKey(reg.getRegKey("OneWire/" + device.getHexAddress() + "/IoutPrecision"));
		// These two keys hold the hex address of the first and second module of this type, and
		// onRegistryKeyReceived uses them to number this module's channels.
		m_request.addKey(reg.getRegKey("Externals/DeviceOrder/TypeFE_1"));
		m_request.addKey(reg.getRegKey("Externals/DeviceOrder/TypeFE_2"));
		
		// Subscribe to all registry values and get callback
		m_request.addRegistryListener(this);
		// If the subscription fails, the stack trace is printed and nothing else happens, so no
		// keys arrive and the constructor defaults stay in place.
		try
		{
			reg.subscribeRegistry(m_request);
		}
		catch (NotYetConnectedException nyce)
		{
			nyce.printStackTrace();
		}
		catch (CommandTimeoutException cte)
		{
			cte.printStackTrace();
		}
	}

	@Override
	public void onRegistryKeyReceived(EventObject arg0, RegistryKey regKey)
	{
		// Keys are matched by suffix only, not by this device's hex address. Every key starts with
		// "OneWire/" or "Externals/", so a present suffix is always found at an index above 0.
		if (regKey.getKey().lastIndexOf("/Desc") > 0) setTitle(regKey.getValue());
		else if (regKey.getKey().lastIndexOf("/IinChannelDesc") > 0)
		{
			// The description array is refreshed first, and its four entries then become the
			// labels of input channels 1 to 4.
			arrayFill(inputDescriptions, regKey.getValue());
			content.setInChannelDesc(1, inputDescriptions[0]);
			content.setInChannelDesc(2, inputDescriptions[1]);
			content.setInChannelDesc(3, inputDescriptions[2]);
			content.setInChannelDesc(4, inputDescriptions[3]);
		}
		else if (regKey.getKey().lastIndexOf("/IinMin") > 0) arrayFill(inputMin, regKey.getValue());
		else if (regKey.getKey().lastIndexOf("/IinMax") > 0) arrayFill(inputMax, regKey.getValue());
		else if (regKey.getKey().lastIndexOf("/IinUnits") > 0) arrayFill(inputUnits, regKey.getValue());
		else if (regKey.getKey().lastIndexOf("/IinPrecision") > 0) arrayFill(inputPrecision, regKey.getValue());
		else if (regKey.getKey().lastIndexOf("/IoutChannelDesc") > 0)
		{
			// There are only two output channels, so only the first two description entries are
			// shown.
			arrayFill(outputDescriptions, regKey.getValue());
			content.setOutChannelDesc(1,outputDescriptions[0]);
			content.setOutChannelDesc(2,outputDescriptions[1]);
		}
		else if (regKey.getKey().lastIndexOf("/IoutMin") > 0) arrayFill(outputMin, regKey.getValue(), 0);
		else if (regKey.getKey().lastIndexOf("/IoutMax") > 0) arrayFill(outputMax, regKey.getValue(), 0);
		else if (regKey.getKey().lastIndexOf("/IoutUnits") > 0) arrayFill(outputUnits, regKey.getValue(), 0);
		else if (regKey.getKey().lastIndexOf("/IoutPrecision") > 0) arrayFill(outputPrecision, regKey.getValue(), 0);
		else if (regKey.getKey().indexOf("/TypeFE_1") > 0)
		{
			// If device is 1st
			if (regKey.getValue().toUpperCase().equals(device.getHexAddress()))
			{
				// When this module is the first one, its inputs are numbered 1 to 4 and its
				// outputs 1 to 2.
				content.setInChannelPrefix(1, "1");
				content.setInChannelPrefix(2, "2");
				content.setInChannelPrefix(3, "3");
				content.setInChannelPrefix(4, "4");
				content.setOutChannelPrefix(1, "1");
				content.setOutChannelPrefix(2, "2");
				externalModuleIndex = 1;
			}
			// If device isn't 1st, but thinks it is
			else if (externalModuleIndex == 1)
			{
				// The prefixes are cleared only if this module was marked first before. For
				// example, if TypeFE_1 names another address while the index is 2, nothing changes
				// here.
				content.setInChannelPrefix(1,"");
				content.setInChannelPrefix(2,"");
				content.setInChannelPrefix(3,"");
				content.setInChannelPrefix(4,"");
				content.setOutChannelPrefix(1,"");
				content.setOutChannelPrefix(2,"");
				externalModuleIndex = 0;
			}
		}
		// If registry is from the 2nd external TypeFE module
		else if (regKey.getKey().indexOf("/TypeFE_2") > 0)
		{
			// If device is 2nd
			if (regKey.getValue().toUpperCase().equals(device.getHexAddress()))
			{
				// The second module carries on the numbering after the first: inputs 5 to 8 and
				// outputs 3 to 4.
				content.setInChannelPrefix(1, "5");
				content.setInChannelPrefix(2, "6");
				content.setInChannelPrefix(3, "7");
				content.setInChannelPrefix(4, "8");
				content.setOutChannelPrefix(1, "3");
				content.setOutChannelPrefix(2, "4");
				externalModuleIndex = 2;
			}			
			// If device isn't 2nd, but thinks it is
			else if (externalModuleIndex == 2)
			{
				content.setInChannelPrefix(1,"");
				content.setInChannelPrefix(2,"");
				content.setInChannelPrefix(3,"");
				content.setInChannelPrefix(4,"");
				content.setOutChannelPrefix(1,"");
				content.setOutChannelPrefix(2,"");				
				externalModuleIndex = 0;
			}
		}
		else Debug.log("Unhandled Registry Key: " + regKey.toString());
		// This runs after every key, including keys that only reach the debug log.
		refresh();
	}

	@Override
	protected void setValue(int channel, double value)
	{
		try
		{
			// Only values from 0 to 100 inclusive get through. Anything else shows an error dialog
			// and writes nothing to the device.
			if (value < 0 || value > 100) JOptionPane.showMessageDialog(this, "Value out of range", "Invalid Value", JOptionPane.ERROR_MESSAGE);
			else
			{
				((ExternalTypeFE)device).setOut(channel, value);
				device.write();				
			}
		}
		catch (NotYetConnectedException nyce)
		{
			nyce.printStackTrace();
			// Only a connection failure is reported to the user. A not-implemented error is just
			// printed.
			showFailure("The output could not be set", nyce);
		}
		catch (NotYetImplementedException ie)
		{
			ie.printStackTrace();
		}
	}

	@Override
	protected void editChannel(int channel)
	{
		// The channel number comes in 1-based. After this step, 0 to 3 are inputs, and 4 and above
		// are outputs at index channel - 4. For example, channel 6 becomes 5, which is output
		// index 1.
		channel--;
		String[] labels = null;
		// Output channels skip minimum and maximum. The returned values are therefore laid out as
		// [desc, min, max, units, precision] for inputs and [desc, units, precision] for outputs.
		if (channel < 4) labels = new String[]{"Channel Description","Minimum","Maximum", "Units", "Precision (0 - 4)"};
		else labels = new String[]{"Channel Description", "Units", "Precision (0 - 4)"};
		
		String[] buffer = null;
		if (channel < 4) buffer = new String[]{inputDescriptions[channel], Double.toString(inputMin[channel]), Double.toString(inputMax[channel]), inputUnits[channel], Integer.toString(inputPrecision[channel])};
		else buffer = new String[]{outputDescriptions[channel - 4], outputUnits[channel - 4], Integer.toString(outputPrecision[channel - 4])};
		
		Window window = SwingUtilities.getWindowAncestor(this);
		// The dialog title adds 1 back, so it shows the same number the caller passed in.
		DynamicConfigPane dialog = new DynamicConfigPane((Frame)window, "Edit Channel " + (channel + 1), labels, buffer);
		dialog.setVisible(true);
		String[] returnValues = dialog.getReturnValues();
		// Cancel gives null and closing the window gives empty entries: nothing changes.
		if (returnValues == null || returnValues[0] == null) return;
		// Every number is read before anything is stored, so a bad entry changes nothing.
		if (!readsAsNumbers(returnValues, channel < 4)) return;
		
		if (channel < 4)
		{
			inputDescriptions[channel] = returnValues[0];
			inputMin[channel] = Double.parseDouble(returnValues[1]);
			inputMax[channel] = Double.parseDouble(returnValues[2]);
			inputUnits[channel] = returnValues[3];
			inputPrecision[channel] = Integer.parseInt(returnValues[4]);
			// Precision is clamped to 0 to 4. For example, 7 is stored as 4 and -2 as 0.
			if (inputPrecision[channel] < 0) inputPrecision[channel] = 0;
			else if (inputPrecision[channel] > 4) inputPrecision[channel] = 4;		
		}
		else
		{
			outputDescriptions[channel - 4] = returnValues[0];
			outputUnits[channel - 4] = returnValues[1];
			outputPrecision[channel - 4] = Integer.parseInt(returnValues[2]);
			if (outputPrecision[channel - 4] < 0) outputPrecision[channel - 4] = 0;
			else if (outputPrecision[channel - 4] > 4) outputPrecision[channel - 4] = 4;
		}
		
		// Every channel on the edited side is written back, not just the one that changed, because
		// each registry key holds one list for all channels.
		final Registry registry = m_main.m_session.getRegistryInstance();
		final RegistryRequest request = new RegistryRequest();
		
		if (channel < 4)
		{
			// Arrays.toString gives "[a, b, c, d]". substring(1) removes the "[" and replace
			// removes the "]". For example, inputMin {4,4,4,4} becomes "4.0, 4.0, 4.0, 4.0".
			request.addKey(registry.getRegKey("OneWire/" + device.getHexAddress() + "/IinChannelDesc", Arrays.toString(inputDescriptions).substring(1).replace("]","")));
			request.addKey(registry.getRegKey("OneWire/" + device.getHexAddress() + "/IinMin", Arrays.toString(inputMin).substring(1).replace("]","")));
			request.addKey(registry.getRegKey("OneWire/" + device.getHexAddress() + "/IinMax", Arrays.toString(inputMax).substring(1).replace("]","")));
			request.addKey(registry.getRegKey("OneWire/" + device.getHexAddress() + "/IinUnits", Arrays.toString(inputUnits).substring(1).replace("]","")));
			request.addKey(registry.getRegKey("OneWire/" + device.getHexAddress() + "/IinPrecision", Arrays.toString(inputPrecision).substring(1).replace("]","")));
		}
		else
		{
			request.addKey(registry.getRegKey("OneWire/" + device.getHexAddress() + "/IoutChannelDesc", Arrays.toString(outputDescriptions).substring(1).replace("]","")));
			// The dialog never edits output minimum and maximum, so their current values are sent
			// unchanged.
			request.addKey(registry.getRegKey("OneWire/" + device.getHexAddress() + "/IoutMin", Arrays.toString(outputMin).substring(1).replace("]","")));
			request.addKey(registry.getRegKey("OneWire/" + device.getHexAddress() + "/IoutMax", Arrays.toString(outputMax).substring(1).replace("]","")));
			request.addKey(registry.getRegKey("OneWire/" + device.getHexAddress() + "/IoutUnits", Arrays.toString(outputUnits).substring(1).replace("]","")));
			request.addKey(registry.getRegKey("OneWire/" + device.getHexAddress() + "/IoutPrecision", Arrays.toString(outputPrecision).substring(1).replace("]","")));
		}
		m_main.m_details.setStatusText("Saving Configuration");
		// The status text and the overlay are set before the thread starts, and the overlay is
		// tied to this panel.
		m_main.m_blur.setVisibleWithLock(true, this);
		(new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					registry.writeRegistry(request, true);					
				}catch (NotYetConnectedException nyce){nyce.printStackTrace(); showFailure("The channel settings could not be saved", nyce);}
				catch (CommandTimeoutException cte) {cte.printStackTrace(); showFailure("The channel settings could not be saved", cte);}
				catch(NotLoggedInException nle) {nle.printStackTrace(); showFailure("The channel settings could not be saved", nle);}
				
				// Each catch block only reports the error, so this line always runs and the
				// overlay is removed whether the write worked or failed.
				m_main.m_blur.setVisibleWithLock(false, TypeFEDevice.this);
			}
		})).start();
	}
}
