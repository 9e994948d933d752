/*
 * Stand-in for an Android device's wireless-debugging ports. The pairing port accepts only the code
 * the stand-in was started with; the ADB port lets a client (adblib) connect once a pairing has
 * succeeded and answers each "shell:" stream with the output of /bin/sh -c on this machine.
 * Settings: tend.device.host (loopback by default), tend.pair.port, tend.adb.port, tend.pair.code.
 */
package unnamed;

import com.tananaev.adblib.AdbProtocol;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Serves a pairing port and an ADB port on daemon accept threads; a correct code on the first sets
 * a shared flag that the second checks before speaking the ADB wire protocol.
 */
public final class AdbDeviceStandIn {
    private final ServerSocket pairingSocket;
    private final ServerSocket adbSocket;
    private final String code;
    private volatile boolean paired;

    public AdbDeviceStandIn(String host, int pairPort, int adbPort, String code) throws IOException {
        InetAddress address = InetAddress.getByName(host);
        this.pairingSocket = new ServerSocket(pairPort, 50, address);
        this.adbSocket = new ServerSocket(adbPort, 50, address);
        this.code = code;
        serve(pairingSocket, this::pair);
        serve(adbSocket, this::adb);
    }

    public int pairPort() {
        return pairingSocket.getLocalPort();
    }

    public int adbPort() {
        return adbSocket.getLocalPort();
    }

    public static void main(String[] args) throws Exception {
        AdbDeviceStandIn device = new AdbDeviceStandIn(System.getProperty("tend.device.host", "localhost"),
                Integer.getInteger("tend.pair.port", 37000), Integer.getInteger("tend.adb.port", 5555),
                System.getProperty("tend.pair.code", "123456"));
        System.out.println("pairing port " + device.pairPort() + ", adb port " + device.adbPort());
        Thread.currentThread().join();
    }

    private interface Client {
        void handle(Socket socket) throws Exception;
    }

    private static void serve(ServerSocket server, Client client) {
        Thread accept = new Thread(() -> {
            while (true) {
                try {
                    Socket socket = server.accept();
                    new Thread(() -> {
                        try (socket) {
                            client.handle(socket);
                        } catch (Exception ignored) {
                            /* The client went away. */
                        }
                    }).start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    private void pair(Socket socket) throws IOException {
        // Pairing is one plain-text line answered with OK or FAIL, unlike Android's wireless
        // pairing, which runs a SPAKE2 exchange over TLS.
        String given = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
        boolean ok = code.equals(given);
        if (ok) paired = true;
        new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8).println(ok ? "OK" : "FAIL");
    }

    private void adb(Socket socket) throws Exception {
        if (!paired) return;
        DataInputStream in = new DataInputStream(socket.getInputStream());
        OutputStream out = socket.getOutputStream();
        int nextId = 1;
        byte[] header = new byte[24];
        while (true) {
            in.readFully(header);
            ByteBuffer fields = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
            int command = fields.getInt();
            int arg0 = fields.getInt();
            fields.getInt();
            byte[] payload = new byte[fields.getInt()];
            in.readFully(payload);
            // Answers CNXN at once, whereas a real adbd normally sends an AUTH challenge first.
            if (command == AdbProtocol.CMD_CNXN) {
                send(out, AdbProtocol.generateMessage(AdbProtocol.CMD_CNXN, AdbProtocol.CONNECT_VERSION,
                        AdbProtocol.CONNECT_MAXDATA, "device::\0".getBytes(StandardCharsets.UTF_8)));
            } else if (command == AdbProtocol.CMD_OPEN) {
                String destination = new String(payload, StandardCharsets.UTF_8).replace("\0", "");
                int localId = nextId++;
                if (!destination.startsWith("shell:")) {
                    send(out, AdbProtocol.generateClose(0, arg0));
                    continue;
                }
                send(out, AdbProtocol.generateReady(localId, arg0));
                new Thread(() -> shell(out, destination.substring(6), localId, arg0)).start();
            }
        }
    }

    private static void shell(OutputStream out, String command, int localId, int remoteId) {
        try {
            Process process = new ProcessBuilder("/bin/sh", "-c", command).redirectErrorStream(true).start();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            process.getInputStream().transferTo(output);
            process.waitFor();
            byte[] bytes = output.toByteArray();
            // Sends each WRTE without waiting for the client's OKAY, unlike a real device, which
            // waits between writes.
            for (int at = 0; at < bytes.length; at += AdbProtocol.CONNECT_MAXDATA) {
                send(out, AdbProtocol.generateWrite(localId, remoteId,
                        Arrays.copyOfRange(bytes, at, Math.min(bytes.length, at + AdbProtocol.CONNECT_MAXDATA))));
            }
            send(out, AdbProtocol.generateClose(localId, remoteId));
        } catch (Exception ignored) {
            /* The connection closed while the command ran. */
        }
    }

    private static void send(OutputStream out, byte[] message) throws IOException {
        synchronized (out) {
            out.write(message);
            out.flush();
        }
    }
}
