// Plays the part of a browser's applet runtime for RalveTor.Applet, and no more: a frame, an
// AppletStub with a document base on this machine and the parameters given as name=value
// arguments (port, codeBase, demo), then init() and start(); stop() and destroy() when the
// frame closes.
// Run: java -cp target/ralvetor.jar examples/AppletHost.java [host=127.0.0.1] port=9200 [demo=]
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class AppletHost {
    public static void main(String[] args) throws Exception {
        final Map<String, String> params = new HashMap<String, String>();
        for (String arg : args) {
            int eq = arg.indexOf('=');
            params.put(eq < 0 ? arg : arg.substring(0, eq), eq < 0 ? "" : arg.substring(eq + 1));
        }
        String host = params.containsKey("host") ? params.get("host") : "127.0.0.1";
        final URL documentBase = new URL("http://" + host + "/index.html");
        final URL codeBase = new URL("http://" + host + "/");
        final RalveTor.Applet applet = new RalveTor.Applet();
        applet.setStub(new AppletStub() {
            public boolean isActive() { return true; }
            public URL getDocumentBase() { return documentBase; }
            public URL getCodeBase() { return codeBase; }
            public String getParameter(String name) { return params.get(name); }
            public AppletContext getAppletContext() { return null; }
            public void appletResize(int width, int height) { }
        });
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                final JFrame frame = new JFrame("Applet");
                frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
                frame.add(applet);
                frame.setSize(700, 625);
                frame.addWindowListener(new java.awt.event.WindowAdapter() {
                    public void windowClosing(java.awt.event.WindowEvent evt) {
                        applet.stop();
                        applet.destroy();
                        System.exit(0);
                    }
                });
                applet.init();
                frame.setVisible(true);
                applet.start();
            }
        });
    }
}
