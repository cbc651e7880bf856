/*
 * Shows one internal relay output as a row with its state colour, a Toggle button and an optional
 * "Slaved To" line. It listens to the session's output for state changes, and setOutput turns them
 * into colour and state text. It also subscribes to the output's registry keys, so Slave and
 * ShowControls replies adjust the controls. A left release on the button toggles the relay, and a
 * right click opens a menu whose items go through command, which picks the action by the item's
 * text; enableControls must grant level 64 before either works.
 */
package RalveTor.Devices;

import JniorProtocol.Devices.Device;
import JniorProtocol.Devices.Jr310InternalOutput;
import JniorProtocol.Devices.Jr310Internals;
import JniorProtocol.Exceptions.CommandTimeoutException;
import JniorProtocol.Exceptions.NotLoggedInException;
import JniorProtocol.Exceptions.NotYetConnectedException;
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
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;

public class Jr310Output extends Jr310InternalIo implements StateListener,RegistryListener
{
    private static final boolean DEBUG = false;

    private JButton btnToggle = new JButton("Toggle");
    private JLabel txtSlave = new JLabel();
    
    private boolean m_slaved = false;

    private boolean popupMenuEnabled = false;
    
    public Jr310Output(Jr310Main main, short channel )
    {
        super( main, channel );
        
        // Marks this row as an output for the shared base class.
        IO = 1;
        // With channel 3 the description prefix is three spaces followed by "3 - ".
        descriptionPrefix = "   " + m_channel + " - ";
        
        // Registers for state changes of the matching session output, which arrive through
        // onStateChange.
        main.m_session.getOutput( channel ).addStateListener( this );

        btnToggle.addMouseListener( new MouseAdapter()
        {
            public void mouseReleased ( MouseEvent evt )
            {
                showCommandMenu ( evt );
            }
            
            public void mouseExited ( MouseEvent evt )
            {
                m_main.m_statusBar.clearStatusBarText ();
            }

            
            public void mouseEntered ( MouseEvent evt )
            {
                m_main.m_statusBar.setStatusBarText ( evt.getSource () );
            }
        });
        
        pnlAction.add( btnToggle, BorderLayout.CENTER );

        // Outputs have no counts, so the counts area of the shared row is hidden.
        pnlCounts.setVisible ( false );
        
        txtSlave.setFont(new Font("MS Sans Serif", Font.PLAIN, 12));
        txtSlave.setForeground(new Color(102, 102, 102));
        txtSlave.setHorizontalAlignment ( SwingConstants.CENTER );
        pnlInfoDetails.add(txtSlave);

        // Hover text for the status bar, shown by the button's mouseEntered and cleared by
        // mouseExited.
        m_main.m_statusBar.addStatusBarInfo( new StatusBarData( btnToggle, "Right click to Open, Close, Toggle or Pulse" ));
    }

    public void getConfig ( RegistryRequestGroup config )
    {
        // The base class adds its own requests first; this adds one more for the Slave key.
        super.getConfig( config );
        
        Registry registry = m_main.m_session.getRegistryInstance ();
        RegistryRequest request = new RegistryRequest (); 
        config.add ( request );
        
        // For channel 2 the key read is IO/Outputs/rout2/Slave.
        String basePath = "IO/Outputs/rout" + m_channel + "/";

        request.addKey ( registry.getRegKey( basePath + "Slave" ) );

        // Replies for the key arrive in onRegistryKeyReceived, which also counts them toward
        // configRequest.
        request.addRegistryListener ( this );

        try
        {
            // A failed subscription is only printed.
            registry.subscribeRegistry( request );
        }
        catch ( NotYetConnectedException e1 )
        {
            e1.printStackTrace();
        }
        catch ( CommandTimeoutException e1 )
        {
            e1.printStackTrace();
        }
    }
 
    public void enableControls( int security )
    {
        super.enableControls( security );
        
        btnToggle.setEnabled( security >= 64 );
        // Below level 64 both the button and the right-click menu are off, so even the direct
        // toggle in showCommandMenu is blocked.
        popupMenuEnabled = security >= 64;
    }

    public void setOutput( Jr310InternalOutput state )
    {
        try
        {
           m_state = state.getState();
           // State 1 shows the true colour; any other state shows the false colour.
           if ( m_state == 1 ) 
           {
               pnlState.setBackground( trueColor );
           } 
           else 
           {
               pnlState.setBackground( falseColor );
           } 
           // The state value indexes the description array, so it must lie within that array's
           // range.
           txtStateDesc.setText( m_state_description[ m_state ] );
        }
        catch ( CommandTimeoutException e )
        {
            e.printStackTrace();
        }
        catch ( NotYetConnectedException e )
        {
            e.printStackTrace();
        }
    }

    /**
     * An empty value means not slaved. A value of "A, B" is shown as "B : A". The button is hidden
     * while slaved, and an empty value shows it again as the other controls are shown.
     */
    public void setSlave( String value )
    {
        // m_slaved is kept so that a later showControls call still hides the button.
        m_slaved = !value.equals( "" );
        if ( !value.equals( "" ) )
        {
            lblInfoHeader.setText( "Slaved To:" );
            lblInfoHeader.setVisible( true );
            // A value without a comma gives a single entry used on both sides, so "rout1" shows
            // "rout1 : rout1".
            String[] data = value.split(",");
            data[data.length-1] = data[data.length-1].trim();                   // Trim first & last to avoid extra space
            data[0] = data[0].trim();
            value = data[data.length-1] + " : " + data[0];
            txtSlave.setText( value );
            txtSlave.setVisible( true );
            
            btnToggle.setVisible( false );
        }
        else
        {
            lblInfoHeader.setVisible( false );
            txtSlave.setVisible( false );
            // Restores the button according to the current show-controls setting.
            btnToggle.setVisible( isShowControls () );
        }
    }
    
    public void showControls( boolean show ) 
    {
        // The button appears only when controls are shown and the output is not slaved, whichever
        // of this and setSlave runs last.
        btnToggle.setVisible ( show && !m_slaved );
        super.setShowControls( show );
    }


//---------------------------------------------------------------------
// Events
//---------------------------------------------------------------------
    public void showCommandMenu ( MouseEvent e ) 
    {
        // The menu and the direct toggle both stay off until enableControls grants level 64.
        if ( !popupMenuEnabled ) return;
        
        // This is called only on mouse release. A release that is neither the platform's popup
        // trigger nor of the right button toggles the output directly.
        if ( e.isPopupTrigger () || javax.swing.SwingUtilities.isRightMouseButton ( e ) ) 
        {
            // A new menu is built on each right click, and all four items share the command
            // handler.
            JPopupMenu menu = new JPopupMenu();
            JMenuItem mnuOpen = new JMenuItem ( "Open" );
            mnuOpen.addActionListener( new ActionListener() 
            {
                public void actionPerformed(ActionEvent e) 
                {
                    command(e);
                }
            });
            menu.add ( mnuOpen );
            JMenuItem mnuClose = new JMenuItem ( "Close" );
            mnuClose.addActionListener( new ActionListener() 
            {
                public void actionPerformed(ActionEvent e) 
                {
                    command(e);
                }
            });
            menu.add ( mnuClose );
            JMenuItem mnuToggle = new JMenuItem ( "Toggle" );
            mnuToggle.addActionListener( new ActionListener() 
            {
                public void actionPerformed(ActionEvent e) 
                {
                    command(e);
                }
            });
            menu.add ( mnuToggle );
            JMenuItem mnuPulse = new JMenuItem ( "Pulse" );
            mnuPulse.addActionListener( new ActionListener() 
            {
                public void actionPerformed(ActionEvent e) 
                {
                    command(e);
                }
            });
            menu.add ( mnuPulse );
            menu.show ( e.getComponent(), e.getX(), e.getY() );
        } 
        else 
        {
            try
            {
                // A plain left release toggles the relay without a menu.
                m_main.m_session.getOutput( m_channel ).toggle ();
            }
            catch ( NotYetConnectedException e1 )
            {
                e1.printStackTrace();
            }
            catch ( CommandTimeoutException e1 )
            {
                e1.printStackTrace();
            }
            catch ( NotLoggedInException e1 )
            {
                e1.printStackTrace();
            }
        }
    }

    public void command ( ActionEvent e ) 
    {
        try
        {
            // The action is chosen by the menu item's label, so the labels set in showCommandMenu
            // and the strings tested here must match.
            String cmd = ( ( JMenuItem ) e.getSource () ).getText ();
            if ( cmd.equals ( "Open" ) )
            {
                m_main.m_session.getOutput( m_channel ).open ();
            } 

            else if ( cmd.equals ( "Close" ) )
            {
                m_main.m_session.getOutput( m_channel ).close ();
            } 

            else if ( cmd.equals ( "Toggle" ) )
            {
                m_main.m_session.getOutput( m_channel ).toggle ();
            } 
            else if ( cmd.equals ( "Pulse" ) )
            {
                // A cancelled dialog returns null, and parseInt throws NumberFormatException for
                // it. So both cancel and non-numeric text show the error and send no pulse.
                int pulseDuration = 0;
                try
                {
                    pulseDuration = Integer.parseInt( JOptionPane.showInputDialog ( m_main, 
                                                                        "Enter a number of milliseconds to pulse the Output", 
                                                                        "Pulse Duration",
                                                                        JOptionPane.WARNING_MESSAGE ) );
                }
                catch ( NumberFormatException nfe )
                {
                    JOptionPane.showMessageDialog ( m_main, "Pulse Duration Not a Valid Number" );
                    return;
                }

                m_main.m_session.getOutput( m_channel ).getState();

                // The relay is picked by a bit mask of its channel: channel 3 gives 1 << 2 = 4.
                m_main.m_session.getInternalsInstance ().blockPulseRelay ( 1 << ( m_channel - 1 ), 
                                                                        65535, 
                                                                        pulseDuration );
            }
        }
        catch ( IllegalArgumentException e1 )
        {
            // Communication failures and bad arguments are only printed; the user sees no message.
            e1.printStackTrace();
        }
        catch ( NotLoggedInException e1 )
        {
            e1.printStackTrace();
        }
        catch ( CommandTimeoutException e1 )
        {
            e1.printStackTrace();
        }
        catch ( NotYetConnectedException e1 )
        {
            e1.printStackTrace();
        }
    }

    public void onStateChange ( EventObject evt, Device device )
    {
        // Other device types reaching this listener are ignored.
        if ( device instanceof Jr310InternalOutput) {
            setOutput( ( Jr310InternalOutput) device );
        } 
    }

    @Override
    public void onRegistryKeyReceived( EventObject evt, RegistryKey key )
    {
        // Keys are matched by path fragment, so any key containing /Slave after its first
        // character counts as the slave setting.
        if ( key.getKey().indexOf( "/Slave" ) > 0 ) {
            setSlave( key.getValue() );
        } else if ( key.getKey().indexOf( "/ShowControls" ) > 0 ) {
            // Any value other than the exact text "false" shows the controls, including an empty
            // value.
            showControls( !key.getValue().equals( "false" ) );
        } else {
            // Other keys go to the base class's handler.
            super.onRegistryKeyReceived( key );
        }
        
        // Called for every key reply, so the main window can track how much of the config request
        // has arrived.
        m_main.updateRequestStatus( configRequest );
    }
    
    @Override
    public void onRegistryListReceived ( EventObject evt, String path, String[] items )
    {
        // Do nothing but update count
        m_main.updateRequestStatus ( configRequest);
    }


    @Override
    public void onMonitorPacketReceived(EventObject evt, Jr310Internals device) { }
}
