package unnamed;

import com.quaravel.tend.MainActivity;
import com.tananaev.adblib.AdbConnection;
import com.tananaev.adblib.AdbCrypto;

import java.io.File;
import java.net.Socket;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

/**
 * Mode 1: connects to this device's ADB port with the key pair kept in the app's files folder,
 * keeps the session in activity.adbSession and replies true. Mode 1, connect, is the only one the
 * activity asks for, so the mode is not kept.
 */
public final class AdbRunnable implements Runnable {
    private final MainActivity activity;
    private final int port;
    private final MethodResult result;

    public AdbRunnable(MainActivity activity, int port, MethodResult result, int mode) {
        this.activity = activity;
        this.port = port;
        this.result = result;
    }

    @Override
    public void run() {
        try {
            File privateKey = new File(activity.getFilesDir(), "adbkey");
            File publicKey = new File(activity.getFilesDir(), "adbkey.pub");
            AdbCrypto crypto;
            if (privateKey.exists() && publicKey.exists()) {
                crypto = AdbCrypto.loadAdbKeyPair(data -> Base64.getEncoder().encodeToString(data), privateKey, publicKey);
            } else {
                crypto = AdbCrypto.generateAdbKeyPair(data -> Base64.getEncoder().encodeToString(data));
                crypto.saveAdbKeyPair(privateKey, publicKey);
            }
            AdbConnection connection = AdbConnection.create(new Socket("localhost", port), crypto);
            if (!connection.connect(10, TimeUnit.SECONDS, false)) {
                connection.close();
                throw new java.io.IOException("ADB connection timed out.");
            }
            activity.runOnUiThread(() -> {
                activity.adbSession = new AdbSession(connection);
                result.success(true);
            });
        } catch (Exception e) {
            activity.runOnUiThread(() -> result.error("adb_error", String.valueOf(e.getMessage()), null));
        }
    }
}
