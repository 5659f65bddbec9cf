/*
 * Loopback stand-in for the Wi-Fi speed test's UDP peer. It answers each request frame
 * [int32 seq][kind][Q][int16 length][payload] with [seq][kind][A][length] and, for kind 'D'
 * (download), length payload bytes; ping ('P') and upload ('U') get the header alone. An SSDP
 * M-SEARCH on the same port gets Router's answer.
 */
package loopback;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class WifiPeer {

    /** Listens on UDP port (the HTTP server's port number) until the JVM ends. */
    public static void start(int port) throws java.io.IOException {
        DatagramSocket socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress("127.0.0.1", port));
        Thread thread = new Thread(() -> {
            byte[] in = new byte[65507];
            while (true) {
                try {
                    DatagramPacket request = new DatagramPacket(in, in.length);
                    socket.receive(request);
                    if (new String(in, 0, Math.min(8, request.getLength()), StandardCharsets.US_ASCII).equals("M-SEARCH")) {
                        byte[] reply = Router.searchReply("http://127.0.0.1:" + port);
                        socket.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
                        continue;
                    }
                    if (request.getLength() < 8 || in[5] != 'Q')
                        continue;
                    int length = (in[6] & 0xff) | (in[7] & 0xff) << 8;
                    byte[] out = new byte[8 + (in[4] == 'D' ? Math.min(length, in.length - 8) : 0)];
                    System.arraycopy(in, 0, out, 0, 8);
                    out[5] = 'A';
                    socket.send(new DatagramPacket(out, out.length, request.getSocketAddress()));
                    if (in[4] == 'D')
                        SpeedEndpoints.bytesSent.addAndGet(out.length - 8);
                    else if (in[4] == 'U')
                        SpeedEndpoints.bytesReceived.addAndGet(request.getLength() - 8);
                } catch (Exception e) {
                    if (socket.isClosed())
                        return;
                }
            }
        }, "loopback-wifi-peer");
        thread.setDaemon(true);
        thread.start();
    }
}
