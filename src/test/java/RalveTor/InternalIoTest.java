/*
 * Exercises the Internal tab's eight input and eight output panels against the controller object
 * `c`. Each test logs in, waits until the controller marks its single connection as monitored,
 * then changes inputs with "input <n> <0|1>" commands, writes registry keys, or clicks and uses
 * popup menus on the panels. Results are read from label text, pnlState background colours,
 * registry keys, and the controller's relay array read as a string of 0s and 1s. The level tests
 * show outputs working at 64, resets locked at 64, and outputs locked at 0.
 */
package RalveTor;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.MouseEvent;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.junit.Test;

/** The Internal I/O panels, output control, input actions and packet display. */
public class InternalIoTest extends TestSupport {
    /**
     * The two state colours of pnlState; which one stands for which state flips when
     * IO/Applet/InvertColors is true.
     */
    private static final Color ON = new Color(102, 255, 102), OFF = new Color(255, 102, 102);

    /** Logs in anonymously at the level and waits until the controller sends this session monitor packets. */
    private void monitored(int level) throws Exception {
        start(level);
        waitFor("monitoring", new Condition() {
            public boolean ok() throws Exception {
                java.util.List<?> conns = field(field(c, "m_state"), "m_connections");
                // There must be exactly one connection and it must be monitored; until then, input
                // commands would not reach this session's panels.
                return conns.size() == 1 && TestSupport.<Boolean>field(conns.get(0), "m_monitor");
            }
        });
    }

    private Object in(int n) {
        // Panels are numbered from 1; in(i) is the component at index i - 1 of pnlInputs.
        return main.getInput(n);
    }

    private Object out(int n) {
        return main.getOutput(n);
    }

    private <T> T f(Object owner, String name) throws Exception {
        return TestSupport.<T>field(owner, name);
    }

    private JLabel label(Object panel, String name) throws Exception {
        return TestSupport.<JLabel>field(panel, name);
    }

    private void waitText(final Object panel, final String name, final String text) throws Exception {
        waitFor(name + " = " + text, new Condition() {
            public boolean ok() throws Exception {
                return text.equals(label(panel, name).getText());
            }
        });
    }

    private void waitBackground(final Object panel, final Color color) throws Exception {
        waitFor("state colour " + color, new Condition() {
            public boolean ok() throws Exception {
                return color.equals(TestSupport.<JPanel>field(panel, "pnlState").getBackground());
            }
        });
    }

    private void write(String key, String value) throws Exception {
        main.m_session.getRegistryInstance().writeRegistry(key, value);
    }

    /** The controller's own relay states, "1" = closed, relay 1 first. */
    private String relays() throws Exception {
        // m_out is read directly, so the string has one character per relay; for example
        // "10100000" means relays 1 and 3 are closed.
        boolean[] out = field(field(c, "m_state"), "m_out");
        StringBuilder b = new StringBuilder();
        for (boolean o : out) {
            b.append(o ? '1' : '0');
        }
        return b.toString();
    }

    private void waitRelays(final String states) throws Exception {
        waitFor("relays " + states, new Condition() {
            public boolean ok() throws Exception {
                return relays().equals(states);
            }
        });
    }

    private void mouse(final Component target, final int id, final int button, final boolean popup) throws Exception {
        onEdt(new Runnable() {
            public void run() {
                // The event is sent on the event thread and waited for, so it must not open a
                // modal dialog; clicks that do use popup with answer instead.
                target.dispatchEvent(new MouseEvent(target, id, System.currentTimeMillis(), 0, 5, 5, 1, popup, button));
            }
        });
    }

    /** Picks an output menu item; its request is answered before the click returns on the event thread. */
    private void pick(Component button, String item, String states) throws Exception {
        popup(button, item);
        // The sync lets the menu action's handling finish, so the relays are compared once, with
        // no wait.
        sync();
        assertEquals(item, states, relays());
    }

    /** Waits until the event thread has handled what was queued before. */
    private void sync() throws Exception {
        // The empty task only returns after everything queued before it has run.
        onEdt(new Runnable() {
            public void run() {
            }
        });
    }

    private void pulse(int... edges) throws Exception {
        for (int n : edges) {
            // Each number gives one rising edge followed by a release; pulse(4, 4, 5) makes two
            // edges on input 4 and one on input 5.
            c.command("input " + n + " 1");
            c.command("input " + n + " 0");
        }
    }

    @Test
    public void panelsFollowLiveStatesAndCountRisingEdges() throws Exception {
        monitored(256);
        JPanel ins = f(main, "pnlInputs"), outs = f(main, "pnlOutputs");
        // Both containers hold exactly the eight panels returned by getInput and getOutput, in
        // number order.
        assertEquals(8, ins.getComponentCount());
        assertEquals(8, outs.getComponentCount());
        for (int i = 1; i <= 8; i++) {
            assertSame(in(i), ins.getComponent(i - 1));
            assertSame(out(i), outs.getComponent(i - 1));
            assertEquals("Open", label(in(i), "txtStateDesc").getText());
        }
        long t0 = System.currentTimeMillis();
        c.command("input 3 1");
        waitText(in(3), "txtStateDesc", "Closed");
        // The closed state must appear within one second of the command.
        assertTrue("input 3 shown within a second", System.currentTimeMillis() - t0 < 1000);
        waitBackground(in(3), ON);
        assertEquals("Open", label(in(4), "txtStateDesc").getText());
        c.command("input 3 0");
        pulse(3);
        // The count is 2: one edge from the first "input 3 1" and one from the pulse; the releases
        // add nothing.
        waitText(in(3), "txtCount", "2");
        waitText(in(3), "txtStateDesc", "Open");
        waitBackground(in(3), OFF);
        // Input 2 was never pulsed, so its count is still 0.
        assertEquals("0", label(in(2), "txtCount").getText());
    }

    @Test
    public void descriptionsOnOffTextsAndInvertedColoursFollowTheRegistry() throws Exception {
        monitored(256);
        write("IO/Inputs/din3/Desc", "Door");
        write("IO/Inputs/din3/OpenDesc", "Shut");
        write("IO/Inputs/din3/ClosedDesc", "Ajar");
        write("IO/Outputs/rout2/Desc", "Lamp");
        // Descriptions are shown as three spaces, the number, " - " and the registry text.
        waitText(in(3), "txtDescription", "   3 - Door");
        waitText(out(2), "txtDescription", "   2 - Lamp");
        // OpenDesc and ClosedDesc replace the Open and Closed texts while they are not empty.
        waitText(in(3), "txtStateDesc", "Shut");
        c.command("input 3 1");
        waitText(in(3), "txtStateDesc", "Ajar");
        // an emptied on text falls back to "Closed"
        write("IO/Inputs/din3/ClosedDesc", "");
        waitText(in(3), "txtStateDesc", "Closed");

        write("IO/Applet/InvertColors", "true");
        // With colours inverted, closed input 3 turns OFF-coloured while open input 4 and open
        // output 1 turn ON-coloured.
        waitBackground(in(3), OFF);
        waitBackground(in(4), ON);
        waitBackground(out(1), ON);
        write("IO/Applet/InvertColors", "false");
        waitBackground(in(3), ON);
        waitBackground(out(1), OFF);
    }

    @Test
    public void latchedInputStaysOnUntilClearLatch() throws Exception {
        monitored(256);
        write("IO/Inputs/din5/Latching", "true");
        // Turning latching on shows the latch label at once.
        waitText(in(5), "txtLatch", "<html>Latching</html>");
        pulse(5, 6);
        waitText(in(5), "txtLatch", "<html><u>Clear Latch</u></html>");
        waitText(in(6), "txtCount", "1");
        waitText(in(6), "txtStateDesc", "Open");
        // Input 5 still shows Closed after its release because it is latched, while input 6, which
        // does not latch, counted its edge and shows Open.
        assertEquals("Closed", label(in(5), "txtStateDesc").getText());
        // Clicking the underlined latch label clears the latch and restores the plain "Latching"
        // text.
        mouse(label(in(5), "txtLatch"), MouseEvent.MOUSE_CLICKED, MouseEvent.BUTTON1, false);
        waitText(in(5), "txtStateDesc", "Open");
        waitText(in(5), "txtLatch", "<html>Latching</html>");
        pulse(5); // latched again, then latching switched off: the input shows its own state
        waitText(in(5), "txtLatch", "<html><u>Clear Latch</u></html>");
        write("IO/Inputs/din5/Latching", "false");
        // With latching off, the state comes from the input itself, which is Open.
        waitText(in(5), "txtStateDesc", "Open");
    }

    @Test
    public void counterAlarmShowsWhenTheCountReachesItsLimit() throws Exception {
        monitored(256);
        write("IO/Inputs/din2/Count/Alarm1", "true");
        write("IO/Inputs/din2/Count/Limit1", "2");
        write("IO/Inputs/din2/Count/Alarm2", "true");
        write("IO/Inputs/din2/Count/Limit2", "3");
        final JLabel alarm1 = f(in(2), "txtAlarm1"), alarm2 = f(in(2), "txtAlarm2");
        // An enabled alarm shows its limit in its label before the count reaches it.
        waitText(in(2), "txtAlarm1", "Alarm 1 : 2");
        waitText(in(2), "txtAlarm2", "Alarm 2 : 3");
        assertTrue(alarm1.isVisible());
        pulse(2);
        waitText(in(2), "txtCount", "1");
        // The label stays plain while the count (1) is below limit 1 (2).
        assertEquals(Font.PLAIN, alarm1.getFont().getStyle());
        pulse(2);
        waitText(in(2), "txtCount", "2");
        waitFor("alarm 1 active", new Condition() {
            public boolean ok() {
                // At the limit the label turns bold and orange (204, 102, 0).
                return alarm1.getFont().isBold() && alarm1.getForeground().equals(new Color(204, 102, 0));
            }
        });
        assertFalse("alarm 2 is below its limit", alarm2.getFont().isBold());
        assertFalse("input 1 has no alarm enabled", label(in(1), "txtAlarm1").isVisible());
    }

    @Test
    public void resetButtonsClearCounterAndUsageMeters() throws Exception {
        monitored(256);
        pulse(4, 4, 5);
        waitText(in(4), "txtCount", "2");
        waitText(in(5), "txtCount", "1");
        clickLater(TestSupport.<AbstractButton>field(in(4), "btnClearCounter"));
        waitText(in(4), "txtCount", "0");
        // Resetting input 4 leaves input 5's count at 1.
        assertEquals("1", label(in(5), "txtCount").getText());

        // give input 4 and relay 2 five hours of use on the controller
        TestSupport.<double[]>field(field(c, "m_state"), "m_inHours")[3] = 5;
        TestSupport.<double[]>field(field(c, "m_state"), "m_outHours")[1] = 5;
        // An edge on input 4 and a close and open of relay 2 follow the change, after which both
        // panels show 5.00.
        pulse(4);
        main.m_session.getOutput((short) 2).close();
        main.m_session.getOutput((short) 2).open();
        waitText(in(4), "txtHourMeter", "5.00");
        waitText(out(2), "txtHourMeter", "5.00");
        clickLater(TestSupport.<AbstractButton>field(in(4), "btnClearHourMeter"));
        clickLater(TestSupport.<AbstractButton>field(out(2), "btnClearHourMeter"));
        waitFor("usage meters cleared on the controller", new Condition() {
            public boolean ok() throws Exception {
                // The reset is confirmed on the controller through the $HourMeter keys, and then
                // on both panels.
                return main.m_session.getRegistryInstance().readRegistry("IO/Inputs/din4/$HourMeter").equals("0.00")
                        && main.m_session.getRegistryInstance().readRegistry("IO/Outputs/rout2/$HourMeter").equals("0.00");
            }
        });
        waitText(in(4), "txtHourMeter", "0.00");
        waitText(out(2), "txtHourMeter", "0.00");
    }

    @Test
    public void outputControlAtLevel64() throws Exception {
        monitored(64);
        AbstractButton out1 = f(out(1), "btnToggle"), out2 = f(out(2), "btnToggle"), out3 = f(out(3), "btnToggle");
        assertTrue(out1.isEnabled());
        // A plain release on the button toggles relay 1 closed.
        mouse(out1, MouseEvent.MOUSE_RELEASED, MouseEvent.BUTTON1, false);
        waitRelays("10000000");
        waitText(out(1), "txtStateDesc", "Closed");
        // Open on a relay that is already open leaves the relays as they were.
        pick(out2, "Open", "10000000");
        pick(out2, "Close", "11000000");
        pick(out2, "Toggle", "10000000");
        popup(out3, "Pulse");
        // The pulse closes relay 3 and then opens it again, both seen through the waits below.
        answer("OK", "1000");
        waitRelays("10100000");
        waitText(out(3), "txtStateDesc", "Closed");
        waitRelays("10000000");

        JLabel outputs = f(main, "jLabel14");
        assertEquals("OUTPUTS", outputs.getText());
        popup(outputs, "Block Set");
        // A5 is binary 10100101, the relay pattern that follows.
        answer("OK", "A5");
        waitRelays("10100101");
        popup(outputs, "Block Pulse");
        answer("OK", "18");
        // After the bitmap, Block Pulse asks for a duration in a second prompt, which must be
        // showing before it is answered.
        waitFor("the duration prompt", new Condition() {
            public boolean ok() {
                return inShowingWindows(JLabel.class, "Enter the duration") != null;
            }
        });
        answer("OK", "1000");
        // 18 is binary 00011000, so relays 4 and 5 close on top of the set pattern and then open
        // again.
        waitRelays("10111101");
        waitRelays("10100101");
    }

    @Test
    public void level64CannotResetCountersOrUsageMeters() throws Exception {
        monitored(64);
        pulse(1);
        waitText(in(1), "txtCount", "1");
        for (Object io : new Object[] {in(1), out(1)}) {
            assertFalse(TestSupport.<AbstractButton>field(io, "btnClearHourMeter").isEnabled());
        }
        assertFalse(TestSupport.<AbstractButton>field(in(1), "btnClearCounter").isEnabled());
        // The count stays 1 because the reset buttons are disabled at level 64.
        assertEquals("1", label(in(1), "txtCount").getText());
    }

    @Test
    public void belowLevel64OutputsCannotBeOperated() throws Exception {
        monitored(0);
        AbstractButton out1 = f(out(1), "btnToggle");
        assertFalse(out1.isEnabled());
        // Both a plain release and a right-click on the disabled button are sent; neither may open
        // the output menu.
        mouse(out1, MouseEvent.MOUSE_RELEASED, MouseEvent.BUTTON1, false);
        mouse(out1, MouseEvent.MOUSE_RELEASED, MouseEvent.BUTTON3, true);
        assertNull("no output menu", inShowingWindows(AbstractButton.class, "Pulse"));
        // the OUTPUTS menu still opens, but the block set is refused
        popup(label(main, "jLabel14"), "Block Set");
        answer("OK", "FF");
        // The check waits for the bitmap prompt to close and the event thread to drain, then
        // requires that every relay is still open.
        waitFor("the bitmap prompt to close", new Condition() {
            public boolean ok() {
                return inShowingWindows(JLabel.class, "Enter the bitmap - HEX 0x") == null;
            }
        });
        sync();
        assertEquals("00000000", relays());
    }

    @Test
    public void appletDebugSwitchesPacketDisplayLive() throws Exception {
        monitored(256);
        // The session's m_display flag starts off and follows Device/AppletDebug in both
        // directions while logged in.
        assertFalse(TestSupport.<Boolean>field(main.m_session, "m_display"));
        write("Device/AppletDebug", "true");
        waitFor("packet display on", new Condition() {
            public boolean ok() throws Exception {
                return TestSupport.<Boolean>field(main.m_session, "m_display");
            }
        });
        write("Device/AppletDebug", "false");
        waitFor("packet display off", new Condition() {
            public boolean ok() throws Exception {
                return !TestSupport.<Boolean>field(main.m_session, "m_display");
            }
        });
    }
}
