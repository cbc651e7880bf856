// Stand-in for the absent JniorProtocol client library: a boolean for registry values and table cells
// ("true" in any case is true; anything else, "" and null are false).
package JniorProtocol.Helpers;

public class Boolean2 {
    private final boolean m_value;

    // The second argument is always 1 in the callers and has no effect here.
    public Boolean2(Object value, int x) {
        m_value = value instanceof Boolean ? ((Boolean) value).booleanValue()
                : parseBoolean(value == null ? null : value.toString());
    }

    public boolean booleanValue() {
        return m_value;
    }

    public String toString() {
        return m_value ? "true" : "false";
    }

    public static boolean parseBoolean(String s) {
        if (s == null) {
            return false;
        }
        return s.trim().equalsIgnoreCase("true");
    }
}
