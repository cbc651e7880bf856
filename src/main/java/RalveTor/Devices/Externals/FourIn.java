/*
 * Builds a fixed four-channel input table: a titled header above a striped column of channel
 * descriptions, with a matching column of values at its right edge. The setters find a row's label
 * by the component name "lblInChannelNDesc" or "lblInN" for channel N from 1 to 4, so the names
 * given in initComponents are what connect each channel number to its label. Prefixes and
 * descriptions are kept in arrays so either one can change and the label is rebuilt as "prefix -
 * description". Values are plain strings placed into the value labels unchanged.
 */
package RalveTor.Devices.Externals;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class FourIn
    extends JPanel
{
    /**
     * Index channel-1; null means no prefix and no " - " separator.
     */
    private String[] inPrefixes;
    /**
     * Index channel-1; starts with the same texts as the labels so a prefix set first still shows
     * "Channel N".
     */
    private String[] inDesc;
    private JPanel jPanel1;
    private JLabel lblIn1;
    private JLabel lblIn2;
    private JLabel lblIn3;
    private JLabel lblIn4;
    private JLabel lblInChannel1Desc;
    private JLabel lblInChannel2Desc;
    private JLabel lblInChannel3Desc;
    private JLabel lblInChannel4Desc;
    private JLabel lblInDesc;
    private JPanel pnlDescriptions;
    /**
     * Public, unlike the other panels, so outside code can reach the title bar.
     */
    public JPanel pnlTitle;
    private JPanel pnlValues;

    public FourIn()
    {
        this.inPrefixes = new String[4];
        this.inDesc     = new String[] {"Channel 1", "Channel 2", "Channel 3", "Channel 4"};

        initComponents();
    }

    /**
     * Searches only the direct children of c and returns the first whose name equals name, or
     * null; nested containers are not searched, and a null name throws.
     */
    public static Component getByName(Container c, String name)
    {
        for(int i = 0; i < c.getComponentCount(); i++)
        {
            if(name.equals(c.getComponent(i).getName()))
                return c.getComponent(i);
        }
        return null;
    }

    public void setInDesc(String desc)
    {
        this.lblInDesc.setText(desc);
    }

    public void setInChannelPrefix(int channel, String prefix)
    {
        // An empty prefix is stored as null so the label shows no separator; a null prefix throws
        // NullPointerException here.
        if(prefix.equals(""))
            prefix = null;
        // Channel must be 1 to 4, as 0 or 5 falls outside the array and throws.
        this.inPrefixes[channel-1] = prefix;
        JLabel descLabel = (JLabel)getByName
                           (
                               this.pnlDescriptions,
                               "lblInChannel" +
                               channel +
                               "Desc"
                           );
        // With prefix "A" on channel 2 and its default description the label reads "A - Channel
        // 2"; an empty prefix gives "Channel 2".
        if(descLabel!=null)
            descLabel.setText
            (
                (
                    this.inPrefixes[channel-1] != null ?
                    this.inPrefixes[channel-1] + " - " :
                    ""
                ) + this.inDesc[channel-1]
            );
    }

    public void setInChannelDesc(int channel, String desc)
    {
        // An empty description is still stored, so a later setInChannelPrefix on the same channel
        // shows only "prefix - " or a blank label.
        this.inDesc[channel-1] = desc;
        JLabel descLabel = (JLabel)getByName
                           (
                               this.pnlDescriptions,
                               "lblInChannel" +
                               channel +
                               "Desc"
                           );

        // The label is left unchanged for an empty description, keeping its previous text on
        // screen.
        if(descLabel!=null && !desc.equals(""))
            descLabel.setText
            (
                (
                    this.inPrefixes[channel-1] != null ?
                    this.inPrefixes[channel-1] + " - " :
                    ""
                ) + this.inDesc[channel-1]
            );
    }

    public void setInValue(int channel, String value)
    {
        // A channel outside 1 to 4 finds no label and is ignored rather than throwing.
        JLabel valueLabel = (JLabel)getByName
                            (
                                this.pnlValues,
                                "lblIn" +
                                channel
                            );

        if(valueLabel!=null)
            valueLabel.setText(value);
    }

    private void initComponents()
    {
        this.jPanel1 = new JPanel();
        this.pnlTitle = new JPanel();
        this.lblInDesc = new JLabel();
        this.pnlDescriptions = new JPanel();
        this.lblInChannel1Desc = new JLabel();
        this.lblInChannel2Desc = new JLabel();
        this.lblInChannel3Desc = new JLabel();
        this.lblInChannel4Desc = new JLabel();
        this.pnlValues = new JPanel();
        this.lblIn1 = new JLabel();
        this.lblIn2 = new JLabel();
        this.lblIn3 = new JLabel();
        this.lblIn4 = new JLabel();

        setOpaque(false);
        // One row with as many columns as children, so jPanel1 fills the whole panel.
        setLayout(new GridLayout(1,0));

        this.jPanel1.setOpaque(false);
        this.jPanel1.setLayout(new BorderLayout());

        // Title and descriptions go north and center of jPanel1 and the values east, so the values
        // column keeps its preferred width and the descriptions take the rest.
        this.pnlTitle.setBackground(new Color(255,204,102));
        this.pnlTitle.setLayout(new BorderLayout());

        this.lblInDesc.setFont(new Font("SansSerif", Font.BOLD, 14));
        this.lblInDesc.setText("INPUTS");
        this.pnlTitle.add(this.lblInDesc, BorderLayout.CENTER);

        this.jPanel1.add(this.pnlTitle, BorderLayout.NORTH);

        this.pnlDescriptions.setLayout(new GridLayout(0,1));

        // Rows alternate grey and white, and the values column repeats the same order so each
        // value lines up in colour with its description.
        this.lblInChannel1Desc.setBackground(new Color(230,230,230));
        this.lblInChannel1Desc.setText("Channel 1");
        this.lblInChannel1Desc.setBorder
        (
            BorderFactory.createEmptyBorder(1, 3, 1, 1)
        );
        // This name is the key that setInChannelPrefix and setInChannelDesc build for channel 1;
        // renaming it breaks those lookups.
        this.lblInChannel1Desc.setName("lblInChannel1Desc");
        // Opaque is needed for the background colour to be painted behind a JLabel.
        this.lblInChannel1Desc.setOpaque(true);
        this.pnlDescriptions.add(this.lblInChannel1Desc);

        this.lblInChannel2Desc.setBackground(new Color(255,255,255));
        this.lblInChannel2Desc.setText("Channel 2");
        this.lblInChannel2Desc.setBorder
        (
            BorderFactory.createEmptyBorder(1, 3, 1, 1)
        );
        this.lblInChannel2Desc.setName("lblInChannel2Desc");
        this.lblInChannel2Desc.setOpaque(true);
        this.pnlDescriptions.add(this.lblInChannel2Desc);

        this.lblInChannel3Desc.setBackground(new Color(230,230,230));
        this.lblInChannel3Desc.setText("Channel 3");
        this.lblInChannel3Desc.setBorder
        (
            BorderFactory.createEmptyBorder(1, 3, 1, 1)
        );
        this.lblInChannel3Desc.setName("lblInChannel3Desc");
        this.lblInChannel3Desc.setOpaque(true);
        this.pnlDescriptions.add(this.lblInChannel3Desc);

        this.lblInChannel4Desc.setBackground(new Color(255,255,255));
        this.lblInChannel4Desc.setText("Channel 4");
        this.lblInChannel4Desc.setBorder
        (
            BorderFactory.createEmptyBorder(1, 3, 1, 1)
        );
        this.lblInChannel4Desc.setName("lblInChannel4Desc");
        this.lblInChannel4Desc.setOpaque(true);
        this.pnlDescriptions.add(this.lblInChannel4Desc);

        this.jPanel1.add(this.pnlDescriptions, BorderLayout.CENTER);

        this.pnlValues.setLayout(new GridLayout(0,1));

        this.lblIn1.setBackground(new Color(230,230,230));
        // Five spaces give the empty value label some width before any value arrives.
        this.lblIn1.setText("     ");
        this.lblIn1.setBorder
        (
            BorderFactory.createEmptyBorder(1, 1, 1, 3)
        );
        // Matches the "lblIn" + channel name built in setInValue.
        this.lblIn1.setName("lblIn1");
        this.lblIn1.setOpaque(true);
        this.pnlValues.add(this.lblIn1);

        this.lblIn2.setBackground(new Color(255,255,255));
        this.lblIn2.setText("     ");
        this.lblIn2.setBorder
        (
            BorderFactory.createEmptyBorder(1, 1, 1, 3)
        );
        this.lblIn2.setName("lblIn2");
        this.lblIn2.setOpaque(true);
        this.pnlValues.add(lblIn2);

        this.lblIn3.setBackground(new Color(230,230,230));
        this.lblIn3.setText("     ");
        this.lblIn3.setBorder
        (
            BorderFactory.createEmptyBorder(1, 1, 1, 3)
        );
        this.lblIn3.setName("lblIn3");
        this.lblIn3.setOpaque(true);
        this.pnlValues.add(lblIn3);

        this.lblIn4.setBackground(new Color(255,255,255));
        this.lblIn4.setText("     ");
        this.lblIn4.setBorder
        (
            BorderFactory.createEmptyBorder(1, 1, 1, 3)
        );
        this.lblIn4.setName("lblIn4");
        this.lblIn4.setOpaque(true);
        this.pnlValues.add(lblIn4);

        this.jPanel1.add(this.pnlValues, BorderLayout.EAST);

        add(this.jPanel1);
    }
}
