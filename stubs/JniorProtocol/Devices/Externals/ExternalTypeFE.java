// Stand-in for the absent JniorProtocol client library: the 4-20 mA analog module (4 inputs, 2 outputs).
package JniorProtocol.Devices.Externals;

import JniorProtocol.JniorSession;

public class ExternalTypeFE extends ExternalAnalog {
    public ExternalTypeFE(JniorSession session, String hexAddress) {
        super(session, hexAddress);
    }
}
