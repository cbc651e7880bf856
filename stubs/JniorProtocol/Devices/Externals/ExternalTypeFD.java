// Stand-in for the absent JniorProtocol client library: the 10 V analog module (4 inputs, 2 outputs).
package JniorProtocol.Devices.Externals;

import JniorProtocol.JniorSession;

public class ExternalTypeFD extends ExternalAnalog {
    public ExternalTypeFD(JniorSession session, String hexAddress) {
        super(session, hexAddress);
    }
}
