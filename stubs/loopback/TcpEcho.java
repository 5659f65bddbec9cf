/*
 * Loopback stand-in for the TCP probe's echo server: each frame [int32 LE seq]['N']['Q']
 * [int16 LE length][length bytes] is answered with [seq]['N']['A'][length][the same bytes].
 */
package loopback;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public final class TcpEcho {

    /** The port of the echo started last. */
    public static volatile int port;

    /** Starts the echo on an ephemeral port and returns the port. */
    public static int start() throws java.io.IOException {
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        port = server.getLocalPort();
        Thread thread = new Thread(() -> {
            while (true) {
                try {
                    Socket client = server.accept();
                    Thread session = new Thread(() -> echo(client), "loopback-tcp-echo-session");
                    session.setDaemon(true);
                    session.start();
                } catch (Exception e) {
                    return;
                }
            }
        }, "loopback-tcp-echo");
        thread.setDaemon(true);
        thread.start();
        return port;
    }

    private static void echo(Socket client) {
        try (Socket socket = client) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            byte[] frame = new byte[8 + 65535];
            while (true) {
                in.readFully(frame, 0, 8);
                int length = (frame[6] & 0xff) | (frame[7] & 0xff) << 8;
                in.readFully(frame, 8, length);
                if (frame[4] != 'N' || frame[5] != 'Q')
                    continue;
                frame[5] = 'A';
                out.write(frame, 0, 8 + length);
                out.flush();
            }
        } catch (Exception closed) {
        }
    }
}
