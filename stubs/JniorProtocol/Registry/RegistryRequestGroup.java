// Stand-in for the absent JniorProtocol client library: several registry requests whose progress is
// reported together (computed when asked, so keys may be added to the requests later).
package JniorProtocol.Registry;

import java.util.concurrent.CopyOnWriteArrayList;

public class RegistryRequestGroup {
    private final CopyOnWriteArrayList<RegistryRequest> m_requests = new CopyOnWriteArrayList<RegistryRequest>();

    public RegistryRequestGroup() {
    }

    public void add(RegistryRequest request) {
        m_requests.addIfAbsent(request);
    }

    // The share of all keys in all requests that have been answered; an empty group reports 100.
    public double getPercentReceived() {
        int received = 0;
        int total = 0;
        for (RegistryRequest r : m_requests) {
            int[] n = r.counts();
            received += n[0];
            total += n[1];
        }
        return total == 0 ? 100.0 : 100.0 * received / total;
    }
}
