package standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in of a new device waiting for EasyLink: it listens for the Wi-Fi settings datagrams
 * that the EasyLink SDK stand-in sends and answers each with its address and serial number.
 * Start: java -cp target/classes standin.DeviceStandIn SERIAL [PORT]  (port 30000 by default)
 */
public class DeviceStandIn {
    private final DatagramSocket socket;
    private final String serial;
    private final Thread listener = new Thread(this::run);

    public DeviceStandIn(int port, String serial) throws IOException {
        this.socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        this.serial = serial;
    }

    public static void main(String[] args) throws IOException {
        new DeviceStandIn(args.length > 1 ? Integer.parseInt(args[1]) : 30000, args[0]).run();
    }

    /** Listens in the background until close(). */
    public DeviceStandIn start() {
        listener.start();
        return this;
    }

    public void run() {
        byte[] buffer = new byte[2048];
        String ip = socket.getLocalAddress().getHostAddress();
        String answer = "{\"IP\":\"" + ip + "\",\"ExtraData\":\"{\\\"DeviceSN\\\":\\\"" + serial + "\\\"}\"}";
        byte[] data = answer.getBytes(StandardCharsets.UTF_8);
        try {
            while (true) {
                DatagramPacket request = new DatagramPacket(buffer, buffer.length);
                socket.receive(request);
                String[] lines = new String(buffer, 0, request.getLength(), StandardCharsets.UTF_8).split("\n");
                System.out.println("Device " + serial + " got Wi-Fi " + lines[0] + " and extra data " + (lines.length > 2 ? lines[2] : ""));
                socket.send(new DatagramPacket(data, data.length, request.getSocketAddress()));
            }
        } catch (IOException e) {
            System.out.println("Device " + serial + " stopped: " + e);
        }
    }

    public void close() throws InterruptedException {
        socket.close();
        // the port is free again once the listening thread has left receive
        listener.join();
    }
}
