/*
 * Starts DiscoverPlusMarkerActivity with the extras the plugin sets for discover and checks, past
 * the licence refusal, permission refusal, back handling, taps on interest points and the stop of
 * its redraw loop. ShadowDiscoverNativeWrapper's static maps give each interest point a public id
 * and a camera position. setUp clears those maps and DiscoverNativeWrapper.interest_points,
 * because static state outlives each test. Private fields of the activity are read through field.
 */
package bradavan.cordova.recognition.BradavanCordova;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.bradavan.ar.recognition.RecognitionOptions;
import com.bradavan.cms.CMSDiscoverRenderingFragment;
import com.bradavan.cms.R;
import com.bradavan.cms.models.Content;
import com.bradavan.discover.DiscoverNativeWrapper;
import com.bradavan.discover.ShadowDiscoverNativeWrapper;
import com.bradavan.testing.CordovaHost;

import org.apache.cordova.CordovaWebView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * DiscoverPlusMarkerActivity started as the plugin starts it for discover. Its recognition ends at the
 * licence refusal (which finishes it); the tests then drive the screen behind that check.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DiscoverPlusMarkerActivityTest {
    /**
     * The permissions the activity requests, in this order, under request code 6482.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE};

    @Before
    public void setUp() {
        // Left filled, these static maps would give a later test another test's points.
        ShadowDiscoverNativeWrapper.publicIds.clear();
        ShadowDiscoverNativeWrapper.positions.clear();
        DiscoverNativeWrapper.interest_points = null;
    }

    private static DiscoverPlusMarkerActivity start() {
        // controller has already run setup, so creation and the permission check are done by now.
        DiscoverPlusMarkerActivity activity = controller().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static ActivityController<DiscoverPlusMarkerActivity> controller() {
        // The same extras the plugin sets for startDiscover.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DiscoverPlusMarkerActivity.class)
                .putExtra("api_url", "http://127.0.0.1:8080").putExtra("model_id", "model-42")
                .putExtra("cms_content_page_url", "#/m/").putExtra("cms_keypoint_page_url", "#/k/")
                .putExtra("recognition_storage", RecognitionOptions.RecognitionStorage.DISCOVERMARKERSWITCHER)
                .putExtra("circleColor", "#00FF00");
        return Robolectric.buildActivity(DiscoverPlusMarkerActivity.class, intent).setup();
    }

    private static Object field(Object target, String name) throws Exception {
        // Reads a private field declared on DiscoverPlusMarkerActivity itself.
        return CordovaHost.field(DiscoverPlusMarkerActivity.class, target, name);
    }

    @Test
    public void refusedPermissionsEndTheActivityWithoutLayout() {
        // With no permissions granted, the activity asks for them and waits without finishing.
        DiscoverPlusMarkerActivity activity = start();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(6482, request.requestCode);
        assertEquals(Arrays.asList(PERMISSIONS), Arrays.asList(request.requestedPermissions));
        assertFalse(activity.isFinishing());

        int[] results = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED};
        // An answer under another request code is ignored.
        activity.onRequestPermissionsResult(1, PERMISSIONS, results);
        assertFalse(activity.isFinishing());
        // One denial in the matching answer is enough: a toast is shown, the activity finishes,
        // and no layout is set.
        activity.onRequestPermissionsResult(6482, PERMISSIONS, results);
        assertEquals("Error: required permissions not granted!", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertNull(activity.findViewById(R.id.close_floating_scene_button));
    }

    @Test
    public void backClosesThePanelThenTheButtonThenFinishesWithOk() throws Exception {
        // With permissions granted the layout is built, and the licence refusal then finishes with
        // RESULT_CANCELED.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        DiscoverPlusMarkerActivity activity = start();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        // undo the licence refusal's finish, so that back's own finish can be seen
        Field finished = Activity.class.getDeclaredField("mFinished");
        finished.setAccessible(true);
        finished.setBoolean(activity, false);

        CMSDiscoverRenderingFragment fragment = (CMSDiscoverRenderingFragment) activity.getFragmentManager().findFragmentById(R.id.discorenderfragment);
        Content content = new Content();
        content.setId(5);
        // Showing content 5 makes the discover-more button visible; a click on it opens the panel.
        fragment.showModalView(content, "marker-5", 0);
        View panel = activity.findViewById(R.id.content_view_scroll);
        View button = activity.findViewById(R.id.discover_more_button);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());

        // Back works in three steps: it hides the open panel, then hides the button without
        // finishing, and only then finishes, now with RESULT_OK.
        activity.onBackPressed();
        assertEquals(View.INVISIBLE, panel.getVisibility());
        assertEquals(View.VISIBLE, button.getVisibility());
        activity.onBackPressed();
        assertEquals(View.INVISIBLE, button.getVisibility());
        assertFalse(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void tapOnADrawnInterestPointOpensItsContentAndThePageClosesIt() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        // Interest point 3 gets public id "17" and camera position (100, 200).
        ShadowDiscoverNativeWrapper.publicIds.put(3, "17");
        ShadowDiscoverNativeWrapper.positions.put(3, new float[]{100, 200});
        DiscoverPlusMarkerActivity activity = start();
        DiscoverNativeWrapper.InterestPointFound(3);

        CMSDiscoverRenderingFragment fragment = (CMSDiscoverRenderingFragment) activity.getFragmentManager().findFragmentById(R.id.discorenderfragment);
        ViewGroup root = (ViewGroup) fragment.getView();
        // The interest point view is the last child of the fragment's root.
        InterestPointView points = (InterestPointView) root.getChildAt(root.getChildCount() - 1);
        // Fixed orientations make the camera-to-screen mapping known: camera turned 90 degrees,
        // device not rotated.
        points._cameraOrientation = 90;
        points._deviceOrientation = Surface.ROTATION_0;
        float w = points.getWidth(), h = points.getHeight();
        // One draw on a bitmap of the view's size runs its drawing before the taps.
        points.draw(new Canvas(Bitmap.createBitmap((int) w, (int) h, Bitmap.Config.ARGB_8888)));

        // a 640x480 camera frame turned 90 degrees onto the screen: camera (x, y) is drawn at
        // (w + offset - y * scale, x * scale)
        float scale = Math.max(w, h) / 640, offset = (0.75f * Math.max(w, h) - Math.min(w, h)) / 2;
        View panel = activity.findViewById(R.id.content_view_scroll);
        // A tap where the point would be without the rotation misses, and the panel stays closed.
        tap(points, 100 * scale, 200 * scale - offset);
        assertEquals(View.INVISIBLE, panel.getVisibility());
        // The tap on the rotated position opens the panel, whose page loads the keypoint page with
        // the point's public id, 17.
        tap(points, w + offset - 200 * scale, 100 * scale);
        assertEquals(View.VISIBLE, panel.getVisibility());
        WebView page = (WebView) field(activity, "_infoPanelWebView");
        assertEquals("file:///android_asset/www/index.html#/k/17", shadowOf(page).getLastLoadedUrl());

        // the page in the panel calls closeModalView through its own Cordova web view
        CordovaWebView pageView = (CordovaWebView) field(activity, "_webInterface");
        // The page's own web view runs closeModalView with callback id "p1", which closes the
        // panel.
        pageView.getPluginManager().exec("BradavanCordova", "closeModalView", "p1", "[]");
        assertEquals(View.INVISIBLE, panel.getVisibility());
    }

    @Test
    public void destroyEndsTheRedrawLoop() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        ActivityController<DiscoverPlusMarkerActivity> controller = controller();
        // Both are private fields; after 100 ms the runnable is queued again, so the loop reposts
        // itself.
        Handler handler = (Handler) field(controller.get(), "_ipdrawHandler");
        Runnable redraw = (Runnable) field(controller.get(), "_ipdrawRunnable");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(handler.hasCallbacks(redraw));

        // Destroy removes the pending redraw, and nothing reposts it in the next 100 ms.
        controller.destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(handler.hasCallbacks(redraw));
    }

    /**
     * Sends only ACTION_DOWN, at view coordinates; the taps above open or miss without any
     * ACTION_UP.
     */
    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        view.dispatchTouchEvent(down);
        // Returns the event to MotionEvent's pool once dispatched.
        down.recycle();
    }
}
