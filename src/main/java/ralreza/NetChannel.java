package ralreza;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;

/**
 * Line-based text link: sendMessage writes one line and receiveAck reads one line.
 */
public class NetChannel {
    private Socket channel;
    private BufferedReader in;
    private PrintWriter out;
    private String hostAddress;

    private final int nNetworkChannelPort = 52012;

    public NetChannel() {
        init("10.52.156.1");
    }

    public NetChannel(String hostAddress) {
        init(hostAddress);
    }

    public void connect() throws IOException {
        // The socket from init goes through a SOCKS proxy. The 20000 ms timeout (20 s) makes a
        // stalled receiveAck throw SocketTimeoutException. A failed connect goes to the caller.
        channel.connect(new InetSocketAddress(hostAddress, nNetworkChannelPort));
        channel.setSoTimeout(20000);

        in = new BufferedReader(new InputStreamReader(channel.getInputStream()));
        // Autoflush sends each println at once.
        out = new PrintWriter(channel.getOutputStream(), true);
    }

    public void disconnect() {
        try {
            in.close();
            out.close();
            channel.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isConnected() {
        return channel.isConnected() && !channel.isClosed();
    }

    public void sendMessage(String msg) throws IOException {
        try {
            System.out.println(msg);    // DEBUG ONLY
            // PrintWriter does not throw on write failures. It sets an error flag instead.
            out.println(msg);
        } catch (Exception e) {
            throw new IOException("Networp error!");
        }
    }

    public String receiveAck() throws IOException {
        // Returns null once the peer closes the stream.
        return in.readLine();
    }

    /**
     * A Socket connects only once, so reconnecting needs a new NetChannel.
     */
    private void init(String hostAddress) {
        // connections go through the SOCKS proxy named by socksProxyHost and socksProxyPort
        channel = new Socket(new Proxy(Proxy.Type.SOCKS, new InetSocketAddress(
                System.getProperty("socksProxyHost", "proxy.example"), Integer.getInteger("socksProxyPort", 8080))));
        in = null;
        out = null;
        this.hostAddress = hostAddress;
    }
}
