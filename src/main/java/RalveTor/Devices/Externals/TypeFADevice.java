/*
 * Shows a light-gray tile with a centred "JNIOR Control Panel" label. It reads no state,
 * subscribes to no registry keys and ignores the security level.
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

public class TypeFADevice extends ExternalDevice {

    public TypeFADevice(Jr310Main main, Device device) {
        super(main, device);
        setColor(Color.LIGHT_GRAY);
        setTitle("JNIOR Control Panel");
        JLabel label = new JLabel("JNIOR Control Panel");
        label.setHorizontalAlignment(SwingConstants.CENTER);
        add(label, BorderLayout.CENTER);
    }

    /**
     * Both descriptions are discarded.
     */
    public void setAnalogInDescriptions(String input1Desc, String input2Desc) {
    }

    @Override
    public void refresh() {
    }

    @Override
    public void onStateChange(EventObject event, Device currentDevice) {
    }

    @Override
    public void getConfig(RegistryRequestGroup group) {
    }

    @Override
    public void setSecurity(int security) {
    }
}
