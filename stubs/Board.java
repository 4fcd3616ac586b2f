// Stand-in for the board, the device that the calculator applet talks to. It listens on
// 127.0.0.1, port 52012, and answers each request line with one line that it computes:
// "op,a,b" gives the result or ERR, "#1"/"#0" turn its remote display on/off, "." ends the link.
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Serves each connection on its own thread, all sharing one volatile display flag; unknown
 * operators, unparsable numbers and division by zero give ERR, and while the display is on each
 * result is also printed locally.
 */
public class Board {
    private static volatile boolean lcd;

    public static void main(String[] args) throws IOException {
        try (ServerSocket server = new ServerSocket(52012, 50, InetAddress.getLoopbackAddress())) {
            System.out.println("Board listening on 127.0.0.1:52012");
            while (true) {
                Socket link = server.accept();
                new Thread(() -> serve(link)).start();
            }
        }
    }

    private static void serve(Socket link) {
        try (link;
             BufferedReader in = new BufferedReader(new InputStreamReader(link.getInputStream()));
             PrintWriter out = new PrintWriter(link.getOutputStream(), true)) {
            String line;
            while ((line = in.readLine()) != null && !line.equals(".")) {
                out.println(answer(line));
            }
        } catch (IOException e) {
            System.out.println("Board: " + e);
        }
    }

    private static String answer(String line) {
        if (line.equals("#1") || line.equals("#0")) {
            lcd = line.equals("#1");
            return lcd ? "rLCD on" : "rLCD off";
        }
        String[] parts = line.split(",", -1);
        if (parts.length != 3) {
            return "ERR";
        }
        long result;
        try {
            long a = Long.parseLong(parts[1]);
            long b = Long.parseLong(parts[2]);
            switch (parts[0]) {
                case "+": result = a + b; break;
                case "-": result = a - b; break;
                case "*": result = a * b; break;
                case "/": result = a / b; break;
                default: return "ERR";
            }
        } catch (NumberFormatException | ArithmeticException e) {
            return "ERR";
        }
        if (lcd) {
            System.out.println("LCD: " + result);
        }
        return Long.toString(result);
    }
}
