/*
 * Shows a three-channel dimmer as three channel buttons plus a block button, each wired to
 * setClicked, which asks for a percentage or a hex color, stages it with setOut on the device and
 * then sends it with write. refresh reads the raw outputs back, scales them to 0 - 100 with
 * calcValue and puts the formatted text into content. getConfig subscribes to the description and
 * device-order registry keys. onRegistryKeyReceived applies them as they arrive and calls refresh
 * after each one. setSecurity decides whether the buttons and the configuration popup menu can be
 * used.
 */
package RalveTor.Devices.Externals;

import JniorProtocol.Devices.Device;
import JniorProtocol.Devices.Externals.ExternalAnalog;
import JniorProtocol.Devices.Externals.ExternalTypeF9;
import JniorProtocol.Exceptions.CommandTimeoutException;
import JniorProtocol.Exceptions.NotYetConnectedException;
import JniorProtocol.Exceptions.NotYetImplementedException;
import JniorProtocol.Helpers.Debug.Debug;
import JniorProtocol.Registry.Registry;
import JniorProtocol.Registry.RegistryKey;
import JniorProtocol.Registry.RegistryRequest;
import JniorProtocol.Registry.RegistryRequestGroup;

import RalveTor.Jr310Main;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.NumberFormat;
import java.util.EventObject;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

public class TypeF9Device extends ExternalDevice {

    /**
     * content is the panel that holds the four buttons the constructor wires and the value labels
     * that refresh fills through setOutValue.
     */
    ThreeOut content = new ThreeOut();
    /**
     * Each of these arrays has one entry per channel, with index 0 for channel 1. calcValue uses
     * the min and max values, refresh uses the units and precision, and onRegistryKeyReceived
     * overwrites the descriptions from ChannelDesc.
     */
    String outputDescriptions[] = new String[]{"Channel 1", "Channel 2", "Channel 3"};
    double outputMin[] = new double[]{0, 0, 0};
    double outputMax[] = new double[]{100, 100, 100};
    String outputUnits[] = new String[]{"%", "%", "%"};
    int outputPrecision[] = new int[]{2, 2, 2};
    /**
     * Stays 0 until onRegistryKeyReceived finds a TypeF9_n device-order key whose value is this
     * device's address, then becomes n (1 to 4).
     */
    protected int externalModuleIndex = 0;

    public TypeF9Device(Jr310Main main, Device dev) {
        super(main, dev);
        setTitle("3 Channel Dimmer Module");
        this.width = 1;
        // width and the preferred size set the tile's footprint before the content panel is added.
        super.setPreferredSize(new Dimension(200, 200));
        // The four button listeners all route clicks to setClicked, which tells the buttons apart
        // by event source. The entered and exited overrides only pass the event on.
        content.btnOut3.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent me) {
                setClicked(me);

            }

            @Override
            public void mouseExited(MouseEvent e) {
                super.mouseExited(e);
            }

            @Override
            public void mouseEntered(MouseEvent e) {
                super.mouseEntered(e);
            }
        });
        content.btnOut2.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent me) {
                setClicked(me);

            }

            @Override
            public void mouseExited(MouseEvent e) {
                super.mouseExited(e);
            }

            @Override
            public void mouseEntered(MouseEvent e) {
                super.mouseEntered(e);
            }
        });
        content.btnOut1.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent me) {
                setClicked(me);

            }

            @Override
            public void mouseExited(MouseEvent e) {
                super.mouseExited(e);
            }

            @Override
            public void mouseEntered(MouseEvent e) {
                super.mouseEntered(e);
            }
        });

        content.btnSetBlock.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent me) {
                setClicked(me);

            }

            @Override
            public void mouseExited(MouseEvent e) {
                super.mouseExited(e);
            }

            @Override
            public void mouseEntered(MouseEvent e) {
                super.mouseEntered(e);
            }
        });

        // The content panel takes the centre of the border layout.
        add(content, BorderLayout.CENTER);
    }

    /**
     * Turns one button click into a prompt, a range check and a device write. Single channels go
     * through setValue; the block button stages all three channels before a single write.
     */
    private void setClicked(MouseEvent me) {
        // A button disabled by setSecurity does nothing when clicked. The cast assumes every event
        // source is a JButton, which holds for the four listeners above.
        if (((JButton) me.getSource()).isEnabled() == false) {
            return;
        }
        try {
            // Buttons map to 3, 2 or 1, and the block button maps to -1. Any other source keeps 0,
            // and because the test below is "> 0", it falls into block entry.
            int channelIndex = 0;
            Object src = me.getSource();
            if (src == content.btnOut3) {
                channelIndex = 3;
            } else if (src == content.btnOut2) {
                channelIndex = 2;
            } else if (src == content.btnOut1) {
                channelIndex = 1;
            } else if (src == content.btnSetBlock) {
                channelIndex = -1;
            }

            String strValue = "";
            if (channelIndex > 0) {
                // A single channel gets the percentage prompt; block entry gets the prompt that
                // also accepts a hex color.
                strValue = JOptionPane.showInputDialog(this, "Enter a new value (0 - 100) %", "New Value", JOptionPane.QUESTION_MESSAGE);
            } else {
                strValue = JOptionPane.showInputDialog(this, "Enter either a #hexcolor or comma separated list of values (0 - 100) %", "New Value", JOptionPane.QUESTION_MESSAGE);
            }
            // Cancel returns null, and an empty entry is treated the same way, so neither one
            // changes the device.
            if (strValue == null || strValue.equals("")) {
                return;
            }
            if (channelIndex > 0) {
                // Text that is not a number throws NumberFormatException here. The outer catch
                // prints it and nothing is sent. A numeric value is range-checked inside setValue.
                setValue(channelIndex, Double.parseDouble(strValue));
            } else {

                // Block entry, reached for btnSetBlock or any unmatched source. A leading "#"
                // means hex color; anything else is read as comma-separated percentages. All three
                // values are read before any is staged.
                double[] values = new double[3];
                if (strValue.startsWith("#")) {
                    // each pair of hex digits maps to one channel as a percentage of 255
                    try {
                        // Drops the leading "#" so that pair x starts at offset x*2.
                        String myValue = strValue.substring(1);
                        for (int x = 0; x < 3; x++) {
                            // Each hex pair becomes a percentage of 255. For example, "#FF8000"
                            // gives 100, about 50.2 and 0. A string shorter than six digits
                            // throws, the error is logged, and nothing is staged or written.
                            values[x] = ((double) Integer.parseInt(myValue.substring(x * 2, (x * 2 + 2)), 16) / 255) * 100;
                        }
                        // All three channels are staged first so that one write sends them
                        // together.
                        for (int x = 0; x < 3; x++) {
                            ((ExternalTypeF9) device).setOut(x + 1, values[x]);
                        }
                        device.write();
                    } catch (Exception ex) {
                        Logger.getLogger(TypeF9Device.class.getName()).log(Level.SEVERE, null, ex);
                    }

                } else {
                    try {
                        // For example, "10, 50,90" splits into three entries, and trim removes the
                        // space before parsing.
                        String[] myArray = strValue.split(",");
                        // Only the first three entries are used. With fewer than three, the index
                        // error is logged and nothing is staged or written; a value outside 0 - 100
                        // is refused as single-channel entry refuses it.
                        for (int x = 0; x < 3; x++) {
                            values[x] = Double.parseDouble(myArray[x].trim());
                            if (values[x] < 0 || values[x] > 100) {
                                JOptionPane.showMessageDialog(this, "Value out of range", "Invalid Value", JOptionPane.ERROR_MESSAGE);
                                return;
                            }
                        }
                        // The writes are staged only after all three values have passed the range
                        // check, so a bad third value leaves the first two unsent.
                        for (int x = 0; x < 3; x++) {
                            ((ExternalTypeF9) device).setOut(x + 1, values[x]);
                        }
                        device.write();
                    } catch (Exception ex) {
                        Logger.getLogger(TypeF9Device.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            }
        } catch (NumberFormatException nfe) {
            nfe.printStackTrace();
        }
    }

    /**
     * Range-checks an inclusive 0 - 100 value, stages it on the given 1-based channel and sends
     * it. For example, 150 brings up the "Value out of range" dialog and nothing is written. A
     * connection failure is reported to the user; NotYetImplementedException is only printed.
     */
    protected void setValue(int channelIndex, double value) {
        try {
            if (value < 0 || value > 100) {
                JOptionPane.showMessageDialog(this, "Value out of range", "Invalid Value", JOptionPane.ERROR_MESSAGE);
                return;
            }
            ((ExternalTypeF9) device).setOut(channelIndex, value);
            device.write();
        } catch (NotYetConnectedException ex) {
            ex.printStackTrace();
            showFailure("The output could not be set", ex);
        } catch (NotYetImplementedException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Any device state change redraws all three values from the device.
     */
    @Override
    public void onStateChange(EventObject event, Device currentDevice) {
        refresh();
    }

    private void initComponents() {
    }

    /**
     * Reads the same device object as an ExternalAnalog, so it must implement that interface as
     * well as ExternalTypeF9. Every channel gets the fixed two fraction digits from
     * outputPrecision[1], and the number format follows the default locale.
     */
    @Override
    public void refresh() {
        //Do not call super
        NumberFormat formatter;
        ExternalAnalog analog = (ExternalAnalog) device;
        formatter = NumberFormat.getInstance();

        formatter.setMinimumFractionDigits(0);
        formatter.setMaximumFractionDigits(0);

        formatter.setMinimumFractionDigits(outputPrecision[1]);
        formatter.setMaximumFractionDigits(outputPrecision[1]);
        // A raw 32760 becomes 32760 / 65520 * 100 = 50, which is shown as "50.00 %" in an English
        // locale.
        content.setOutValue(1, formatter.format(calcValue(analog.getOut(1), outputMin[0], outputMax[0])) + " " + outputUnits[0]);

        formatter.setMinimumFractionDigits(outputPrecision[1]);
        formatter.setMaximumFractionDigits(outputPrecision[1]);
        content.setOutValue(2, formatter.format(calcValue(analog.getOut(2), outputMin[1], outputMax[1])) + " " + outputUnits[1]);

        formatter.setMinimumFractionDigits(outputPrecision[1]);
        formatter.setMaximumFractionDigits(outputPrecision[1]);
        content.setOutValue(3, formatter.format(calcValue(analog.getOut(3), outputMin[2], outputMax[2])) + " " + outputUnits[2]);

    }

    /**
     * Maps a raw reading linearly onto the range min to max, with 65520 as full scale. With min 0
     * and max 100, 0 gives 0, 16380 gives 25 and 65520 gives 100.
     */
    private double calcValue(double value, double min, double max) {
        return ((value / 65520) * (max - min)) + min;
    }

    /**
     * Rebuilds the menu on every call. Without removeAll, the items from earlier clicks would pile
     * up. Nothing opens unless setSecurity has enabled the configuration menu.
     */
    @Override
    public void showPopupMenu(MouseEvent me) throws Exception {
        if (configPopupMenuEnabled == false) {
            return;
        }
        if (popupMenu.getComponentCount() > 0) {
            popupMenu.removeAll();
        }
        // The first item is a disabled header that shows the device's hex address.
        JMenuItem miLabel = new JMenuItem(device.getHexAddress());
        miLabel.setEnabled(false);

        JMenuItem miEditDescription = new JMenuItem("Edit Description");
        JMenuItem miEditInChan1 = new JMenuItem("Edit Input Channel 1");
        JMenuItem miEditInChan2 = new JMenuItem("Edit Input Channel 2");
        JMenuItem miEditInChan3 = new JMenuItem("Edit Input Channel 3");
        JMenuItem miEditInChan4 = new JMenuItem("Edit Input Channel 4");
        JMenuItem miEditOutChan1 = new JMenuItem("Edit Output Channel 1");
        JMenuItem miEditOutChan2 = new JMenuItem("Edit Output Channel 2");

        miEditDescription.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                editTitle();
            }
        });
        miEditInChan1.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                // The four input items call editChannel with 1 to 4, and the two output items
                // below call it with 5 and 6.
                editChannel(1);
            }
        });
        miEditInChan2.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                editChannel(2);
            }
        });
        miEditInChan3.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                editChannel(3);
            }
        });
        miEditInChan4.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                editChannel(4);
            }
        });
        miEditOutChan1.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                editChannel(5);
            }
        });
        miEditOutChan2.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                editChannel(6);
            }
        });
        popupMenu.add(miLabel);
        popupMenu.addSeparator();
        popupMenu.add(miEditDescription);
        popupMenu.add(miEditInChan1);
        popupMenu.add(miEditInChan2);
        popupMenu.add(miEditInChan3);
        popupMenu.add(miEditInChan4);
        popupMenu.add(miEditOutChan1);
        popupMenu.add(miEditOutChan2);


        popupMenu.show(me.getComponent(), me.getX(), me.getY());
    }

    /**
     * Level 0x80 or above opens the configuration menu, and 0x40 or above enables the buttons. For
     * example, 0x40 allows setting values but not editing configuration.
     */
    @Override
    public void setSecurity(int security) {
        configPopupMenuEnabled = security >= 0x80;
        content.btnOut3.setEnabled(security >= 0x40);
        content.btnOut2.setEnabled(security >= 0x40);
        content.btnOut1.setEnabled(security >= 0x40);
        content.btnSetBlock.setEnabled(security >= 0x40);
    }

    /**
     * Adds one request to the caller's group for this device's description, with the module name
     * as its default, its channel descriptions, and all four TypeF9 device-order slots. This
     * object is registered as the listener before subscribing, so replies arrive in
     * onRegistryKeyReceived. Failures are only printed.
     */
    @Override
    public void getConfig(RegistryRequestGroup group) {
        Registry registry = m_main.m_session.getRegistryInstance();
        RegistryRequest request = new RegistryRequest();
        group.add(request);
        request.addKey(registry.getRegKey("OneWire/" + device.getHexAddress() + "/Desc", "3 Channel Dimmer Module", true));
        request.addKey(registry.getRegKey("OneWire/" + device.getHexAddress() + "/ChannelDesc"));
        request.addKey(registry.getRegKey("Externals/DeviceOrder/TypeF9_1"));
        request.addKey(registry.getRegKey("Externals/DeviceOrder/TypeF9_2"));
        request.addKey(registry.getRegKey("Externals/DeviceOrder/TypeF9_3"));
        request.addKey(registry.getRegKey("Externals/DeviceOrder/TypeF9_4"));
        request.addRegistryListener(this);
        try {
            registry.subscribeRegistry(request);
        } catch (NotYetConnectedException ex) {
            ex.printStackTrace();
        } catch (CommandTimeoutException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Dispatches on a substring of the key, and the first match wins; "> 0" requires the substring
     * to come after some prefix. ".../ChannelDesc" does not contain "/Desc", so the two
     * description branches never catch each other's keys.
     */
    @Override
    public void onRegistryKeyReceived(EventObject event, RegistryKey key) {
        System.out.println(key);
        if (key.getKey().lastIndexOf("/Desc") > 0) {
            setTitle(key.getValue());
        } else if (key.getKey().lastIndexOf("/ChannelDesc") > 0) {
            // The parsed descriptions are pushed to the three channel labels.
            arrayFill(outputDescriptions, key.getValue());
            content.setOutChannelDesc(1, outputDescriptions[0]);
            content.setOutChannelDesc(2, outputDescriptions[1]);
            content.setOutChannelDesc(3, outputDescriptions[2]);

        } else if (key.getKey().indexOf("/TypeF9_1") > 0) {
            // The key value is upper-cased before being compared with the device's hex address.
            // Slot n gives the channels the numbers 3n-2 to 3n, so slot 2 shows 4, 5 and 6.
            if (key.getValue().toUpperCase().equals(device.getHexAddress())) {
                content.setOutChannelPrefix(1, "1");
                content.setOutChannelPrefix(2, "2");
                content.setOutChannelPrefix(3, "3");
                externalModuleIndex = 1;
            }

        } else if (key.getKey().indexOf("/TypeF9_2") > 0) {
            if (key.getValue().toUpperCase().equals(device.getHexAddress())) {
                content.setOutChannelPrefix(1, "4");
                content.setOutChannelPrefix(2, "5");
                content.setOutChannelPrefix(3, "6");
                externalModuleIndex = 2;
            }

        } else if (key.getKey().indexOf("/TypeF9_3") > 0) {
            if (key.getValue().toUpperCase().equals(device.getHexAddress())) {
                content.setOutChannelPrefix(1, "7");
                content.setOutChannelPrefix(2, "8");
                content.setOutChannelPrefix(3, "9");
                externalModuleIndex = 3;
            }

        } else if (key.getKey().indexOf("/TypeF9_4") > 0) {
            if (key.getValue().toUpperCase().equals(device.getHexAddress())) {
                content.setOutChannelPrefix(1, "10");
                content.setOutChannelPrefix(2, "11");
                content.setOutChannelPrefix(3, "12");
                externalModuleIndex = 4;
            }

        } else {
            // A key that matches no branch is only logged, and refresh still runs below.
            Debug.log("Unhandled Registry Key: " + key.toString());

        }
        // Redraws the values after every key, so changed units or descriptions show up at once.
        refresh();
    }
}
