/*
 * Either ends ADB service discovery or runs one shell command. Only the second constructor sets
 * session, so a null session selects the discovery path in run. The discovery path stops every
 * listener and replies with a copy of found taken under its monitor. The shell path reads the
 * stream until it ends and replies on the UI thread.
 */
package unnamed;

import android.app.Activity;
import android.net.nsd.NsdManager;

import com.tananaev.adblib.AdbStream;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Two jobs by constructor: stop both discoveries and reply the services found, or run a shell
 * command on the ADB session and reply its output on the main thread.
 */
public final class ResultRunnable implements Runnable {
    private List listeners;
    private NsdManager nsdManager;
    private List found;
    private AdbSession session;
    private String command;
    private Activity activity;
    private final MethodResult result;

    public ResultRunnable(List listeners, NsdManager nsdManager, MethodResult result, List found) {
        this.listeners = listeners;
        this.nsdManager = nsdManager;
        this.result = result;
        this.found = found;
    }

    public ResultRunnable(AdbSession session, String command, Activity activity, MethodResult result) {
        this.session = session;
        this.command = command;
        this.activity = activity;
        this.result = result;
    }

    @Override
    public void run() {
        if (session == null) {
            for (Object listener : listeners) {
                try {
                    nsdManager.stopServiceDiscovery((NsdManager.DiscoveryListener) listener);
                } catch (RuntimeException ignored) {
                    /* A discovery that never started can't be stopped. */
                }
            }
            synchronized (found) {
                // This path replies on the calling thread, not through runOnUiThread, and the
                // activity field is null here; the copy keeps later additions to found out of the
                // reply.
                result.success(new ArrayList(found));
            }
            return;
        }
        try {
            // The shell: prefix asks the ADB daemon to run the command as a shell service on this
            // stream.
            AdbStream stream = session.connection.open("shell:" + command);
            StringBuilder output = new StringBuilder();
            // read() throws once no more data comes; if the stream has closed, that is the normal
            // end of output, while a throw on a still-open stream is a real failure and is
            // rethrown.
            try {
                while (true) output.append(new String(stream.read(), StandardCharsets.UTF_8));
            } catch (IOException e) {
                if (!stream.isClosed()) throw e;
            }
            activity.runOnUiThread(() -> result.success(output.toString()));
        } catch (Exception e) {
            activity.runOnUiThread(() -> result.error("adb_error", String.valueOf(e.getMessage()), null));
        }
    }
}
