/*
 * Dialog that asks for an IP address and a port number, with Connect and Cancel buttons. Both
 * buttons and the window's close box go through windowAction, which records RET_LOGIN or
 * RET_CANCEL and then hides and disposes the dialog. A caller may prefill the port with setPort,
 * show the dialog, and afterwards read getResult, getHost and getPort. main shows the dialog on
 * its own and exits the JVM once it closes.
 */
package RalveTor;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class ConnectionInfoDlg extends JDialog
{
	private String CMD_CANCEL = "cmd.cancel";
	private String CMD_HELP   = "cmd.help";
    private String CMD_LOGIN  = "cmd.login";
	
	public static final int RET_CANCEL = 0;
    public static final int RET_LOGIN = 1;
	
	/**
	 * Starts as RET_CANCEL, so a dialog closed without a recognised command reports cancel.
	 */
	private int result = RET_CANCEL;

	/** Field holding text for IP address */
	private JTextField ipAddressField = null;
	private JTextField portField = null;

	private JButton connectButton = null;

	private static final Object sharedFrameKey = ConnectionInfoDlg.class;

	public ConnectionInfoDlg( Frame parent, boolean modal )
	{
		super( parent, modal );
		initComponents();
		pack();
	}

	public ConnectionInfoDlg( Dialog parent, boolean modal )
	{
		super( parent, modal );
		initComponents();
		pack();
	}
	
	/**
	 * @return result of modal dialog.
	 */
	public int getResult()
	{
		return result;
	}

	/**
	 * @return the host
	 */
	public String getHost()
	{
		return ipAddressField.getText();
	}
	
	public void setPort( int port )
	{
		portField.setText( String.valueOf( port ) );
	}

	/**
	 * @return the port
	 */
	public String getPort()
	{
		// Returns the raw field text without checking it, so it may be empty or non-numeric, and
		// the caller must parse it.
		return portField.getText();
	}

	/**
	 * Calls getLocationOnScreen on the parent, which throws IllegalComponentStateException unless
	 * the parent is showing. Call this only after the parent is visible and after pack has sized
	 * the dialog.
	 */
	public void centerParent()
	{
		// The parent of our dialog
		Container  parent = getParent();

		// Where does the parent frame appear?
		Point basePosition = parent.getLocationOnScreen();

		// How much space does our parent have?  (E.g., user may have dragged a big frame,
		// or capped it with a small one)
		Dimension baseSize = parent.getSize();

		// How much space do we want for ourself?
		Dimension dialogSize = getSize();

		// If our parent is bigger than we want to be, center our dialog over its screen space.
		// Otherwise, just cap us at the top-left corner

		int targetX;		
		// Example: a parent at x=100 that is 400 wide and a dialog 150 wide give targetX = 100 +
		// (400-150)/2 = 225. A parent no wider than the dialog aligns the two left edges.
		if (baseSize.width > dialogSize.width)
			targetX = basePosition.x + (( baseSize.width - dialogSize.width )/2);
		else
			targetX = basePosition.x;

		int targetY;
		if (baseSize.height > dialogSize.height)
			targetY = basePosition.y + (( baseSize.height - dialogSize.height )/2);
		else
			targetY = basePosition.y;

		// Ask Java to relocate the dialog
		setLocation( targetX, targetY );

		// Make the dialog topmost on the screen
		requestFocus();
	}

	/**
	 * Setup GUI components.
	 */
	private void initComponents() 
	{
		Container base = getContentPane();
		base.setLayout( new GridBagLayout() );
		setTitle( "Connection Info" );
		
		// Closing the window passes the CMD_CANCEL string rather than an event. windowAction
		// matches it through toString, so the close box counts as Cancel.
		addWindowListener( new WindowAdapter()
		{
			public void windowClosing( WindowEvent e )
			{
				windowAction( CMD_CANCEL );
			}
		} );
		
		// 1. Add IP address label and text field
		ipAddressField = new JTextField();
		JLabel ipAddressLabel = new JLabel();
		ipAddressLabel.setDisplayedMnemonic( 'U' );
		ipAddressLabel.setLabelFor( ipAddressField );
		ipAddressLabel.setText( "IP Address" );
		GridBagConstraints ipAddressLabelStyle = new GridBagConstraints();
		ipAddressLabelStyle.anchor = ipAddressLabelStyle.WEST;
		ipAddressLabelStyle.insets  = new Insets( 12, 12, 0, 0 );
		base.add( ipAddressLabel, ipAddressLabelStyle );

		ipAddressField.setToolTipText( "Enter IP Address Here" );
		ipAddressField.setPreferredSize( new Dimension( 150, 19 ) );
		GridBagConstraints ipAddressFieldStyle = new GridBagConstraints();
		ipAddressFieldStyle.gridx = 1;
		ipAddressFieldStyle.fill = ipAddressFieldStyle.HORIZONTAL;
		// GridBagLayout splits extra width by the largest weight in each column: column 0 gets 1.0
		// from the port label and column 1 gets 2.0. Column 1 therefore takes two thirds of any
		// added width.
		ipAddressFieldStyle.weightx = 2.0;
		ipAddressFieldStyle.insets  = new Insets( 12, 7, 0, 11 );
		base.add( ipAddressField, ipAddressFieldStyle );

		// 2. Add port label and field
		portField = new JTextField();
		JLabel portLabel = new JLabel();
		portLabel.setDisplayedMnemonic( 'P' );
		portLabel.setText( "Port Number" );
		portLabel.setLabelFor( portField );
		GridBagConstraints portLabelStyle = new GridBagConstraints();
		portLabelStyle.gridy = 1;
		portLabelStyle.anchor = portLabelStyle.WEST;
		portLabelStyle.weightx = 1.0d;
		portLabelStyle.insets  = new Insets( 11, 12, 0, 0 );
		base.add( portLabel, portLabelStyle );
				
		portField.setToolTipText( "Enter Protocol Port Here" );
		portField.setPreferredSize( new Dimension( 150, 19 ) );
		GridBagConstraints portFieldStyle = new GridBagConstraints();
		portFieldStyle.gridx = 1;
		portFieldStyle.gridy = 1;
		portFieldStyle.fill = portFieldStyle.HORIZONTAL;
		portFieldStyle.weightx = 1.0d; // Stretch horizontally
		portFieldStyle.insets  = new Insets( 11, 7, 0, 11 );
		base.add( portField, portFieldStyle );

		// 3. Add button panel
		JPanel buttonPanel = createButtonPanel();

		GridBagConstraints panelStyle = new GridBagConstraints();
		panelStyle.gridy = 2;
		panelStyle.anchor = panelStyle.EAST;
		// The button panel spans both columns and is anchored east, so the buttons sit at the
		// right edge under the fields.
		panelStyle.gridwidth = 2;
		panelStyle.insets  = new Insets( 17, 12, 11, 11);
		base.add( buttonPanel, panelStyle );
		
		// Pressing Enter in either field triggers Connect, which ends up in windowAction with
		// CMD_LOGIN.
		getRootPane().setDefaultButton( connectButton );
	}

	private JPanel createButtonPanel()
	{
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout( new BoxLayout( buttonPanel, BoxLayout.X_AXIS ) );

		connectButton = new JButton();
		connectButton.setText("Connect");
		connectButton.setToolTipText( "Click to Connect" );
		// windowAction compares this action command against CMD_LOGIN to set RET_LOGIN.
		connectButton.setActionCommand( CMD_LOGIN );
		connectButton.addActionListener( new ActionListener()
		{
			public void actionPerformed( ActionEvent e )
			{
				windowAction( e );
			}
		} );

		buttonPanel.add( connectButton );
		buttonPanel.add( Box.createRigidArea(new Dimension(5, 0 ) ) );

		JButton cancelButton = new JButton();
		cancelButton.setActionCommand( CMD_CANCEL );
		cancelButton.setText( "Cancel" );
		cancelButton.addActionListener( new ActionListener()
		{
			public void actionPerformed( ActionEvent e )
			{
				windowAction( e );
			}
		} );

		buttonPanel.add( cancelButton );
		buttonPanel.add( Box.createRigidArea( new Dimension(5, 0 ) ) );

		// Both buttons are collected only so they can be given one common size. The vector is
		// emptied once that is done.
		Vector<JComponent> buttons = new Vector<JComponent>(2);
		buttons.add( connectButton );
		buttons.add( cancelButton );
		equalizeComponentSizes( buttons );
		buttons.removeAllElements();

		return buttonPanel;
	}
	
	/**
	 * Example: Connect prefers 85x25 and Cancel 75x25, so both get 85x25. Each component receives
	 * its own clone of the Dimension. Setting the maximum size as well keeps BoxLayout from
	 * stretching either button past the shared size.
	 */
	private void equalizeComponentSizes( List components )
	{
		// Getting the maximum preferred size
		Dimension preferredSize = new Dimension(0, 0);
		Dimension size = null;
 
		for ( int i = 0; i < components.size(); i++ )
		{
			size = ((JComponent) components.get( i )).getPreferredSize(); 
			preferredSize.width = (int) Math.max( preferredSize.width,
			size.getWidth() );
			preferredSize.height = (int) Math.max(preferredSize.height,
			size.getHeight());
		}
	
		// Setting sizes to maximum
		for ( int i = 0; i < components.size(); i++ )
		{
			JComponent component = (JComponent) components.get( i );
			component.setPreferredSize((Dimension) preferredSize.clone() );
			component.setMaximumSize((Dimension) preferredSize.clone() );
		}  
	}
	
	/**
	 * Accepts an ActionEvent or a command string. A null argument or an unknown command leaves
	 * result unchanged, but the dialog is still hidden and disposed.
	 */
	private void windowAction( Object e )
	{
		String cmd = null;
		if ( e != null )
		{
			if ( e instanceof ActionEvent )
			{
				cmd = ( (ActionEvent) e ).getActionCommand();
			} 
			else
			{
				cmd = e.toString();
			}
		}

		if ( cmd != null )
		{
			if ( cmd.equals( CMD_CANCEL ) )
			{
				result = RET_CANCEL;
			}
			else if ( cmd.equals( CMD_LOGIN ) )
			{
				result = RET_LOGIN;
			}
		}
		// Hiding a modal dialog returns control to the caller blocked in setVisible(true), which
		// can then read getResult.
		setVisible( false );
		dispose();
	}

	/**
	 * The parent frame is packed but never shown, and the dialog is modal. Disposing the dialog
	 * fires windowClosed and the close box fires windowClosing, and both end the JVM.
	 */
	public static void main( String[] args )
	{
		JFrame parent = new JFrame()
		{
			public Dimension getPreferredSize()
			{
				return new Dimension( 200, 100 );
			}
		};

		parent.setTitle( "Debugging frame" );
		parent.setDefaultCloseOperation( JFrame.EXIT_ON_CLOSE );
		parent.pack();
		parent.setVisible( false );

		JDialog dlg = new ConnectionInfoDlg( parent, true );
		dlg.addWindowListener( new WindowAdapter()
		{
			public void windowClosing( WindowEvent e )
			{
				System.exit( 0 );
			}
			
			public void windowClosed( WindowEvent e )
			{
				System.exit( 0 );
			}	
		} );
		dlg.pack();
		dlg.setVisible( true );
	}	
}
