// Stand-in for the networked I/O controller device, used to run and test the program: the state it holds
// (registry, internal inputs and relay outputs, expansion modules) and the events sent when it changes.
package StandInController;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

final class State {
    static final int RAW_MAX = 65520;

    // One expansion module: inputs (Celsius or raw) and outputs (raw or relay 0/1).
    static final class Module {
        final String m_address;
        final double[] m_ins;
        final int[] m_outs;

        Module(String address, double[] ins, int[] outs) {
            m_address = address;
            m_ins = ins;
            m_outs = outs;
        }

        String family() {
            return m_address.substring(14);
        }
    }

    final String m_model;
    final int m_inputs, m_outputs;
    final List<ProtocolConnection> m_connections = new CopyOnWriteArrayList<ProtocolConnection>();
    final Map<String, Module> m_modules = new LinkedHashMap<String, Module>();
    boolean m_bootSlaving;

    private final TreeMap<String, String> m_registry = new TreeMap<String, String>();
    private final boolean[] m_in, m_latched, m_out;
    private final int[] m_counts;
    private final double[] m_inHours, m_outHours;
    private final long[] m_inSince, m_outSince;
    private String m_lastMonitorPacket;
    private final ScheduledExecutorService m_timer;

    State(String model) {
        m_model = model;
        boolean moreOut = model.equals("312") || model.equals("412");
        boolean moreIn = model.equals("314") || model.equals("414");
        m_inputs = moreOut ? 4 : moreIn ? 12 : 8;
        m_outputs = moreOut ? 12 : moreIn ? 4 : 8;
        m_in = new boolean[m_inputs];
        m_latched = new boolean[m_inputs];
        m_counts = new int[m_inputs];
        m_inHours = new double[m_inputs];
        m_inSince = new long[m_inputs];
        m_out = new boolean[m_outputs];
        m_outHours = new double[m_outputs];
        m_outSince = new long[m_outputs];

        addModule("7800000000000128", new double[] {21.5}, new int[0]);
        addModule("79000000000001F9", new double[0], new int[3]);
        addModule("7A000000000001FA", new double[0], new int[0]);
        addModule("7B000000000001FB", new double[0], new int[4]);
        addModule("7C000000000001FC", new double[] {20.0, 21.0, 22.0, 65535}, new int[0]);
        addModule("7D000000000001FD", new double[] {0, 16380, 32760, 65520}, new int[2]);
        addModule("7E000000000001FE", new double[] {13104, 26208, 39312, 52416}, new int[2]);
        addModule("7F0000000000013A", new double[0], new int[0]);

        String[] seed = {
            "$Model", model, "$SerialNumber", "12345678", "$Version", "1.0 stand-in",
            "Device/Desc", "Stand-in controller",
            "IpConfig/IPAddress", "127.0.0.1", "IpConfig/SubnetMask", "255.0.0.0",
            "IpConfig/GatewayIP", "127.0.0.1", "IpConfig/PrimaryDNS", "127.0.0.1",
            "IpConfig/SecondaryDNS", "0.0.0.0", "IpConfig/HostName", "standin",
            "IpConfig/Domain", "localdomain", "IpConfig/MailHost", "mail.example.com",
            "IpConfig/DNSTimeout", "5000", "IpConfig/NTPServer", "pool.ntp.org",
            "Email/default/ToAddress", "operator@example.com",
            "Email/default/Subject", "Message from the stand-in controller",
            "Email/default/Message", "An alarm occurred.",
            "Externals/DeviceOrder/Type28_1", "7800000000000128",
            "Externals/DeviceOrder/TypeF9_1", "79000000000001F9",
            "Externals/DeviceOrder/TypeFB_1", "7B000000000001FB",
            "Externals/DeviceOrder/TypeFC_1", "7C000000000001FC",
            "Externals/DeviceOrder/TypeFD_1", "7D000000000001FD",
            "Externals/DeviceOrder/TypeFE_1", "7E000000000001FE",
            "IO/Outputs/ROUT_9-12", "7B000000000001FB",
        };
        for (int i = 0; i < seed.length; i += 2) {
            m_registry.put(seed[i], seed[i + 1]);
        }
        for (int channel = 1; channel <= m_inputs; channel++) {
            m_registry.put("IO/Inputs/din" + channel + "/$HourMeter", "0.00");
        }
        for (int channel = 1; channel <= m_outputs; channel++) {
            m_registry.put("IO/Outputs/rout" + channel + "/$HourMeter", "0.00");
        }
        m_lastMonitorPacket = monPacket();

        m_timer = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            public Thread newThread(Runnable task) {
                Thread thread = new Thread(task, "stand-in timer");
                thread.setDaemon(true);
                return thread;
            }
        });
        m_timer.scheduleAtFixedRate(new Runnable() {
            public void run() {
                tickUsage();
            }
        }, 2, 2, TimeUnit.SECONDS);
    }

    private void addModule(String address, double[] ins, int[] outs) {
        m_modules.put(address, new Module(address, ins, outs));
    }

    void shutdown() {
        m_timer.shutdownNow();
    }

    synchronized void boot() {
        put("$BootTime", new Date().toString());
        m_bootSlaving = !get("run/slaving").isEmpty();
    }

    // ---- registry ----

    synchronized String get(String key) {
        String value = m_registry.get(key);
        return value == null ? "" : value;
    }

    // Sets a key without the read-only check ("" deletes) and tells every subscriber when it changed.
    synchronized void put(String key, String value) {
        String old = value.isEmpty() ? m_registry.remove(key) : m_registry.put(key, value);
        if (value.equals(old == null ? "" : old)) {
            return;
        }
        for (ProtocolConnection connection : m_connections) {
            if (connection.m_subscriptions.contains(key)) {
                connection.send("*", "KEY", key, value);
            }
        }
    }

    static boolean readOnly(String key) {
        return key.substring(key.lastIndexOf('/') + 1).startsWith("$");
    }

    // Returns null when written, else the reason for ERR.
    synchronized String write(String[] keysAndValues) {
        if (keysAndValues.length % 2 != 0) {
            return "key without value";
        }
        for (int i = 0; i < keysAndValues.length; i += 2) {
            if (readOnly(keysAndValues[i])) {
                return "read-only key " + keysAndValues[i];
            }
        }
        for (int i = 0; i < keysAndValues.length; i += 2) {
            put(keysAndValues[i], keysAndValues[i + 1]);
        }
        checkMon();
        return null;
    }

    synchronized List<String> list(String path) {
        String prefix = path.isEmpty() ? "" : path + "/";
        TreeSet<String> folders = new TreeSet<String>(), keys = new TreeSet<String>();
        for (String key : m_registry.tailMap(prefix).keySet()) {
            if (!key.startsWith(prefix)) {
                break;
            }
            String rest = key.substring(prefix.length());
            int slash = rest.indexOf('/');
            if (slash >= 0) {
                folders.add(rest.substring(0, slash + 1));
            } else {
                keys.add(rest);
            }
        }
        List<String> entries = new ArrayList<String>(folders);
        entries.addAll(keys);
        return entries;
    }

    synchronized void rmdir(String path) {
        String prefix = path.isEmpty() ? "" : path + "/";
        for (String key : new ArrayList<String>(m_registry.tailMap(prefix).keySet())) {
            if (!key.startsWith(prefix)) {
                break;
            }
            if (!readOnly(key)) {
                put(key, "");
            }
        }
        checkMon();
    }

    // ---- internal I/O ----

    private String inKey(int index, String suffix) {
        return "IO/Inputs/din" + (index + 1) + "/" + suffix;
    }

    private static String hours(double value) {
        return String.format(Locale.US, "%.2f", value);
    }

    private static boolean isTrue(String value) {
        return value.trim().equalsIgnoreCase("true");
    }

    private boolean alarm(int index, int number) {
        if (!isTrue(get(inKey(index, "Count/Alarm" + number)))) {
            return false;
        }
        try {
            return m_counts[index] >= Double.parseDouble(get(inKey(index, "Count/Limit" + number)).trim());
        } catch (NumberFormatException e) {
            return false;
        }
    }

    synchronized String monPacket() {
        StringBuilder ins = new StringBuilder(), outs = new StringBuilder();
        StringBuilder counts = new StringBuilder(), alarms = new StringBuilder();
        for (int i = 0; i < m_inputs; i++) {
            ins.append(m_in[i] || m_latched[i] && isTrue(get(inKey(i, "Latching"))) ? '1' : '0');
            counts.append(i == 0 ? "" : ",").append(m_counts[i]);
            alarms.append((alarm(i, 1) ? 1 : 0) + (alarm(i, 2) ? 2 : 0));
        }
        for (int i = 0; i < m_outputs; i++) {
            outs.append(m_out[i] ? '1' : '0');
        }
        return ins + "\t" + outs + "\t" + counts + "\t" + alarms;
    }

    // Sends a monitor packet to the monitoring connections when the packet changed.
    synchronized void checkMon() {
        String packet = monPacket();
        if (packet.equals(m_lastMonitorPacket)) {
            return;
        }
        m_lastMonitorPacket = packet;
        for (ProtocolConnection connection : m_connections) {
            if (connection.m_monitor) {
                connection.send(("*\tMON\t" + packet).split("\t", -1));
            }
        }
    }

    synchronized void setInput(int channel, boolean on) {
        int index = channel - 1;
        if (m_in[index] == on) {
            return;
        }
        long now = System.currentTimeMillis();
        m_in[index] = on;
        if (on) {
            m_counts[index]++;
            m_inSince[index] = now;
            if (isTrue(get(inKey(index, "Latching")))) {
                m_latched[index] = true;
            }
        } else {
            m_inHours[index] += (now - m_inSince[index]) / 3600000.0;
            put(inKey(index, "$HourMeter"), hours(m_inHours[index]));
        }
        checkMon();
    }

    synchronized void setOutput(int index, boolean on) {
        if (m_out[index] == on) {
            return;
        }
        long now = System.currentTimeMillis();
        m_out[index] = on;
        if (on) {
            m_outSince[index] = now;
        } else {
            m_outHours[index] += (now - m_outSince[index]) / 3600000.0;
            put("IO/Outputs/rout" + (index + 1) + "/$HourMeter", hours(m_outHours[index]));
        }
        checkMon();
    }

    synchronized void relay(int channel, String how) {
        int index = channel - 1;
        if (how.equals("open") || how.equals("close")) {
            setOutput(index, how.equals("close"));
        } else if (how.equals("toggle")) {
            setOutput(index, !m_out[index]);
        } else {
            throw new IllegalArgumentException("open, close or toggle");
        }
    }

    synchronized void block(long mask, long states, long ms) {
        for (int i = 0; i < m_outputs; i++) {
            if ((mask >> i & 1) == 0) {
                continue;
            }
            final int index = i;
            final boolean previous = m_out[i];
            setOutput(i, (states >> i & 1) != 0);
            if (ms > 0) {
                m_timer.schedule(new Runnable() {
                    public void run() {
                        setOutput(index, previous);
                    }
                }, ms, TimeUnit.MILLISECONDS);
            }
        }
    }

    synchronized void resetLatch(int channel) {
        if (channel < 1 || channel > m_inputs) {
            throw new IllegalArgumentException("no input " + channel);
        }
        m_latched[channel - 1] = false;
        checkMon();
    }

    synchronized void clearCount(int channel) {
        m_counts[channel - 1] = 0;
        checkMon();
    }

    synchronized void clearUsage(String which, int channel) {
        int index = channel - 1;
        long now = System.currentTimeMillis();
        if (which.equals("in")) {
            m_inHours[index] = 0;
            m_inSince[index] = now;
            put(inKey(index, "$HourMeter"), "0.00");
        } else if (which.equals("out")) {
            m_outHours[index] = 0;
            m_outSince[index] = now;
            put("IO/Outputs/rout" + channel + "/$HourMeter", "0.00");
        } else {
            throw new IllegalArgumentException("in or out");
        }
    }

    private synchronized void tickUsage() {
        long now = System.currentTimeMillis();
        for (int i = 0; i < m_inputs; i++) {
            if (m_in[i]) {
                m_inHours[i] += (now - m_inSince[i]) / 3600000.0;
                m_inSince[i] = now;
                put(inKey(i, "$HourMeter"), hours(m_inHours[i]));
            }
        }
        for (int i = 0; i < m_outputs; i++) {
            if (m_out[i]) {
                m_outHours[i] += (now - m_outSince[i]) / 3600000.0;
                m_outSince[i] = now;
                put("IO/Outputs/rout" + (i + 1) + "/$HourMeter", hours(m_outHours[i]));
            }
        }
    }

    // ---- expansion modules ----

    private static String join(double[] values) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            text.append(i == 0 ? "" : ",").append(BigDecimal.valueOf(values[i]).stripTrailingZeros().toPlainString());
        }
        return text.toString();
    }

    synchronized String[] modPacket(Module module) {
        String outs = Arrays.toString(module.m_outs).replace(" ", "");
        return new String[] {"*", "MOD", module.m_address, join(module.m_ins), outs.substring(1, outs.length() - 1)};
    }

    synchronized void modChanged(Module module) {
        for (ProtocolConnection connection : m_connections) {
            if (connection.m_moduleSubscriptions.contains(module.m_address)) {
                connection.send(modPacket(module));
            }
        }
    }

    Module module(String address) {
        Module module = m_modules.get(address.toUpperCase());
        if (module == null) {
            throw new IllegalArgumentException("no module " + address);
        }
        return module;
    }

    synchronized void setModuleInput(String address, int channel, double value) {
        Module module = module(address);
        if (channel < 1 || channel > module.m_ins.length) {
            throw new IllegalArgumentException("module " + module.m_address + " has " + module.m_ins.length
                    + " inputs");
        }
        module.m_ins[channel - 1] = value;
        modChanged(module);
    }

    synchronized void setModuleOutput(String address, int channel, int value, long ms) {
        final Module module = module(address);
        if (channel < 1 || channel > module.m_outs.length) {
            throw new IllegalArgumentException("module " + module.m_address + " has " + module.m_outs.length
                    + " outputs");
        }
        int max = module.family().equals("FB") ? 1 : RAW_MAX;
        if (value < 0 || value > max) {
            throw new IllegalArgumentException("value out of range 0.." + max);
        }
        final int index = channel - 1;
        final int previous = module.m_outs[index];
        module.m_outs[index] = value;
        modChanged(module);
        if (ms > 0) {
            m_timer.schedule(new Runnable() {
                public void run() {
                    synchronized (State.this) {
                        module.m_outs[index] = previous;
                        modChanged(module);
                    }
                }
            }, ms, TimeUnit.MILLISECONDS);
        }
    }
}
