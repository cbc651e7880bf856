// Stand-in for the absent JniorProtocol client library: one email profile, the registry folder
// Email/<profile>.
package JniorProtocol.Helpers.Email;

import JniorProtocol.Exceptions.CommandTimeoutException;
import JniorProtocol.Exceptions.NotLoggedInException;
import JniorProtocol.Exceptions.NotYetConnectedException;
import JniorProtocol.JniorSession;
import JniorProtocol.Registry.Registry;
import JniorProtocol.Registry.RegistryKey;
import JniorProtocol.Registry.RegistryRequest;

public class EmailBlock {
    private static final String[] KEYS = { "ToAddress", "CcAddress", "BccAddress", "Subject", "Message",
            "MessageFile", "HtmlMessageFile", "Attachments" };
    private static final int TO = 0, CC = 1, BCC = 2, SUBJECT = 3, MESSAGE = 4, FILE = 5, HTML = 6, ATTACH = 7;

    private final JniorSession m_session;
    private final String m_profile;
    private final String[] m_values = { "", "", "", "", "", "", "", "" };

    public EmailBlock(JniorSession session, String profile) {
        m_session = session;
        m_profile = profile;
    }

    public void get() throws NotYetConnectedException, CommandTimeoutException {
        Registry reg = m_session.getRegistryInstance();
        RegistryRequest req = new RegistryRequest();
        for (String k : KEYS) {
            req.addKey(reg.getRegKey("Email/" + m_profile + "/" + k));
        }
        reg.readRegistry(req, false, true);
        RegistryKey[] keys = req.getAllKeys();
        synchronized (m_values) {
            for (int i = 0; i < KEYS.length; i++) {
                m_values[i] = keys[i].getValue();
            }
        }
    }

    public void commit() throws NotLoggedInException, CommandTimeoutException, NotYetConnectedException {
        Registry reg = m_session.getRegistryInstance();
        RegistryRequest req = new RegistryRequest();
        synchronized (m_values) {
            for (int i = 0; i < KEYS.length; i++) {
                req.addKey(reg.getRegKey("Email/" + m_profile + "/" + KEYS[i], m_values[i]));
            }
        }
        reg.writeRegistry(req, true);
    }

    private String value(int i) {
        synchronized (m_values) {
            return m_values[i];
        }
    }

    private void value(int i, String v) {
        synchronized (m_values) {
            m_values[i] = v == null ? "" : v;
        }
    }

    public String getToAddress() { return value(TO); }
    public String getCcAddress() { return value(CC); }
    public String getBccAddress() { return value(BCC); }
    public String getSubject() { return value(SUBJECT); }
    public String getMessage() { return value(MESSAGE); }
    public String getMessageFile() { return value(FILE); }
    public String getHtmlMessageFile() { return value(HTML); }
    public String getAttachments() { return value(ATTACH); }

    public void set(String toAddress, String subject, String message) {
        value(TO, toAddress);
        value(SUBJECT, subject);
        value(MESSAGE, message);
    }

    public void setCcAddress(String s) { value(CC, s); }
    public void setBccAddress(String s) { value(BCC, s); }
    public void setMessageFile(String s) { value(FILE, s); }
    public void setHtmlMessageFile(String s) { value(HTML, s); }
    public void setAttachments(String s) { value(ATTACH, s); }
}
