// Stand-in for the absent JniorProtocol client library: where a JniorSession connects to and how
// often it retries (retry count, connect timeout per attempt, retries left during a connection).
package JniorProtocol.Properties;

public class ConnectionProperties {
    private final String m_host;
    private final int m_port;
    private int m_retryCount = 0;
    private int m_retryTimeout = 10000;
    private volatile int m_retriesLeft = 0;

    public ConnectionProperties(String host, int port) {
        m_host = host;
        m_port = port;
    }

    public void setRetryCount(int count) {
        m_retryCount = count;
    }

    public int getRetryCount() {
        return m_retryCount;
    }

    public void setRetryTimeout(int ms) {
        m_retryTimeout = ms;
    }

    public int getRetryTimeout() {
        return m_retryTimeout;
    }

    public int getRetriesLeft() {
        return m_retriesLeft;
    }

    // Set by JniorSession while it connects.
    public void setRetriesLeft(int retries) {
        m_retriesLeft = retries;
    }

    public String getHostAddress() {
        return m_host;
    }

    // 0 = unknown: the session asks for the port first.
    public int getPort() {
        return m_port;
    }
}
