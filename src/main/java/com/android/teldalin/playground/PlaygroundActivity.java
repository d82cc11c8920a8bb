/*
 * Hosts a BabylonView that runs a scripted AR scene behind a native loading screen and button
 * overlay. onCreate reads optional intent extras for colours, orientation, timing and screenshot
 * naming, and hands the scene settings to BradavanManager. Loading progress comes from two
 * sources, scene loading updates and a minimum-time timer, and together they decide when the
 * loading panel fades out. The engine reports scene state back through statusUpdate, which
 * switches the visible buttons. Button taps go to Wrapper as native commands.
 */
package com.android.teldalin.playground;

import TeldaLin.BabylonView;
import TeldaLin.BradavanManager;
import TeldaLin.Wrapper;

import android.Manifest;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.IOException;

public class PlaygroundActivity extends Activity implements BabylonView.ViewDelegate, View.OnClickListener {
    BabylonView mView;

    /**
     * Identifies the storage permission request made from the screenshot button, so its result is
     * kept apart from requests made by the view.
     */
    private final int PERMISSION_REQUEST_CODE = 12342341;
    String loadingText = "Loading...";
    ImageView loadingBackground;
    private ImageView logoImageView;
    ProgressBar loadingProgressBar;
    private ImageView findPlaneImage;
    private ImageButton placeSceneButton;
    private ImageButton replaceSceneButton;
    private View screenshotOverlay;
    private ImageButton screenshotButton;
    private TranslateAnimation animation;
    /**
     * Minimum time in milliseconds that the loading screen stays up; the "loadingTime" extra can
     * override it.
     */
    long loadingTime = 6000;

    /**
     * Progress is loadedTicks plus timerFinished, which is either 0 or 1. The panel closes only
     * when that sum reaches the bar's maximum.
     */
    int loadedTicks = 0;
    int ticksToLoad = 0;
    int timerFinished = 0;

    public enum PluginStatus {
        LOADING,
        PLANE_SEARCHING,
        PLANE_FOUND,
        SCENE_PLACED
    }

    /**
     * Written only on the UI thread by statusUpdate and read by nothing shown here.
     */
    public PluginStatus pluginStatus = PluginStatus.LOADING;
    private boolean isExiting = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.e("PKPK", "onCreate");
        super.onCreate(savedInstanceState);

        // The view is created before the layout is inflated and is then added into main_layout, so
        // it sits beneath the overlay views declared in the layout.
        mView = new BabylonView(getApplication(), this);
        setContentView(R.layout.app_layout);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        FrameLayout mainLayout = findViewById(R.id.main_layout);
        mainLayout.addView(mView);

        Bundle extras = getIntent().getExtras();
        // Without extras the value stays -1 and orientation is not locked. With extras but no
        // "lockRotationType" key it becomes 0, which locks landscape.
        int lockRotationType = -1;
        String loadingScreenBackgroundColor = "#FFFFFF";
        String loadingBarColor = "#36AFE4";
        String emptyLoadingBarColor = "#F5F5F5";
        String screenshotDir = "ARScreenshot";
        String screenshotName = "arscreen_";
        if (extras != null) {
            // These BradavanManager values change only when extras are present; otherwise they keep
            // whatever they already hold.
            BradavanManager.apiDomain = extras.getString("apiDomain", "ar-10.ws.arservice.example");
            BradavanManager.sceneContentId = extras.getString("sceneContentId", "14702");
            loadingText = extras.getString("loadingText", "Loading...");
            loadingTime = extras.getLong("loadingTime", loadingTime);
            BradavanManager.sceneLoadErrorMessage = extras.getString("sceneLoadErrorMessage", "sceneLoadErrorMessage");
            BradavanManager.mediaLoadErrorMessage = extras.getString("mediaLoadErrorMessage", "mediaLoadErrorMessage");
            lockRotationType = extras.getInt("lockRotationType", 0);
            loadingScreenBackgroundColor = extras.getString("loadingScreenBackgroundColor", "#FFFFFF");
            loadingBarColor = extras.getString("loadingBarColor", "#36AFE4");
            emptyLoadingBarColor = extras.getString("emptyLoadingBarColor", "#F5F5F5");
            screenshotDir = extras.getString("screenshotDir", "ARScreenshot");
            screenshotName = extras.getString("screenshotName", "arscreen_");
        }
        if(lockRotationType == 1) {  // Locked in portrait mode
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        else if(lockRotationType == 0) {  // Locked in landscape mode
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        mView.setScreenshotStrings(screenshotDir, screenshotName);

        Wrapper.SetPointerToMainActivity(this);

        loadingBackground = findViewById(R.id.app_loading_background);
        logoImageView = findViewById(R.id.app_loading_logo);
        loadingProgressBar = findViewById(R.id.app_loading_progress_bar);

        // Color.parseColor throws IllegalArgumentException on a malformed string, so a bad colour
        // extra stops onCreate here.
        loadingBackground.setBackgroundColor(Color.parseColor(loadingScreenBackgroundColor));
        loadingProgressBar.setProgressTintList(ColorStateList.valueOf(Color.parseColor(loadingBarColor)));
        loadingProgressBar.setProgressBackgroundTintList(ColorStateList.valueOf(Color.parseColor(emptyLoadingBarColor)));

        try {
            // If the asset cannot be opened, the exception is swallowed and the logo keeps
            // whatever the layout gives it.
            Drawable d = Drawable.createFromStream(getAssets().open("www/img/loading_screen_logo.png"), null);
            logoImageView.setImageDrawable(d);
        } catch (IOException ignored) {
        }

        long totalTime = loadingTime;
        // Starts at 5 so the bar has a scale before the first sceneLoadingUpdate replaces it with
        // total + 1.
        loadingProgressBar.setMax(5);
        loadingProgressBar.setProgress(0, true);

        // Counts as one extra progress tick once the minimum loading time has elapsed
        new CountDownTimer(totalTime, 100) {

            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                timerFinished = 1;
                updateProgressBar();
            }

        }.start();


        findViewById(R.id.app_button_back).setOnClickListener(this);
        placeSceneButton = findViewById(R.id.app_button_place_scene);
        placeSceneButton.setOnClickListener(this);
        screenshotButton = findViewById(R.id.app_button_screenshot);
        screenshotButton.setOnClickListener(this);
        replaceSceneButton = findViewById(R.id.app_button_replace_scene);
        replaceSceneButton.setOnClickListener(this);
        screenshotOverlay = findViewById(R.id.app_screenshot_overlay);

        findPlaneImage = findViewById(R.id.app_image_find_plane);
        AnimatorSet animation = (AnimatorSet) AnimatorInflater.loadAnimator(getApplication(), R.animator.find_plane_anim);
        animation.setTarget(findPlaneImage);
        animation.start();
    }


    /**
     * The extra slot is reserved for the timer tick. For example, with total 4 the max becomes 5.
     * After completed reaches 4, the panel closes only once the timer has also added its 1, in
     * whichever order the two arrive.
     */
    public void sceneLoadingUpdate(int completed, int total) {
        loadingProgressBar.setMax(total + 1);
        loadedTicks = completed;
        updateProgressBar();
    }

    private void updateProgressBar() {
        loadingProgressBar.setProgress(loadedTicks + timerFinished, true);
        // This is an equality test, so progress must land exactly on the maximum for the panel to
        // close.
        if (loadedTicks + timerFinished == loadingProgressBar.getMax()) {
            closeLoadingPanel();
        }
    }

    /**
     * Posts the work to the UI thread, so the engine can call this from any thread. An
     * unrecognised status string changes neither the state nor the buttons. "SCENE_SEARCHING" maps
     * to PLANE_SEARCHING.
     */
    public void statusUpdate(final String status) {
        Log.d("PlaygroundActivity", "statusUpdate " + status);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (status) {
                    case "SCENE_PLACED":
                        pluginStatus = PluginStatus.SCENE_PLACED;
                        findPlaneImage.setVisibility(View.INVISIBLE);
                        placeSceneButton.setVisibility(View.INVISIBLE);
                        replaceSceneButton.setVisibility(View.VISIBLE);
                        break;
                    case "SCENE_SEARCHING":
                        pluginStatus = PluginStatus.PLANE_SEARCHING;
                        findPlaneImage.setVisibility(View.VISIBLE);
                        placeSceneButton.setVisibility(View.INVISIBLE);
                        replaceSceneButton.setVisibility(View.INVISIBLE);
                        break;
                    case "SCENE_PLANE_FOUND":
                        pluginStatus = PluginStatus.PLANE_FOUND;
                        findPlaneImage.setVisibility(View.INVISIBLE);
                        placeSceneButton.setVisibility(View.VISIBLE);
                        replaceSceneButton.setVisibility(View.INVISIBLE);
                        break;
                }
            }
        });
    }

    /**
     * Hides the logo and bar at once, then fades the background over 500 ms. The background is
     * made invisible only when the fade ends, so it does not snap back to full opacity.
     */
    private void closeLoadingPanel() {
        logoImageView.setVisibility(View.INVISIBLE);
        loadingProgressBar.setVisibility(View.INVISIBLE);

        AlphaAnimation anim = new AlphaAnimation(1, 0);
        anim.setDuration(500);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                loadingBackground.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });


        loadingBackground.startAnimation(anim);
    }

    @Override
    protected void onPause() {
        Log.e("PKPK", "onPause");
        // The view is paused before the activity's own pause, and it is resumed after
        // super.onResume.
        mView.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        Log.e("PKPK", "onResume");
        super.onResume();
        mView.onResume();
    }

    @Override
    protected void onDestroy() {
        Log.e("PKPK", "onDestroy 1");
        // The engine is torn down before the view that hosts it is destroyed.
        Wrapper.destroyEngine();
        Log.e("PKPK", "onDestroy 2");
        mView.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The storage permission result is consumed here and not forwarded. A screenshot is not
        // taken automatically after a grant; the user has to tap the button again. Any other
        // request code is passed on to the view.
        if (requestCode == PERMISSION_REQUEST_CODE) {
            if (grantResults.length > 0) {
                int storagePermission = grantResults[0];
            }
        } else {
            mView.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Brings the view back when the window regains focus, but only if it had been set to GONE.
        if (hasFocus && mView.getVisibility() == View.GONE) {
            mView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onViewReady() {
        // The script must be loaded before StartBradavan can be evaluated.
        mView.loadScript("app:///Scripts/experience.js");
        // Runs after the script above has been loaded by the preceding call.
        mView.eval("StartPikkart();", "");
    }

    /**
     * Ends the activity. backPressed does not finish anything itself, so closing is left to a call
     * to this method.
     */
    public void ExitActivity() {
        finish();
    }

    @Override
    public void onClick(View v) {
        // These are separate checks on one view id, so at most one branch runs per click.
        if (v.getId() == R.id.app_button_back) {
            Log.e("PKPK", "onClick");
            backPressed();
        }
        if (v.getId() == R.id.app_button_place_scene) {
            Wrapper.OnDeployScene();
        }
        if (v.getId() == R.id.app_button_replace_scene) {
            Wrapper.OnNativeCommand("REPLACE_SCENE", "");
            // The state switches locally to plane searching straight after the command is sent,
            // without waiting for the engine to report it.
            statusUpdate("SCENE_SEARCHING");
        }
        if (v.getId() == R.id.app_button_screenshot) {
            // Ask for the external storage write permission if not yet granted
            if (getApplicationContext().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                mView.takeScreenshot(screenshotButton, screenshotOverlay);
            } else {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
            }
        }
    }

    public void backPressed() {
        // The "true" argument travels with the EXIT_XR command. Both the back button and the
        // system back key come through here.
        Wrapper.OnNativeCommand("EXIT_XR", "true");
    }

    @Override
    public void onBackPressed() {
        backPressed();
    }
}
