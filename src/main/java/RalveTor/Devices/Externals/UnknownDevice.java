/*
 * Placeholder panel for an external device type with no dedicated panel: dark gray, titled, with
 * one centered label. Every override is empty, so it subscribes to nothing and ignores refreshes,
 * state changes and security levels.
 */
package RalveTor.Devices.Externals;

import JniorProtocol.Devices.Device;
import JniorProtocol.Registry.RegistryRequestGroup;

import RalveTor.Jr310Main;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.EventObject;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

public class UnknownDevice extends ExternalDevice
{
	public UnknownDevice(Jr310Main p_main, Device device)
	{
		super(p_main, device);
		setColor(Color.DARK_GRAY);
		setTitle("Unknown Device");
		
		JLabel label = new JLabel("Unknown Device\nComing Soon");
		label.setHorizontalAlignment(SwingConstants.CENTER);
		add(label, BorderLayout.CENTER);
	}

	@Override
	public void refresh() {}
	
	@Override
	public void onStateChange(EventObject evt, Device device) {}
	
	@Override
	public void getConfig(RegistryRequestGroup grp) {}
	
	/**
	 * Takes two input descriptions and does nothing with them.
	 */
	public void setAnalogInDescriptions(String input1Desc, String input2Desc) {}
	
	@Override
	public void setSecurity(int security) {}
	
}
