package TeldaLin;

import android.app.Activity;
import android.util.Log;

import com.android.teldalin.playground.PlaygroundActivity;

/**
 * STAND-IN for the JavaScript scene engine's native wrapper (the engine is not part of this
 * build). It hands the activity to BradavanManager, ends the activity when asked, and records in
 * the log the calls that the engine would pass on to the scene script.
 */
public class Wrapper {

    private static final String TAG = "Wrapper";

    private static Activity _mainActivity;

    public static void SetPointerToMainActivity(Activity activity) {
        _mainActivity = activity;
        // Every BradavanManager call runs on this activity.
        BradavanManager.SetPointerToMainActivity(activity);
    }

    public static void destroyEngine() {
        Log.d(TAG, "destroyEngine");
    }

    public static void OnDeployScene() {
        Log.d(TAG, "OnDeployScene");
    }

    public static void OnNativeCommand(String command, String data) {
        Log.d(TAG, "OnNativeCommand " + command + " " + data);
    }

    public static void OnSelectScene(String json) {
        Log.d(TAG, "OnSelectScene " + json);
    }

    public static void ExitActivity() {
        Log.d(TAG, "ExitActivity");
        final Activity activity = _mainActivity;
        if (activity instanceof PlaygroundActivity) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((PlaygroundActivity) activity).ExitActivity();
                }
            });
        }
    }
}
