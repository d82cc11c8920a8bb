package com.bradavan.testing;

import android.os.Looper;

import com.bradavan.dssmith.MainActivity;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.NativeToJsMessageQueue;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's Cordova host (MainActivity) as a page sees it: exec calls a plugin action through the
 * host's PluginManager, results() reads what the callbacks hand back, as Cordova encodes them
 * ("S01 cb sDONE": OK, no keepCallback, status 1, callback id, string payload; "F09 ..." errors).
 */
public class CordovaHost {
    public final MainActivity activity;
    public final CordovaWebView webView;
    private final NativeToJsMessageQueue queue;

    public CordovaHost() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = (CordovaWebView) field(CordovaActivity.class, activity, "appView");
        queue = openBridge(webView);
    }

    public void exec(String service, String action, String args) {
        webView.getPluginManager().exec(service, action, "cb", args);
        shadowOf(Looper.getMainLooper()).idle();
    }

    public List<String> results() {
        return results(queue);
    }

    /** Sets the bridge mode the page's cordova.js would set (0: it polls); with none every result is dropped. */
    public static NativeToJsMessageQueue openBridge(CordovaWebView webView) throws Exception {
        NativeToJsMessageQueue queue = (NativeToJsMessageQueue) field(webView.getClass(), webView, "nativeToJsMessageQueue");
        queue.setBridgeMode(0);
        return queue;
    }

    public static List<String> results(NativeToJsMessageQueue queue) {
        List<String> out = new ArrayList<>();
        for (String m = queue.popAndEncode(false); m != null; m = queue.popAndEncode(false)) {
            int i = 0;
            while (i < m.length() && m.charAt(i) != '*') {
                int space = m.indexOf(' ', i);
                int end = space + 1 + Integer.parseInt(m.substring(i, space));
                out.add(m.substring(space + 1, end));
                i = end;
            }
        }
        return out;
    }

    public static Object field(Class<?> cls, Object target, String name) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }
}
