/*
 * Supplies the common tile for an external module: a title bar with a description and the module's
 * hex address, a right-click hook, and helpers shared by subclasses. A mouse release on the tile
 * calls showPopupMenu, which subclasses override to build their own menu that calls back into
 * editTitle, editChannel and showFailure. editTitle writes the new description to the device
 * registry on a background thread while the main window is blurred and locked. The arrayFill
 * helpers copy comma-separated registry text into per-channel setting arrays, keeping the existing
 * value for each blank or unparsable entry.
 */
package RalveTor.Devices.Externals;

import JniorProtocol.Devices.Device;
import JniorProtocol.Devices.Jr310Internals;
import JniorProtocol.Exceptions.CommandTimeoutException;
import JniorProtocol.Exceptions.NotLoggedInException;
import JniorProtocol.Exceptions.NotYetConnectedException;
import JniorProtocol.Listeners.RegistryListener;
import JniorProtocol.Listeners.StateListener;
import JniorProtocol.Registry.RegistryKey;
import JniorProtocol.Registry.RegistryRequestGroup;

import RalveTor.Jr310Main;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;

//=====================================================================
// Class Definition
//=====================================================================

public abstract class ExternalDevice extends JPanel implements StateListener, RegistryListener
{


    protected Jr310Main m_main;
    /**
     * The module this tile shows; it may be null, and then the address field keeps its placeholder
     * text.
     */
    protected Device device;
    
    /**
     * Size of the tile in layout units, 1 by 1 unless a subclass changes it.
     */
    public int height = 1;
    public int width = 1;

    /**
     * Read by subclass menus; when it is false, their showPopupMenu returns without a menu.
     */
    protected boolean configPopupMenuEnabled = true;
    
    protected JPopupMenu popupMenu = new JPopupMenu ();
    
    protected int externalModuleIndex = 0;

    /**
     * Kept apart from the label so that setTitle and setChannel can each rebuild the shown text
     * from both values.
     */
    private String title = "";
    private int channel = 0;

    public ExternalDevice ( Jr310Main main, Device device ) 
    {
        // Components are created first, since the address field is written just below.
        initComponents ();
        
        m_main = main;
        this.device = device;
        
        if ( device != null ) txtAddress.setText ( device.getHexAddress () );
    }

    public void setColor ( Color color ) 
    {
        pnlTitle.setBackground ( color );
        setBackground ( color );
    }
    
    public void setTitle ( String txt )
    {
        title = txt;
        // A channel above zero is shown as a prefix: channel 3 and title "Pump" give "3 - Pump".
        // Zero or less shows the title alone.
        if ( channel > 0 ) {
            txtDescription.setText ( channel + " - " + title );
        } else {
            txtDescription.setText ( title );
        }
    }
    
    public void setChannel ( int channel ) {
        this.channel = channel;
        if ( channel > 0) {
            txtDescription.setText ( channel + " - " + title );
        } else {
            txtDescription.setText ( title );
        }
    }
    
    protected void editTitle () {
        final String description = JOptionPane.showInputDialog ( 
                                                                    this, 
                                                                    "Enter New Device Description", 
                                                                    title );
        // Only cancel stops here; an empty entry is still written as the new description.
        if ( description == null ) return;

        
        m_main.m_details.setStatusText ( "Saving Device Configuration" );
        // The blur is raised on the UI thread before the write starts, and the worker thread
        // lowers it once the write ends.
        m_main.m_blur.setVisibleWithLock ( true, this );
        
        // The registry write waits until the device answers or times out, so it runs off the event
        // thread to keep the window responsive.
        new Thread( new Runnable () {
            public void run () {
                try {
                    // The key is built from the module address as OneWire/<hex address>/Desc.
                    m_main.m_session.getRegistryInstance ().writeRegistry ( 
                                    "OneWire/" + ExternalDevice.this.device.getHexAddress () + "/Desc", 
                                    description );
                } catch (NotLoggedInException e) {
                    e.printStackTrace();
                    showFailure ( "The description could not be saved", e );
                } catch (CommandTimeoutException e) {
                    e.printStackTrace();
                    showFailure ( "The description could not be saved", e );
                } catch (NotYetConnectedException e) {
                    e.printStackTrace();
                    showFailure ( "The description could not be saved", e );
                }
                
                // Reached after success and after each of the three caught failures, so in those
                // cases the blur is lifted.
                m_main.m_blur.setVisibleWithLock ( false, ExternalDevice.this );
            }
            
        }).start ();
    }
    
    /**
     * Tells the user what could not be done, and why.
     */
    protected void showFailure ( String what, Exception e ) {
        JOptionPane.showMessageDialog ( this, what + ": " + e.getMessage (), "Error", JOptionPane.ERROR_MESSAGE );
    }
    
    /**
     * Reads the numbers a channel dialog returned before anything is stored: the minimum and
     * maximum (entries 1 and 2) when withRange, and the precision, always the last entry. A bad
     * one is shown to the user and false is returned.
     */
    protected boolean readsAsNumbers ( String[] values, boolean withRange ) {
        try {
            if ( withRange ) {
                Double.parseDouble ( values[1] );
                Double.parseDouble ( values[2] );
            }
            Integer.parseInt ( values[values.length - 1] );
            return true;
        } catch ( NumberFormatException e ) {
            showFailure ( "The channel settings could not be saved", e );
            return false;
        }
    }
    
    /**
     * Does nothing here; subclasses whose menus list channel entries override it and receive the
     * channel number the menu passes.
     */
    protected void editChannel ( int channel) {
        
    }
    
    public void showPopupMenu ( MouseEvent evt ) throws Exception 
    {
        // A subclass that does not override this shows no menu, because formMouseReleased catches
        // the exception and prints it.
        throw new Exception ( "Not yet implemented" );
    }

    private void initComponents() {
        pnlTitle = new JPanel();
        txtDescription = new JLabel();
        txtAddress = new JTextField();

        setLayout(new BorderLayout());

        // Default colour until setColor replaces it.
        setBackground(new Color(0, 102, 153));
        setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
        addMouseListener( new MouseAdapter() {
            public void mouseReleased(MouseEvent evt) {
                formMouseReleased(evt);
            }
        });

        pnlTitle.setLayout( new GridBagLayout() );

        pnlTitle.setOpaque ( false );
        pnlTitle.setPreferredSize(new Dimension(96, 25));
        txtDescription.setFont(new Font("MS Sans Serif", Font.BOLD, 14));
        txtDescription.setForeground(new Color(255, 255, 255));
        txtDescription.setText("Expansion Module");
        txtDescription.setBorder(BorderFactory.createEmptyBorder(1, 10, 1, 1));

        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        // The description takes the spare width of the title bar, while the address next to it
        // keeps its natural width.
        gridBagConstraints.weightx = 2.0;
        gridBagConstraints.weighty = 2.0;

        pnlTitle.add(txtDescription, gridBagConstraints );

        txtAddress.setEditable(false);
        txtAddress.setFont(new Font("Arial", Font.PLAIN, 10));
        txtAddress.setForeground(new Color(255, 255, 255));
        txtAddress.setText("0000000000000000");
        txtAddress.setBorder(null);
        txtAddress.setOpaque(false);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.VERTICAL;
        
        pnlTitle.add(txtAddress, gridBagConstraints);

        add(pnlTitle, BorderLayout.NORTH);
    }

    private JPanel pnlTitle;
    private JTextField txtAddress;
    private JLabel txtDescription;

    
//---------------------------------------------------------------------
// Events
//---------------------------------------------------------------------
    private void formMouseReleased( MouseEvent evt ) {
        // Checks on release for the platform popup trigger or any right-button release, so the
        // menu also opens on systems that report the trigger on press.
        if ( evt.isPopupTrigger () || javax.swing.SwingUtilities.isRightMouseButton ( evt ) ) {
            try {
                showPopupMenu ( evt );
            } catch ( Exception e ) {
                e.printStackTrace ();
            }
        }
    }

    public void onMonitorPacketReceived(EventObject evt, Jr310Internals device) { }

    public abstract void onStateChange(EventObject evt, Device device);

    public abstract void refresh();
    public abstract void setSecurity( int level );

    /**
     * Subclasses add their registry requests for settings to the given group.
     */
    public abstract void getConfig( RegistryRequestGroup config );

    public void onRegistryKeyReceived( EventObject evt, RegistryKey key )
    { }



    public void onRegistryListReceived( EventObject evt, String path, String[] items )
    { }
    
    
    /**
     * Same as the three-argument form, starting at index 0.
     */
    protected void arrayFill ( String[] array, String values ) {
        arrayFill ( array, values, 0 );
    }
    
    protected void arrayFill ( String[] array, String values, int offset ) {
        // Each index i is used both in the split list and in the target array, so an offset skips
        // the first entries of both: with offset 1, "a,b,c" fills indexes 1 and 2 from "b" and
        // "c".
        String[] valueList = values.split ( "," );
        // Stops at the shorter of the list and the array; extra entries are ignored and missing
        // ones leave the defaults. For array {"x","y","z"} and values "p,,q" the result is
        // {"p","y","q"}.
        for ( int i = offset; i < valueList.length && i < array.length; i++ ) {
            if ( !valueList[i].trim ().equals ( "" ) ) {
                array[i] = valueList[i].trim ();
            }
        }
    }    
    
    protected void arrayFill ( double[] array, String values ) {
        arrayFill ( array, values, 0 );
    }
    
    protected void arrayFill ( double[] array, String values, int offset ) {
        String[] valueList = values.split ( "," );
        for ( int i = offset; i < valueList.length && i < array.length; i++ ) {
            // An entry that is not a number is skipped and the existing value stays: a double
            // array {0,0} filled from "5,abc" becomes {5,0}.
            try {
                if ( !valueList[i].trim ().equals ( "" ) ) {
                    array[i] = Double.parseDouble ( valueList[i].trim () );
                }
            } catch ( NumberFormatException nfe ) { }
        }
    }    

    protected void arrayFill ( int[] array, String values ) {
        arrayFill ( array, values, 0 );
    }
    
    /**
     * Integer version of the same fill; each entry must be a whole number, so "2.5" is skipped.
     */
    protected void arrayFill ( int[] array, String values, int offset ) {
        String[] valueList = values.split ( "," );
        for ( int i = offset; i < valueList.length && i < array.length; i++ ) {
            try {
                if ( !valueList[i].trim ().equals ( "" ) ) {
                    array[i] = Integer.parseInt ( valueList[i].trim () );
                }
            } catch ( NumberFormatException nfe ) { }
        }
    }    
    


}
