/*
 * Stand-in for a wireless-debugging pairing client (no served package pairs): it sends the code to
 * the device's pairing port and reads back whether the code was accepted. The host is the setting
 * tend.device.host, loopback by default.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public final class AdbPairingClient {
    public static boolean pair(int port, String code) throws Exception {
        try (Socket socket = new Socket(System.getProperty("tend.device.host", "localhost"), port)) {
            new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8).println(code);
            String answer = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
            return "OK".equals(answer);
        }
    }
}
