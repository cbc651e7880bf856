/*
 * Shows one external temperature sensor as a panel with the current reading, a running low and
 * high, a Fahrenheit checkbox and a bar scale drawn by the inner TempDraw panel. Readings arrive
 * through onStateChange, which updates the Celsius low and high and calls refresh; refresh
 * converts to display values in the chosen unit, fills the labels and repaints, and TempDraw's
 * paint then reads those display fields. getConfig subscribes this panel to registry keys for its
 * description, unit and device-order slots, and onRegistryKeyReceived applies each key as it
 * arrives. Clicking the checkbox writes the unit back to the registry, and setSecurity enables or
 * disables the checkbox and popup menu.
 */
package RalveTor.Devices.Externals;

import JniorProtocol.Devices.Device;
import JniorProtocol.Devices.Externals.ExternalTemperature;
import JniorProtocol.Exceptions.CommandTimeoutException;
import JniorProtocol.Exceptions.NotLoggedInException;
import JniorProtocol.Exceptions.NotYetConnectedException;
import JniorProtocol.Helpers.Debug.Debug;
import JniorProtocol.Listeners.StateListener;
import JniorProtocol.Registry.Registry;
import JniorProtocol.Registry.RegistryKey;
import JniorProtocol.Registry.RegistryRequest;
import JniorProtocol.Registry.RegistryRequestGroup;

import RalveTor.Jr310Main;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.text.NumberFormat;
import java.util.EventObject;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Listens for sensor state changes as a StateListener and for registry keys through the listener
 * registered in getConfig.
 */
public class Type10Device extends ExternalDevice implements StateListener {
    /**
     * Uses the default locale's format; the constructor fixes it at exactly two fraction digits,
     * so 20 prints as "20.00".
     */
    private NumberFormat nf = NumberFormat.getInstance();
    private JPanel pnlBase;
    private JCheckBox chkFahrenheit;
    private TempDraw pnlDraw = new TempDraw();
    /**
     * Latest reading in Celsius, written only by onStateChange; until the first reading it stays
     * 0.0, so refresh shows 0.00 C or 32.00 F.
     */
    private double tempC;
    // Double.MAX_VALUE / Double.MIN_VALUE mark "no reading yet"
    private double lo;
    private double hi;
    /**
     * Display copies in the selected unit, written by refresh and read by TempDraw.paint, so the
     * bar reflects the values of the last refresh.
     */
    private double dispTemp;
    private double dispHi;
    private double dispLo;
    private int scaleMin;
    private int scaleMax;
    /**
     * Records which key family (Type10_ or Type28_) last claimed this device's slot: 16 for
     * Type10_ and 40 for Type28_. It lets a key from one family release only a slot that the same
     * family assigned.
     */
    private int m_tempType=0;
    private JPanel jPanel1;
    private JLabel labelDisplayLo;
    private JLabel labelDisplayHi;
    private JLabel blank;
    private JLabel txtTemp;
    private JLabel txtLow;
    private JLabel txtHigh;


    /**
     * Starts lo and hi at their sentinels so that the first reading sets both, then builds the
     * widgets.
     */
    public Type10Device(Jr310Main main, Device dev) {
        super(main, dev);
        super.setTitle("Temperature Module");
        nf.setMaximumFractionDigits(2);
        nf.setMinimumFractionDigits(2);
        lo = Double.MAX_VALUE;
        hi = Double.MIN_VALUE;
        width=2;
        initMyComponents();
    }

    /**
     * Top row, left to right: a blank filler, the current reading, the low (blue), the high (red)
     * and the unit checkbox. The bottom row spans all five columns and holds the bar between two
     * end labels. The label texts set here are placeholders that the first refresh and paint
     * overwrite.
     */
    private void initMyComponents() {
        JPanel pnlBorders = new JPanel();
        pnlBase = new JPanel();
        jPanel1 = new JPanel();
        labelDisplayLo = new JLabel();
        labelDisplayHi = new JLabel();
        blank = new JLabel();
        txtTemp = new JLabel();
        chkFahrenheit = new JCheckBox();
        txtLow = new JLabel();
        txtHigh = new JLabel();


        pnlBorders.setLayout(new BorderLayout());
        // Puts a 3-pixel empty margin outside a black line border.
        pnlBorders.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3), BorderFactory.createLineBorder(new Color(0, 0, 0))));

        pnlBase.setLayout(new GridBagLayout());

        jPanel1.setLayout(new BorderLayout());

        jPanel1.setBackground(new Color(255, 255, 255));

        labelDisplayLo.setText("jLabel1");
        labelDisplayLo.setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 5, 1, 5));
        jPanel1.add(labelDisplayLo, BorderLayout.WEST);

        // The end labels on each side of the bar get their text from TempDraw.paint on every
        // repaint, not from refresh.
        jPanel1.add(pnlDraw, BorderLayout.CENTER);

        labelDisplayHi.setText("jLabel3");
        labelDisplayHi.setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 5, 1, 5));
        jPanel1.add(labelDisplayHi, BorderLayout.EAST);

        GridBagConstraints gridBagConstraints;

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 5;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        // Both rows carry a weighty of 100, so extra height is split evenly between the label row
        // and the bar row.
        gridBagConstraints.weightx = 100.0;
        gridBagConstraints.weighty = 100.0;
        pnlBase.add(jPanel1, gridBagConstraints);

        blank.setBackground(new Color(230, 230, 230));
        blank.setOpaque(true);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        // The filler holds the largest horizontal weight, so spare width goes mostly to the empty
        // cell and pushes the readings and checkbox toward the right.
        gridBagConstraints.weightx = 60.0;
        gridBagConstraints.weighty = 100.0;
        pnlBase.add(blank, gridBagConstraints);

        txtTemp.setBackground(new Color(230, 230, 230));
        txtTemp.setHorizontalAlignment(SwingConstants.CENTER);
        txtTemp.setText("0 C");
        txtTemp.setOpaque(true);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 20.0;
        gridBagConstraints.weighty = 100.0;
        pnlBase.add(txtTemp, gridBagConstraints);

        chkFahrenheit.setBackground(new Color(230, 230, 230));
        // Fahrenheit is the default until a "/Fahrenheit" registry key arrives and
        // onRegistryKeyReceived sets the box from it.
        chkFahrenheit.setSelected(true);
        chkFahrenheit.setText("Fahrenheit");
        // Swing fires ActionEvents only on user clicks, not on setSelected, so a unit value loaded
        // from the registry is not written back.
        chkFahrenheit.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                chkFahrenheitActionPerformed(evt);
            }
        });

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 4;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 20.0;
        gridBagConstraints.weighty = 100.0;
        pnlBase.add(chkFahrenheit, gridBagConstraints);

        txtLow.setBackground(new Color(230, 230, 230));
        txtLow.setForeground(new Color(0, 0, 255));
        txtLow.setHorizontalAlignment(SwingConstants.CENTER);
        txtLow.setText("jLabel3");
        txtLow.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 5, 0, 5));
        txtLow.setOpaque(true);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        // Without weights, the low and high cells keep their natural width.
        pnlBase.add(txtLow, gridBagConstraints);

        txtHigh.setBackground(new Color(230, 230, 230));
        txtHigh.setForeground(new Color(255, 0, 0));
        txtHigh.setHorizontalAlignment(SwingConstants.CENTER);
        txtHigh.setText("jLabel1");
        txtHigh.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 5, 0, 5));
        txtHigh.setOpaque(true);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 3;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        pnlBase.add(txtHigh, gridBagConstraints);


        pnlBorders.add(pnlBase, BorderLayout.CENTER);

        add(pnlBorders, BorderLayout.CENTER);
    }

    @Override
    public void showPopupMenu(MouseEvent evt) throws Exception {
        if (!this.configPopupMenuEnabled) {
            return;
        }

        // Clears the previous items so they do not pile up across repeated right-clicks.
        if (this.popupMenu.getComponentCount() > 0) {
            this.popupMenu.removeAll();
        }

        JMenuItem infoItem = new JMenuItem(device.getHexAddress());
        infoItem.setEnabled(false);
        JMenuItem titleItem = new JMenuItem("Edit Description");
        titleItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                editTitle();
            }
        });

        popupMenu.add(infoItem);
        popupMenu.addSeparator();
        popupMenu.add(titleItem);

        popupMenu.show(evt.getComponent(), evt.getX(), evt.getY());
    }

    @Override
    public void onStateChange(EventObject object, Device device) {

        tempC = ((ExternalTemperature) device).getCelsius();
        if (tempC > hi || hi == Double.MIN_VALUE) {
            hi = tempC;
        }
        if (tempC < lo || lo == Double.MAX_VALUE) {
            lo = tempC;
        }

        refresh();
    }


    @Override
    public void refresh() {
        dispTemp = tempC;
        dispHi = hi;
        if (hi == Double.MIN_VALUE) {
            dispHi = tempC;
        }
        dispLo = lo;
        if (lo == Double.MAX_VALUE) {
            dispLo = tempC;
        }
        // The display fields are double, so 9 / 5 is not integer division: 20 C gives 68.00 F and
        // 25.5 C gives 77.90 F. The stored Celsius fields are left untouched, so the unit can be
        // toggled back and forth without loss.
        if (chkFahrenheit.isSelected()) {
            dispTemp = (dispTemp * 9 / 5) + 32;
            dispHi = (dispHi * 9 / 5) + 32;
            dispLo = (dispLo * 9 / 5) + 32;
        }
        txtTemp.setText(nf.format(dispTemp) + (chkFahrenheit.isSelected() ? " F" : " C"));
        txtHigh.setText(nf.format(dispHi) + (chkFahrenheit.isSelected() ? " F" : " C"));
        txtLow.setText(nf.format(dispLo) + (chkFahrenheit.isSelected() ? " F" : " C"));
        // Schedules TempDraw.paint, which redraws the bar from the display fields just set.
        repaint();
    }

    /**
     * Builds the same top row as initMyComponents, but sets the layout and border on this panel
     * itself and adds pnlBase with no wrapper. The bar row gets the two end labels but not
     * pnlDraw. It replaces every widget field and attaches a listener to the new checkbox.
     */
    private void initComponents() {

        pnlBase = new JPanel();
        jPanel1 = new JPanel();
        labelDisplayLo = new JLabel();
        labelDisplayHi = new JLabel();
        blank = new JLabel();
        txtTemp = new JLabel();
        chkFahrenheit = new JCheckBox();
        txtLow = new JLabel();
        txtHigh = new JLabel();

        setLayout(new BorderLayout());

        setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3), BorderFactory.createLineBorder(new Color(0, 0, 0))));

        pnlBase.setLayout(new GridBagLayout());

        jPanel1.setLayout(new BorderLayout());

        jPanel1.setBackground(new Color(255, 255, 255));

        labelDisplayLo.setText("jLabel1");
        labelDisplayLo.setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 5, 1, 5));
        jPanel1.add(labelDisplayLo, BorderLayout.WEST);

        labelDisplayHi.setText("jLabel3");
        labelDisplayHi.setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 5, 1, 5));
        jPanel1.add(labelDisplayHi, BorderLayout.EAST);

        GridBagConstraints gridBagConstraints;

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 5;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 100.0;
        gridBagConstraints.weighty = 100.0;
        pnlBase.add(jPanel1, gridBagConstraints);

        blank.setBackground(new Color(230, 230, 230));
        blank.setOpaque(true);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 60.0;
        gridBagConstraints.weighty = 100.0;
        pnlBase.add(blank, gridBagConstraints);

        txtTemp.setBackground(new Color(230, 230, 230));
        txtTemp.setHorizontalAlignment(SwingConstants.CENTER);
        txtTemp.setText("0 C");
        txtTemp.setOpaque(true);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 20.0;
        gridBagConstraints.weighty = 100.0;
        pnlBase.add(txtTemp, gridBagConstraints);

        chkFahrenheit.setBackground(new Color(230, 230, 230));
        chkFahrenheit.setSelected(true);
        chkFahrenheit.setText("Fahrenheit");
        chkFahrenheit.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                chkFahrenheitActionPerformed(evt);
            }
        });

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 4;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 20.0;
        gridBagConstraints.weighty = 100.0;
        pnlBase.add(chkFahrenheit, gridBagConstraints);

        txtLow.setBackground(new Color(230, 230, 230));
        txtLow.setForeground(new Color(0, 0, 255));
        txtLow.setHorizontalAlignment(SwingConstants.CENTER);
        txtLow.setText("jLabel3");
        txtLow.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 5, 0, 5));
        txtLow.setOpaque(true);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        pnlBase.add(txtLow, gridBagConstraints);

        txtHigh.setBackground(new Color(230, 230, 230));
        txtHigh.setForeground(new Color(255, 0, 0));
        txtHigh.setHorizontalAlignment(SwingConstants.CENTER);
        txtHigh.setText("jLabel1");
        txtHigh.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 5, 0, 5));
        txtHigh.setOpaque(true);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 3;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        pnlBase.add(txtHigh, gridBagConstraints);


        add(pnlBase, BorderLayout.CENTER);
    }

    /**
     * Stores "true" or "false" under OneWire/<hex address>/Fahrenheit. For the three caught
     * exceptions, it prints the trace and shows a failure message. refresh still runs afterwards,
     * so the display switches units even when the save failed.
     */
    private void chkFahrenheitActionPerformed(ActionEvent evt) {
        try {
            m_main.m_session.getRegistryInstance().writeRegistry("OneWire/" + device.getHexAddress() + "/Fahrenheit", String.valueOf(chkFahrenheit.isSelected()));
        } catch (NotYetConnectedException e) {
            e.printStackTrace();
            showFailure("The temperature unit could not be saved", e);
        } catch (CommandTimeoutException e) {
            e.printStackTrace();
            showFailure("The temperature unit could not be saved", e);
        } catch (NotLoggedInException e) {
            e.printStackTrace();
            showFailure("The temperature unit could not be saved", e);
        }
        refresh();
    }

    @Override
    public void getConfig(RegistryRequestGroup group) {
        Registry reg = m_main.m_session.getRegistryInstance();
        RegistryRequest req = new RegistryRequest();
        group.add(req);
        req.addKey(reg.getRegKey("OneWire/" + device.getHexAddress() + "/Desc", "Temperature Module", true));
        req.addKey(reg.getRegKey("OneWire/" + device.getHexAddress() + "/Fahrenheit"));
        req.addKey(reg.getRegKey("Externals/DeviceOrder/Type10_1"));
        req.addKey(reg.getRegKey("Externals/DeviceOrder/Type10_2"));
        req.addKey(reg.getRegKey("Externals/DeviceOrder/Type10_3"));
        req.addKey(reg.getRegKey("Externals/DeviceOrder/Type10_4"));
        req.addKey(reg.getRegKey("Externals/DeviceOrder/Type10_5"));
        req.addKey(reg.getRegKey("Externals/DeviceOrder/Type10_6"));
        req.addKey(reg.getRegKey("Externals/DeviceOrder/Type10_7"));
        req.addKey(reg.getRegKey("Externals/DeviceOrder/Type10_8"));
        req.addKey(reg.getRegKey("Externals/DeviceOrder/Type10_9"));
        req.addKey(reg.getRegKey("Externals/DeviceOrder/Type10_10"));
        req.addKey(reg.getRegKey("Externals/DeviceOrder/Type28_1"));
        req.addKey(reg.getRegKey("Externals/DeviceOrder/Type28_2"));
        req.addKey(reg.getRegKey("Externals/DeviceOrder/Type28_3"));
        req.addKey(reg.getRegKey("Externals/DeviceOrder/Type28_4"));
        req.addKey(reg.getRegKey("Externals/DeviceOrder/Type28_5"));
        req.addKey(reg.getRegKey("Externals/DeviceOrder/Type28_6"));
        req.addKey(reg.getRegKey("Externals/DeviceOrder/Type28_7"));
        req.addKey(reg.getRegKey("Externals/DeviceOrder/Type28_8"));
        req.addKey(reg.getRegKey("Externals/DeviceOrder/Type28_9"));
        req.addKey(reg.getRegKey("Externals/DeviceOrder/Type28_10"));
        req.addRegistryListener(this);

        try {
            reg.subscribeRegistry(req);
        } catch (NotYetConnectedException e) {
            e.printStackTrace();
        } catch (CommandTimeoutException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setSecurity(int level) {
        this.configPopupMenuEnabled = level >= 128;
        chkFahrenheit.setEnabled(level >= 128);
    }

    @Override
    public void onRegistryKeyReceived(EventObject object, RegistryKey key) {
        System.out.println("Temp Sensor " + device.getHexAddress() + " Received " + key.toString());

        // Matches "/Desc" anywhere after the first character of the key.
        if (key.getKey().indexOf("/Desc") > 0) {
            setTitle(key.getValue());
        } else if (key.getKey().endsWith("/Fahrenheit")) {
            chkFahrenheit.setSelected(Boolean.parseBoolean(key.getValue()));
        } else if (key.getKey().endsWith("/Type10_1")) {
            // This slot names this device, so it claims channel 1 and tags the claim as a Type10_
            // slot. If the slot names another device, the channel drops to 0 only when this device
            // currently holds slot 1 from this same family. For example, holding Type10_1, a
            // Type10_1 key naming another address clears it, while a Type28_1 key naming another
            // address leaves it alone.
            if( key.getValue().toUpperCase().equals(this.device.getHexAddress())) {
                this.setChannel(1);
                externalModuleIndex = 1;
                m_tempType = 16;
            } else if( externalModuleIndex == 1 && m_tempType == 16 ) {
                this.setChannel(0);
                // m_tempType is not reset on release, so the family tag stays until another claim
                // overwrites it.
                externalModuleIndex = 0;
            }
        } else if (key.getKey().endsWith("/Type10_2")) {
            if( key.getValue().toUpperCase().equals(this.device.getHexAddress())) {
                this.setChannel(2);
                externalModuleIndex = 2;
                m_tempType = 16;
            } else if( externalModuleIndex == 2 && m_tempType == 16 ) {
                this.setChannel(0);
                externalModuleIndex = 0;
            }
        } else if (key.getKey().endsWith("/Type10_3")) {
            if( key.getValue().toUpperCase().equals(this.device.getHexAddress())) {
                this.setChannel(3);
                externalModuleIndex = 3;
                m_tempType = 16;
            } else if( externalModuleIndex == 3 && m_tempType == 16) {
                this.setChannel(0);
                externalModuleIndex = 0;
            }
        } else if (key.getKey().endsWith("/Type10_4")) {
            if( key.getValue().toUpperCase().equals(this.device.getHexAddress())) {
                this.setChannel(4);
                externalModuleIndex = 4;
                m_tempType = 16;
            } else if( externalModuleIndex == 4 && m_tempType == 16) {
                this.setChannel(0);
                externalModuleIndex = 0;
            }
        } else if (key.getKey().endsWith("/Type10_5")) {
            if( key.getValue().toUpperCase().equals(this.device.getHexAddress())) {
                this.setChannel(5);
                externalModuleIndex = 5;
                m_tempType = 16;
            } else if( externalModuleIndex == 5 && m_tempType == 16) {
                this.setChannel(0);
                externalModuleIndex = 0;
            }
        } else if (key.getKey().endsWith("/Type10_6")) {
            if( key.getValue().toUpperCase().equals(this.device.getHexAddress())) {
                this.setChannel(6);
                externalModuleIndex = 6;
                m_tempType = 16;
            } else if( externalModuleIndex == 6 && m_tempType == 16) {
                this.setChannel(0);
                externalModuleIndex = 0;
            }
        } else if (key.getKey().endsWith("/Type10_7")) {
            if( key.getValue().toUpperCase().equals(this.device.getHexAddress())) {
                this.setChannel(7);
                externalModuleIndex = 7;
                m_tempType = 16;
            }  else if( externalModuleIndex == 7 && m_tempType == 16) {
                this.setChannel(0);
                externalModuleIndex = 0;
            }
        } else if (key.getKey().endsWith("/Type10_8")) {
            if( key.getValue().toUpperCase().equals(this.device.getHexAddress())) {
                this.setChannel(8);
                externalModuleIndex = 8;
                m_tempType = 16;
            } else if( externalModuleIndex == 8 && m_tempType == 16) {
                this.setChannel(0);
                externalModuleIndex = 0;
            }
        } else if (key.getKey().endsWith("/Type10_9")) {
            if( key.getValue().toUpperCase().equals(this.device.getHexAddress())) {
                this.setChannel(9);
                externalModuleIndex = 9;
                m_tempType = 16;
            } else if( externalModuleIndex == 9 && m_tempType == 16) {
                this.setChannel(0);
                externalModuleIndex = 0;
            }
        } else if (key.getKey().endsWith("/Type10_10")) {
            if( key.getValue().toUpperCase().equals(this.device.getHexAddress())) {
                this.setChannel(10);
                externalModuleIndex = 10;
                m_tempType = 16;
            } else if( externalModuleIndex == 10 && m_tempType == 16) {
                this.setChannel(0);
                externalModuleIndex = 0;
            }
        } else if (key.getKey().endsWith("/Type28_1")) {
            // The Type28_ branches repeat the same claim-or-release rule with their own family
            // tag, so the two families release slots independently.
            if( key.getValue().toUpperCase().equals(this.device.getHexAddress())) {
                this.setChannel(1);
                externalModuleIndex = 1;
                m_tempType = 40;
            } else if( externalModuleIndex == 1 && m_tempType == 40) {
                this.setChannel(0);
                externalModuleIndex = 0;
            }
        } else if (key.getKey().indexOf("/Type28_2") > 0) {
            if( key.getValue().toUpperCase().equals(this.device.getHexAddress())) {
                this.setChannel(2);
                externalModuleIndex = 2;
                m_tempType = 40;
            } else if( externalModuleIndex == 2 && m_tempType == 40) {
                this.setChannel(0);
                externalModuleIndex = 0;
            }
        } else if (key.getKey().indexOf("/Type28_3") > 0) {
            if( key.getValue().toUpperCase().equals(this.device.getHexAddress())) {
                this.setChannel(3);
                externalModuleIndex = 3;
                m_tempType = 40;
            } else if( externalModuleIndex == 3 && m_tempType == 40) {
                this.setChannel(0);
                externalModuleIndex = 0;
            }
        } else if (key.getKey().indexOf("/Type28_4") > 0) {
            if( key.getValue().toUpperCase().equals(this.device.getHexAddress())) {
                this.setChannel(4);
                externalModuleIndex = 4;
                m_tempType = 40;
            } else if( externalModuleIndex == 4 && m_tempType == 40) {
                this.setChannel(0);
                externalModuleIndex = 0;
            }
        } else if (key.getKey().indexOf("/Type28_5") > 0) {
            if( key.getValue().toUpperCase().equals(this.device.getHexAddress())) {
                this.setChannel(5);
                externalModuleIndex = 5;
                m_tempType = 40;
            } else if( externalModuleIndex == 5 && m_tempType == 40) {
                this.setChannel(0);
                externalModuleIndex = 0;
            }
        } else if (key.getKey().indexOf("/Type28_6") > 0) {
            if( key.getValue().toUpperCase().equals(this.device.getHexAddress())) {
                this.setChannel(6);
                externalModuleIndex = 6;
                m_tempType = 40;
            } else if( externalModuleIndex == 6 && m_tempType == 40) {
                this.setChannel(0);
                externalModuleIndex = 0;
            }
        } else if (key.getKey().indexOf("/Type28_7") > 0) {
            if( key.getValue().toUpperCase().equals(this.device.getHexAddress())) {
                this.setChannel(7);
                externalModuleIndex = 7;
                m_tempType = 40;
            }  else if( externalModuleIndex == 7 && m_tempType == 40) {
                this.setChannel(0);
                externalModuleIndex = 0;
            }
        } else if (key.getKey().indexOf("/Type28_8") > 0) {
            if( key.getValue().toUpperCase().equals(this.device.getHexAddress())) {
                this.setChannel(8);
                externalModuleIndex = 8;
                m_tempType = 40;
            } else if( externalModuleIndex == 8 && m_tempType == 40) {
                this.setChannel(0);
                externalModuleIndex = 0;
            }
        } else if (key.getKey().indexOf("/Type28_9") > 0) {
            if( key.getValue().toUpperCase().equals(this.device.getHexAddress())) {
                this.setChannel(9);
                externalModuleIndex = 9;
                m_tempType = 40;
            } else if( externalModuleIndex == 9 && m_tempType == 40) {
                this.setChannel(0);
                externalModuleIndex = 0;
            }
        } else if (key.getKey().indexOf("/Type28_10") > 0) {
            if( key.getValue().toUpperCase().equals(this.device.getHexAddress())) {
                this.setChannel(10);
                externalModuleIndex = 10;
                m_tempType = 40;
            } else if( externalModuleIndex == 10 && m_tempType == 40) {
                this.setChannel(0);
                externalModuleIndex = 0;
            }
        } else {
            // Any other key is only logged and still triggers the refresh below.
            Debug.log("Unhandled Key "+key);
        }
        refresh();
    }

    /**
     * Draws a yellow fill from the scale start to the current reading, one tick per whole unit,
     * and 2-pixel blue and red markers at the low and high. It also writes the scale end values
     * into the two labels beside the bar.
     */
    class TempDraw extends JPanel {
        @Override
        public void paint(Graphics g) {
            super.paint(g);
            // scale runs from the low to the high reading, rounded out to whole steps of mag
            int mag = (int) ((dispHi - dispLo) / 5) * 5;
            if (mag == 0) {
                mag = 1;
            }
            // The low rounded down to a whole step: with a step of 10, 68.5 gives 60 and -5 gives -10.
            int s = (int) (Math.floor(dispLo / mag) * mag);
            // Drops the remainder of hi and adds one step: hi 85 with mag 15 gives 85 - 10 + 15 =
            // 90. Java's % keeps the sign, so hi -3 with mag 5 gives -3 + 3 + 5 = 5. The result is
            // always above hi. While hi is at least lo, e - s is therefore at least 1 and the
            // divisions below never divide by zero.
            int e = (int) (dispHi - (dispHi % mag) + mag);

            // The end labels are set from paint, so they always match the scale last drawn.
            Type10Device.this.labelDisplayLo.setText(String.valueOf(s));
            Type10Device.this.labelDisplayHi.setText(String.valueOf(e));
            // Maps a value to a pixel position as its fraction of s..e times the width less 2. On
            // a 60..90 scale in a 302-pixel panel, a reading of 75 lands at 15 / 30 * 300 = 150.
            double marker = ((dispTemp - s) / (e - s)) * (getWidth() - 2);

            // Wipes the whole panel before redrawing so that fills and ticks from the previous
            // scale do not linger.
            g.clearRect(0, 0, this.getWidth(), this.getHeight());
            g.setColor(Color.YELLOW);
            g.fillRect(0, 0, (int) marker, this.getHeight());

            // Ticks on multiples of mag are dark and start a quarter of the way down; the rest are
            // light and start halfway down. For example, on 60..90 with mag 15, the ticks at 60,
            // 75 and 90 are dark. Negative multiples such as -10 with mag 5 also give a remainder
            // of 0.
            for (int x = s; x <= e; x++) {
                double n = (((double) (x - s) / (e-s)) * (getWidth()-2));
                int h = 2;
                if (x % mag == 0) {
                    g.setColor(Color.DARK_GRAY);
                    h = 4;
                } else {
                    g.setColor(Color.LIGHT_GRAY);
                }
                g.drawLine((int) n, this.getHeight() / h, (int) n, this.getHeight());
            }

            // The low and high markers are drawn after the ticks so that they sit on top of them.
            double loMarker = (dispLo - s) / (e-s) * (getWidth()-2);
            g.setColor(Color.BLUE);
            g.fillRect((int) loMarker, 0, 2, this.getHeight());

            double hiMarker = (dispHi - s) / (e-s) * (getWidth()-2);
            g.setColor(Color.RED);
            g.fillRect((int) hiMarker, 0, 2, this.getHeight());
        }
    }
}
