/*
 * Stand-in for the UI host's channel engine: an Activity that keeps one handler a channel name and
 * hands each call for that channel to it. An unknown channel, or a handler that throws, answers an error.
 */
package unnamed;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class BaseActivity extends Activity {
    public interface Handler {
        void onMethodCall(MethodInvocation call, MethodResult result) throws Exception;
    }

    private final Map<String, Handler> handlers = new HashMap<>();

    public void register(String channel, Handler handler) {
        handlers.put(channel, handler);
    }

    public void dispatch(String channel, MethodInvocation call, MethodResult result) {
        Handler handler = handlers.get(channel);
        if (handler == null) {
            result.error("no_channel", "No handler for " + channel, null);
            return;
        }
        try {
            handler.onMethodCall(call, result);
        } catch (Exception e) {
            result.error("error", e.toString(), null);
        }
    }
}
