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
        final String addr;
        final double[] ins;
        final int[] outs;

        Module(String addr, double[] ins, int[] outs) {
            this.addr = addr;
            this.ins = ins;
            this.outs = outs;
        }

        String family() {
            return addr.substring(14);
        }
    }

    final String model;
    final int inputs, outputs;
    final List<ProtocolConnection> conns = new CopyOnWriteArrayList<ProtocolConnection>();
    final Map<String, Module> modules = new LinkedHashMap<String, Module>();
    boolean bootSlaving;

    private final TreeMap<String, String> reg = new TreeMap<String, String>();
    private final boolean[] in, latched, out;
    private final int[] counts;
    private final double[] inHours, outHours;
    private final long[] inSince, outSince;
    private String lastMon;
    private final ScheduledExecutorService timer;

    State(String model) {
        this.model = model;
        boolean moreOut = model.equals("312") || model.equals("412");
        boolean moreIn = model.equals("314") || model.equals("414");
        inputs = moreOut ? 4 : moreIn ? 12 : 8;
        outputs = moreOut ? 12 : moreIn ? 4 : 8;
        in = new boolean[inputs];
        latched = new boolean[inputs];
        counts = new int[inputs];
        inHours = new double[inputs];
        inSince = new long[inputs];
        out = new boolean[outputs];
        outHours = new double[outputs];
        outSince = new long[outputs];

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
            reg.put(seed[i], seed[i + 1]);
        }
        for (int n = 1; n <= inputs; n++) {
            reg.put("IO/Inputs/din" + n + "/$HourMeter", "0.00");
        }
        for (int n = 1; n <= outputs; n++) {
            reg.put("IO/Outputs/rout" + n + "/$HourMeter", "0.00");
        }
        lastMon = monPacket();

        timer = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "stand-in timer");
                t.setDaemon(true);
                return t;
            }
        });
        timer.scheduleAtFixedRate(new Runnable() {
            public void run() {
                tickUsage();
            }
        }, 2, 2, TimeUnit.SECONDS);
    }

    private void addModule(String addr, double[] ins, int[] outs) {
        modules.put(addr, new Module(addr, ins, outs));
    }

    void shutdown() {
        timer.shutdownNow();
    }

    synchronized void boot() {
        put("$BootTime", new Date().toString());
        bootSlaving = !get("run/slaving").isEmpty();
    }

    // ---- registry ----

    synchronized String get(String key) {
        String v = reg.get(key);
        return v == null ? "" : v;
    }

    // Sets a key without the read-only check ("" deletes) and tells every subscriber when it changed.
    synchronized void put(String key, String value) {
        String old = value.isEmpty() ? reg.remove(key) : reg.put(key, value);
        if (value.equals(old == null ? "" : old)) {
            return;
        }
        for (ProtocolConnection c : conns) {
            if (c.subs.contains(key)) {
                c.send("*", "KEY", key, value);
            }
        }
    }

    static boolean readOnly(String key) {
        return key.substring(key.lastIndexOf('/') + 1).startsWith("$");
    }

    // Returns null when written, else the reason for ERR.
    synchronized String write(String[] kv) {
        if (kv.length % 2 != 0) {
            return "key without value";
        }
        for (int i = 0; i < kv.length; i += 2) {
            if (readOnly(kv[i])) {
                return "read-only key " + kv[i];
            }
        }
        for (int i = 0; i < kv.length; i += 2) {
            put(kv[i], kv[i + 1]);
        }
        checkMon();
        return null;
    }

    synchronized List<String> list(String path) {
        String prefix = path.isEmpty() ? "" : path + "/";
        TreeSet<String> folders = new TreeSet<String>(), keys = new TreeSet<String>();
        for (String k : reg.tailMap(prefix).keySet()) {
            if (!k.startsWith(prefix)) {
                break;
            }
            String rest = k.substring(prefix.length());
            int slash = rest.indexOf('/');
            if (slash >= 0) {
                folders.add(rest.substring(0, slash + 1));
            } else {
                keys.add(rest);
            }
        }
        List<String> r = new ArrayList<String>(folders);
        r.addAll(keys);
        return r;
    }

    synchronized void rmdir(String path) {
        String prefix = path.isEmpty() ? "" : path + "/";
        for (String k : new ArrayList<String>(reg.tailMap(prefix).keySet())) {
            if (!k.startsWith(prefix)) {
                break;
            }
            if (!readOnly(k)) {
                put(k, "");
            }
        }
        checkMon();
    }

    // ---- internal I/O ----

    private String inKey(int i, String suffix) {
        return "IO/Inputs/din" + (i + 1) + "/" + suffix;
    }

    private static String hours(double h) {
        return String.format(Locale.US, "%.2f", h);
    }

    private static boolean isTrue(String v) {
        return v.trim().equalsIgnoreCase("true");
    }

    private boolean alarm(int i, int k) {
        if (!isTrue(get(inKey(i, "Count/Alarm" + k)))) {
            return false;
        }
        try {
            return counts[i] >= Double.parseDouble(get(inKey(i, "Count/Limit" + k)).trim());
        } catch (NumberFormatException e) {
            return false;
        }
    }

    synchronized String monPacket() {
        StringBuilder ins = new StringBuilder(), outs = new StringBuilder();
        StringBuilder cnt = new StringBuilder(), alarms = new StringBuilder();
        for (int i = 0; i < inputs; i++) {
            ins.append(in[i] || latched[i] ? '1' : '0');
            cnt.append(i == 0 ? "" : ",").append(counts[i]);
            alarms.append((alarm(i, 1) ? 1 : 0) + (alarm(i, 2) ? 2 : 0));
        }
        for (int i = 0; i < outputs; i++) {
            outs.append(out[i] ? '1' : '0');
        }
        return ins + "\t" + outs + "\t" + cnt + "\t" + alarms;
    }

    // Sends a monitor packet to the monitoring connections when the packet changed.
    synchronized void checkMon() {
        String p = monPacket();
        if (p.equals(lastMon)) {
            return;
        }
        lastMon = p;
        for (ProtocolConnection c : conns) {
            if (c.monitor) {
                c.send(("*\tMON\t" + p).split("\t", -1));
            }
        }
    }

    synchronized void setInput(int ch, boolean on) {
        int i = ch - 1;
        if (in[i] == on) {
            return;
        }
        long now = System.currentTimeMillis();
        in[i] = on;
        if (on) {
            counts[i]++;
            inSince[i] = now;
            if (isTrue(get(inKey(i, "Latching")))) {
                latched[i] = true;
            }
        } else {
            inHours[i] += (now - inSince[i]) / 3600000.0;
            put(inKey(i, "$HourMeter"), hours(inHours[i]));
        }
        checkMon();
    }

    synchronized void setOutput(int i, boolean on) {
        if (out[i] == on) {
            return;
        }
        long now = System.currentTimeMillis();
        out[i] = on;
        if (on) {
            outSince[i] = now;
        } else {
            outHours[i] += (now - outSince[i]) / 3600000.0;
            put("IO/Outputs/rout" + (i + 1) + "/$HourMeter", hours(outHours[i]));
        }
        checkMon();
    }

    synchronized void relay(int ch, String how) {
        int i = ch - 1;
        if (how.equals("open") || how.equals("close")) {
            setOutput(i, how.equals("close"));
        } else if (how.equals("toggle")) {
            setOutput(i, !out[i]);
        } else {
            throw new IllegalArgumentException("open, close or toggle");
        }
    }

    synchronized void block(long mask, long states, long ms) {
        for (int i = 0; i < outputs; i++) {
            if ((mask >> i & 1) == 0) {
                continue;
            }
            final int ch = i;
            final boolean prev = out[i];
            setOutput(i, (states >> i & 1) != 0);
            if (ms > 0) {
                timer.schedule(new Runnable() {
                    public void run() {
                        setOutput(ch, prev);
                    }
                }, ms, TimeUnit.MILLISECONDS);
            }
        }
    }

    synchronized void resetLatch(int ch) {
        if (ch < 1 || ch > inputs) {
            throw new IllegalArgumentException("no input " + ch);
        }
        latched[ch - 1] = false;
        checkMon();
    }

    synchronized void clearCount(int ch) {
        counts[ch - 1] = 0;
        checkMon();
    }

    synchronized void clearUsage(String which, int ch) {
        int i = ch - 1;
        long now = System.currentTimeMillis();
        if (which.equals("in")) {
            inHours[i] = 0;
            inSince[i] = now;
            put(inKey(i, "$HourMeter"), "0.00");
        } else if (which.equals("out")) {
            outHours[i] = 0;
            outSince[i] = now;
            put("IO/Outputs/rout" + ch + "/$HourMeter", "0.00");
        } else {
            throw new IllegalArgumentException("in or out");
        }
    }

    private synchronized void tickUsage() {
        long now = System.currentTimeMillis();
        for (int i = 0; i < inputs; i++) {
            if (in[i]) {
                inHours[i] += (now - inSince[i]) / 3600000.0;
                inSince[i] = now;
                put(inKey(i, "$HourMeter"), hours(inHours[i]));
            }
        }
        for (int i = 0; i < outputs; i++) {
            if (out[i]) {
                outHours[i] += (now - outSince[i]) / 3600000.0;
                outSince[i] = now;
                put("IO/Outputs/rout" + (i + 1) + "/$HourMeter", hours(outHours[i]));
            }
        }
    }

    // ---- expansion modules ----

    private static String join(double[] v) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < v.length; i++) {
            b.append(i == 0 ? "" : ",").append(BigDecimal.valueOf(v[i]).stripTrailingZeros().toPlainString());
        }
        return b.toString();
    }

    synchronized String[] modPacket(Module m) {
        String outs = Arrays.toString(m.outs).replace(" ", "");
        return new String[] {"*", "MOD", m.addr, join(m.ins), outs.substring(1, outs.length() - 1)};
    }

    synchronized void modChanged(Module m) {
        for (ProtocolConnection c : conns) {
            if (c.modSubs.contains(m.addr)) {
                c.send(modPacket(m));
            }
        }
    }

    Module module(String addr) {
        Module m = modules.get(addr.toUpperCase());
        if (m == null) {
            throw new IllegalArgumentException("no module " + addr);
        }
        return m;
    }

    synchronized void setModuleInput(String addr, int ch, double value) {
        Module m = module(addr);
        if (ch < 1 || ch > m.ins.length) {
            throw new IllegalArgumentException("module " + m.addr + " has " + m.ins.length + " inputs");
        }
        m.ins[ch - 1] = value;
        modChanged(m);
    }

    synchronized void setModuleOutput(String addr, int ch, int value, long ms) {
        final Module m = module(addr);
        if (ch < 1 || ch > m.outs.length) {
            throw new IllegalArgumentException("module " + m.addr + " has " + m.outs.length + " outputs");
        }
        int max = m.family().equals("FB") ? 1 : RAW_MAX;
        if (value < 0 || value > max) {
            throw new IllegalArgumentException("value out of range 0.." + max);
        }
        final int i = ch - 1;
        final int prev = m.outs[i];
        m.outs[i] = value;
        modChanged(m);
        if (ms > 0) {
            timer.schedule(new Runnable() {
                public void run() {
                    synchronized (State.this) {
                        m.outs[i] = prev;
                        modChanged(m);
                    }
                }
            }, ms, TimeUnit.MILLISECONDS);
        }
    }
}
