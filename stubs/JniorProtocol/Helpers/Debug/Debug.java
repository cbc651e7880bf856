// Stand-in for the absent JniorProtocol client library: diagnostic log lines, written to System.out.
package JniorProtocol.Helpers.Debug;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Debug {
    public static void log(String message) {
        System.out.println(new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + " " + message);
    }
}
