/*
 * Runs the blocking pairing off the main thread and posts every outcome through runOnUiThread, so
 * the result is answered on the UI thread.
 */
package unnamed;

import android.app.Activity;

/** Pairs with this device's wireless-debugging pairing port using the code, and replies whether it took. */
public final class PairRunnable implements Runnable {
    private final Activity activity;
    private final int port;
    private final String code;
    private final MethodResult result;

    public PairRunnable(Activity activity, int port, String code, MethodResult result) {
        this.activity = activity;
        this.port = port;
        this.code = code;
        this.result = result;
    }

    @Override
    public void run() {
        try {
            boolean paired = AdbPairingClient.pair(port, code);
            activity.runOnUiThread(() -> result.success(paired));
        } catch (Exception e) {
            // Any exception becomes an adb_error reply; String.valueOf turns a null message into
            // the text "null".
            activity.runOnUiThread(() -> result.error("adb_error", String.valueOf(e.getMessage()), null));
        }
    }
}
