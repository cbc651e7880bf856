/*
 * Drives the External tab end to end: each test logs in at a user level, selects the tab, waits
 * for the eight module panels, then acts through Swing mouse events, popup menus and dialog
 * answers. Results are checked in three places: label text on the panels, registry keys read
 * through the session, and the output arrays that the controller object `c` keeps per module
 * address, reached by reflection. Helpers whose clicks open a modal dialog post the event with
 * invokeLater so the test thread stays free to answer it. The last grid test builds an
 * ExternalDisplayPane on its own, with no login, to check where panels are placed.
 */
package RalveTor;

import static org.junit.Assert.*;

import RalveTor.Configure.DynamicConfigPane;
import RalveTor.Devices.Externals.ExternalDevice;
import RalveTor.Devices.Externals.ExternalDisplayPane;
import RalveTor.Devices.Externals.ExternalOutput;
import RalveTor.Devices.Externals.Type10Device;
import RalveTor.Devices.Externals.TypeF9Device;
import RalveTor.Devices.Externals.TypeFBDevice;
import RalveTor.Devices.Externals.TypeFCDevice;
import RalveTor.Devices.Externals.TypeFDDevice;
import RalveTor.Devices.Externals.TypeFEDevice;
import RalveTor.Devices.Externals.UnknownDevice;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** The External tab, its module panels, their live values, outputs and settings. */
public class ExternalModulesTest extends TestSupport {
    /**
     * Module addresses, used in three ways: as keys into the controller's module map, as the first
     * argument of "module" commands, and inside registry keys of the form "OneWire/<address>/...".
     */
    private static final String TEMP = "7800000000000128", DIMMER = "79000000000001F9", RELAY = "7B000000000001FB",
            RTD = "7C000000000001FC", TEN_V = "7D000000000001FD", MA = "7E000000000001FE";


    /** Logs in at the level, selects the External tab and waits for its panels. */
    private void externalTab(int level) throws Exception {
        start(level);
        // Settling first lets the login handler's own tab selection finish, so it cannot replace
        // the selection made below.
        settle(main); // the login handler ends by selecting the Internal tab
        final JTabbedPane tabs = field(main, "tabsIo");
        onEdt(new Runnable() {
            public void run() {
                // Index 1 is taken as the External tab; waitForPanels then confirms that it
                // filled.
                tabs.setSelectedIndex(1);
            }
        });
        waitForPanels();
    }

    private void externalTab() throws Exception {
        // 256 is above both level gates these tests check, 64 for outputs and 128 for settings, so
        // every control is enabled.
        externalTab(256);
    }

    private void waitForPanels() throws Exception {
        waitFor("module panels", new Condition() {
            public boolean ok() throws Exception {
                // Ready means eight device panels, one for each kind the first test expects, and
                // the blur overlay gone.
                return pane().getDevices().size() == 8 && !main.m_blur.isVisible();
            }
        });
        // Settling after the condition lets layout and painting of the new panels finish before
        // any component is read or clicked.
        settle(main);
    }

    private ExternalDisplayPane pane() throws Exception {
        return field(main, "pnlExternalDevices");
    }

    private <T extends ExternalDevice> T panel(Class<T> type) throws Exception {
        for (Object d : pane().getDevices()) {
            // The class must match exactly, so a subclass panel is not taken, and the first match
            // wins; with no match the test fails through the AssertionError below.
            if (d.getClass() == type) {
                return type.cast(d);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** The text of a label held in a field of owner, or of a field of owner's field "content". */
    private String text(Object owner, String name) throws Exception {
        try {
            return ((JLabel) field(owner, name)).getText();
        } catch (NoSuchFieldException e) {
            // Some labels sit in the panel's "content" child rather than on the panel itself, so a
            // missing field is looked up there instead.
            return ((JLabel) field(field(owner, "content"), name)).getText();
        }
    }

    private void waitText(final Object owner, final String name, final String expected) throws Exception {
        waitFor(name + " = " + expected, new Condition() {
            public boolean ok() throws Exception {
                return expected.equals(text(owner, name));
            }
        });
    }

    private String reg(String key) throws Exception {
        return main.m_session.getRegistryInstance().readRegistry(key);
    }

    private void waitReg(final String key, final String expected) throws Exception {
        waitFor(key + " = " + expected, new Condition() {
            public boolean ok() throws Exception {
                // The blur overlay must also be gone, so the UI has finished the save before the
                // test moves on.
                return expected.equals(reg(key)) && !main.m_blur.isVisible();
            }
        });
    }

    /** A module output as the stand-in controller holds it. */
    private int out(String addr, int channel) throws Exception {
        Map<String, Object> modules = field(field(c, "m_state"), "m_modules");
        // m_outs is zero-based while channels start at 1; for example out(RELAY, 2) reads
        // m_outs[1].
        return ((int[]) field(modules.get(addr), "m_outs"))[channel - 1];
    }

    private void waitOut(final String addr, final int channel, final int expected) throws Exception {
        waitFor(addr + " output " + channel + " = " + expected, new Condition() {
            public boolean ok() throws Exception {
                return out(addr, channel) == expected;
            }
        });
    }

    /** Sends a mouse event later on the event thread, so a modal dialog it opens does not block. */
    private static void mouseLater(final Component c, final int id, final boolean popupTrigger) {
        // invokeLater returns at once, so a modal dialog opened by the event runs on the event
        // thread while the caller goes on to answer or reply to it.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // A popup trigger is sent as button 3 and a plain event as button 1, always with
                // one click at (5, 5) inside the component.
                c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), 0, 5, 5, 1, popupTrigger,
                        popupTrigger ? MouseEvent.BUTTON3 : MouseEvent.BUTTON1));
            }
        });
    }

    private static void clickSet(Object panel, String button, String value) throws Exception {
        mouseLater((Component) field(field(panel, "content"), button), MouseEvent.MOUSE_CLICKED, false);
        // The button's prompt is answered with the value and OK; the caller then waits for the
        // effect, since nothing here waits for it.
        answer("OK", value);
    }

    /** Fills the channel settings dialog's fields in order and saves. */
    private static void configure(String... values) throws Exception {
        DynamicConfigPane dialog = window(DynamicConfigPane.class);
        List<JTextField> fields = new ArrayList<JTextField>();
        // Text fields are gathered depth-first in component order, and the order of values follows
        // it; any field past values.length keeps its text, and more values than fields makes get
        // throw.
        collect(dialog, fields);
        for (int i = 0; i < values.length; i++) {
            fields.get(i).setText(values[i]);
        }
        // Save is clicked later because a failed save opens a message dialog that would otherwise
        // block here.
        clickLater(find(dialog, AbstractButton.class, "Save"));
    }

    private static void collect(Container root, List<JTextField> fields) {
        for (Component c : root.getComponents()) {
            // JTextField is tested before Container because a text field is itself a Container,
            // and its children must not be searched.
            if (c instanceof JTextField) {
                fields.add((JTextField) c);
            } else if (c instanceof Container) {
                collect((Container) c, fields);
            }
        }
    }

    private void searchAgain() throws Exception {
        final Object old = pane().getDevices();
        mouseLater((Component) field(main, "labelSearchAgain"), MouseEvent.MOUSE_CLICKED, false);
        waitFor("a new enumeration", new Condition() {
            public boolean ok() throws Exception {
                // A new enumeration is detected by the device list being a different object, so
                // this relies on a search building a fresh list rather than refilling the old one.
                return pane().getDevices() != old;
            }
        });
        waitForPanels();
    }

    private static void clickBox(final JCheckBox box) throws Exception {
        onEdt(new Runnable() {
            public void run() {
                // doClick on the event thread changes the selection and fires the box's listeners,
                // as a user click would.
                box.doClick();
            }
        });
    }

    @Test
    public void externalTabShowsOnePanelPerModuleType() throws Exception {
        externalTab();
        List<String> kinds = new ArrayList<String>();
        for (Object d : pane().getDevices()) {
            kinds.add(d.getClass().getSimpleName());
            assertTrue(d.getClass().getSimpleName(), ((Component) d).isShowing());
        }
        // The panels must come in exactly this order; a change in ordering fails this test even if
        // every kind is present.
        assertEquals(Arrays.asList("Type10Device", "TypeF9Device", "TypeFADevice", "TypeFBDevice", "TypeFCDevice",
                "TypeFDDevice", "TypeFEDevice", "UnknownDevice"), kinds);
        // The "no devices" label is hidden once modules are found.
        assertFalse(((Component) field(main, "lblNoDevices")).isVisible());
        assertEquals("RTD Module", text(panel(TypeFCDevice.class), "txtDescription"));
        assertEquals("4-20ma Analog Module", text(panel(TypeFEDevice.class), "txtDescription"));
    }

    @Test
    public void liveValuesShowOnTemperatureRtdAndAnalogPanels() throws Exception {
        externalTab();
        Type10Device temp = panel(Type10Device.class);
        // 21.50 C is the first reading the controller reports for channel 1 of the temperature
        // module.
        waitText(temp, "txtTemp", "21.50 C");
        // "module <address> <channel> <value>" sets a live reading on the controller, which then
        // reaches the panel.
        c.command("module " + TEMP + " 1 30.5");
        waitText(temp, "txtTemp", "30.50 C");
        // The low mark stays at 21.50 because 30.5 is higher; then 10 lowers the low to 10.00
        // while the high keeps 30.50.
        assertEquals("21.50 C", text(temp, "txtLow"));
        c.command("module " + TEMP + " 1 10");
        waitText(temp, "txtTemp", "10.00 C");
        assertEquals("10.00 C", text(temp, "txtLow"));
        assertEquals("30.50 C", text(temp, "txtHigh"));
        // the scale starts at the low rounded down to a whole step (35 for -5 .. 30.5), below zero too
        c.command("module " + TEMP + " 1 -5");
        waitText(temp, "labelDisplayLo", "-35");

        c.command("module " + RTD + " 2 25.25");
        // RTD readings are shown with two decimals and a C suffix by default.
        waitText(panel(TypeFCDevice.class), "lblIn2", "25.25 C");
        // the 10 V module maps raw 0..65520 onto -10..10 V
        c.command("module " + TEN_V + " 1 49140");
        // Traced: 49140 / 65520 = 0.75, and -10 + 0.75 × 20 = 5.00 V.
        waitText(panel(TypeFDDevice.class), "lblIn1", "5.00 V");
    }

    @Test
    public void relayRowsOpenCloseTogglePulseTheModuleRelay() throws Exception {
        externalTab();
        // Index 1 of the relay panel's output rows is relay channel 2, so the checks below read
        // output 2 of RELAY.
        ExternalOutput row = ((ExternalOutput[]) field(panel(TypeFBDevice.class), "output"))[1];
        Component button = field(row, "btnToggle");
        popup(button, "Close");
        // Each menu action is checked twice: the controller's output first, then the row's state
        // text that follows from it.
        waitOut(RELAY, 2, 1);
        waitText(row, "txtStateDesc", "Closed");
        popup(button, "Open");
        waitOut(RELAY, 2, 0);
        waitText(row, "txtStateDesc", "Open");
        popup(button, "Toggle");
        waitOut(RELAY, 2, 1);
        waitText(row, "txtStateDesc", "Closed");
        mouseLater(button, MouseEvent.MOUSE_RELEASED, false); // a plain click toggles
        waitOut(RELAY, 2, 0);
        waitText(row, "txtStateDesc", "Open");
        popup(button, "Pulse");
        // The pulse prompt is answered with 1500; waiting for output 2 to read 1 and then 0
        // observes both edges of the pulse.
        answer("OK", "1500");
        waitOut(RELAY, 2, 1);
        waitOut(RELAY, 2, 0);
        // Relay channel 1 was never touched and must still read 0.
        assertEquals(0, out(RELAY, 1));
    }

    @Test
    public void dimmerAndAnalogSetPointsReachTheController() throws Exception {
        externalTab();
        TypeF9Device dimmer = panel(TypeF9Device.class);
        clickSet(dimmer, "btnOut2", "50");
        // 50 % of the full scale 65520 gives 32760 on the controller.
        waitOut(DIMMER, 2, 32760);
        waitText(dimmer, "lblOut2", "50.00 %");
        clickSet(dimmer, "btnSetBlock", "10,20"); // too few values: nothing is staged
        // Waiting for the block prompt to close keeps the next answer from reaching the wrong
        // dialog.
        waitFor("the block prompt closed", new Condition() {
            public boolean ok() {
                return inShowingWindows(AbstractButton.class, "OK") == null;
            }
        });
        clickSet(dimmer, "btnOut3", "25");
        // 25 % of 65520 gives 16380.
        waitOut(DIMMER, 3, 16380);
        assertEquals(0, out(DIMMER, 1));
        // Channels 1 and 2 are unchanged, which shows that the refused block value sent nothing.
        assertEquals(32760, out(DIMMER, 2));
        TypeFDDevice tenV = panel(TypeFDDevice.class);
        clickSet(tenV, "btnOut1", "25");
        // The 10 V module takes percentages on the same 0..65520 scale, so 25 % is again 16380 and
        // the label shows percent.
        waitOut(TEN_V, 1, 16380);
        waitText(tenV, "lblOut1", "25.00 %");
    }

    @Test
    public void editDescriptionWritesTheKeyAndTheTitleFollows() throws Exception {
        externalTab();
        Type10Device temp = panel(Type10Device.class);
        popup(temp, "Edit Description");
        answer("OK", null); // the prompt holds the title without the module number
        // Accepting the prompt unchanged writes the plain title to the Desc key.
        waitReg("OneWire/" + TEMP + "/Desc", "Temperature Module");
        popup(temp, "Edit Description");
        answer("OK", "Boiler room");
        waitReg("OneWire/" + TEMP + "/Desc", "Boiler room");
        // The panel title puts the module number in front of the saved description.
        waitText(temp, "txtDescription", "1 - Boiler room");
    }

    @Test
    public void channelSettingsAreSavedAndComeBackAfterSearchAgain() throws Exception {
        externalTab();
        popup(panel(TypeFCDevice.class), "Edit Input Channel 2");
        // The first field is the channel description and the second its precision.
        configure("Tank", "1");
        // Only channel 2 is set to precision 1; the other channels keep 2, and the descriptions
        // list keeps default names apart from "Tank".
        waitReg("OneWire/" + RTD + "/AinPrecision", "2, 1, 2, 2");
        assertEquals("Channel 1, Tank, Channel 3, Channel 4", reg("OneWire/" + RTD + "/AinChannelDesc"));
        searchAgain();
        TypeFCDevice rtd = panel(TypeFCDevice.class);
        waitText(rtd, "lblInChannel2Desc", "2 - Tank");
        // After the new search, channel 2 shows one decimal (21.0 C) while channel 1 still shows
        // two (20.00 C).
        waitText(rtd, "lblIn2", "21.0 C");
        assertEquals("20.00 C", text(rtd, "lblIn1"));
    }

    @Test
    public void analogOutputUnitsAndPrecisionComeBackAfterSearchAgain() throws Exception {
        externalTab();
        popup(panel(TypeFDDevice.class), "Edit Output Channel 1");
        // The output dialog's fields are description, units and precision, in that order.
        configure("Valve", "V", "1");
        // Only channel 1's units change to V; channel 2 keeps %.
        waitReg("OneWire/" + TEN_V + "/AoutUnits", "V, %");
        popup(panel(TypeFEDevice.class), "Edit Output Channel 2");
        configure("Pump", "mA", "3");
        waitReg("OneWire/" + MA + "/IoutPrecision", "2, 3");
        searchAgain();
        // After the new search, output 1 uses precision 1 and unit V, and output 2 of the mA
        // module uses precision 3.
        waitText(panel(TypeFDDevice.class), "lblOut1", "0.0 V");
        waitText(panel(TypeFEDevice.class), "lblOut2", "0.000 mA");
        assertEquals("0.00 %", text(panel(TypeFDDevice.class), "lblOut2"));
    }

    @Test
    public void fahrenheitToggleIsSavedAndConvertsTheReadings() throws Exception {
        externalTab();
        Type10Device temp = panel(Type10Device.class);
        clickBox((JCheckBox) field(temp, "chkFahrenheit"));
        // Traced: 21.5 × 9 / 5 + 32 = 70.70 F.
        waitText(temp, "txtTemp", "70.70 F");
        waitReg("OneWire/" + TEMP + "/Fahrenheit", "true");
        TypeFCDevice rtd = panel(TypeFCDevice.class);
        clickBox((JCheckBox) field(rtd, "chkUnits"));
        // RTD channel 1 reads 20 C, and 20 × 9 / 5 + 32 = 68.00 F.
        waitText(rtd, "lblIn1", "68.00 F");
        waitReg("OneWire/" + RTD + "/Fahrenheit", "true");
        searchAgain();
        waitText(panel(Type10Device.class), "txtTemp", "70.70 F");
        assertTrue(((JCheckBox) field(panel(Type10Device.class), "chkFahrenheit")).isSelected());
        // Channel 3 reads 22 C, and 22 × 9 / 5 + 32 = 71.60 F; both unit choices come back from
        // the saved keys after re-enumeration.
        waitText(panel(TypeFCDevice.class), "lblIn3", "71.60 F");
    }

    @Test
    public void modulesAreNumberedFromTheDeviceOrderKeys() throws Exception {
        externalTab();
        Type10Device temp = panel(Type10Device.class);
        TypeFCDevice rtd = panel(TypeFCDevice.class);
        ExternalOutput[] relays = field(panel(TypeFBDevice.class), "output");
        // Each label starts with the number of its channel across all modules of a kind; relay
        // rows also get three leading spaces.
        assertEquals("1 - Temperature Module", text(temp, "txtDescription"));
        assertEquals("1 - Channel 1", text(rtd, "lblInChannel1Desc"));
        assertEquals("3 - Channel 3", text(panel(TypeF9Device.class), "jLabel13"));
        assertEquals("   9 - Channel A", text(relays[0], "txtDescription"));
        assertEquals("2 - Channel 2", text(panel(TypeFEDevice.class), "jLabel11"));

        // moved to the second slot of each kind
        for (String kind : new String[] {"Type28", "TypeFC", "TypeFB"}) {
            // The registry kind names are used exactly as the DeviceOrder keys spell them, which
            // for the temperature module is not its panel's class name.
            String addr = kind.equals("Type28") ? TEMP : kind.equals("TypeFC") ? RTD : RELAY;
            main.m_session.getRegistryInstance().writeRegistry("Externals/DeviceOrder/" + kind + "_2", addr);
            // Slot 1 is emptied after slot 2 is filled, so each module ends up only in the second
            // slot.
            main.m_session.getRegistryInstance().writeRegistry("Externals/DeviceOrder/" + kind + "_1", "");
        }
        // The same panel objects relabel live from the registry writes, with no new search; the
        // expected numbers fit (slot − 1) × 4 + channel for the RTD, giving 5 and 8, and 8 + (slot
        // − 1) × 4 + channel for the relays, giving 9 for slot 1 channel A and 16 for slot 2
        // channel D.
        waitText(temp, "txtDescription", "2 - Temperature Module");
        waitText(rtd, "lblInChannel1Desc", "5 - Channel 1");
        waitText(rtd, "lblInChannel4Desc", "8 - Channel 4");
        waitText(relays[3], "txtDescription", "   16 - Channel D");
    }

    @Test
    public void rtdChannelAt65535ShowsNcInEitherUnit() throws Exception {
        externalTab();
        TypeFCDevice rtd = panel(TypeFCDevice.class);
        // Channel 4 starts at the NC reading.
        waitText(rtd, "lblIn4", "NC");
        // A fractional value just above 65535 also shows NC.
        c.command("module " + RTD + " 1 65535.4");
        waitText(rtd, "lblIn1", "NC");
        clickBox((JCheckBox) field(rtd, "chkUnits"));
        // Channel 2 reads 21 C, so 21 × 9 / 5 + 32 = 69.80 F.
        waitText(rtd, "lblIn2", "69.80 F");
        assertEquals("NC", text(rtd, "lblIn1"));
        // NC channels keep showing NC after the change to Fahrenheit.
        assertEquals("NC", text(rtd, "lblIn4"));
    }

    /** Values outside 0-100 % get "Value out of range" and send nothing; the ends themselves are taken. */
    @Test
    public void setPointsOutside0To100AreRefused() throws Exception {
        externalTab();
        // Each case misses the range on one side: 100.5 and 101 above it, -0.5 below it.
        Object[][] cases = {{panel(TypeF9Device.class), "btnOut1", "100.5"}, {panel(TypeFDDevice.class), "btnOut2", "-0.5"},
            {panel(TypeFEDevice.class), "btnOut1", "101"}};
        // Inside this loop, c names the case row and hides the controller field.
        for (Object[] c : cases) {
            clickSet(c[0], (String) c[1], (String) c[2]);
            reply("Value out of range", "OK", null);
        }
        clickSet(panel(TypeF9Device.class), "btnOut3", "100");
        // 100 % is accepted and sends the full scale, 65520.
        waitOut(DIMMER, 3, 65520);
        clickSet(panel(TypeFEDevice.class), "btnOut2", "0.5");
        // 0.5 % of 65520 is 327.6, which reaches the controller as 327.
        waitOut(MA, 2, 327);
        assertEquals(0, out(DIMMER, 1));
        assertEquals(0, out(TEN_V, 2));
        // The outputs aimed at by the refused cases still read 0.
        assertEquals(0, out(MA, 1));
    }

    /** The dimmer's "Set Block" row takes a #rrggbb colour or three comma separated percentages. */
    @Test
    public void dimmerBlockSetTakesAColourOrThreeValues() throws Exception {
        externalTab();
        TypeF9Device dimmer = panel(TypeF9Device.class);
        clickSet(dimmer, "btnSetBlock", "#FF8000");
        // From the colour, FF gives 65520 on channel 1, 80 (128) gives 128 × 65520 / 255 =
        // 32887.5, shown as 32888, and 00 gives 0.
        waitOut(DIMMER, 2, 32888);
        assertEquals(65520, out(DIMMER, 1));
        assertEquals(0, out(DIMMER, 3));
        clickSet(dimmer, "btnSetBlock", "10, 20,30");
        // Spaces around the commas are accepted; 10, 20 and 30 % become 6552, 13104 and 19656.
        waitOut(DIMMER, 3, 19656);
        assertEquals(6552, out(DIMMER, 1));
        assertEquals(13104, out(DIMMER, 2));
        waitText(dimmer, "lblOut3", "30.00 %");
    }

    /** Below level 64 none of the dimmer's outputs can be set. */
    @Test
    public void level0LocksEveryDimmerOutput() throws Exception {
        externalTab(0);
        TypeF9Device dimmer = panel(TypeF9Device.class);
        for (String button : new String[] {"btnOut1", "btnOut2", "btnOut3", "btnSetBlock"}) {
            // All three output buttons and the block button are disabled at level 0.
            assertFalse(button, ((Component) field(field(dimmer, "content"), button)).isEnabled());
        }
    }

    /** Below level 128 the settings are locked (no menu, no unit box); level 64 still drives outputs. */
    @Test
    public void level64DrivesOutputsButCannotConfigure() throws Exception {
        externalTab(64);
        Type10Device temp = panel(Type10Device.class);
        // The unit boxes are disabled at level 64.
        assertFalse(((JCheckBox) field(temp, "chkFahrenheit")).isEnabled());
        assertFalse(((JCheckBox) field(panel(TypeFCDevice.class), "chkUnits")).isEnabled());
        onEdt(new Runnable() {
            public void run() {
                try {
                    Component c = panel(TypeFDDevice.class);
                    // This right-click is sent on the event thread and waited for, which is safe
                    // only because no menu is expected to open; the null check below confirms that
                    // none did.
                    c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, 0, 0, 5, 5, 1, true, MouseEvent.BUTTON3));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        assertNull(inShowingWindows(AbstractButton.class, "Edit Description"));
        Component relay = field(((ExternalOutput[]) field(panel(TypeFBDevice.class), "output"))[0], "btnToggle");
        popup(relay, "Close");
        // Relay and analog outputs still respond at level 64.
        waitOut(RELAY, 1, 1);
        clickSet(panel(TypeFDDevice.class), "btnOut1", "50");
        waitOut(TEN_V, 1, 32760);
    }

    /** Panels one wide, two tall and two by two never share a cell of the grid. */
    @Test
    public void modulePanelsOfMixedSizesNeverOverlap() throws Exception {
        ExternalDisplayPane pane = new ExternalDisplayPane();
        List<Rectangle> taken = new ArrayList<Rectangle>();
        for (int[] size : new int[][] {{1, 1}, {1, 2}, {2, 2}, {1, 1}, {1, 1}}) {
            // With no session the device is used only as something that has a size in grid cells.
            UnknownDevice d = new UnknownDevice(null, null);
            d.width = size[0];
            d.height = size[1];
            pane.add(d);
            // The pane sets each panel's grid cell when it is added, so the constraints are read
            // back right after add.
            GridBagConstraints g = ((GridBagLayout) pane.getLayout()).getConstraints(d);
            Rectangle r = new Rectangle(g.gridx, g.gridy, g.gridwidth, g.gridheight);
            for (Rectangle other : taken) {
                // Rectangle.intersects needs a real overlap, so panels that only share an edge
                // pass.
                assertFalse(r + " overlaps " + other, r.intersects(other));
            }
            taken.add(r);
        }
    }

    /** A channel setting that is not a number is refused with a message, and nothing of that edit is kept. */
    @Test
    public void channelSettingsThatAreNotNumbersChangeNothing() throws Exception {
        externalTab();
        popup(panel(TypeFCDevice.class), "Edit Input Channel 2");
        configure("Tank", "x");
        // The message carries the number parser's text, which quotes the rejected input; the empty
        // string is refused the same way.
        reply("The channel settings could not be saved: For input string: \"x\"", "OK", null);
        popup(panel(TypeFDDevice.class), "Edit Input Channel 1");
        configure("Level", "low");
        reply("The channel settings could not be saved: For input string: \"low\"", "OK", null);
        popup(panel(TypeFEDevice.class), "Edit Output Channel 2");
        configure("Pump", "mA", "");
        reply("The channel settings could not be saved: For input string: \"\"", "OK", null);

        // The next edits change only descriptions, and their saved lists still show the old
        // defaults ("Channel 2", "Channel 1", precision "2, 2"), proving that the refused edits
        // stored nothing.
        popup(panel(TypeFCDevice.class), "Edit Input Channel 3");
        configure("Pipe");
        waitReg("OneWire/" + RTD + "/AinChannelDesc", "Channel 1, Channel 2, Pipe, Channel 4");
        popup(panel(TypeFDDevice.class), "Edit Input Channel 2");
        configure("Flow");
        waitReg("OneWire/" + TEN_V + "/AinChannelDesc", "Channel 1, Flow, Channel 3, Channel 4");
        popup(panel(TypeFEDevice.class), "Edit Output Channel 1");
        configure("Fan");
        waitReg("OneWire/" + MA + "/IoutChannelDesc", "Fan, Channel 2");
        assertEquals("2, 2", reg("OneWire/" + MA + "/IoutPrecision"));
    }

    /** A channel save that cannot reach the controller tells the user so. */
    @Test
    public void aChannelSaveThatFailsIsReported() throws Exception {
        externalTab();
        popup(panel(TypeFDDevice.class), "Edit Output Channel 1");
        // The dialog is opened while still connected, then the controller is stopped, so the save
        // itself is what meets the dropped connection.
        c.stop();
        waitFor("the lost connection", new Condition() {
            public boolean ok() {
                return !main.m_session.isConnected();
            }
        });
        configure("Valve");
        reply("The channel settings could not be saved: Not connected", "OK", null);
    }
}
