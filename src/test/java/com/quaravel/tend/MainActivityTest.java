package com.quaravel.tend;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.MethodInvocation;
import unnamed.MethodResult;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    MainActivity activity;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Sends a call as the UI does and returns its reply: the value, "error code: message" or "notImplemented". */
    Object call(String method, Map<String, Object> arguments) {
        Object[] reply = {"no reply"};
        activity.dispatch("tend/mobile", new MethodInvocation(method, arguments), new MethodResult() {
            public void success(Object value) { reply[0] = value; }
            public void error(String code, String message, Object details) { reply[0] = "error " + code + ": " + message; }
            public void notImplemented() { reply[0] = "notImplemented"; }
        });
        shadowOf(Looper.getMainLooper()).idle();
        return reply[0];
    }

    @Test
    public void snapshot() {
        Map data = (Map) call("snapshot", null);
        assertEquals("android", data.get("platform"));
        assertEquals(35, data.get("sdk"));
    }

    @Test
    public void unknownMethod() {
        assertEquals("notImplemented", call("nothing", null));
    }
}
