package RalveTor.Configure;

import JniorProtocol.Exceptions.CommandTimeoutException;
import JniorProtocol.Exceptions.NotLoggedInException;
import JniorProtocol.Exceptions.NotYetConnectedException;
import JniorProtocol.Listeners.RegistryListener;
import JniorProtocol.Registry.Registry;
import JniorProtocol.Registry.RegistryKey;
import JniorProtocol.Registry.RegistryRequest;

import RalveTor.Configure.Table.ColumnGroup;
import RalveTor.Configure.Table.GroupableTableHeader;
import RalveTor.Configure.Table.JNIORTable;
import RalveTor.Jr310Main;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.EventObject;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumnModel;

/**
 * The Display configuration panel.  Allows users to select which
 * inputs (and what displays for each input) are shown on the display.
 * Additionally, it allows users to select the color scheme used
 * to display the I/O
 **/
public class ConfigDisplay
    extends ConfigBase
    implements RegistryListener{

    private static final boolean DEBUG = false;

    //column #'s used by saveChanges and getConfig
    private final static int INPUT_ENABLED = 1;
    /**
     * These indexes must match the model columns built in initComponents and the header groups
     * built in the constructor. Column 0 is the read-only channel label.
     */
    private final static int INPUT_COUNTER = 2;
    private final static int INPUT_USAGE_METER = 3;
    private final static int INPUT_ALARMS = 4;
    private final static int INPUT_CONTROLS = 5;
    private final static int OUTPUT_ENABLED = 6;
    private final static int OUTPUT_USAGE_METER = 7;
    private final static int OUTPUT_CONTROLS = 8;


    /** Creates new form ConfigDisplay */
    public ConfigDisplay( Jr310Main main ){
        super( main );
        initComponents();

        //add the listener so we can respond to table data changes and revert
        table_config_dispopts.addConfigListener( this );

        //we also need to add the column groups
        table_config_dispopts.setTableHeader( new GroupableTableHeader( table_config_dispopts.getColumnModel() ) );

        // The column model is read after the groupable header is installed. Columns 1 to 5 fall
        // under "Inputs", 6 to 8 under "Outputs", and column 0 stays ungrouped.
        TableColumnModel cm = table_config_dispopts.getColumnModel();

        //add column groups for Groupable Headers
        GroupableTableHeader header = (GroupableTableHeader) table_config_dispopts.getTableHeader();

        //inputs
        header.addColumnGroup(
            new ColumnGroup("Inputs").add( cm.getColumn( INPUT_ENABLED ) )
                //input sub-groups
                .add(
                new ColumnGroup("Show").add( cm.getColumn( INPUT_COUNTER ) )
                    .add( cm.getColumn( INPUT_USAGE_METER ) ).add( cm.getColumn( INPUT_ALARMS ) )
                    .add( cm.getColumn( INPUT_CONTROLS ) )
                ) );

        //outputs
        header.addColumnGroup(
            new ColumnGroup("Outputs").add( cm.getColumn( OUTPUT_ENABLED ) )
                //output sub-groups
                .add(
                new ColumnGroup( "Show" ).add( cm.getColumn( OUTPUT_USAGE_METER ) ).add( cm.getColumn( OUTPUT_CONTROLS ) )
            ) );

        //finally add the ui table to the scroll panel, making the table headers visible
        scroll_table_dispopts.setViewportView( table_config_dispopts );
    }


    /**
     * requests config panel to display
     **/
    public void getConfig( boolean background ){
        // Reloads only when the panel is marked invalid. validateConfig clears that mark, so later
        // calls return at once until something invalidates it again.
        if( !isInvalidConfig() )
            return;
        validateConfig();

        // A background reload leaves the status text unchanged.
        if( !background )
            m_main.m_details.setStatusText( "Retrieving Display Configuration" );

        //fill the table in a background thread

        // The table is filled off the calling thread. The blur lock taken for this panel is
        // released at the end of run().
        new Thread( new Runnable(){
            public void run(){
                //set up the table so it can display the correct number of rows
                DefaultTableModel dtm = (DefaultTableModel)table_config_dispopts.getModel();
                // Grows the model to as many rows as the larger of INPUTS and OUTPUTS, starting
                // from the current row count so repeated loads never duplicate rows. With the 4
                // rows built in initComponents and 8 inputs, rows "5" to "8" are appended. Rows
                // are never removed.
                for( int currInput = dtm.getRowCount(); currInput < m_main.INPUTS || currInput < m_main.OUTPUTS; currInput++ ){
                    dtm.addRow( new Object[]{
                        String.valueOf( currInput + 1 ),
                        null, null, null, null, null, null, null, null
                    } );
                }

                //add the data that was loaded previously from the configuraiton
                for( int x = 0; x < m_main.INPUTS; x++ ){
                    //load the input configuration
                    //The +1 since channels are numbered from 1
                    setTableData( table_config_dispopts, x, INPUT_ENABLED,
                                  m_main.getInput( x+1 ).isEnabled() );
                    setTableData( table_config_dispopts, x, INPUT_COUNTER,
                                  m_main.getInput( x+1 ).isShowCounter() );
                    setTableData( table_config_dispopts, x, INPUT_USAGE_METER,
                                  m_main.getInput( x+1 ).isShowUsageMeter() );
                    setTableData( table_config_dispopts, x, INPUT_ALARMS,
                                  m_main.getInput( x+1 ).isShowAlarms() );
                    setTableData( table_config_dispopts, x, INPUT_CONTROLS,
                                  m_main.getInput( x+1 ).isShowControls() );
                }

                //add the data that was loaded previously from the configuraiton
                for( int x = 0; x < m_main.OUTPUTS; x++ ){
                    //load the output configuration
                    //The +1 since channels are numbered from 1
                    setTableData( table_config_dispopts, x, OUTPUT_ENABLED,
                                    m_main.getOutput( x+1 ).isEnabled() );

                    setTableData( table_config_dispopts, x, OUTPUT_USAGE_METER,
                                  m_main.getOutput( x+1 ).isShowUsageMeter() );
                    setTableData( table_config_dispopts, x, OUTPUT_CONTROLS,
                                  m_main.getOutput( x+1 ).isShowControls() );
                }

                // The checkbox is set from the loaded value, which is the baseline
                // chkInvertColorsActionPerformed compares against.
                chkInvertColors.setSelected( m_main.ioColorInverted );

                //remove block ui
                m_main.m_blur.setVisibleWithLock( false, ConfigDisplay.this );
            }
        } ).start();
    }

    /**
     * Empties the panel of data.
     *
     * Not supported by this panel.
     **/
    public void unloadConfig(){
        // Callers must not call this; it always throws.
        throw new UnsupportedOperationException("Not supported yet.");
    }


    /**
     * sends all changed display settings and the invert colors
     * setting to the registry in a single request
     **/
    public boolean saveChanges(){
        //make sure to commit any changes in progress
        table_config_dispopts.commitChange();

        //send changed keys to the server
        Registry reg = m_main.m_session.getRegistryInstance();
        // All changed keys go into one request so they are written with a single writeRegistry
        // call.
        RegistryRequest request = new RegistryRequest();
        Vector data = table_config_dispopts.getDataChange();

        //add all the keys that need to be changed to the request...
        if( data != null ){
            for( int x = 0; x < data.size(); x++ ){
                DataChange change = (DataChange) data.get( x );
                // Edited cells hold Booleans, so toString() yields "true" or "false" for the
                // registry value.
                Object value = change.getValue();

                //check which column was modified, and retrieve the correct registry
                //value for serilization
                switch( change.col ){
                case INPUT_ENABLED:
                    // Table rows are 0-based and channels 1-based, so row 0 writes din1.
                    request.addKey( reg.getRegKey( "IO/Inputs/din" + (change.row + 1) + "/Enabled",
                                        value.toString() ) );
                    break;
                case INPUT_COUNTER:
                    request.addKey( reg.getRegKey( "IO/Inputs/din" + (change.row + 1) + "/ShowCount",
                                        value.toString() ) );
                    break;
                case INPUT_USAGE_METER:
                    request.addKey( reg.getRegKey( "IO/Inputs/din" + (change.row + 1) + "/ShowUsageMeter",
                                        value.toString() ) );
                    break;
                case INPUT_ALARMS:
                    request.addKey( reg.getRegKey( "IO/Inputs/din" + (change.row + 1) + "/ShowAlarms",
                                        value.toString() ) );
                    break;
                case INPUT_CONTROLS:
                    request.addKey( reg.getRegKey( "IO/Inputs/din" + (change.row + 1) + "/ShowControls",
                                        value.toString() ) );
                    break;
                case OUTPUT_ENABLED:
                    request.addKey( reg.getRegKey( "IO/Outputs/rout" + (change.row + 1) + "/Enabled",
                                        value.toString() ) );
                    break;
                case OUTPUT_USAGE_METER:
                    request.addKey( reg.getRegKey( "IO/Outputs/rout" + (change.row + 1) + "/ShowUsageMeter",
                                        value.toString() ) );
                    break;
                case OUTPUT_CONTROLS:
                    request.addKey( reg.getRegKey( "IO/Outputs/rout" + (change.row + 1) + "/ShowControls",
                                        value.toString() ) );
                    break;
                // Changes in any other column, such as the non-editable channel column, add no
                // key.
                default:
                }
            }
        }

        //add the invert colors setting, then send the request
        request.addKey( reg.getRegKey( "IO/Applet/InvertColors", chkInvertColors.isSelected() ? "true" : "false" ) );
        try{
            // A not-connected, not-logged-in or timeout failure is reported and returns false,
            // leaving the edits pending and revertible.
            reg.writeRegistry( request, false );
        }
        catch( NotYetConnectedException ex1 ){
            ex1.printStackTrace();
            return saveFailed( "Display settings", ex1 );
        }
        catch( NotLoggedInException ex2 ){
            ex2.printStackTrace();
            return saveFailed( "Display settings", ex2 );
        }
        catch( CommandTimeoutException ex3){
            ex3.printStackTrace();
            return saveFailed( "Display settings", ex3 );
        }

        // Clears the revert history, so a later cancel no longer undoes edits that were just sent.
        table_config_dispopts.clearRevert();
        return true;
    }

    /**
     * Discards all un-saved edits in the table and resets the
     * invert colors checkbox to the loaded setting
     **/
    public void cancelChanges(){
        //revert the changes "undoing" all un-saved edits
        table_config_dispopts.revert();
        // Resets the checkbox to the value last loaded from the server, matching what revert does
        // for the table.
        chkInvertColors.setSelected( m_main.ioColorInverted );
    }


    /**
     * initializes the UI graphics for the tab.
     *
     **/
    private void initComponents(){

        jPanel3 = new JPanel();
        scroll_table_dispopts = new JScrollPane();
        table_config_dispopts = new JNIORTable();
        chkInvertColors = new JCheckBox();

        setLayout(new BorderLayout());

        jPanel3.setLayout(new BorderLayout());

        table_config_dispopts.setModel(new DefaultTableModel(
            new Object [][] {
                {"1", null, null, null, null, null, null, null, null},
                {"2", null, null, null, null, null, null, null, null},
                {"3", null, null, null, null, null, null, null, null},
                {"4", null, null, null, null, null, null, null, null}
            },
            new String [] {
                "Channel #", "Enabled", "Counter", "Usage Meter", "Alarms", "Controls", "Enabled", "Usage Meter", "Controls"
            }
        ) {
            // Indexed by column. Boolean columns render and edit as checkboxes in a JTable, and
            // both arrays must stay the same length as the column names.
            Class[] types = {String.class, Boolean.class, Boolean.class, Boolean.class, Boolean.class, Boolean.class, Boolean.class, Boolean.class, Boolean.class};
            boolean[] canEdit = {false, true, true, true, true, true, true, true, true};

            public Class getColumnClass(int columnIndex) {
                return types[columnIndex];
            }

            public boolean isCellEditable(int rowIndex, int columnIndex) {
                // Only the channel number column is read-only.
                return canEdit[columnIndex];
            }
        });
        // Columns keep their widths, and the scroll pane scrolls horizontally instead of squeezing
        // them.
        table_config_dispopts.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        table_config_dispopts.setRowSelectionAllowed(false);
        // The constructor sets the viewport again after installing the groupable header, so that
        // header is the one shown.
        scroll_table_dispopts.setViewportView(table_config_dispopts);

        jPanel3.add(scroll_table_dispopts, BorderLayout.CENTER);

        chkInvertColors.setText("Invert the colors on the I/O points?");
        // Every click is checked against the loaded value, so toggling back to it counts as
        // undoing the change.
        chkInvertColors.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                chkInvertColorsActionPerformed(evt);
            }
        });

        jPanel3.add(chkInvertColors, BorderLayout.SOUTH);

        add(jPanel3, BorderLayout.CENTER);

    }

    /**
     * This method is called when the invert colors checkbox is clicked
     **/
    private void chkInvertColorsActionPerformed( ActionEvent evt ){

        //check is fired only if the setting is different from
        //  what is currently loaded from the server
        if( m_main.ioColorInverted != chkInvertColors.isSelected() )
            fireConfigChangeEvent();
        else fireConfigChangesUndoneEvent();
    }


    //keys just got unserialized from the server
    public void onRegistryKeyReceived( EventObject eo, RegistryKey regkey ){
    }

    //key list just got unserialized from the server
    public void onRegistryListReceived( EventObject eo, String path, String[] keys ){
    }

    /**
     * redefines the fireConfigChangesUndoneEvent to notify listeners only
     * when the table and the invert colors setting have no pending changes
     **/
    public void fireConfigChangesUndoneEvent(){
        //if there are changes, we don't want to continue
        if( (table_config_dispopts.getDataChange() != null &&
             table_config_dispopts.getDataChange().size() > 0)
            || m_main.ioColorInverted != chkInvertColors.isSelected() )
            return;

        //fire the changes undone event up to the parent.
        for( int x = 0; x < m_configListeners.size(); x++ ){
            // Returns without notifying while the change list holds entries or the checkbox
            // differs from the loaded value. The copy into a final variable lets
            // the anonymous Runnable read the index. Each listener runs on its own thread, so
            // their order is not fixed.
            final int y = x;
            new Thread( new Runnable(){
                public void run(){
                    ( (ConfigListener) ( m_configListeners.elementAt( y ) ) ).onChangesUndone(
                        new EventObject( ConfigDisplay.this ) );
                }
            } ).start();
        }
    }

    private JCheckBox chkInvertColors;
    private JPanel jPanel3;
    private JScrollPane scroll_table_dispopts;
    public JNIORTable table_config_dispopts;
}
