/*
 * Builds a Swing panel with a boxed INPUTS table of four channels and a boxed OUTPUTS table of two
 * channels, placed side by side, plus setters that update the labels in it. Each channel row pairs
 * a description label with a value label. The description text is built from a per-channel prefix
 * in inPrefixes or outPrefixes and a description in inDesc or outDesc, so both setters for a
 * channel read the same arrays and either one redraws the full text. Description and input-value
 * labels are found by component name through getByName, so the names set in initComponents must
 * match the strings the setters build; output values go straight to their label fields.
 */
package RalveTor.Devices.Externals;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JLabel;

public class FourInTwoOut extends javax.swing.JPanel {

    /**
     * Prefix per input channel, indexed channel-1; null means no prefix, and every slot starts
     * null.
     */
    private String[] inPrefixes = new String[4];
    /**
     * Output-side counterparts of the input arrays, sized for the two output rows.
     */
    private String[] outPrefixes = new String[2];
    /**
     * Current description per input channel, indexed channel-1; it starts equal to the label text
     * set in initComponents, so a prefix set before any description shows e.g. "P - Channel 1".
     */
    private String[] inDesc = {"Channel 1", "Channel 2", "Channel 3", "Channel 4"};
    private String[] outDesc = {"Channel 1", "Channel 2"};
        

    public FourInTwoOut() {
        initComponents();
    }

    // Returns the first direct child of the container with the given name, or null.
    public static Component getByName(Container comp, String name) {
        // Only direct children are checked, not nested ones, which is why callers pass the inner
        // panel that holds the labels themselves; name must not be null since equals is called on
        // it.
        for(int i = 0; i < comp.getComponentCount(); i++){
            if(name.equals(comp.getComponent(i).getName())) return comp.getComponent(i);
        }
        return null;
    }

    /**
     * Replaces only the INPUTS header text; the channel rows are untouched.
     */
    public void setInDesc(String desc){
        lblInDesc.setText(desc);
    }

    /**
     * channel is 1-based (1 to 4); other values throw ArrayIndexOutOfBoundsException on the array
     * write. prefix must not be null, and an empty string becomes null so the row shows the bare
     * description. Example: prefix "A1" with description "Temp" gives "A1 - Temp"; prefix "" then
     * gives "Temp".
     */
    public void setInChannelPrefix(int channel, String prefix){
        if(prefix.equals("")) prefix = null;
        inPrefixes[channel-1] = prefix;
        
        // The name is built to match setName in initComponents, e.g. channel 3 gives
        // "lblInChannel3Desc"; if no label matches, the prefix is still stored and used by the
        // next redraw.
        JLabel chanLbl = (JLabel)getByName(pnlDescriptions, "lblInChannel" + channel + "Desc");
        if(chanLbl != null) chanLbl.setText((inPrefixes[channel-1] != null ? inPrefixes[channel-1] + " - " : "") + inDesc[channel-1]);
    }

    /**
     * Stores desc before touching the label, so a later prefix call uses it. An empty desc is
     * stored but does not redraw the row, so the label keeps its old text until setInChannelPrefix
     * rebuilds it, which then shows e.g. "A1 - ". desc must not be null.
     */
    public void setInChannelDesc(int channel, String desc){
        inDesc[channel-1] = desc;
        JLabel chanLbl = (JLabel)getByName(pnlDescriptions, "lblInChannel" + channel + "Desc");
        if(chanLbl != null && !desc.equals("")) chanLbl.setText((inPrefixes[channel-1] != null ? inPrefixes[channel-1] + " - " : "") + inDesc[channel-1]);    }

    /**
     * inputNum is 1-based and matched by label name ("lblIn" + inputNum), so a number with no
     * matching label, such as 0 or 5, is ignored rather than throwing.
     */
    public void setInValue(int inputNum, String value){
        JLabel chanLbl = (JLabel)getByName(pnlValues, "lblIn" + inputNum);
        if(chanLbl != null) chanLbl.setText(value);
    }
    

    /**
     * Replaces only the OUTPUTS header text.
     */
    public void setOutDesc(String desc){
        lblOutDesc.setText(desc);
    }

    /**
     * Same rules as setInChannelPrefix but for the two output rows: channel 1 or 2, an empty
     * prefix clears it, and the label is searched in pnlOutDescriptions as "lblOutChannel" +
     * channel + "Desc".
     */
    public void setOutChannelPrefix(int channel, String prefix){        
        if(prefix.equals("")) prefix = null;
        outPrefixes[channel-1] = prefix;

        JLabel chanLbl = (JLabel)getByName(pnlOutDescriptions, "lblOutChannel" + channel + "Desc");
        if(chanLbl != null) chanLbl.setText((outPrefixes[channel-1] != null ? outPrefixes[channel-1] + " - " : "") + outDesc[channel-1]);
    }    

    /**
     * Same rules as setInChannelDesc for output rows: the description is always stored, but an
     * empty one leaves the label text unchanged.
     */
    public void setOutChannelDesc(int channel, String desc){
        outDesc[channel-1] = desc;
        JLabel chanLbl = (JLabel)getByName(pnlOutDescriptions, "lblOutChannel" + channel + "Desc");
        if(chanLbl != null && !desc.equals("")) chanLbl.setText((outPrefixes[channel-1] != null ? outPrefixes[channel-1] + " - " : "") + outDesc[channel-1]);        
    }

    /**
     * Unlike setInValue, this writes to the label fields directly; numbers other than 1 and 2 fall
     * through the switch and change nothing.
     */
    public void setOutValue(int outputNum, String value){
        switch(outputNum){
            case 1: lblOut1.setText(value); break;
            case 2: lblOut2.setText(value); break;
        }        
    }

    /**
     * This panel's one-row GridLayout gives the inputs box (jPanel1) and outputs box (jPanel5)
     * equal width. Each box is a BorderLayout with the header on NORTH, the description column in
     * CENTER and the value column on EAST; each column is a one-column GridLayout, so rows line up
     * by position.
     */
    private void initComponents() {

        jPanel1 = new javax.swing.JPanel();
        pnlDescriptions = new javax.swing.JPanel();
        lblChannel1Desc = new javax.swing.JLabel();
        lblChannel2Desc = new javax.swing.JLabel();
        lblChannel3Desc = new javax.swing.JLabel();
        lblChannel4Desc = new javax.swing.JLabel();
        pnlValues = new javax.swing.JPanel();
        lblIn1 = new javax.swing.JLabel();
        lblIn2 = new javax.swing.JLabel();
        lblIn3 = new javax.swing.JLabel();
        lblIn4 = new javax.swing.JLabel();
        lblInDesc = new javax.swing.JLabel();
        jPanel5 = new javax.swing.JPanel();
        pnlOutDescriptions = new javax.swing.JPanel();
        jLabel10 = new javax.swing.JLabel();
        jLabel11 = new javax.swing.JLabel();
        pnlOut = new javax.swing.JPanel();
        pnlOutValues = new javax.swing.JPanel();
        lblOut1 = new javax.swing.JLabel();
        btnOut1 = new javax.swing.JButton();
        jPanel9 = new javax.swing.JPanel();
        lblOut2 = new javax.swing.JLabel();
        btnOut2 = new javax.swing.JButton();
        lblOutDesc = new javax.swing.JLabel();

        setLayout(new java.awt.GridLayout(1, 0));

        // Passing null hands minimum and preferred size back to the layout's own calculation;
        // setOpaque(false) lets the parent background show around the boxes.
        setMinimumSize(null);
        setOpaque(false);
        setPreferredSize(null);
        jPanel1.setLayout(new java.awt.BorderLayout());

        // A 1-pixel empty outer border leaves a gap between the two boxes, with a black line
        // inside it.
        jPanel1.setBorder(javax.swing.BorderFactory.createCompoundBorder(javax.swing.BorderFactory.createEmptyBorder(1, 1, 1, 1), javax.swing.BorderFactory.createLineBorder(new java.awt.Color(0, 0, 0))));
        jPanel1.setOpaque(false);
        pnlDescriptions.setLayout(new java.awt.GridLayout(0, 1));

        // Rows alternate grey (230) and white backgrounds; setOpaque(true) is needed for a JLabel
        // to paint its background at all.
        lblChannel1Desc.setBackground(new java.awt.Color(230, 230, 230));
        lblChannel1Desc.setText("Channel 1");
        lblChannel1Desc.setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 3, 1, 1));
        // This name is what setInChannelPrefix and setInChannelDesc search for; if it changes,
        // those setters find no label and do nothing.
        lblChannel1Desc.setName("lblInChannel1Desc");
        lblChannel1Desc.setOpaque(true);
        pnlDescriptions.add(lblChannel1Desc);

        lblChannel2Desc.setBackground(new java.awt.Color(255, 255, 255));
        lblChannel2Desc.setText("Channel 2");
        lblChannel2Desc.setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 3, 1, 1));
        lblChannel2Desc.setName("lblInChannel2Desc");
        lblChannel2Desc.setOpaque(true);
        pnlDescriptions.add(lblChannel2Desc);

        lblChannel3Desc.setBackground(new java.awt.Color(230, 230, 230));
        lblChannel3Desc.setText("Channel 3");
        lblChannel3Desc.setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 3, 1, 1));
        lblChannel3Desc.setName("lblInChannel3Desc");
        lblChannel3Desc.setOpaque(true);
        pnlDescriptions.add(lblChannel3Desc);

        lblChannel4Desc.setBackground(new java.awt.Color(255, 255, 255));
        lblChannel4Desc.setText("Channel 4");
        lblChannel4Desc.setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 3, 1, 1));
        lblChannel4Desc.setName("lblInChannel4Desc");
        lblChannel4Desc.setOpaque(true);
        pnlDescriptions.add(lblChannel4Desc);

        jPanel1.add(pnlDescriptions, java.awt.BorderLayout.CENTER);

        pnlValues.setLayout(new java.awt.GridLayout(0, 1));

        lblIn1.setBackground(new java.awt.Color(230, 230, 230));
        // Five spaces give the empty value label some width before any value arrives.
        lblIn1.setText("     ");
        lblIn1.setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 1, 1, 3));
        // Matched by setInValue through getByName on pnlValues.
        lblIn1.setName("lblIn1");
        lblIn1.setOpaque(true);
        pnlValues.add(lblIn1);

        lblIn2.setBackground(new java.awt.Color(255, 255, 255));
        lblIn2.setText("     ");
        lblIn2.setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 1, 1, 3));
        lblIn2.setName("lblIn2");
        lblIn2.setOpaque(true);
        pnlValues.add(lblIn2);

        lblIn3.setBackground(new java.awt.Color(230, 230, 230));
        lblIn3.setText("     ");
        lblIn3.setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 1, 1, 3));
        lblIn3.setName("lblIn3");
        lblIn3.setOpaque(true);
        pnlValues.add(lblIn3);

        lblIn4.setBackground(new java.awt.Color(255, 255, 255));
        lblIn4.setText("     ");
        lblIn4.setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 1, 1, 3));
        lblIn4.setName("lblIn4");
        lblIn4.setOpaque(true);
        pnlValues.add(lblIn4);

        jPanel1.add(pnlValues, java.awt.BorderLayout.EAST);

        lblInDesc.setBackground(new java.awt.Color(255, 204, 102));
        lblInDesc.setFont(new java.awt.Font("SansSerif", java.awt.Font.BOLD, 14));
        lblInDesc.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        lblInDesc.setText("INPUTS");
        lblInDesc.setOpaque(true);
        jPanel1.add(lblInDesc, java.awt.BorderLayout.NORTH);

        add(jPanel1);

        jPanel5.setLayout(new java.awt.BorderLayout());

        jPanel5.setBorder(javax.swing.BorderFactory.createCompoundBorder(javax.swing.BorderFactory.createEmptyBorder(1, 1, 1, 1), javax.swing.BorderFactory.createLineBorder(new java.awt.Color(0, 0, 0))));
        jPanel5.setOpaque(false);
        pnlOutDescriptions.setLayout(new java.awt.GridLayout(0, 1));

        jLabel10.setBackground(new java.awt.Color(230, 230, 230));
        jLabel10.setText("Channel 1");
        jLabel10.setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 3, 1, 1));
        jLabel10.setName("lblOutChannel1Desc");
        jLabel10.setOpaque(true);
        pnlOutDescriptions.add(jLabel10);

        jLabel11.setBackground(new java.awt.Color(255, 255, 255));
        jLabel11.setText("Channel 2");
        jLabel11.setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 3, 1, 1));
        jLabel11.setName("lblOutChannel2Desc");
        jLabel11.setOpaque(true);
        pnlOutDescriptions.add(jLabel11);

        jPanel5.add(pnlOutDescriptions, java.awt.BorderLayout.CENTER);

        pnlOut.setLayout(new java.awt.GridLayout(0, 1));

        // Each output row is its own BorderLayout panel so the value label stretches in CENTER
        // while its Set button keeps its width on EAST.
        pnlOutValues.setLayout(new java.awt.BorderLayout());

        lblOut1.setBackground(new java.awt.Color(230, 230, 230));
        lblOut1.setText("     ");
        lblOut1.setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 1, 1, 3));
        lblOut1.setName("lblOut1");
        lblOut1.setOpaque(true);
        pnlOutValues.add(lblOut1, java.awt.BorderLayout.CENTER);

        // Only the text is set; this class attaches no action listener to the button.
        btnOut1.setText("Set");
        pnlOutValues.add(btnOut1, java.awt.BorderLayout.EAST);

        pnlOut.add(pnlOutValues);

        jPanel9.setLayout(new java.awt.BorderLayout());

        lblOut2.setBackground(new java.awt.Color(255, 255, 255));
        lblOut2.setText("     ");
        lblOut2.setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 1, 1, 3));
        lblOut2.setName("lblOut2");
        lblOut2.setOpaque(true);
        jPanel9.add(lblOut2, java.awt.BorderLayout.CENTER);

        btnOut2.setText("Set");
        jPanel9.add(btnOut2, java.awt.BorderLayout.EAST);

        pnlOut.add(jPanel9);

        jPanel5.add(pnlOut, java.awt.BorderLayout.EAST);

        lblOutDesc.setBackground(new java.awt.Color(255, 204, 102));
        lblOutDesc.setFont(new java.awt.Font("SansSerif", java.awt.Font.BOLD, 14));
        lblOutDesc.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        lblOutDesc.setText("OUTPUTS");
        lblOutDesc.setOpaque(true);
        jPanel5.add(lblOutDesc, java.awt.BorderLayout.NORTH);

        add(jPanel5);

    }
   

    /**
     * Buttons are public so code outside this panel can attach handlers; the labels stay private
     * and change only through the setters.
     */
    public javax.swing.JButton btnOut1;
    public javax.swing.JButton btnOut2;
    private javax.swing.JLabel jLabel10;
    private javax.swing.JLabel jLabel11;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel5;
    private javax.swing.JPanel jPanel9;
    private javax.swing.JLabel lblChannel1Desc;
    private javax.swing.JLabel lblChannel2Desc;
    private javax.swing.JLabel lblChannel3Desc;
    private javax.swing.JLabel lblChannel4Desc;
    private javax.swing.JLabel lblIn1;
    private javax.swing.JLabel lblIn2;
    private javax.swing.JLabel lblIn3;
    private javax.swing.JLabel lblIn4;
    private javax.swing.JLabel lblInDesc;
    private javax.swing.JLabel lblOut1;
    private javax.swing.JLabel lblOut2;
    private javax.swing.JLabel lblOutDesc;
    private javax.swing.JPanel pnlDescriptions;
    private javax.swing.JPanel pnlOut;
    private javax.swing.JPanel pnlOutDescriptions;
    private javax.swing.JPanel pnlOutValues;
    private javax.swing.JPanel pnlValues;
    
}
