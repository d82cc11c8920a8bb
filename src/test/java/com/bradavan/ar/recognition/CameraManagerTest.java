/*
 * Exercises CameraManager against Robolectric's shadow camera through its lifecycle calls. setUp
 * registers two shadow cameras and preselects the back one. It then builds a manager whose
 * isRecognitionRunning always answers false and calls onCreate. Each test drives onResume,
 * onPause, onDestroy and the public camera, torch and focus methods in that order. It checks the
 * result on the Camera the manager holds, read by reflection from its private _camera field.
 */
package com.bradavan.ar.recognition;

import android.app.Fragment;
import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import static android.hardware.Camera.Parameters.FLASH_MODE_OFF;
import static android.hardware.Camera.Parameters.FLASH_MODE_TORCH;
import static android.hardware.Camera.Parameters.FOCUS_MODE_AUTO;
import static android.hardware.Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;
import static android.hardware.Camera.Parameters.FOCUS_MODE_INFINITY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** CameraManager on Robolectric's shadow camera: camera 0 at the back with a torch, camera 1 in front without. */
@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class CameraManagerTest {
    /**
     * Rebuilt by setUp before every test, so each test starts right after onCreate with no camera
     * open.
     */
    private CameraManager manager;

    @Before
    public void setUp() {
        // Back camera 0, mounted at 90 degrees, is the only one given a torch.
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90, true);
        // mounted at 180 degrees: the shadow writes the display orientation into the mounting one
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 180, false);
        // Called on the class before the manager is built, so every test starts from the back
        // camera even after cameraSwitching has picked the front one.
        CameraManager.EnableBackCamera();
        // The anonymous subclass fixes isRecognitionRunning to false, so the manager is exercised
        // with no recognition in progress.
        manager = new CameraManager(new Fragment()) {
            @Override public boolean isRecognitionRunning() { return false; }
        };
        manager.onCreate();
    }

    /**
     * Registers the CameraInfo first so Camera.open(id) succeeds. It then configures the per-id
     * Parameters the manager will get back later: three focus modes, one focus area, and flash
     * modes only when torch is true.
     */
    private static void addCamera(int id, int facing, int orientation, boolean torch) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
        // the shadow keeps one Parameters per camera id, from its first opening on
        Camera camera = Camera.open(id);
        Camera.Parameters params = camera.getParameters();
        shadowOf(params).setSupportedFocusModes(FOCUS_MODE_AUTO, FOCUS_MODE_CONTINUOUS_VIDEO, FOCUS_MODE_INFINITY);
        shadowOf(params).setMaxNumFocusAreas(1);
        if (torch) shadowOf(params).setSupportedFlashModes(FLASH_MODE_OFF, FLASH_MODE_TORCH);
        // Released so the manager can open the same id again.
        camera.release();
    }

    /**
     * Null whenever the manager holds no open camera, as after onPause or onDestroy.
     */
    private Camera camera() {
        return ReflectionHelpers.getField(manager, "_camera");
    }

    @Test
    public void torchFollowsTheOpenCameraAcrossPauses() {
        // Before onResume no camera is open, so there is nothing to switch the torch on.
        assertFalse("no camera yet", manager.enableTorch());
        manager.onResume();
        Camera camera = camera();
        assertTrue(shadowOf(camera).isPreviewing());
        // The display orientation follows the back camera's 90-degree mounting.
        assertEquals(90, shadowOf(camera).getDisplayOrientation());

        assertTrue(manager.enableTorch());
        assertEquals(FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        manager.onPause();
        assertTrue(shadowOf(camera).isReleased());
        assertNull(camera());
        // The shared Parameters are reset to off while paused, so the torch seen after onResume
        // can only come from the manager applying its kept torch state again.
        camera.getParameters().setFlashMode(FLASH_MODE_OFF);
        manager.onResume();
        assertEquals("the torch comes back on", FLASH_MODE_TORCH, camera().getParameters().getFlashMode());

        assertTrue(manager.disableTorch());
        assertEquals(FLASH_MODE_OFF, camera().getParameters().getFlashMode());
        // Camera 1 was registered without flash modes, so enableTorch is refused after the switch.
        manager.ChangeCamera(1);
        assertFalse("the front camera has no torch", manager.enableTorch());
        manager.onDestroy();
        assertNull(camera());
    }

    @Test
    public void focusModeAndTapToFocus() {
        manager.setFocusMode(FOCUS_MODE_INFINITY);
        manager.onResume();
        assertEquals(FOCUS_MODE_INFINITY, camera().getParameters().getFocusMode());
        // "edof" is not among the three focus modes registered in addCamera.
        manager.setFocusMode("edof");
        assertEquals("unsupported modes are ignored", FOCUS_MODE_INFINITY, manager.getFocusMode());

        View view = new View(RuntimeEnvironment.getApplication());
        view.layout(0, 0, 200, 100);
        // Only ACTION_DOWN is handled. The UP event returns false and requests no autofocus.
        assertFalse(manager.onTouch(view, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 150, 25, 0)));
        assertTrue(manager.onTouch(view, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 150, 25, 0)));
        Camera camera = camera();
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());
        assertEquals(FOCUS_MODE_AUTO, camera.getParameters().getFocusMode());
        // the upper right of the screen is the sensor's upper left on a camera mounted at 90 degrees
        Camera.Area area = camera.getParameters().getFocusAreas().get(0);
        assertEquals(-600, area.rect.left);
        assertEquals(-600, area.rect.top);
        // Completing the autofocus ends the tap's temporary AUTO mode.
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        assertEquals("the mode in use comes back", FOCUS_MODE_INFINITY, camera.getParameters().getFocusMode());

        // With a camera open, a new supported mode is written straight into its Parameters.
        manager.setFocusMode(FOCUS_MODE_AUTO);
        assertEquals(FOCUS_MODE_AUTO, manager.getFocusMode());
        assertEquals(FOCUS_MODE_AUTO, camera.getParameters().getFocusMode());
    }

    @Test
    public void cameraSwitching() {
        // Counts the two cameras registered in setUp.
        assertEquals(2, manager.GetNumberOfCameras());
        // The front camera is chosen on the class, so onCreate runs again for it to take effect;
        // its 180-degree orientation is known before any camera is opened.
        CameraManager.EnableFrontCamera();
        manager.onCreate();
        assertEquals(180, manager.getCurrentCameraOrientation());
        manager.onResume();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        Camera front = camera();

        // Switching releases the open camera and opens a new Camera object for id 0.
        manager.ChangeCamera(0);
        assertTrue(shadowOf(front).isReleased());
        assertNotSame(front, camera());
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertEquals(90, manager.getCurrentCameraOrientation());
        // There is no camera 5, so the switch is ignored and camera 0 stays current.
        manager.ChangeCamera(5);
        assertEquals("no such camera", 90, manager.getCurrentCameraOrientation());

        // the calibration's camera index, kept across pauses
        manager.SelectCamera(1);
        // After a pause and resume the manager reopens camera 1 instead of the one it had before
        // the selection.
        manager.onPause();
        manager.onResume();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals(180, manager.getCurrentCameraOrientation());
    }
}
