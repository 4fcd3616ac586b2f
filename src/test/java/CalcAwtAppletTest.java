/*
 * Runs the calculator applet end to end against Board, reached through a real SOCKS proxy. Class
 * setup starts Board on its own thread, waits until port 52012 accepts, then starts the proxy on a
 * free port and routes later socket connections through it. Each test hosts a fresh applet with
 * AppletViewer.Stub, captures System.out in a buffer and presses keys on the event thread.
 * Assertions read the display label or count whole lines printed during the test. Afterwards the
 * captured output is echoed to the real console.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JLabel;

import org.bbottema.javasocksproxyserver.SyncSocksServer;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import ralreza.CalcAwtApplet;

/**
 * The applet's jobs (shared/JOBS.md), hosted through AppletViewer's stub, against the Board
 * stand-in reached through a real SOCKS proxy.
 */
public class CalcAwtAppletTest {
    /**
     * Keeps the real System.out so stopApplet can restore it and replay each test's output.
     */
    private static final PrintStream console = System.out;
    private static SyncSocksServer proxy;
    private static int proxyPort;

    /**
     * Per-test buffer that replaces System.out; count() reads it back as lines.
     */
    private final ByteArrayOutputStream log = new ByteArrayOutputStream();
    private CalcAwtApplet applet;
    /**
     * The single On/Off key; its text flips between "On" and "Off", so key("Off") finds this same
     * button.
     */
    private AbstractButton on;

    @BeforeClass
    public static void startBoardAndProxy() throws Exception {
        // Board.main blocks in its accept loop, so it gets its own thread, a daemon so it doesn't
        // keep the JVM alive after the tests.
        Thread board = new Thread(() -> {
            try {
                Board.main(new String[0]);
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
        board.setDaemon(true);
        board.start();
        // Polls up to 50 times, 100 ms apart (about 5 s), and rethrows the 50th failure; the probe
        // connects directly because socksProxyHost is not set yet.
        for (int tries = 1; ; tries++) {
            try (Socket probe = new Socket("127.0.0.1", 52012)) {
                break;
            } catch (IOException e) {
                if (tries == 50) throw e;
                Thread.sleep(100);
            }
        }
        proxyPort = freePort();
        proxy = new SyncSocksServer();
        proxy.start(proxyPort);
        // From here, sockets opened with the default proxy selector go through SOCKS; the port is
        // set per test in hostApplet.
        System.setProperty("socksProxyHost", "127.0.0.1");
    }

    @AfterClass
    public static void stopProxy() {
        proxy.stop();
    }

    @Before
    public void hostApplet() throws Exception {
        // Autoflush, so each printed line reaches the buffer as soon as it is written.
        System.setOut(new PrintStream(log, true));
        // Restored for every test because the proxy-down test points this at a port nothing
        // listens on.
        System.setProperty("socksProxyPort", String.valueOf(proxyPort));
        applet = new CalcAwtApplet();
        applet.setStub(new AppletViewer.Stub(new URL("http://127.0.0.1/")));
        applet.init();
        applet.start();
        // Looked up only after init() has built the keys.
        on = key("On");
    }

    @After
    public void stopApplet() {
        applet.stop();
        applet.destroy();
        System.setOut(console);
        console.print(log);
    }

    @Test
    public void startShowsVersionWithOnlyOnEnabled() {
        assertEquals("v1.2", display());
        // The key's text is the assertion message, so a failure names the wrong key.
        for (AbstractButton key : keys()) {
            assertEquals(key.getText(), key == on, key.isEnabled());
        }
    }

    @Test
    public void onShowsTheErrorWhileTheProxyIsDownAndConnectsOnceItIsUp() throws Exception {
        // No proxy listens on a fresh free port, so On shows the error and stays "On" until the
        // real proxy port is restored.
        System.setProperty("socksProxyPort", String.valueOf(freePort()));
        press("On");
        assertEquals("Error: unable to conenct the board.", display());
        assertEquals("On", on.getText());
        assertFalse(key("1").isEnabled());
        System.setProperty("socksProxyPort", String.valueOf(proxyPort));
        press("On");
        assertEquals("Off", on.getText());
        assertTrue(key("1").isEnabled());
    }

    @Test
    public void entryBuildsTheExpressionAndAnotherOperatorReplacesTheFirst() throws Exception {
        press("On", "1", "2", "+", "1");
        assertEquals("12+1", display());
        // After "12+1", "-" replaces the operator, giving "12-1", and "0" extends the second
        // operand to "12-10".
        press("-", "0");
        assertEquals("12-10", display());
    }

    @Test
    public void clearEmptiesBothOperandsAndTheOperator() throws Exception {
        press("On", "1", "2", "+", "1", "C");
        assertEquals("0", display());
        // After C the display's "0" is replaced by the next digit, not appended to.
        press("5");
        assertEquals("5", display());
    }

    @Test
    public void equalsShowsTheBoardsReplyAndClearsTheInput() throws Exception {
        press("On", "1", "2", "=");
        assertEquals("12", display());
        // Board's reply 12 becomes the first operand, so "+ 1 =" sends "+,12,1" once and shows 13.
        press("+", "1", "=");
        assertEquals(1, count("+,12,1"));
        assertEquals("13", display());
        press("7");
        assertEquals("7", display());
    }

    @Test
    public void remoteDisplayToggleIsAckedAndTheLinkStaysInStep() throws Exception {
        press("On", "rLCD");
        // Each toggle logs exactly one Ack line; the later 12+1 still giving 13 shows no reply was
        // left unread.
        assertEquals(1, count("Ack = rLCD on"));
        press("rLCD");
        assertEquals(1, count("Ack = rLCD off"));
        press("1", "2", "+", "1", "=");
        assertEquals("13", display());
    }

    @Test
    public void offEndsTheSessionAndOnConnectsAgain() throws Exception {
        press("On", "Off");
        // Off logs "." once, the line that ends Board's read loop for that link.
        assertEquals(1, count("."));
        assertEquals("On", on.getText());
        assertFalse(key("1").isEnabled());
        press("On", "6", "*", "7", "=");
        assertEquals("42", display());
    }

    @Test
    public void selfTestSendsItsCountOnTheOpenLinkOrOnALinkPerTrip() throws Exception {
        press("On", "2");
        // A plain click only logs "Test ..."; a Ctrl-click runs the test off the event thread,
        // taking the display as its count. With 2 shown and the link open, it adds two "+,12,1"
        // lines. After Off, a count of 10 adds ten more (12 in all), each trip on its own link
        // ending with ".", so 10 plus Off's one gives 11.
        click(0);
        assertEquals(1, count("Test ..."));
        assertEquals("2", display());
        click(InputEvent.CTRL_DOWN_MASK);
        awaitDisplay("Test done.");
        assertEquals(2, count("+,12,1"));
        press("C", "0", "1", "0", "Off");
        click(InputEvent.CTRL_DOWN_MASK);
        awaitDisplay("Test done.");
        assertEquals(12, count("+,12,1"));
        assertEquals(11, count("."));
        assertEquals(0, count("Test failed!"));
    }

    @Test
    public void selfTestWithNoCountShowsThatItFailed() throws Exception {
        press("On");
        click(InputEvent.CTRL_DOWN_MASK);
        awaitDisplay("Test failed!");
        assertEquals(1, count("Test failed!"));
    }

    @Test
    public void startAfterStopResetsToOnAndTheVersion() throws Exception {
        press("On", "1");
        applet.stop();
        applet.start();
        assertEquals("On", on.getText());
        assertEquals("v1.2", display());
        press("On", "2", "+", "2", "=");
        assertEquals("4", display());
    }

    /**
     * Port 0 lets the system choose; the socket closes on return, leaving a port number with no
     * listener.
     */
    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private String display() {
        // The display is the applet's first child component.
        return ((JLabel) applet.getComponent(0)).getText();
    }

    private long count(String line) {
        // Splits on any line break and counts exact whole-line matches, so "." does not match
        // lines that merely contain a dot.
        return Arrays.stream(log.toString().split("\\R")).filter(line::equals).count();
    }

    private List<AbstractButton> keys() {
        List<AbstractButton> keys = new ArrayList<>();
        // Breadth-first search of nested containers; a button is collected before the Container
        // check, so its own children are never searched.
        List<Component> queue = new ArrayList<>(Arrays.asList(applet.getComponents()));
        while (!queue.isEmpty()) {
            Component c = queue.remove(0);
            if (c instanceof AbstractButton) keys.add((AbstractButton) c);
            else if (c instanceof Container) queue.addAll(Arrays.asList(((Container) c).getComponents()));
        }
        return keys;
    }

    private AbstractButton key(String text) {
        // First button with exactly this text; orElseThrow fails the test when no key matches.
        return keys().stream().filter(k -> k.getText().equals(text)).findFirst().orElseThrow();
    }

    private void press(String... texts) throws Exception {
        for (String text : texts) {
            // invokeAndWait runs the click on the event thread and returns only after its
            // listeners finish, so the next key or assertion sees their effects.
            EventQueue.invokeAndWait(key(text)::doClick);
        }
    }

    /** Clicks the blank cell next to 0 with the given modifiers. */
    private void click(int modifiers) throws Exception {
        List<Component> pad = Arrays.asList(key("0").getParent().getComponents());
        // The blank cell is whichever component follows "0" in its parent's child order.
        Component blank = pad.get(pad.indexOf(key("0")) + 1);
        EventQueue.invokeAndWait(() -> blank.dispatchEvent(new MouseEvent(
                blank, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), modifiers, 1, 1, 1, false)));
    }

    private void awaitDisplay(String text) throws InterruptedException {
        // Polls up to 100 times, 100 ms apart (about 10 s), then asserts so a timeout reports the
        // actual display text.
        for (int i = 0; i < 100 && !text.equals(display()); i++) {
            Thread.sleep(100);
        }
        assertEquals(text, display());
    }
}
