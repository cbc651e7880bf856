package RalveTor.Configure;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * DynamicConfigPane 
 * <br/><br/>
 * <b>Use:</b><br/>
 * Modal dialog showing one labelled text field per default value.
 * <br/>
 * <b>Save</b><br/>
 * Stores the field contents and hides the dialog. Use
 * getReturnValues() to see what was put in the text fields.
 * <br/>
 * <b>Cancel</b><br/>
 * Hides the dialog; getReturnValues() then returns null.
 */
public class DynamicConfigPane extends JDialog
{
    private JPanel configPane = new JPanel(new GridBagLayout());
    private String [] returnValues;

    /**
    * Builds the dialog with a text field for each default value.
    * 
    * @param parent   The owner frame, also used for positioning
    * @param title    If provided will be title, otherwise "Config"
    * @param labels   The field labels
    * @param defaults The initial text of the fields
    */
    public DynamicConfigPane(Frame parent,
	    String title, String [] labels, String [] defaults)
    {
	// Modal, so setVisible(true) blocks the caller until Save or Cancel hides the dialog.
	super(parent,true);
	// Sized from defaults, so labels needs at least as many entries.
	JLabel [] labelA = new JLabel[defaults.length];
	JTextField [] fieldS = new JTextField[defaults.length];
	int labelwid = 0;
	int fieldwid = 0;
	// Starts as nulls. Closing the window hides a JDialog by default, so getReturnValues then
	// gives this array of nulls, not null.
	returnValues = new String[defaults.length];
	for (int ii = 0; ii < defaults.length; ii++)
	{
	    JPanel pane = new JPanel();
	    labelA[ii] = new JLabel(labels[ii]);
	    fieldS[ii] = new JTextField(defaults[ii]);

	    if (labelA[ii].getPreferredSize().width > labelwid)
		labelwid = labelA[ii].getPreferredSize().width;

	    fieldS[ii].addKeyListener(new java.awt.event.KeyListener()
	    {
		@Override
		public void keyTyped(KeyEvent e){}
		@Override
		public void keyPressed(KeyEvent e){}
		@Override
                public void keyReleased(KeyEvent e)
		{
		    // Enter in any field saves, like the Save button.
		    if (e.getKeyCode() == KeyEvent.VK_ENTER)
			saveActionPerformed(new ActionEvent(this,0, "Save"));
		}
	    });

	    fieldS[ii].setMinimumSize(new Dimension(150, 20));

	    // The 50 px pad is included in later comparisons. For example, widths 100 then 120 give
	    // 150, because 120 is not over 150.
	    if (fieldS[ii].getPreferredSize().width > fieldwid)
		fieldwid = fieldS[ii].getPreferredSize().width + 50;
	    pane.setLayout(new FlowLayout(FlowLayout.LEFT));
	    pane.add(labelA[ii]);
	    pane.add(fieldS[ii]);
	    GridBagConstraints c = new GridBagConstraints();
	    c.gridx = 0;
	    c.gridy = ii;
	    c.fill = GridBagConstraints.BOTH;
	    configPane.add(pane, c);
	}

	// Second pass gives every label the widest label width and every field the padded width,
	// capped at 300.
	for (int ii = 0; ii < defaults.length; ii++)
	{
	    labelA[ii].setPreferredSize(new Dimension(labelwid,21));
	    fieldS[ii].setPreferredSize(
		new Dimension(fieldwid > 300 ? 300 : fieldwid,21));
	}
	JPanel pane = new JPanel(new BorderLayout());
	pane.add(configPane,BorderLayout.CENTER);

	JPanel controlPane = new JPanel();
	JButton saveAction = new JButton();
	JButton cancelAction = new JButton();
	controlPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
	saveAction.setText("Save");
	saveAction.addActionListener(new java.awt.event.ActionListener()
	{
	    @Override
            public void actionPerformed(java.awt.event.ActionEvent evt)
	    {
		saveActionPerformed(evt);
	    }
	});
	controlPane.add(saveAction);

	cancelAction.setText("Cancel");
	cancelAction.addActionListener(new java.awt.event.ActionListener()
	{
	    @Override
            public void actionPerformed(java.awt.event.ActionEvent evt)
	    {
		//will return a null
		returnValues = null;
		setVisible(false);
	    }
	});
	controlPane.add(cancelAction);
	pane.add(controlPane,BorderLayout.SOUTH);
	setContentPane(pane);

	if (title == null) title = "Config";
	pack();
	setTitle(title);
	// Adds a 20 px margin in each direction after packing.
	setSize(getSize().width+20,getSize().height+20);
	setLocationRelativeTo(parent);
    }


    /**
    * saveActionPerformed
    * 
    * @param evt something was pushed
    */
    public void saveActionPerformed(ActionEvent evt)
    {
	int fieldIndex = 0;
	// Fills returnValues in row order from each row panel's JTextField. The class match is exact,
	// so subclasses are skipped.
	for (int ii2 = 0; ii2 < configPane.getComponentCount(); ii2++)
	{
	    Component p = configPane.getComponent(ii2);
	    if (p.getClass() == JPanel.class)
		for (int ii3 = 0; ii3 < ((JPanel)p).getComponentCount(); ii3++)
		{
		    if (((JPanel)p).getComponent(ii3).getClass()== JTextField.class)
			returnValues[fieldIndex++] = ((JTextField)
			    ((JPanel)p).getComponent(ii3)).getText();
		}
	}
	setVisible(false);
    }


    public String[] getReturnValues() {
	return returnValues;
    }
}
