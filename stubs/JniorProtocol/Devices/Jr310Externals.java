// Stand-in for the absent JniorProtocol client library: the expansion modules on the controller's
// 1-Wire bus (ENUM, MODSUB/MODUNSUB and the MOD readings).
package JniorProtocol.Devices;

import JniorProtocol.Devices.Externals.ExternalTemperature;
import JniorProtocol.Devices.Externals.ExternalTypeF9;
import JniorProtocol.Devices.Externals.ExternalTypeFA;
import JniorProtocol.Devices.Externals.ExternalTypeFB;
import JniorProtocol.Devices.Externals.ExternalTypeFC;
import JniorProtocol.Devices.Externals.ExternalTypeFD;
import JniorProtocol.Devices.Externals.ExternalTypeFE;
import JniorProtocol.Exceptions.CommandTimeoutException;
import JniorProtocol.Exceptions.NotYetConnectedException;
import JniorProtocol.Exceptions.NotYetImplementedException;
import JniorProtocol.JniorSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Jr310Externals {
    private final JniorSession m_session;
    private final Map<String, Device> m_devices = new HashMap<String, Device>();

    public Jr310Externals(JniorSession session) {
        m_session = session;
    }

    // A module of a family this library does not know.
    private static class UnknownModule extends Device {
        UnknownModule(JniorSession session, String hexAddress) {
            super(session, hexAddress);
        }
    }

    public Device[] enumerate() throws NotYetConnectedException, CommandTimeoutException {
        String[] r = m_session.request("ENUM");
        List<Device> found = new ArrayList<Device>();
        for (int i = 1; "OK".equals(r[0]) && i < r.length; i++) {
            String addr = r[i].trim().toUpperCase();
            if (!addr.isEmpty()) {
                found.add(device(addr, true));
            }
        }
        return found.toArray(new Device[found.size()]);
    }

    private Device device(String addr, boolean create) {
        synchronized (m_devices) {
            Device d = m_devices.get(addr);
            if (d == null && create) {
                String family = addr.length() >= 2 ? addr.substring(addr.length() - 2) : "";
                if (family.equals("10") || family.equals("28")) {
                    d = new ExternalTemperature(m_session, addr);
                } else if (family.equals("F9")) {
                    d = new ExternalTypeF9(m_session, addr);
                } else if (family.equals("FA")) {
                    d = new ExternalTypeFA(m_session, addr);
                } else if (family.equals("FB")) {
                    d = new ExternalTypeFB(m_session, addr);
                } else if (family.equals("FC")) {
                    d = new ExternalTypeFC(m_session, addr);
                } else if (family.equals("FD")) {
                    d = new ExternalTypeFD(m_session, addr);
                } else if (family.equals("FE")) {
                    d = new ExternalTypeFE(m_session, addr);
                } else {
                    d = new UnknownModule(m_session, addr);
                }
                m_devices.put(addr, d);
            }
            return d;
        }
    }

    public void subscribe(Device[] devices) throws NotYetConnectedException, NotYetImplementedException {
        m_session.post(addresses("MODSUB", devices));
    }

    public void unsubscribe(Device[] devices) throws NotYetConnectedException, NotYetImplementedException {
        m_session.post(addresses("MODUNSUB", devices));
    }

    private static String[] addresses(String command, Device[] devices) {
        String[] fields = new String[devices.length + 1];
        fields[0] = command;
        for (int i = 0; i < devices.length; i++) {
            fields[i + 1] = devices[i].getHexAddress();
        }
        return fields;
    }

    // f = {addr, ins, outs} from a MOD message, on the socket reader thread.
    public void onModuleReading(String[] f) {
        Device d = device(f[0].toUpperCase(), false);
        if (d != null) {
            d.setReadings(numbers(f[1]), numbers(f[2]));
            d.fireStateChange();
        }
    }

    private static double[] numbers(String s) {
        String[] parts = s.isEmpty() ? new String[0] : s.split(",");
        double[] values = new double[parts.length];
        for (int i = 0; i < parts.length; i++) {
            try {
                values[i] = Double.parseDouble(parts[i].trim());
            } catch (NumberFormatException e) {
            }
        }
        return values;
    }
}
