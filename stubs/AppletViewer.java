// Stand-in for the browser or applet viewer that loads the applet: the JDK no longer has
// appletviewer, and Debian's icedtea-netx cannot load applets on Java 17. It hosts
// ralreza.CalcAwtApplet in a window with the document base given as args[0].
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;

@SuppressWarnings("removal")
public class AppletViewer {
    public static void main(String[] args) throws Exception {
        URL base = new URL(args.length > 0 ? args[0] : "http://127.0.0.1/");
        Applet applet = new ralreza.CalcAwtApplet();
        applet.setStub(new Stub(base));
        Frame frame = new Frame("CalcAwtApplet");
        frame.add(applet);
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                applet.stop();
                applet.destroy();
                System.exit(0);
            }
        });
        // init() waits for the event thread, so it runs here on the main thread.
        applet.init();
        frame.setSize(260, 260);
        frame.setVisible(true);
        applet.start();
    }

    /** The host's side of the applet: the document base and code base are both the page's URL. */
    static class Stub implements AppletStub {
        private final URL base;

        Stub(URL base) {
            this.base = base;
        }

        /**
         * Always true here, while a real applet host reports false before start() and after
         * stop().
         */
        public boolean isActive() {
            return true;
        }

        public URL getDocumentBase() {
            return base;
        }

        public URL getCodeBase() {
            return base;
        }

        /**
         * Every name gives null, unlike a real host, which returns the page's param values.
         */
        public String getParameter(String name) {
            return null;
        }

        public AppletContext getAppletContext() {
            return null;
        }

        public void appletResize(int width, int height) {
        }
    }
}
