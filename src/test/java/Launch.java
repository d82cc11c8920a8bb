/*
 * Starts one activity under Robolectric for a person to inspect, driven entirely by system
 * properties, and prints what it shows to standard output. launch turns -Dextras into Intent
 * extras through putExtra and passes the intent to start. start sets the activity up, advances the
 * main looper through idle, prints the view tree with printTree plus the latest toast and dialog,
 * and can save a PNG of the window. In plugin mode launch runs a Cordova action on the host's web
 * view, runs the first explicit activity that action started through the same start, hands a
 * self-finished child's result back to the host and prints the queued bridge messages.
 */
import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.NativeToJsMessageQueue;
import com.bradavan.testing.CordovaHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The launcher for a person, left out of the plain test run:
 * mvn -q test -Dtest=Launch -Dactivity=CLASS [-Dextras=key=value,key:int=1,...]
 *     [-Dplugin=FEATURE -Daction=ACTION -Dargs=JSON_ARRAY] [-Dpng=FILE] [-Ddeny=true]
 * Builds the activity (default MainActivity), idles its main looper for a bounded time and prints
 * the view tree, toasts, dialogs, started activities and the log. With -Dplugin it calls that
 * action of the plugin registered in config.xml through the host's PluginManager, as the
 * JavaScript bridge does, runs an activity that the action starts and hands its result back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    /**
     * Granted up front unless -Ddeny=true; with deny set, the activity finds none of them held.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Test
    public void launch() throws Exception {
        // Sends android.util.Log output, the activity's own included, to standard output alongside
        // the == lines.
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        // Boolean.getBoolean is true only when the property equals "true", ignoring case, so
        // -Ddeny=yes still grants.
        if (!Boolean.getBoolean("deny")) shadowOf(app).grantPermissions(PERMISSIONS);
        String plugin = System.getProperty("plugin");
        String name = System.getProperty("activity", "com.bradavan.dssmith.MainActivity");
        if (plugin != null && System.getProperty("activity") == null) name = "com.bradavan.dssmith.MainActivity";
        Intent intent = new Intent(app, Class.forName(name));
        String extras = System.getProperty("extras", "");
        // An empty -Dextras yields no pairs; split alone would give one empty pair and add an
        // extra with an empty key.
        for (String pair : extras.isEmpty() ? new String[0] : extras.split(",")) putExtra(intent, pair);
        // start returns the controller even when setup threw, so plugin mode can run on a partly
        // started host.
        ActivityController<? extends Activity> host = start(intent);

        if (plugin != null) {
            String action = System.getProperty("action");
            System.out.println("== exec " + plugin + "." + action + " " + System.getProperty("args", "[]"));
            // appView is read as a field of CordovaActivity, so the host named by -Dactivity has
            // to be a CordovaActivity here.
            CordovaWebView webView = (CordovaWebView) CordovaHost.field(CordovaActivity.class, host.get(), "appView");
            // The returned queue gathers the plugin's answers; it is drained only after the action
            // and any child activity have run.
            NativeToJsMessageQueue queue = CordovaHost.openBridge(webView);
            // "Launch0" is the callback id the answers carry; -Dargs must be a JSON array, "[]"
            // when absent.
            webView.getPluginManager().exec(plugin, action, "Launch0", System.getProperty("args", "[]"));
            idle();
            // getNextStartedActivity removes the intent it returns, so the loop at the end does
            // not print it again.
            Intent started = shadowOf(app).getNextStartedActivity();
            // Only an explicit intent names a class that start can build.
            if (started != null && started.getComponent() != null) {
                printIntent(started);
                ActivityController<? extends Activity> child = start(started);
                // The result is handed back only when the child finished during its own start; a
                // child still resumed after idling keeps it.
                if (child.get().isFinishing()) {
                    int code = shadowOf(child.get()).getResultCode();
                    System.out.println("== result " + code + " handed back to the host");
                    // receiveResult delivers the code and data to the host's onActivityResult
                    // under the request code the host used when it started this intent for a
                    // result.
                    shadowOf(host.get()).receiveResult(started, code, shadowOf(child.get()).getResultIntent());
                    idle();
                }
            }
            for (String m = queue.popAndEncode(false); m != null; m = queue.popAndEncode(false))
                System.out.println("== callback received: " + m);
        }
        // Prints every started intent not yet taken, such as those from a plain launch without
        // -Dplugin.
        for (Intent i = shadowOf(app).getNextStartedActivity(); i != null; i = shadowOf(app).getNextStartedActivity())
            printIntent(i);
    }

    private static ActivityController<? extends Activity> start(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        System.out.println("== starting " + cls.getName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
        // A failure in setup is printed rather than thrown, so the tree, toasts and log of a
        // half-started activity are still shown.
        try {
            controller.setup();
        } catch (Throwable t) {
            System.out.println("== exception during start:");
            t.printStackTrace(System.out);
        }
        idle();
        Activity activity = controller.get();
        // isFinishing tells an activity that called finish during setup from one left resumed.
        System.out.println("== " + cls.getSimpleName() + (activity.isFinishing() ? " finished itself" : " is resumed"));
        View root = activity.getWindow().getDecorView();
        printTree(root, "");
        // Toasts and the latest dialog are kept for the whole run, so when a child starts these
        // can still be the host's.
        if (ShadowToast.getLatestToast() != null)
            System.out.println("== toasts shown: " + shadowOf(RuntimeEnvironment.getApplication()).getShownToasts().size() + ", latest: " + ShadowToast.getTextOfLatestToast());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null) {
            System.out.println("== dialog " + dialog.getClass().getSimpleName() + (dialog.isShowing() ? " showing" : " dismissed"));
            printTree(dialog.getWindow().getDecorView(), "  ");
        }
        String png = System.getProperty("png");
        // A zero width means the window was never laid out, so no picture is taken. A child
        // started in plugin mode writes to the same file and replaces the host's picture.
        if (png != null && !activity.isFinishing() && root.getWidth() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== screenshot saved to " + png);
        }
        return controller;
    }

    private static void idle() {
        // With the default of 3 the loop runs 30 steps: 3000 ms of looper clock and about 600 ms
        // of real sleep.
        long seconds = Long.getLong("idleSeconds", 3);
        for (int i = 0; i < seconds * 10; i++) {
            // Each step runs the tasks due on the main looper by then; the 20 ms sleep gives
            // background threads real time to post their results back.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try { Thread.sleep(20); } catch (InterruptedException e) { return; }
        }
    }

    /**
     * Each pair has the form key[:type]=value, where type is int, long, float or bool and anything
     * else stores a string. For "count:int=5" the extra is the Integer 5 under "count"; "name"
     * without an equals sign stores an empty string; "q=a=b" stores "a=b" because the split stops
     * after the first equals sign. A malformed number throws and ends the launch.
     */
    private static void putExtra(Intent intent, String pair) {
        String[] kv = pair.split("=", 2);
        String[] key = kv[0].split(":");
        String type = key.length > 1 ? key[1] : "string";
        String value = kv.length > 1 ? kv[1] : "";
        switch (type) {
            case "int": intent.putExtra(key[0], Integer.parseInt(value)); break;
            case "long": intent.putExtra(key[0], Long.parseLong(value)); break;
            case "float": intent.putExtra(key[0], Float.parseFloat(value)); break;
            case "bool": intent.putExtra(key[0], Boolean.parseBoolean(value)); break;
            default: intent.putExtra(key[0], value);
        }
    }

    private static void printIntent(Intent intent) {
        // An implicit intent has no component, so its action and data are printed instead.
        System.out.println("== started activity: " + (intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction() + " " + intent.getData()));
        Bundle b = intent.getExtras();
        if (b != null) for (String k : b.keySet()) System.out.println("     extra " + k + " = " + b.get(k));
    }

    /**
     * Prints one line per view: class, #id, [left,top,right,bottom], a visibility mark and a
     * TextView's quoted text. It then recurses into a ViewGroup's children with two more spaces of
     * indent.
     */
    private static void printTree(View v, String indent) {
        String id = "";
        if (v.getId() != View.NO_ID) {
            // An id with no resource entry, such as one made at run time, makes
            // getResourceEntryName throw, and the bare number is printed instead.
            try { id = " #" + v.getResources().getResourceEntryName(v.getId()); } catch (Exception e) { id = " #" + v.getId(); }
        }
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        // Any visibility other than VISIBLE or GONE is printed as invisible.
        String vis = v.getVisibility() == View.VISIBLE ? "" : v.getVisibility() == View.GONE ? " (gone)" : " (invisible)";
        System.out.println(indent + v.getClass().getName() + id + " [" + v.getLeft() + "," + v.getTop() + "," + v.getRight() + "," + v.getBottom() + "]" + vis + text);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) printTree(g.getChildAt(i), indent + "  ");
        }
    }
}
