/*
 * Builds a Swing panel holding one boxed OUTPUTS table of four rows, each a description label
 * beside a value label and a Set button, with setters for the header, the row descriptions and the
 * values of rows 1 to 3. Row description text is built from outPrefixes and outDesc, indexed
 * channel-1, so setOutChannelPrefix and setOutChannelDesc share state and either one redraws the
 * full text. Description labels are found by component name through getByName, while values go
 * straight to the label fields. The constructor runs initComponents, which creates every component
 * the setters use.
 */
package RalveTor.Devices.Externals;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JLabel;

public class ThreeOut extends javax.swing.JPanel {

    /**
     * Prefix and description for each of the three channels, indexed channel-1; a null prefix
     * means none, and descriptions start at the same text the labels are given.
     */
    private String[] outPrefixes = new String[3];    
    private String[] outDesc = {"Channel 1", "Channel 2", "Channel 3"};
        

    public ThreeOut() {
        initComponents();
    }

    // Returns the first direct child of the container with the given name, or null.
    public static Component getByName(Container comp, String name) {
        // Only direct children are scanned, in the order they were added, so the first component
        // carrying the name wins; name must not be null.
        for(int i = 0; i < comp.getComponentCount(); i++){
            if(name.equals(comp.getComponent(i).getName())) return comp.getComponent(i);
        }
        return null;
    }

    public void setOutDesc(String desc){
        lblOutDesc.setText(desc);
    }

    /**
     * channel is 1 to 3; anything else throws on the array index. prefix must not be null, and an
     * empty one is stored as null. Example: prefix "K2" with description "Pump" shows "K2 - Pump";
     * a later "" shows "Pump".
     */
    public void setOutChannelPrefix(int channel, String prefix){        
        if(prefix.equals("")) prefix = null;
        outPrefixes[channel-1] = prefix;

        JLabel chanLbl = (JLabel)getByName(pnlOutDescriptions, "lblOutChannel" + channel + "Desc");
        if(chanLbl != null) chanLbl.setText((outPrefixes[channel-1] != null ? outPrefixes[channel-1] + " - " : "") + outDesc[channel-1]);
    }    

    /**
     * The description is stored even when empty, but then the label is not redrawn and keeps its
     * previous text until the next prefix call rebuilds it.
     */
    public void setOutChannelDesc(int channel, String desc){
        outDesc[channel-1] = desc;
        JLabel chanLbl = (JLabel)getByName(pnlOutDescriptions, "lblOutChannel" + channel + "Desc");
        if(chanLbl != null && !desc.equals("")) chanLbl.setText((outPrefixes[channel-1] != null ? outPrefixes[channel-1] + " - " : "") + outDesc[channel-1]);        
    }

    /**
     * Only outputs 1 to 3 are handled; any other number falls through the switch and changes
     * nothing.
     */
    public void setOutValue(int outputNum, String value){
        switch(outputNum){
            case 1: lblOut1.setText(value); break;
            case 2: lblOut2.setText(value); break;
            case 3: lblOut3.setText(value); break;
        }
    }   


    /**
     * This panel's one-row GridLayout holds jPanel5, whose BorderLayout puts the header on NORTH,
     * the description column in CENTER and the value-and-button column on EAST; both columns are
     * one-column GridLayouts with four rows, so rows pair by position.
     */
    private void initComponents() {

        jLabel12 = new javax.swing.JLabel();
        jPanel5 = new javax.swing.JPanel();
        pnlOutDescriptions = new javax.swing.JPanel();
        jLabel10 = new javax.swing.JLabel();
        jLabel11 = new javax.swing.JLabel();
        jLabel13 = new javax.swing.JLabel();
        jLabel14 = new javax.swing.JLabel();
        pnlOut = new javax.swing.JPanel();
        pnlOutValues1 = new javax.swing.JPanel();
        btnOut1 = new javax.swing.JButton();
        lblOut1 = new javax.swing.JLabel();
        jPanel9 = new javax.swing.JPanel();
        lblOut2 = new javax.swing.JLabel();
        btnOut2 = new javax.swing.JButton();
        pnlOutValues = new javax.swing.JPanel();
        btnOut3 = new javax.swing.JButton();
        lblOut3 = new javax.swing.JLabel();
        jPanel10 = new javax.swing.JPanel();
        lblOut4 = new javax.swing.JLabel();
        btnSetBlock = new javax.swing.JButton();
        lblOutDesc = new javax.swing.JLabel();

        jLabel12.setBackground(new java.awt.Color(230, 230, 230));
        jLabel12.setText("Channel 1");
        jLabel12.setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 3, 1, 1));
        jLabel12.setName("lblOutChannel1Desc"); // NOI18N
        jLabel12.setOpaque(true);

        // Not opaque, so the parent background shows around the bordered box.
        setOpaque(false);
        setLayout(new java.awt.GridLayout(1, 0));

        // A 1-pixel empty margin outside a black line border frames the box.
        jPanel5.setBorder(javax.swing.BorderFactory.createCompoundBorder(javax.swing.BorderFactory.createEmptyBorder(1, 1, 1, 1), javax.swing.BorderFactory.createLineBorder(new java.awt.Color(0, 0, 0))));
        jPanel5.setOpaque(false);
        jPanel5.setLayout(new java.awt.BorderLayout());

        pnlOutDescriptions.setLayout(new java.awt.GridLayout(0, 1));

        // Row backgrounds alternate grey (230) and white; setOpaque(true) is required for a JLabel
        // to paint them.
        jLabel10.setBackground(new java.awt.Color(230, 230, 230));
        jLabel10.setText("Channel 1");
        jLabel10.setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 3, 1, 1));
        // Names in this form are what setOutChannelPrefix and setOutChannelDesc build and search
        // for in pnlOutDescriptions.
        jLabel10.setName("lblOutChannel1Desc"); // NOI18N
        jLabel10.setOpaque(true);
        pnlOutDescriptions.add(jLabel10);

        jLabel11.setBackground(new java.awt.Color(255, 255, 255));
        jLabel11.setText("Channel 2");
        jLabel11.setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 3, 1, 1));
        jLabel11.setName("lblOutChannel2Desc"); // NOI18N
        jLabel11.setOpaque(true);
        pnlOutDescriptions.add(jLabel11);

        jLabel13.setBackground(new java.awt.Color(230, 230, 230));
        jLabel13.setText("Channel 3");
        jLabel13.setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 3, 1, 1));
        jLabel13.setName("lblOutChannel3Desc"); // NOI18N
        jLabel13.setOpaque(true);
        pnlOutDescriptions.add(jLabel13);

        jLabel14.setBackground(new java.awt.Color(255, 255, 255));
        // The fourth row's text is fixed here; the description and prefix arrays have length
        // three, so channel 4 passed to those setters throws instead of reaching this row.
        jLabel14.setText("Set Block");
        jLabel14.setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 3, 1, 1));
        jLabel14.setName("lblOutChannel2Desc"); // NOI18N
        jLabel14.setOpaque(true);
        pnlOutDescriptions.add(jLabel14);

        jPanel5.add(pnlOutDescriptions, java.awt.BorderLayout.CENTER);

        pnlOut.setLayout(new java.awt.GridLayout(0, 1));

        // Each value row is a BorderLayout panel: the label stretches in CENTER and the Set button
        // keeps its own width on EAST.
        pnlOutValues1.setLayout(new java.awt.BorderLayout());

        btnOut1.setText("Set");
        pnlOutValues1.add(btnOut1, java.awt.BorderLayout.EAST);

        lblOut1.setBackground(new java.awt.Color(230, 230, 230));
        // Five spaces give the empty value label width before a value is set.
        lblOut1.setText("     ");
        lblOut1.setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 1, 1, 3));
        lblOut1.setName("lblOut1"); // NOI18N
        lblOut1.setOpaque(true);
        pnlOutValues1.add(lblOut1, java.awt.BorderLayout.CENTER);

        pnlOut.add(pnlOutValues1);

        jPanel9.setLayout(new java.awt.BorderLayout());

        lblOut2.setBackground(new java.awt.Color(255, 255, 255));
        lblOut2.setText("     ");
        lblOut2.setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 1, 1, 3));
        lblOut2.setName("lblOut2"); // NOI18N
        lblOut2.setOpaque(true);
        jPanel9.add(lblOut2, java.awt.BorderLayout.CENTER);

        btnOut2.setText("Set");
        jPanel9.add(btnOut2, java.awt.BorderLayout.EAST);

        pnlOut.add(jPanel9);

        pnlOutValues.setLayout(new java.awt.BorderLayout());

        btnOut3.setText("Set");
        pnlOutValues.add(btnOut3, java.awt.BorderLayout.EAST);

        lblOut3.setBackground(new java.awt.Color(230, 230, 230));
        lblOut3.setText("     ");
        lblOut3.setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 1, 1, 3));
        lblOut3.setName("lblOut1"); // NOI18N
        lblOut3.setOpaque(true);
        pnlOutValues.add(lblOut3, java.awt.BorderLayout.CENTER);

        pnlOut.add(pnlOutValues);

        jPanel10.setLayout(new java.awt.BorderLayout());

        lblOut4.setBackground(new java.awt.Color(255, 255, 255));
        lblOut4.setText("     ");
        lblOut4.setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 1, 1, 3));
        lblOut4.setName("lblOut2"); // NOI18N
        lblOut4.setOpaque(true);
        jPanel10.add(lblOut4, java.awt.BorderLayout.CENTER);

        // As with the other Set buttons, no handler is attached in this class.
        btnSetBlock.setText("Set");
        jPanel10.add(btnSetBlock, java.awt.BorderLayout.EAST);

        pnlOut.add(jPanel10);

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
     * Buttons are public so outside code can add listeners; labels are private and change only
     * through the setters.
     */
    public javax.swing.JButton btnOut1;
    public javax.swing.JButton btnOut2;
    public javax.swing.JButton btnOut3;
    public javax.swing.JButton btnSetBlock;
    private javax.swing.JLabel jLabel10;
    private javax.swing.JLabel jLabel11;
    private javax.swing.JLabel jLabel12;
    private javax.swing.JLabel jLabel13;
    private javax.swing.JLabel jLabel14;
    private javax.swing.JPanel jPanel10;
    private javax.swing.JPanel jPanel5;
    private javax.swing.JPanel jPanel9;
    private javax.swing.JLabel lblOut1;
    private javax.swing.JLabel lblOut2;
    private javax.swing.JLabel lblOut3;
    private javax.swing.JLabel lblOut4;
    private javax.swing.JLabel lblOutDesc;
    private javax.swing.JPanel pnlOut;
    private javax.swing.JPanel pnlOutDescriptions;
    private javax.swing.JPanel pnlOutValues;
    private javax.swing.JPanel pnlOutValues1;
    
}
