/*
 * Shows one output channel of an ExternalTypeFB as a row with a state panel, a description and a
 * "Toggle" button, and sends the user's commands for that channel back through the same fb object.
 * The constructor registers the row as a state listener on fb, so each state change reaches
 * onStateChange, which repaints through setOutput. Clicks arrive through showCommandMenu: a right
 * click or popup trigger opens a four-item menu whose items all route to command, and any other
 * click toggles directly. Each command path ends with fb.write(), and nothing happens while
 * enableControls has left the popup flag off.
 */
package RalveTor.Devices.Externals;

import JniorProtocol.Devices.Device;
import JniorProtocol.Devices.Externals.ExternalTypeFB;
import JniorProtocol.Devices.Jr310Internals;
import JniorProtocol.Exceptions.CommandTimeoutException;
import JniorProtocol.Exceptions.NotYetConnectedException;
import JniorProtocol.Exceptions.NotYetImplementedException;
import JniorProtocol.Helpers.StatusBar.StatusBarData;
import JniorProtocol.Listeners.RegistryListener;
import JniorProtocol.Listeners.StateListener;
import JniorProtocol.Registry.RegistryKey;
import JniorProtocol.Registry.RegistryRequestGroup;

import RalveTor.Devices.Jr310InternalIo;
import RalveTor.Jr310Main;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;

public class ExternalOutput
    extends Jr310InternalIo
    implements StateListener,
               RegistryListener
{
    private static final boolean DEBUG = false;

    /**
     * Label text "Toggle" is only the button face; the menu item of the same name is a separate
     * component.
     */
    private JButton btnToggle;
    private ExternalTypeFB fb;
    /**
     * Set only by enableControls; while false, showCommandMenu returns before both the menu and
     * the direct toggle.
     */
    private boolean popupMenuEnabled;

    public ExternalOutput(Jr310Main main, ExternalTypeFB fb, short channel)
    {
        super(main, channel);
        this.btnToggle = new JButton("Toggle");
        // IO is inherited from Jr310InternalIo and is set before fb is stored or the listener is
        // added.
        IO      = 1;
        this.fb = fb;
        // Registering here is what lets onStateChange, and so setOutput, repaint this row whenever
        // fb reports a change.
        this.fb.addStateListener(this);

        this.btnToggle.addMouseListener
        (
            new MouseAdapter()
            {
                // Only the release is examined. A release that is the platform's popup trigger or of
                // the right button opens the menu, and any other release toggles the output.
                public void mouseReleased(MouseEvent e)
                {
                    showCommandMenu(e);
                }

                public void mouseExited(MouseEvent e)
                {
                    m_main.m_statusBar.clearStatusBarText();
                }

                public void mouseEntered(MouseEvent e)
                {
                    // Passes the hovered button, the same component registered with the hint text
                    // at the end of this constructor.
                    m_main.m_statusBar.setStatusBarText(e.getSource());
                }
            }
        );

        pnlAction.add(btnToggle, BorderLayout.CENTER);

        // Counts and usage meter from the inherited layout are hidden for this row.
        pnlCounts.setVisible(false);
        pnlUsageMeter.setVisible(false);

        m_main.m_statusBar.addStatusBarInfo
        (
            new StatusBarData
            (
                this.btnToggle,
                "Right click to Open, Close, Toggle or Pulse"
            )
        );
    } // end Constructor

    /**
     * Empty, so this row adds nothing to the configuration request group.
     */
    public void getConfig(RegistryRequestGroup configRequest)
    {
    } // end getConfig()

    public void enableControls(int state)
    {
        // A state of 64 or more enables both the popup and the button, so a state of 63 leaves
        // clicks with no effect at all.
        this.popupMenuEnabled = (state >= 64);
        super.enableControls(state);

        this.btnToggle.setEnabled(state >= 64);
    }

    public void setChannel(int channel)
    {
        // Only the visible prefix changes, not m_channel; channel 3 gives the prefix "   3 - ".
        this.setDescriptionPrefix("   " + channel + " - ");
    }

    public void setOutput(ExternalTypeFB fb)
    {
        // State is read from the fb passed in, not the stored field, and then indexes
        // m_state_description, so it must lie within that array; 1 paints trueColor and every
        // other value paints falseColor.
        m_state = fb.getState(m_channel);
        if (m_state == 1) // if on
        {
            pnlState.setBackground(trueColor);
        }
        else
        {
            pnlState.setBackground(falseColor);
        }
        txtStateDesc.setText(m_state_description[m_state]);
    }

    public void showControls(boolean show)
    {
        this.btnToggle.setVisible(show);
        super.setShowControls(show);
    }

    public void showCommandMenu(MouseEvent e)
    {
        if(this.popupMenuEnabled==false)
            return;

        // The popup-trigger flag alone can differ by platform, so the right-button check makes a
        // right release open the menu everywhere.
        if(e.isPopupTrigger() || javax.swing.SwingUtilities.isRightMouseButton(e))
        {
            JMenuItem itemOpen;
            JMenuItem itemClose;
            JMenuItem itemToggle;
            JMenuItem itemPulse;

            JPopupMenu popup = new JPopupMenu();

            // Each item's text is what command compares against, so these four labels must stay
            // identical to the strings tested there.
            itemOpen   = new JMenuItem("Open");
            itemOpen.addActionListener
            (
                new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        command(e);
                    } // end actionPerformed(ActionEvent)
                } // end anonymous definition of ActionListener
            ); // end assignment of anonymous Action Listener

            popup.add(itemOpen);

            itemClose   = new JMenuItem("Close");
            itemClose.addActionListener
            (
                new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        command(e);
                    } // end actionPerformed(ActionEvent)
                } // end anonymous definition of ActionListener
            ); // end assignment of anonymous Action Listener

            popup.add(itemClose);

            itemToggle   = new JMenuItem("Toggle");
            itemToggle.addActionListener
            (
                new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        command(e);
                    } // end actionPerformed(ActionEvent)
                } // end anonymous definition of ActionListener
            ); // end assignment of anonymous Action Listener

            popup.add(itemToggle);

            itemPulse   = new JMenuItem("Pulse");
            itemPulse.addActionListener
            (
                new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        command(e);
                    } // end actionPerformed(ActionEvent)
                } // end anonymous definition of ActionListener
            ); // end assignment of anonymous Action Listener

            popup.add(itemPulse);

            // The menu opens at the pointer position, relative to the component that received the
            // release.
            popup.show(e.getComponent(), e.getX(), e.getY());
        }
        else
        {
            try
            {
                // Toggle and write run as a pair; the write sends the change to the device.
                fb.toggle(m_channel);
                fb.write();
            }
            catch(NotYetImplementedException nyie)
            {
                nyie.printStackTrace();
            }
            catch(NotYetConnectedException nyce)
            {
                nyce.printStackTrace();
                // Only a missing connection is reported to the user; an unimplemented operation is
                // just printed.
                JOptionPane.showMessageDialog(m_main, "The output could not be changed: " + nyce.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            } // end catch
        }
    } // end showCommandMenu(MouseEvent)

    public void command(ActionEvent e)
    {
        JMenuItem mi;
        String action;

        try
        {
            // The source must be a JMenuItem, and the item's text picks the action, so any other
            // label falls through to the write alone.
            mi     = (JMenuItem)e.getSource();
            action = mi.getText();

            if(action.equals("Open"))
            {
                fb.open(m_channel);
            }
            else if(action.equals("Close"))
            {
                fb.close(m_channel);
            }
            else if(action.equals("Toggle"))
            {
                fb.toggle(m_channel);
            }
            else if(action.equals("Pulse"))
            {
                int pulseTime = 0;
                try
                {
                    // Cancelling the dialog gives null, which parseInt rejects with
                    // NumberFormatException as it does any non-numeric text, so both show the same
                    // message.
                    pulseTime = Integer.parseInt
                                (
                                    JOptionPane.showInputDialog
                                    (
                                        m_main,
                                        "Enter a number of milliseconds to " +
                                        "pulse the Output",
                                        "Pulse Duration",
                                        JOptionPane.WARNING_MESSAGE
                                    )
                                );

                    m_main.m_session.getOutput(m_channel).getState();

                    // Pulses the channel with value 1 for the entered number of milliseconds, for
                    // example 500 for half a second.
                    fb.pulse(m_channel, 1, pulseTime);
                }
                catch(NumberFormatException nfe)
                {
                    JOptionPane.showMessageDialog(m_main,
                                                  "Pulse Duration Not a Valid Number");
                    pulseTime = 0;
                }
            }
            // Runs after every branch, including an unmatched label and a rejected pulse duration.
            fb.write();
        }
        catch(NotYetImplementedException nyie)
        {
            nyie.printStackTrace();
        } // end catch
        catch(IllegalArgumentException iae)
        {
            iae.printStackTrace();
        }
        catch(CommandTimeoutException cte)
        {
            cte.printStackTrace();
        }
        catch(NotYetConnectedException nyce)
        {
            nyce.printStackTrace();
            JOptionPane.showMessageDialog(m_main, "The output could not be changed: " + nyce.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
    } // end command(ActionEvent)

    public void onMonitorPacketReceived(EventObject e, Jr310Internals jrn)
    {
    } // end onMonitorPacketReceived(EventObject, Jr310Internals)

    public void onStateChange(EventObject e, Device fb)
    {
        // Events from any other Device type are ignored.
        if(fb instanceof ExternalTypeFB)
            setOutput((ExternalTypeFB)fb);
        
    } // end onStateChange(EventObject)

    public void onRegistryKeyReceived(EventObject e, RegistryKey key)
    {
    } // end onRegistryKeyReceived(EventObject, RegistryKey)

    public void onRegistryListReceived(EventObject e, String path, String[] entries)
    {
        // Listing replies only update the request status display for configRequest; their entries
        // are not read here.
        m_main.updateRequestStatus(configRequest);
    }

}
