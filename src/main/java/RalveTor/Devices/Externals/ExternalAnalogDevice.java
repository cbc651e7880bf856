/*
 * Shows one external analog module as a tile with four input readings and two output buttons,
 * built on the ExternalDevice title panel. Each state change of the device calls refresh. refresh
 * scales every channel's raw count from 0..65520 into that channel's minimum and maximum, then
 * formats it with the channel's precision and units. Clicking an enabled output button asks for a
 * number and hands it to the subclass through setValue. The right-click menu offers description
 * and per-channel edits, and setSecurity decides by level whether the menu and the buttons work.
 */
package RalveTor.Devices.Externals;

import JniorProtocol.Devices.Device;
import JniorProtocol.Devices.Externals.ExternalAnalog;

import RalveTor.Jr310Main;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.NumberFormat;
import java.util.EventObject;

import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

//=====================================================================
// Class Definition
//=====================================================================

public abstract class ExternalAnalogDevice extends ExternalDevice
{
    /**
     * Panel holding the input labels and the two output buttons; the constructor places it in the
     * center of the tile, below the title bar.
     */
    FourInTwoOut content = new FourInTwoOut();
    
    /**
     * Per-channel display settings, indexed from 0 for channel 1; refresh reads them on each
     * update, so a change shows at the next state change.
     */
    String[] inputDescriptions = { "Channel 1", "Channel 2", "Channel 3", "Channel 4" };
    double[] inputMin = { 0, 0, 0, 0 };
    /**
     * The default maximum equals the full-scale count used by calcValue, so until configured the
     * inputs show raw counts.
     */
    double[] inputMax = { 65520, 65520, 65520, 65520 };
    String[] inputUnits = { "", "", "", "" };
    int[] inputPrecision = { 2, 2, 2, 2 };

    String[] outputDescriptions = { "Channel 1", "Channel 2" };
    double[] outputMin = { 0, 0 };
    /**
     * Outputs default to a 0 to 100 percent scale, matching the prompt shown by setClicked.
     */
    double[] outputMax = { 100, 100 };
    String[] outputUnits = { "%", "%" };
    int[] outputPrecision = { 2, 2 };

    protected int externalModuleIndex = 0;
        
    public ExternalAnalogDevice ( Jr310Main main, Device device ) 
    {
        super ( main, device );
        
        // The tile reports a width of two units instead of the base default of one.
        width = 2;
        
        // A mouse listener, not an action listener, drives the button, so setClicked has to check
        // the enabled state itself.
        content.btnOut1.addMouseListener(new MouseAdapter() 
        {
            @Override
            public void mouseClicked(MouseEvent e) 
            {
                setClicked(e);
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
        
        content.btnOut2.addMouseListener(new MouseAdapter() 
        {
            @Override
            public void mouseClicked(MouseEvent e) 
            {
                setClicked(e);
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
        
        add ( content, BorderLayout.CENTER );
    }

    private void setClicked( MouseEvent evt )
    {
        // Returns at once for a disabled button, which setSecurity sets below level 64, so no
        // dialog opens.
        if ( !(( JButton ) evt.getSource()).isEnabled() ) return;

        try
        {
            int output = 0;
            Object source = evt.getSource();
            // Maps the clicked button to output number 1 or 2 for setValue.
            if ( source == content.btnOut1 ) {
                output = 1;
            } else if ( source == content.btnOut2 ) {
                output = 2;
            }
            String   newState;
        
                newState   =  JOptionPane.showInputDialog( this, 
                        "Enter a new value (0 - 100) %", 
                        "New Value",
                        JOptionPane.QUESTION_MESSAGE );
            
            // Cancel gives null and an empty entry gives "", and both leave the output unchanged.
            if ( newState == null || newState.equals( "" )) 
            {
                return;
            }
            // The parsed number goes to setValue as typed. Text that is not a number throws
            // NumberFormatException, which is printed, and nothing is sent.
            setValue( output, Double.parseDouble( newState ) );
        }
        catch ( NumberFormatException e )
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Implemented by subclasses to send a new value for output 1 or 2 to the module.
     */
    protected abstract void setValue ( int output, double value );

    
    @Override
    public void onStateChange(EventObject evt, Device device)
    {
        // Any state change of the device redraws all six readings, not only the channel that
        // changed.
        refresh();
    }

    private void initComponents(){  }
                   

    public void refresh()
    {
        NumberFormat formatter = NumberFormat.getInstance();
        // The device given to the constructor must be an ExternalAnalog here, or the cast throws.
        ExternalAnalog analog = (ExternalAnalog) device;

        // One formatter is reused, so the fraction digits are set again before each channel to
        // give exactly that channel's precision.
        formatter.setMinimumFractionDigits( inputPrecision[0] );
        formatter.setMaximumFractionDigits( inputPrecision[0] );
        content.setInValue( 1, ( formatter.format( calcValue( analog.getIn( 1 ), inputMin[0], inputMax[0] )) + " " + inputUnits[0] ) );
        formatter.setMinimumFractionDigits( inputPrecision[1] );
        formatter.setMaximumFractionDigits( inputPrecision[1] );
        content.setInValue( 2, ( formatter.format( calcValue( analog.getIn( 2 ), inputMin[1], inputMax[1] )) + " " + inputUnits[1] ) );
        formatter.setMinimumFractionDigits( inputPrecision[2] );
        formatter.setMaximumFractionDigits( inputPrecision[2] );
        content.setInValue( 3, ( formatter.format( calcValue( analog.getIn( 3 ), inputMin[2], inputMax[2] )) + " " + inputUnits[2] ) );
        formatter.setMinimumFractionDigits( inputPrecision[3] );
        formatter.setMaximumFractionDigits( inputPrecision[3] );
        content.setInValue( 4, ( formatter.format( calcValue( analog.getIn( 4 ), inputMin[3], inputMax[3] )) + " " + inputUnits[3] ) );

        formatter.setMinimumFractionDigits( 0 );
        formatter.setMaximumFractionDigits( 0 );

        formatter.setMinimumFractionDigits( outputPrecision[0] );
        formatter.setMaximumFractionDigits( outputPrecision[0] );
        content.setOutValue( 1, ( formatter.format( calcValue( analog.getOut( 1 ), outputMin[0], outputMax[0] )) + " " + outputUnits[0] ) );
        formatter.setMinimumFractionDigits( outputPrecision[1] );
        formatter.setMaximumFractionDigits( outputPrecision[1] );
        content.setOutValue( 2, ( formatter.format( calcValue( analog.getOut( 2 ), outputMin[1], outputMax[1] )) + " " + outputUnits[1] ) );
    }
    

    /**
     * Linear scaling of a raw count: with value 32760, minimum 0 and maximum 100 it gives 32760 /
     * 65520 * 100 + 0 = 50.
     */
    private double calcValue( double value, double minimum, double maximum )
    {
        return ( value / 65520.0 ) * ( maximum - minimum ) + minimum;
    }

    
    public void showPopupMenu( MouseEvent evt ) throws Exception
    {
        if ( !configPopupMenuEnabled ) return;
        
        // The popup menu is a shared field, so its old items are removed before the menu is
        // rebuilt on each right click.
        if ( popupMenu.getComponentCount () > 0 ) popupMenu.removeAll();
        // The module's hex address heads the menu as a disabled item and serves only as a label.
        JMenuItem mnuSerial = new JMenuItem ( device.getHexAddress () );
        mnuSerial.setEnabled ( false );
        JMenuItem mnuEditTitle = new JMenuItem ( "Edit Description" );
        JMenuItem mnuEditChannel1 = new JMenuItem ( "Edit Input Channel 1" );
        JMenuItem mnuEditChannel2 = new JMenuItem ( "Edit Input Channel 2" );
        JMenuItem mnuEditChannel3 = new JMenuItem ( "Edit Input Channel 3" );
        JMenuItem mnuEditChannel4 = new JMenuItem ( "Edit Input Channel 4" );
        JMenuItem mnuEditChannel5 = new JMenuItem ( "Edit Output Channel 1" );
        JMenuItem mnuEditChannel6 = new JMenuItem ( "Edit Output Channel 2" );
                
        mnuEditTitle.addActionListener(new ActionListener() 
        {
            public void actionPerformed(ActionEvent e) 
            {
                editTitle ();
            }    
        });

        mnuEditChannel1.addActionListener(new ActionListener() 
        {
            public void actionPerformed(ActionEvent e) 
            {
                editChannel ( 1 );
            }    
        });

        mnuEditChannel2.addActionListener(new ActionListener() 
        {
            public void actionPerformed(ActionEvent e) 
            {
                editChannel ( 2 );
            }    
        });

        mnuEditChannel3.addActionListener(new ActionListener() 
        {
            public void actionPerformed(ActionEvent e) 
            {
                editChannel ( 3 );
            }    
        });

        mnuEditChannel4.addActionListener(new ActionListener() 
        {
            public void actionPerformed(ActionEvent e) 
            {
                editChannel ( 4 );
            }    
        });

        mnuEditChannel5.addActionListener(new ActionListener() 
        {
            public void actionPerformed(ActionEvent e) 
            {
                // Output channels are passed on as 5 and 6, after the four input channels, so
                // editChannel can tell them apart.
                editChannel ( 5 );
            }    
        });

        mnuEditChannel6.addActionListener(new ActionListener() 
        {
            public void actionPerformed(ActionEvent e) 
            {
                editChannel ( 6 );
            }    
        });

        popupMenu.add ( mnuSerial );
        popupMenu.addSeparator ();
        popupMenu.add ( mnuEditTitle );
        popupMenu.add ( mnuEditChannel1 );
        popupMenu.add ( mnuEditChannel2 );
        popupMenu.add ( mnuEditChannel3 );
        popupMenu.add ( mnuEditChannel4 );
        popupMenu.add ( mnuEditChannel5 );
        popupMenu.add ( mnuEditChannel6 );
        // Opens at the pointer position within the component that got the click.
        popupMenu.show ( evt.getComponent(), evt.getX(), evt.getY() );            
    }

    public void setSecurity( int level ) {
        // Level 128 or higher allows the configuration menu; level 64 or higher enables both
        // output buttons.
        configPopupMenuEnabled = ( level >= 128 );
        content.btnOut1.setEnabled( ( level >= 64 ) );
        content.btnOut2.setEnabled( ( level >= 64 ) );
    }

    
}
