/*
 * Shows a four-relay output device as four stacked ExternalOutput rows, each bound to the device
 * and to a relay number from 1 to 4. getConfig subscribes to description, on/off text,
 * output-range and device-order keys. onRegistryKeyReceived spreads those keys over the rows,
 * setting their texts and choosing each row's channel number by which range or slot key holds this
 * device's address. editChannel edits one channel's three texts in a dialog and writes all three
 * comma-separated lists back on the Swing event queue while the blur overlay is locked.
 * setSecurity passes the level on to every row and controls the popup menu.
 */
package RalveTor.Devices.Externals;

import JniorProtocol.Devices.Device;
import JniorProtocol.Devices.Externals.ExternalTypeFB;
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
import java.awt.Color;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.EventObject;

import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class TypeFBDevice extends ExternalDevice {

    private static final boolean DEBUG = false;
    private static final Color trueColor = new Color(0x66, 0xff, 0x66);
    private static final Color falseColor = new Color(0xff, 0x66, 0x66);
    //Class specific members
    private String channelNumbers[] = new String[]{"", "", "", ""};
    /**
     * These text lists have one entry per relay, with index 0 for channel A. Registry lists fill
     * them, and editChannel writes them back as a whole.
     */
    private String descriptions[] = new String[]{"Channel A", "Channel B", "Channel C", "Channel D"};
    private String onText[] = new String[]{"Closed", "Closed", "Closed", "Closed"};
    private String offText[] = new String[]{"Open", "Open", "Open", "Open"};
    /**
     * The rows are created by initMyComponents. setSecurity and onRegistryKeyReceived use all four
     * without a null check, so they must exist before either one is called.
     */
    private ExternalOutput output[] = new ExternalOutput[4];
    int channel = -1;

    public TypeFBDevice(Jr310Main main, Device theDevice) {
        super(main, theDevice);
        setTitle("4 Relay Out Module");
        // Must run inside the constructor, before any setSecurity call or registry callback
        // reaches the output rows.
        initMyComponents();
    }

    private void initMyComponents() {
        JPanel pnlHolder = new JPanel();
        // GridLayout with 0 rows and 1 column stacks the four rows vertically. The cast below
        // needs the device to be an ExternalTypeFB.
        pnlHolder.setLayout(new GridLayout(0, 1));

        for (int x = 0; x < 4; x++) {
            output[x] = new ExternalOutput(m_main, (ExternalTypeFB) device, (short) (x + 1));
            pnlHolder.add(output[x]);
        }

        add(pnlHolder, BorderLayout.CENTER);

    }

    private void setStatusBar(MouseEvent me) {
    }

    private void clearStatusBar(MouseEvent me) {
    }

    private void valueClicked(MouseEvent me) {
    }

    private void initComponents() {
        setLayout(new java.awt.BorderLayout());


    }

    /**
     * chan arrives 1-based from the popup menu and is turned into a 0-based index. For example,
     * item 2 becomes index 1 and the title "Edit Channel B". Getting the return values straight
     * after setVisible relies on the dialog having closed by then.
     */
    @Override
    protected void editChannel(int chan) {
        chan--;
        String[] names = new String[]{"Channel Description", "On Text", "Off Text"};
        String[] values = new String[]{descriptions[chan], onText[chan], offText[chan]};

        Window win = SwingUtilities.getWindowAncestor(this);
        DynamicConfigPane dcp = new DynamicConfigPane((Frame) win, "Edit Channel " + (char) ('A' + chan), names, values);
        dcp.setVisible(true);
        String ret[] = dcp.getReturnValues();
        // Cancel gives null and closing the window gives empty entries: nothing changes.
        if (ret == null || ret[0] == null) {
            return;
        }
        // The local lists change before the write is tried, so they keep the new text even if
        // saving fails.
        descriptions[chan] = ret[0];
        onText[chan] = ret[1];
        offText[chan] = ret[2];
        final Registry registry = m_main.m_session.getRegistryInstance();
        final RegistryRequest request = new RegistryRequest();

        // Arrays.toString gives "[A, B, C, D]". substring(1) and replace then strip the brackets,
        // leaving "A, B, C, D" as the stored value.
        request.addKey(registry.getRegKey("OneWire/" + device.getHexAddress() + "/RoutChannelDesc", Arrays.toString(descriptions).substring(1).replace("]", "")));
        request.addKey(registry.getRegKey("OneWire/" + device.getHexAddress() + "/OnText", Arrays.toString(onText).substring(1).replace("]", "")));
        request.addKey(registry.getRegKey("OneWire/" + device.getHexAddress() + "/OffText", Arrays.toString(offText).substring(1).replace("]", "")));
        // Shows the status text and locks the overlay first, then defers the write with
        // invokeLater so the overlay can paint before the blocking registry call.
        m_main.m_details.setStatusText("Saving Configuration");
        m_main.m_blur.setVisibleWithLock(true, this);
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                try {
                    registry.writeRegistry(request, true);
                } catch (NotYetConnectedException ex) {
                    ex.printStackTrace();
                    showFailure("The channel settings could not be saved", ex);
                } catch (CommandTimeoutException ex) {
                    ex.printStackTrace();
                    showFailure("The channel settings could not be saved", ex);
                } catch (NotLoggedInException ex) {
                    ex.printStackTrace();
                    showFailure("The channel settings could not be saved", ex);
                }
                // The overlay is unlocked whether or not one of the three caught failures
                // occurred.
                m_main.m_blur.setVisibleWithLock(false, TypeFBDevice.this);
            }
        });
    }

    /**
     * Relay state changes are not handled here, so this tile does not redraw on them.
     */
    @Override
    public void onStateChange(EventObject event, Device currentDevice) {
        //Ignore update
    }

    /**
     * Adds one request to the caller's group for this device's description, with a default, plus
     * its channel texts, both fixed output-range keys and both TypeFB device-order slots. This
     * object is registered as the listener before subscribing.
     */
    @Override
    public void getConfig(RegistryRequestGroup group) {
        Registry registry = m_main.m_session.getRegistryInstance();
        RegistryRequest request = new RegistryRequest();
        group.add(request);
        request.addKey(registry.getRegKey("OneWire/" + device.getHexAddress() + "/Desc", "4 Relay Out Module", true));
        request.addKey(registry.getRegKey("OneWire/" + device.getHexAddress() + "/RoutChannelDesc"));

        request.addKey(registry.getRegKey("OneWire/" + device.getHexAddress() + "/OnText"));
        request.addKey(registry.getRegKey("OneWire/" + device.getHexAddress() + "/OffText"));
        request.addKey(registry.getRegKey("IO/Outputs/ROUT_9-12"));
        request.addKey(registry.getRegKey("IO/Outputs/ROUT_13-16"));
        request.addKey(registry.getRegKey("Externals/DeviceOrder/TypeFB_1"));
        request.addKey(registry.getRegKey("Externals/DeviceOrder/TypeFB_2"));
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
     * Empty here, so the refresh calls in onRegistryKeyReceived change nothing in this class.
     */
    @Override
    public void refresh() {
    }

    /**
     * Rebuilds the menu on each call, as the header of removeAll describes. Items 1 to 4 call the
     * editChannel override above with a 1-based channel.
     */
    @Override
    public void showPopupMenu(MouseEvent me) throws Exception {
        if (configPopupMenuEnabled == false) {
            return;
        }
        if (popupMenu.getComponentCount() > 0) {
            popupMenu.removeAll();
        }
        JMenuItem miLabel = new JMenuItem(device.getHexAddress());
        miLabel.setEnabled(false);

        JMenuItem miEditDescription = new JMenuItem("Edit Description");
        JMenuItem miEditOutChan1 = new JMenuItem("Edit Output Channel 1");
        JMenuItem miEditOutChan2 = new JMenuItem("Edit Output Channel 2");
        JMenuItem miEditOutChan3 = new JMenuItem("Edit Output Channel 3");
        JMenuItem miEditOutChan4 = new JMenuItem("Edit Output Channel 4");

        miEditDescription.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                editTitle();
            }
        });
        miEditOutChan1.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                editChannel(1);
            }
        });
        miEditOutChan2.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                editChannel(2);
            }
        });
        miEditOutChan3.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                editChannel(3);
            }
        });
        miEditOutChan4.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                editChannel(4);
            }
        });

        popupMenu.add(miLabel);
        popupMenu.addSeparator();
        popupMenu.add(miEditDescription);
        popupMenu.add(miEditOutChan1);
        popupMenu.add(miEditOutChan2);
        popupMenu.add(miEditOutChan3);
        popupMenu.add(miEditOutChan4);
        popupMenu.show(me.getComponent(), me.getX(), me.getY());
    }

    /**
     * Level 0x80 or above enables the configuration menu. Each row gets the raw level and decides
     * for itself which of its controls to enable.
     */
    @Override
    public void setSecurity(int security) {
        configPopupMenuEnabled = security >= 0x80;
        for (int x = 0; x < 4; x++) {
            output[x].enableControls(security);
        }
    }

    /**
     * Dispatches on a substring of the key, and the first matching branch wins.
     * "/RoutChannelDesc", "/OnText" and "/OffText" do not contain "/Desc", so they reach their own
     * branches.
     */
    @Override
    public void onRegistryKeyReceived(EventObject event, RegistryKey key) {
        if (key.getKey().indexOf("/Desc") > 0) {
            setTitle(key.getValue());
        } else if (key.getKey().indexOf("/RoutChannelDesc") > 0) {
            arrayFill(descriptions, key.getValue());
            for (int x = 0; x < 4; x++) {
                output[x].setDescription(descriptions[x]);
            }

        } else if (key.getKey().indexOf("/OnText") > 0) {
            arrayFill(onText, key.getValue());
            for (int x = 0; x < 4; x++) {
                output[x].setOnText(onText[x]);
            }
            refresh();
        } else if (key.getKey().indexOf("/OffText") > 0) {
            arrayFill(offText, key.getValue());
            for (int x = 0; x < 4; x++) {
                output[x].setOffText(offText[x]);
            }
            refresh();
        } else if (key.getKey().indexOf("/ROUT_9-12") > 0) {
            // When ROUT_9-12 names this device, its rows become channels 9 to 12, and ROUT_13-16
            // below gives 13 to 16.
            if (key.getValue().toUpperCase().equals(this.device.getHexAddress())) {
                output[0].setChannel(9);
                output[1].setChannel(10);
                output[2].setChannel(11);
                output[3].setChannel(12);
            }
        } else if (key.getKey().indexOf("/ROUT_13-16") > 0) {
            if (key.getValue().toUpperCase().equals(this.device.getHexAddress())) {
                output[0].setChannel(13);
                output[1].setChannel(14);
                output[2].setChannel(15);
                output[3].setChannel(16);
            }
        } else if (key.getKey().indexOf("/TypeFB_1") > 0) {
            if (key.getValue().toUpperCase().equals(this.device.getHexAddress())) {
                // A TypeFB_1 match numbers the rows just after the internal input count. With
                // INPUTS at 8, for example, they become 9 to 12, and TypeFB_2 would give 13 to 16.
                output[0].setChannel(m_main.m_session.getInternalsInstance().INPUTS + 1);
                output[1].setChannel(m_main.m_session.getInternalsInstance().INPUTS + 2);
                output[2].setChannel(m_main.m_session.getInternalsInstance().INPUTS + 3);
                output[3].setChannel(m_main.m_session.getInternalsInstance().INPUTS + 4);


            }
        } else if (key.getKey().indexOf("/TypeFB_2") > 0) {
            if (key.getValue().toUpperCase().equals(this.device.getHexAddress())) {
                output[0].setChannel(m_main.m_session.getInternalsInstance().INPUTS + 5);
                output[1].setChannel(m_main.m_session.getInternalsInstance().INPUTS + 6);
                output[2].setChannel(m_main.m_session.getInternalsInstance().INPUTS + 7);
                output[3].setChannel(m_main.m_session.getInternalsInstance().INPUTS + 8);
            }
        } else {
            // A key that matches no branch is only logged.
            Debug.log("Unhandled Key " + key);
        }
        refresh();
    }
}
