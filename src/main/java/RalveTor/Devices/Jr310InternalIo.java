/*
 * Builds a Swing panel for one I/O channel and keeps it in step with the device registry. The
 * panel has a header strip (description label, state box, action box), a counts and usage-meter
 * row with reset buttons, and an info area. getConfig adds a subscription for the channel's keys
 * to a shared request group. onRegistryKeyReceived then applies each arriving value to labels and
 * visibility and reports the group's progress to the main window. m_state (1 on, otherwise off)
 * chooses which text in m_state_description and which of trueColor/falseColor the state box shows.
 */
package RalveTor.Devices;

import JniorProtocol.Devices.Jr310InternalInput;
import JniorProtocol.Exceptions.CommandTimeoutException;
import JniorProtocol.Exceptions.NotLoggedInException;
import JniorProtocol.Exceptions.NotYetConnectedException;
import JniorProtocol.Helpers.Debug.Debug;
import JniorProtocol.Helpers.StatusBar.StatusBarData;
import JniorProtocol.Listeners.RegistryListener;
import JniorProtocol.Registry.Registry;
import JniorProtocol.Registry.RegistryKey;
import JniorProtocol.Registry.RegistryRequest;
import JniorProtocol.Registry.RegistryRequestGroup;

import RalveTor.Jr310Main;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Base class used to display Input/Output data
 */
public abstract class Jr310InternalIo extends javax.swing.JPanel implements RegistryListener
{	
  private static final boolean 	DEBUG = false;
  /**
   * Shared default colours: green for the on state and red for the off state; invertColors copies
   * them into trueColor/falseColor, either as they are or swapped.
   */
  protected static Color 			TRUECOLOR = new Color(102,255,102);
  protected static Color 			FALSECOLOR = new Color(255,102,102);
  protected Color 						trueColor = TRUECOLOR;
	protected Color 						falseColor = FALSECOLOR;
	
  protected Jr310Main					m_main;
  protected String						m_description = "";
	/**
	 * Index 0 holds the off ("Open") text and index 1 the on ("Closed") text, so m_state can be
	 * used directly as the index.
	 */
	protected String[]					m_state_description = new String[2];
	protected short 						m_channel;
	/**
	 * Only the value 1 counts as on: invertColors shows trueColor for 1 and falseColor for
	 * anything else.
	 */
	protected int               m_state;
  /**
   * Copied from a Jr310InternalInput by setAlarm; nothing in this class reads them back.
   */
  protected int								m_count_alarm1;
	protected int								m_count_alarm2;
	/**
	 * Kept from getConfig so every received key can report progress on the same group through
	 * m_main.updateRequestStatus.
	 */
	protected RegistryRequestGroup	configRequest;
	public JButton btnClearCounter;
	public JButton btnClearHourMeter;
	protected long lastChange = -999;
	/**
	 * Chooses what the hour-meter reset clears: 0 clears the input, 1 clears the output. With the
	 * starting value -1 no device call is made, but the label is still set to "0.00".
	 */
	protected int IO = -1;
	/**
	 * Prepended to m_description whenever the description label is rewritten.
	 */
	protected String descriptionPrefix = "";
	
  /** Creates new form InternalIo */
  public Jr310InternalIo(Jr310Main main, short channel)
  {
    m_main = main;
    m_channel = channel;
    
    // Default text
    m_state_description[0] = "Open";
    m_state_description[1] = "Closed";

    // Must run before the lines below, because it creates txtDescription and both reset buttons;
    // until then they are null.
    initComponents();
    
    // For channel 3 this shows "   3 - ". setDescription and setDescriptionPrefix later overwrite
    // it with prefix plus description, so the channel number stays only if the prefix contains it.
    txtDescription.setText("   "+channel+" - ");
    
		// Pairs each reset button with its hint text; the mouse handlers later pass the hovered
		// button, as the event source, to setStatusBarText.
		m_main.m_statusBar.addStatusBarInfo(new StatusBarData(btnClearHourMeter, 
														"Click here to Reset the Usage Meter"));
		m_main.m_statusBar.addStatusBarInfo(new StatusBarData(btnClearCounter, 
														"Click here to Reset the Counter"));
    
  }
	
	/**
	 * Adds one new RegistryRequest for this channel to the caller's group, fills it with seven
	 * keys under the channel's path, and subscribes. The group is stored first so that replies can
	 * report against it.
	 */
	public void getConfig(RegistryRequestGroup configRequest) {
		
			this.configRequest = configRequest;
			
		  Registry registry = m_main.m_session.getRegistryInstance();
			RegistryRequest request = new RegistryRequest();
			configRequest.add(request);
			
			String prefix = null;
			// The path depends on the runtime subclass: an input on channel 2 gives
			// "IO/Inputs/din2/", so its description key is "IO/Inputs/din2/Desc".
			if (this instanceof Jr310Input)
				prefix = "IO/Inputs/din" + m_channel +"/";
			else if (this instanceof Jr310Output)
				prefix = "IO/Outputs/rout" + m_channel +"/";

		  request.addKey(registry.getRegKey(prefix+"Desc"));
		  request.addKey(registry.getRegKey(prefix+"ClosedDesc"));
			request.addKey(registry.getRegKey(prefix+"OpenDesc"));
		  request.addKey(registry.getRegKey(prefix+"Enabled"));
			request.addKey(registry.getRegKey(prefix+"$HourMeter"));
			request.addKey(registry.getRegKey(prefix+"ShowUsageMeter"));
			request.addKey(registry.getRegKey(prefix+"ShowControls"));
				
			// The listener is attached before the subscribe call, so this panel is already
			// registered when replies for the request arrive.
			request.addRegistryListener(this);

			// Failures are only printed; the request stays in the group either way.
			try {
				registry.subscribeRegistry(request); // subscribe
			}
			catch (CommandTimeoutException ex) {
				ex.printStackTrace();
			}
			catch (NotYetConnectedException ex) {
				ex.printStackTrace();
			}

	}
		
	/**
	 * Both reset buttons are enabled only at permission 128 or above, so 127 disables them and 128
	 * enables them.
	 */
	public void enableControls(int userPermissions) {
		
		btnClearCounter.setEnabled(userPermissions >= 128);
		btnClearHourMeter.setEnabled(userPermissions >= 128);
		
	}
    
  /**
   * Shows or hides the panel instead of enabling it
   */
	public void setEnabled(boolean enabled) {
		// Because it hides rather than disables, a registry "Enabled" value of false removes the
		// whole panel from view, and isEnabled reports visibility.
		setVisible(enabled);
	}
	
	public boolean isEnabled() {
		return isVisible();
	}
    
  public void setDescriptionPrefix(String descriptionPrefix) {
		this.descriptionPrefix = descriptionPrefix;
		txtDescription.setText(descriptionPrefix+m_description);
	}
    
  public void setDescription(String description) {
    m_description = description;
		txtDescription.setText(descriptionPrefix+m_description);
	}
    
  public String getDescription() {
    return m_description;
	}
    
  /**
   * Stores the on text and changes the visible label only if the channel is on now; otherwise the
   * new text shows on the next state change.
   */
  public void setOnText(String onText) {
    m_state_description[1] = onText; 
		if (this.m_state == 1)
			txtStateDesc.setText(onText); 
	}
    
  public void setOffText(String offText) {
    m_state_description[0] = offText; 
		if (this.m_state == 0)
			txtStateDesc.setText(offText); 
		
	}

  public String getOnText() {
    return m_state_description[1];
	}
    
  public String getOffText() {
    return m_state_description[0];
	}

  /**
   * Layout: jPanel7 is the north strip, with the description in the centre and jPanel2 (state and
   * action boxes) to the east. jPanel4 fills the centre with the counts/usage-meter group and the
   * info group side by side.
   */
  private void initComponents() {//GEN-BEGIN:initComponents
    jPanel7 = new JPanel();
    jPanel1 = new JPanel();
    txtDescription = new JLabel();
    jPanel2 = new JPanel();
    pnlState = new JPanel();
    txtStateDesc = new JLabel();
    pnlAction = new JPanel();
    jPanel4 = new JPanel();
    jPanel5 = new JPanel();
    pnlCounts = new JPanel();
    jPanel14 = new JPanel();
    txtCountDesc = new JLabel();
    txtCount = new JLabel();
    btnClearCounter = new JButton();
    pnlUsageMeter = new JPanel();
    jPanel15 = new JPanel();
    jLabel5 = new JLabel();
    txtHourMeter = new JLabel();
    btnClearHourMeter = new JButton();
    pnlInfo = new JPanel();
    jPanel10 = new JPanel();
    lblInfoHeader = new JLabel();
    pnlInfoDetails = new JPanel();

    this.setLayout(new java.awt.BorderLayout());

    this.setBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(0, 0, 0)));
    jPanel7.setLayout(new java.awt.BorderLayout());

    jPanel7.setPreferredSize(new java.awt.Dimension(195, 20));
    jPanel1.setLayout(new java.awt.BorderLayout());

    jPanel1.setBackground(new java.awt.Color(153, 204, 255));
    jPanel1.setMinimumSize(new java.awt.Dimension(50, 15));
    jPanel1.setPreferredSize(new java.awt.Dimension(150, 15));
    txtDescription.setFont(new java.awt.Font("MS Sans Serif", 1, 14));

    jPanel1.add(txtDescription, java.awt.BorderLayout.CENTER);

    jPanel7.add(jPanel1, java.awt.BorderLayout.CENTER);

    jPanel2.setLayout(new java.awt.BorderLayout());

    pnlState.setLayout(new java.awt.BorderLayout());

    // Starts red with the text "Off" until state text or colour calls replace it.
    pnlState.setBackground(new java.awt.Color(255, 102, 102));
    pnlState.setMaximumSize(new java.awt.Dimension(2147483647, 2147483647));
    pnlState.setPreferredSize(new java.awt.Dimension(75, 15));
    txtStateDesc.setFont(new java.awt.Font("MS Sans Serif", 0, 12));
    txtStateDesc.setHorizontalAlignment(SwingConstants.CENTER);
    txtStateDesc.setText("Off");
    pnlState.add(txtStateDesc, java.awt.BorderLayout.CENTER);

    jPanel2.add(pnlState, java.awt.BorderLayout.WEST);

    pnlAction.setLayout(new java.awt.BorderLayout());

    pnlAction.setBackground(new java.awt.Color(225, 225, 225));
    pnlAction.setPreferredSize(new java.awt.Dimension(75, 15));
    jPanel2.add(pnlAction, java.awt.BorderLayout.CENTER);

    jPanel7.add(jPanel2, java.awt.BorderLayout.EAST);

    this.add(jPanel7, java.awt.BorderLayout.NORTH);

    jPanel4.setLayout(new java.awt.GridLayout(1, 0));

    jPanel4.setBackground(new java.awt.Color(255, 255, 255));
    jPanel5.setLayout(new java.awt.GridLayout(1, 0));

    jPanel5.setBackground(new java.awt.Color(255, 255, 255));
    pnlCounts.setLayout(new java.awt.BorderLayout());

    pnlCounts.setOpaque(false);
    jPanel14.setLayout(new java.awt.GridLayout(2, 0));

    jPanel14.setOpaque(false);
    txtCountDesc.setFont(new java.awt.Font("MS Sans Serif", 0, 12));
    txtCountDesc.setHorizontalAlignment(SwingConstants.CENTER);
    txtCountDesc.setText("Counts");
    jPanel14.add(txtCountDesc);

    txtCount.setFont(new java.awt.Font("MS Sans Serif", 0, 12));
    txtCount.setHorizontalAlignment(SwingConstants.CENTER);
    txtCount.setText("0");
    jPanel14.add(txtCount);

    pnlCounts.add(jPanel14, java.awt.BorderLayout.CENTER);

    btnClearCounter.setBackground(new java.awt.Color(200, 200, 200));
    btnClearCounter.setFont(new java.awt.Font("MS Sans Serif", 0, 12));
    // Both reset buttons are small "R" buttons fixed to the east edge of their sections.
    btnClearCounter.setText("R");
    btnClearCounter.setMargin(new java.awt.Insets(2, 2, 2, 2));
    btnClearCounter.setPreferredSize(new java.awt.Dimension(20, 10));
    btnClearCounter.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        btnClearCounterActionPerformed(evt);
      }
    });
    
    // Hovering shows the hint registered in the constructor; leaving clears the status bar.
    btnClearCounter.addMouseListener(new java.awt.event.MouseAdapter() {
      public void mouseEntered(java.awt.event.MouseEvent evt) {
        setStatusBar(evt);
      }

      public void mouseExited(java.awt.event.MouseEvent evt) {
        clearStatusBar(evt);
      }
    });
    
    pnlCounts.add(btnClearCounter, java.awt.BorderLayout.EAST);

    jPanel5.add(pnlCounts);

    pnlUsageMeter.setLayout(new java.awt.BorderLayout());

    pnlUsageMeter.setOpaque(false);
    jPanel15.setLayout(new java.awt.GridLayout(2, 0));

    jPanel15.setOpaque(false);
    jLabel5.setFont(new java.awt.Font("MS Sans Serif", 0, 12));
    jLabel5.setHorizontalAlignment(SwingConstants.CENTER);
    jLabel5.setText("Hours");
    jPanel15.add(jLabel5);

    txtHourMeter.setFont(new java.awt.Font("MS Sans Serif", 0, 12));
    txtHourMeter.setHorizontalAlignment(SwingConstants.CENTER);
    txtHourMeter.setText("0");
    jPanel15.add(txtHourMeter);

    pnlUsageMeter.add(jPanel15, java.awt.BorderLayout.CENTER);

    btnClearHourMeter.setBackground(new java.awt.Color(200, 200, 200));
    btnClearHourMeter.setFont(new java.awt.Font("MS Sans Serif", 0, 12));
    btnClearHourMeter.setText("R");
    btnClearHourMeter.setMargin(new java.awt.Insets(2, 2, 2, 2));
    btnClearHourMeter.setPreferredSize(new java.awt.Dimension(20, 10));
    btnClearHourMeter.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        btnClearHourMeterActionPerformed(evt);
      }
    });
    
    btnClearHourMeter.addMouseListener(new java.awt.event.MouseAdapter() {
      public void mouseEntered(java.awt.event.MouseEvent evt) {
        setStatusBar(evt);
      }

      public void mouseExited(java.awt.event.MouseEvent evt) {
        clearStatusBar(evt);
      }
    });
    
    pnlUsageMeter.add(btnClearHourMeter, java.awt.BorderLayout.EAST);

    jPanel5.add(pnlUsageMeter);

    jPanel4.add(jPanel5);

    pnlInfo.setLayout(new java.awt.GridLayout(2, 0));

    pnlInfo.setBackground(new java.awt.Color(255, 255, 255));
    jPanel10.setLayout(new java.awt.BorderLayout());

    jPanel10.setOpaque(false);
    jPanel10.setPreferredSize(new java.awt.Dimension(44, 15));
    lblInfoHeader.setFont(new java.awt.Font("MS Sans Serif", 0, 12));
    lblInfoHeader.setHorizontalAlignment(SwingConstants.CENTER);
    jPanel10.add(lblInfoHeader, java.awt.BorderLayout.CENTER);

    pnlInfo.add(jPanel10);

    pnlInfoDetails.setLayout(new java.awt.GridLayout(1, 0));

    pnlInfoDetails.setOpaque(false);
    pnlInfo.add(pnlInfoDetails);

    jPanel4.add(pnlInfo);

    this.add(jPanel4, java.awt.BorderLayout.CENTER);

  }//GEN-END:initComponents
  
  private void clearStatusBar(java.awt.event.MouseEvent evt)
	{
		m_main.m_statusBar.clearStatusBarText();
	}
	
	private void setStatusBar(java.awt.event.MouseEvent evt)
	{
		m_main.m_statusBar.setStatusBarText(evt.getSource());		
	}
  
  private void btnClearHourMeterActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnClearHourMeterActionPerformed
    //get the instance of this input then clear the usage meter
    try {
      // The label is zeroed right after the device call without waiting for a registry update. If
      // either exception is thrown, setText is skipped and the old value stays.
      if (IO == 0)
        m_main.m_session.getInput(m_channel).clearUsageMeter();
      else if (IO == 1)
        m_main.m_session.getOutput(m_channel).clearUsageMeter();
        
      txtHourMeter.setText("0.00");
    } catch (NotYetConnectedException ex) {
      ex.printStackTrace();
    } catch (NotLoggedInException ex) {
      ex.printStackTrace();
    }
  }//GEN-LAST:event_btnClearHourMeterActionPerformed
  
  private void btnClearCounterActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnClearCounterActionPerformed
    //get the instance of this input then clear the counter
    try {
      // Always clears through the input object, whatever IO holds; the displayed count is not
      // reset here.
      m_main.m_session.getInput(m_channel).clearCounter();
    } catch (NotYetConnectedException ex) {
      ex.printStackTrace();
    } catch (NotLoggedInException ex) {
      ex.printStackTrace();
    }
  }//GEN-LAST:event_btnClearCounterActionPerformed
  
	
  public void setCountDescription(String description)
  {
   txtCountDesc.setText(description);
  }
  
	public void setHourMeter(String hourMeter) {
    // An empty value shows as "0.00". A null value would throw a NullPointerException at
    // compareTo.
    if (hourMeter.compareTo("") == 0)
      hourMeter = "0.00";
		
		txtHourMeter.setText(hourMeter);
		
  }
  
  
  public void setAlarm(Jr310InternalInput input)
  {
    m_count_alarm1 = input.m_countAlarm1;
    m_count_alarm2 = input.m_countAlarm2;
  }
  
  
	/**
	 * An empty text falls back to the defaults. For example, onDesc true with "" becomes "Closed",
	 * and if m_state is 1 the label shows "Closed".
	 */
	public void setStateDescription(boolean onDesc, String description) {
		if (description.equals(""))
		{
			if (onDesc)
				description = "Closed";
			else
				description = "Open";
		}
		
		if (onDesc)
			setOnText(description);
		else
			setOffText(description);
			
		// True when the updated text belongs to the current state: on text while m_state is 1, or
		// off text while m_state is anything else. Unlike setOffText, this also covers states
		// other than 0.
		if (onDesc == (m_state == 1))
				txtStateDesc.setText(description);
		
	}
				
	/**
	 * Inverted swaps the colours, so state 1 shows red. The state box is repainted at once for the
	 * current m_state.
	 */
	public void invertColors(boolean inverted) {
		
		if (inverted)
		{
			falseColor = TRUECOLOR;
			trueColor = FALSECOLOR;
		}
		else
		{
			trueColor = TRUECOLOR;
			falseColor = FALSECOLOR;
		}
		
		pnlState.setBackground(m_state == 1 ? trueColor : falseColor);
	}
	
	
  /**
   * Sets both buttons directly, without the permission threshold that enableControls applies.
   */
  public void setEnableUserControls(boolean enable) {
  
    btnClearCounter.setEnabled(enable);
    btnClearHourMeter.setEnabled(enable);
		
  }

	public void setShowControls(boolean value) {
	  
		btnClearCounter.setVisible(value);
    btnClearHourMeter.setVisible(value);
		
  }

	public boolean isShowControls() {
		// Reports true only when both buttons are visible.
		return(btnClearCounter.isVisible() && btnClearHourMeter.isVisible());
	}

	public void setShowUsageMeter(boolean value) {
		pnlUsageMeter.setVisible(value);
	}
	
	public boolean isShowUsageMeter() {
		return(pnlUsageMeter.isVisible());
	}
	
	public void onRegistryKeyReceived(RegistryKey key) {
		
		// Matching is by substring, and the order matters only in part. "/ClosedDesc" and
		// "/OpenDesc" contain "Desc" but not "/Desc", so the first test cannot catch them. indexOf
		// > 0 requires the match to come after the path prefix.
		if (key.getKey().indexOf("/Desc") > 0) {
			setDescription(key.getValue());
		}
		else if (key.getKey().indexOf("/ClosedDesc") > 0) {
			setStateDescription(true, key.getValue());
		}
		else if (key.getKey().indexOf("/OpenDesc") > 0) {
			setStateDescription(false, key.getValue());
		}
		else if (key.getKey().indexOf("/Desc") > 0) {
			setDescription(key.getValue());
		}
		else if (key.getKey().indexOf("/$HourMeter") > 0) {
			setHourMeter(key.getValue());
		}
		else if (key.getKey().indexOf("/Enabled") > 0) {
			// Any value except exactly "false", including an empty string, counts as true; the
			// same rule applies to the two branches below.
			setEnabled(!key.getValue().equals("false"));
		}
		else if (key.getKey().indexOf("/ShowControls") > 0) {
			setShowControls(!key.getValue().equals("false"));
		}
		else if (key.getKey().indexOf("/ShowUsageMeter") > 0) {
			setShowUsageMeter(!key.getValue().equals("false"));
		}
		else {
			Debug.log("Unhandled key: "+key.toString());
		}
		
		// Runs for every key, even unhandled ones, so the main window can follow how much of the
		// group has answered.
		m_main.updateRequestStatus(configRequest);
		
	}
	
	/**
	 * List replies are ignored; the method exists because RegistryListener declares it.
	 */
	public void onRegistryListReceived(String requestName, String[] keys) {
	}
	
	// Variables declaration - do not modify//GEN-BEGIN:variables
  protected JLabel txtDescription;
  protected JLabel txtCount;
  protected JLabel txtCountDesc;
  protected JLabel txtStateDesc;
  protected JPanel pnlCounts;
  protected JPanel pnlInfo;
  protected JPanel pnlInfoDetails;
  protected JLabel lblInfoHeader;
  /**
   * Its visibility is both what setShowUsageMeter changes and what isShowUsageMeter reports.
   */
  protected JPanel pnlUsageMeter;
  protected JPanel pnlAction;
  protected JPanel pnlState;
  private JPanel jPanel14;
  private JPanel jPanel5;
  /**
   * Changed only by setHourMeter and by the hour-meter reset button.
   */
  private JLabel txtHourMeter;
  private JPanel jPanel1;
  private JPanel jPanel15;
  private JPanel jPanel10;
  private JPanel jPanel4;
  private JPanel jPanel7;
  private JPanel jPanel2;
  private JLabel jLabel5;
  // End of variables declaration//GEN-END:variables
  
}
