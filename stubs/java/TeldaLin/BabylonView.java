package TeldaLin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * STAND-IN for the JavaScript scene engine's Android view (the engine and its script runtime are
 * not part of this build). It is a plain View that shows a solid "scene" colour, tells its
 * delegate once it is ready, records the scripts it is given without running them (once the start
 * function is evaluated, it reports INITIALIZED as the scene script does), and saves a PNG of what
 * it shows when a screenshot is asked for.
 */
public class BabylonView extends View {

    public interface ViewDelegate {
        void onViewReady();
    }

    private static final String TAG = "BabylonView";

    /**
     * Placeholder colour of the (not rendered) scene, so screenshots are told apart from the
     * loading panel.
     */
    private static final int SCENE_COLOR = Color.parseColor("#37474F");

    private final ViewDelegate _viewDelegate;
    private boolean _isReady = false;
    private String _screenshotDir = "";
    private String _screenshotPrefix = "";

    public BabylonView(Context context, ViewDelegate viewDelegate) {
        super(context);
        _viewDelegate = viewDelegate;
        setBackgroundColor(SCENE_COLOR);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The engine is ready once the view has a window; the delegate hears it only once.
        if (!_isReady) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (!_isReady) {
                        _isReady = true;
                        Log.d(TAG, "view ready");
                        _viewDelegate.onViewReady();
                    }
                }
            });
        }
    }

    public void setScreenshotStrings(String dir, String prefix) {
        _screenshotDir = dir;
        _screenshotPrefix = prefix;
    }

    public void onPause() {
        Log.d(TAG, "onPause");
    }

    public void onResume() {
        Log.d(TAG, "onResume");
    }

    public void onDestroy() {
        _isReady = false;
        Log.d(TAG, "onDestroy");
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d(TAG, "onRequestPermissionsResult " + requestCode);
    }

    /**
     * The stand-in has no script runtime: the script is only recorded in the log.
     */
    public void loadScript(String path) {
        Log.d(TAG, "loadScript " + path);
    }

    public void eval(String source, String sourceURL) {
        Log.d(TAG, "eval " + source + " " + sourceURL);
        Wrapper.answer("STATUS_UPDATE", "{\"data\":\"INITIALIZED\"}");
    }

    /**
     * Saves what this view shows as PNG in the screenshot dir (under the app's external pictures
     * folder), named prefix + time. The button is hidden while the view is captured and the
     * overlay flashes once the file is written.
     */
    public void takeScreenshot(final View button, final View overlay) {
        button.setVisibility(View.INVISIBLE);

        Bitmap bitmap = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1), Bitmap.Config.ARGB_8888);
        draw(new Canvas(bitmap));

        File dir = new File(getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES), _screenshotDir);
        dir.mkdirs();
        File file = new File(dir, _screenshotPrefix + System.currentTimeMillis() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            Log.d(TAG, "screenshot saved to " + file.getAbsolutePath());
        } catch (IOException e) {
            Log.e(TAG, "screenshot not saved: " + e.getMessage());
        }
        bitmap.recycle();

        button.setVisibility(View.VISIBLE);

        overlay.setVisibility(View.VISIBLE);
        AlphaAnimation flash = new AlphaAnimation(1, 0);
        flash.setDuration(300);
        flash.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                overlay.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        overlay.startAnimation(flash);
    }
}
