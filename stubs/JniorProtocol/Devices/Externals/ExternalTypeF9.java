// Stand-in for the absent JniorProtocol client library: the 3-channel dimmer module.
package JniorProtocol.Devices.Externals;

import JniorProtocol.JniorSession;

public class ExternalTypeF9 extends ExternalAnalog {
    public ExternalTypeF9(JniorSession session, String hexAddress) {
        super(session, hexAddress);
    }
}
