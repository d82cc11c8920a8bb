package TeldaLin;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.teldalin.playground.PlaygroundActivity;

/**
 * STAND-IN for the JavaScript scene engine's native wrapper (the engine is not part of this
 * build). It hands the activity to BradavanManager, ends the activity when asked, records in the
 * log the calls that the engine would pass on to the scene script, and plays the scene script's
 * side of the channel plainly: each call is answered through BradavanManager.JSCommand, posted on
 * the UI thread. There is no camera, so a plane is found at once.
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
        answer("STATUS_UPDATE", "{\"data\":\"SCENE_PLACED\"}");
    }

    public static void OnNativeCommand(String command, String data) {
        Log.d(TAG, "OnNativeCommand " + command + " " + data);
        if (command.equals("REPLACE_SCENE")) {
            searchPlane();
        } else if (command.equals("EXIT_XR")) {
            answer("EXIT_XR", data);
        }
    }

    public static void OnSelectScene(String json) {
        Log.d(TAG, "OnSelectScene " + json);
        answer("SCENE_LOAD_STATUS_UPDATE", "{\"loaded\":1,\"toLoad\":1}");
        searchPlane();
    }

    private static void searchPlane() {
        answer("STATUS_UPDATE", "{\"data\":\"SCENE_SEARCHING\"}");
        answer("STATUS_UPDATE", "{\"data\":\"SCENE_PLANE_FOUND\"}");
    }

    /** The scene script's answer, posted on the UI thread. */
    static void answer(final String commandType, final String commandData) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                BradavanManager.JSCommand(commandType, commandData);
            }
        });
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
