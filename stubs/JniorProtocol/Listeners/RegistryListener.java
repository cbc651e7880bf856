// Stand-in for the absent JniorProtocol client library: registry values and folder listings as they
// arrive from the controller.
package JniorProtocol.Listeners;

import JniorProtocol.Registry.RegistryKey;
import java.util.EventObject;

public interface RegistryListener {
    void onRegistryKeyReceived(EventObject evt, RegistryKey key);
    void onRegistryListReceived(EventObject evt, String path, String[] entries);
}
