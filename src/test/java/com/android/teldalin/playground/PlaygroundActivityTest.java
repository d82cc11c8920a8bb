/*
 * Robolectric tests drive PlaygroundActivity through its launch intent, its loading panel, its
 * place and replace buttons, the back key and the screenshot button. The start helper sets the
 * activity up and then drains the paused main looper, so any work posted while it starts has run
 * before a test asserts. Timed steps, such as the loading timer and the fade of the panel, are
 * reached by moving the looper clock with idleFor, with no real waiting. One test enters through
 * CordovaHost's plugin exec, reads back the intent it launched, starts that intent, and then
 * checks static fields on BradavanManager.
 */
package com.android.teldalin.playground;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;

import com.bradavan.testing.CordovaHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import TeldaLin.BradavanManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaygroundActivityTest {

    /**
     * setup() takes the activity through create, start and resume, and the idle runs the tasks
     * those calls posted to the main looper.
     */
    static PlaygroundActivity start(Intent intent) {
        PlaygroundActivity activity = Robolectric.buildActivity(PlaygroundActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Reads the arguments two at a time as key then value, so callers must pass an even count;
     * with an odd count, pairs[i + 1] throws ArrayIndexOutOfBoundsException. With no arguments the
     * intent carries no extras, and the loop body never runs.
     */
    static Intent extras(String... pairs) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlaygroundActivity.class);
        for (int i = 0; i < pairs.length; i += 2) intent.putExtra(pairs[i], pairs[i + 1]);
        return intent;
    }

    private static void idleFor(long ms) {
        // Advances the main looper's clock by ms and runs every task that falls due in that time,
        // such as the loading timer and the fades.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static int visibility(PlaygroundActivity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    @Test
    public void startBabylonThroughTheHostStartsPlaygroundWithTheExtras() throws Exception {
        // The JSON array is positional: the test reads its third element back as the loadingTime
        // extra (2000) and its seventh as lockRotationType (1). The three colour strings come back
        // later as the loading background colour, the progress tint and the progress background
        // tint.
        new CordovaHost().exec("BradavanBabylonCordovaPlugin", "startBabylon",
                "[\"https://api.example.test\",\"4711\",2000,\"Loading\",\"Scene failed\",\"Media failed\",1,"
                        + "\"#203040\",\"#FF8800\",\"#444444\",\"MyShots\",\"shot_\"]");
        // Returns the intent that the plugin call launched from the application, which the next
        // lines check before starting it.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PlaygroundActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(2000L, started.getLongExtra("loadingTime", 0));
        assertEquals(1, started.getIntExtra("lockRotationType", 0));

        PlaygroundActivity activity = start(started);
        // The BradavanManager statics are checked only after the activity has started with this
        // intent.
        assertEquals("https://api.example.test", BradavanManager.apiDomain);
        assertEquals("4711", BradavanManager.sceneContentId);
        assertEquals("Scene failed", BradavanManager.sceneLoadErrorMessage);
        assertEquals("Media failed", BradavanManager.mediaLoadErrorMessage);
        // A lockRotationType of 1 in the intent is expected to give portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertEquals(Color.parseColor("#203040"),
                ((ColorDrawable) activity.findViewById(R.id.app_loading_background).getBackground()).getColor());
        ProgressBar bar = activity.findViewById(R.id.app_loading_progress_bar);
        assertEquals(Color.parseColor("#FF8800"), bar.getProgressTintList().getDefaultColor());
        assertEquals(Color.parseColor("#444444"), bar.getProgressBackgroundTintList().getDefaultColor());
    }

    @Test
    public void loadingPanelClosesOnlyWhenEveryItemHasLoadedAndTheTimerHasTicked() {
        Intent intent = extras();
        // showing the activity runs its first frames, which moves the clock by about two seconds
        intent.putExtra("loadingTime", 10000L);
        // items first, timer later
        PlaygroundActivity a = start(intent);
        a.sceneLoadingUpdate(4, 4);
        ProgressBar bar = a.findViewById(R.id.app_loading_progress_bar);
        // After 4 of 4 items the bar reads 4 of 5: its maximum has one step more than the item
        // count, and that step is filled only when the timer fires (4/5 now, 5/5 after the 10 s
        // idle below).
        assertEquals(5, bar.getMax());
        assertEquals(4, bar.getProgress());
        assertEquals(View.VISIBLE, visibility(a, R.id.app_loading_logo));
        // Ten seconds is enough to pass the 10000 ms loadingTime, since startup has already moved
        // the clock by about two seconds.
        idleFor(10000);
        assertEquals(5, bar.getProgress());
        assertEquals(View.INVISIBLE, visibility(a, R.id.app_loading_logo));
        assertEquals(View.INVISIBLE, bar.getVisibility());
        // the background fades out, then hides
        idleFor(700);
        // 700 ms covers the fade, after which the background is hidden rather than only
        // transparent.
        assertEquals(View.INVISIBLE, visibility(a, R.id.app_loading_background));

        // timer first, the last item later
        PlaygroundActivity b = start(intent);
        // This is a second activity built from the same intent, and the looper clock runs on from
        // the first. Only 3 of 4 items are reported, so the timer firing alone must leave the
        // panel up.
        b.sceneLoadingUpdate(3, 4);
        idleFor(10000);
        assertEquals(View.VISIBLE, visibility(b, R.id.app_loading_logo));
        assertEquals(View.VISIBLE, visibility(b, R.id.app_loading_progress_bar));
        // The last item arriving after the timer closes the panel at once, with no further idle
        // needed.
        b.sceneLoadingUpdate(4, 4);
        assertEquals(View.INVISIBLE, visibility(b, R.id.app_loading_logo));
        assertEquals(View.INVISIBLE, visibility(b, R.id.app_loading_progress_bar));
    }

    @Test
    public void theSceneLoadsThenIsPlacedReplacedAndBackCloses() {
        Intent intent = extras("apiDomain", "http://127.0.0.1:8090", "sceneContentId", "sc-poster");
        // A short 500 ms loadingTime lets the 1500 ms idle cover the timer and the fade, and in
        // this environment the plugin reaches PLANE_FOUND within that time.
        intent.putExtra("loadingTime", 500L);
        PlaygroundActivity a = start(intent);
        idleFor(1500);
        assertEquals(View.INVISIBLE, visibility(a, R.id.app_loading_background));
        assertEquals(PlaygroundActivity.PluginStatus.PLANE_FOUND, a.pluginStatus);
        assertEquals(View.INVISIBLE, visibility(a, R.id.app_image_find_plane));
        assertEquals(View.VISIBLE, visibility(a, R.id.app_button_place_scene));

        a.findViewById(R.id.app_button_place_scene).performClick();
        // The place button's status and button changes are checked only after the looper has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlaygroundActivity.PluginStatus.SCENE_PLACED, a.pluginStatus);
        assertEquals(View.INVISIBLE, visibility(a, R.id.app_button_place_scene));
        assertEquals(View.VISIBLE, visibility(a, R.id.app_button_replace_scene));

        a.findViewById(R.id.app_button_replace_scene).performClick();
        // The replace click sets PLANE_SEARCHING at once, but the buttons swap only after the idle
        // below, so that part is posted to the main looper.
        assertEquals(PlaygroundActivity.PluginStatus.PLANE_SEARCHING, a.pluginStatus);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, visibility(a, R.id.app_button_place_scene));
        assertEquals(View.INVISIBLE, visibility(a, R.id.app_button_replace_scene));

        assertFalse(a.isFinishing());
        a.onBackPressed();
        // Finishing after a back press is seen only once the looper has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
    }

    @Test
    public void screenshotAsksForStoragePermissionThenTakesTheShot() {
        PlaygroundActivity a = start(extras());
        a.findViewById(R.id.app_button_screenshot).performClick();
        // With the permission not granted, the click only requests WRITE_EXTERNAL_STORAGE and the
        // overlay stays hidden. After grantPermissions, the same click shows the overlay.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(View.INVISIBLE, visibility(a, R.id.app_screenshot_overlay));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        a.findViewById(R.id.app_button_screenshot).performClick();
        assertEquals(View.VISIBLE, visibility(a, R.id.app_screenshot_overlay));
    }
}
