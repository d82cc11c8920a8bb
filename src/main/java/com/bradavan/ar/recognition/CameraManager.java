package com.bradavan.ar.recognition;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * The camera driver under RecognitionManager, on android.hardware.Camera. The fragment's
 * lifecycle drives it: the camera is opened on resume and released on pause. Every preview frame
 * is handed to the native engine (UpdateProcessImage), which keeps the camera image the renderer
 * draws; while recognition runs the engine also processes it (Process). Frames arrive on the
 * thread that opened the camera, the UI thread, so the engine's callbacks reach the listeners
 * there. The preview itself goes to an off-screen texture, since the renderer draws the camera.
 */
@SuppressWarnings("deprecation")
public abstract class CameraManager implements Camera.PreviewCallback {

    private static final String TAG = "BradavanCamera";

    /**
     * Texture name of the off-screen preview target. No GL context draws it; a camera only
     * delivers preview frames once it has a target.
     */
    private static final int PREVIEW_TEXTURE_NAME = 10;
    private static final int CALLBACK_BUFFER_COUNT = 2;
    /**
     * Half side of the tap-to-focus area, in the camera's -1000..1000 coordinates (a tenth of the
     * frame's side).
     */
    private static final int FOCUS_AREA_HALF_SIZE = 100;

    /**
     * Process-wide camera choice, like the static EnableFrontCamera / EnableBackCamera that set
     * it: the facing asked for, and the camera id ChangeCamera or SelectCamera chose (-1 picks the
     * first camera with that facing).
     */
    private static int RequestedFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
    private static int RequestedCameraId = -1;

    protected Fragment _fragment;

    private Camera _camera = null;
    private int _cameraId = -1;
    private Camera.CameraInfo _cameraInfo = new Camera.CameraInfo();
    private SurfaceTexture _previewTexture = null;
    /**
     * Direct copy of the latest frame for the native engine, which reads it by address.
     */
    private ByteBuffer _frameBuffer = null;
    private int _previewWidth = 0;
    private int _previewHeight = 0;
    private int _previewFormat = ImageFormat.NV21;

    /**
     * Kept across pause and resume, and applied again when the camera opens.
     */
    private boolean _torchEnabled = false;
    /**
     * The focus mode in use while the camera is open, or the one asked for while it is closed.
     */
    private String _focusMode = null;

    private ExternalComputerVisionProcessor _externalProcessor = null;

    public CameraManager(Fragment fragment) {
        _fragment = fragment;
    }

    /**
     * Frames are processed by the engine only while this is true.
     */
    public abstract boolean isRecognitionRunning();

    /**
     * Chooses the camera, so its orientation is known before it opens.
     */
    public void onCreate() {
        _cameraId = chooseCameraId();
    }

    public void onResume() {
        openCamera();
    }

    public void onPause() {
        releaseCamera();
    }

    public void onDestroy() {
        releaseCamera();
        if (_previewTexture != null) {
            _previewTexture.release();
            _previewTexture = null;
        }
        _frameBuffer = null;
        _externalProcessor = null;
    }

    /**
     * Tap to focus: a touch focuses the camera on the area under the finger, then the focus mode
     * in use comes back.
     *
     * @return true when a focus was started
     */
    public boolean onTouch(View v, MotionEvent event) {
        if (_camera == null || event.getActionMasked() != MotionEvent.ACTION_DOWN)
            return false;

        Camera.Parameters params = _camera.getParameters();
        List<String> focusModes = params.getSupportedFocusModes();
        if (params.getMaxNumFocusAreas() <= 0 || focusModes == null || !focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO))
            return false;

        List<Camera.Area> areas = new ArrayList<Camera.Area>();
        areas.add(new Camera.Area(getFocusArea(event.getX(), event.getY(), v.getWidth(), v.getHeight()), 1000));
        try {
            _camera.cancelAutoFocus();
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            params.setFocusAreas(areas);
            if (params.getMaxNumMeteringAreas() > 0)
                params.setMeteringAreas(areas);
            _camera.setParameters(params);
            _camera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera camera) {
                    // The camera may have been released or switched while focusing.
                    if (camera != _camera || _focusMode == null || Camera.Parameters.FOCUS_MODE_AUTO.equals(_focusMode))
                        return;
                    try {
                        Camera.Parameters p = camera.getParameters();
                        p.setFocusMode(_focusMode);
                        camera.setParameters(p);
                    } catch (RuntimeException e) {
                        Log.e(TAG, "Focus mode " + _focusMode + " not restored: " + e.getMessage());
                    }
                }
            });
        } catch (RuntimeException e) {
            Log.e(TAG, "Tap to focus failed: " + e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Maps a point of the view to the camera's focus coordinates (-1000..1000 on the sensor, as
     * the sensor is mounted): undoes the display rotation, then the front camera's mirroring.
     */
    private Rect getFocusArea(float x, float y, int viewWidth, int viewHeight) {
        float vx = x / Math.max(viewWidth, 1) * 2000f - 1000f;
        float vy = y / Math.max(viewHeight, 1) * 2000f - 1000f;
        float cx, cy;
        switch (getDisplayOrientation()) {
            case 90:  cx = vy;  cy = -vx; break;
            case 180: cx = -vx; cy = -vy; break;
            case 270: cx = -vy; cy = vx;  break;
            default:  cx = vx;  cy = vy;  break;
        }
        if (_cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
            cx = -cx;
        int left = clamp((int) cx - FOCUS_AREA_HALF_SIZE);
        int top = clamp((int) cy - FOCUS_AREA_HALF_SIZE);
        return new Rect(left, top, Math.min(left + 2 * FOCUS_AREA_HALF_SIZE, 1000), Math.min(top + 2 * FOCUS_AREA_HALF_SIZE, 1000));
    }

    private static int clamp(int value) {
        return Math.max(-1000, Math.min(1000 - 2 * FOCUS_AREA_HALF_SIZE, value));
    }

    /**
     * Enables flash/torch on the open camera.
     *
     * @return true on successful enabling, false when no camera is open or it has no torch
     */
    public boolean enableTorch() {
        if (_camera == null)
            return false;
        Camera.Parameters params = _camera.getParameters();
        List<String> flashModes = params.getSupportedFlashModes();
        if (flashModes == null || !flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH))
            return false;
        try {
            params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            _camera.setParameters(params);
        } catch (RuntimeException e) {
            Log.e(TAG, "Torch not enabled: " + e.getMessage());
            return false;
        }
        _torchEnabled = true;
        return true;
    }

    /**
     * Disables flash/torch. With no camera open, or a camera without flash, the torch is off
     * already.
     *
     * @return true on successful disabling, false otherwise
     */
    public boolean disableTorch() {
        _torchEnabled = false;
        if (_camera == null)
            return true;
        Camera.Parameters params = _camera.getParameters();
        List<String> flashModes = params.getSupportedFlashModes();
        if (flashModes == null || !flashModes.contains(Camera.Parameters.FLASH_MODE_OFF))
            return true;
        try {
            params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            _camera.setParameters(params);
        } catch (RuntimeException e) {
            Log.e(TAG, "Torch not disabled: " + e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Sets the focus mode (one of Camera.Parameters.FOCUS_MODE_*). While the camera is closed it
     * is kept for the next opening; a mode the open camera does not support is ignored.
     */
    public void setFocusMode(String focusMode) {
        if (_camera == null) {
            _focusMode = focusMode;
            return;
        }
        Camera.Parameters params = _camera.getParameters();
        List<String> focusModes = params.getSupportedFocusModes();
        if (focusModes == null || !focusModes.contains(focusMode)) {
            Log.w(TAG, "Focus mode " + focusMode + " not supported by camera " + _cameraId);
            return;
        }
        try {
            params.setFocusMode(focusMode);
            _camera.setParameters(params);
            _focusMode = focusMode;
        } catch (RuntimeException e) {
            Log.e(TAG, "Focus mode " + focusMode + " not set: " + e.getMessage());
        }
    }

    public String getFocusMode() {
        return _focusMode;
    }

    /**
     * @return the mounting angle of the current camera's image (0, 90, 180 or 270), 0 without a
     * camera
     */
    public int getCurrentCameraOrientation() {
        if (_cameraId < 0 || _cameraId >= Camera.getNumberOfCameras())
            return 0;
        Camera.getCameraInfo(_cameraId, _cameraInfo);
        return _cameraInfo.orientation;
    }

    public int GetNumberOfCameras() {
        return Camera.getNumberOfCameras();
    }

    /**
     * Switches to the camera with the given id; an open camera is reopened on it. The choice
     * stays for later openings.
     */
    public void ChangeCamera(int id) {
        if (id < 0 || id >= Camera.getNumberOfCameras()) {
            Log.w(TAG, "No camera with id " + id);
            return;
        }
        RequestedCameraId = id;
        if (_camera != null && id != _cameraId) {
            releaseCamera();
            openCamera();
        } else {
            _cameraId = id;
        }
    }

    /**
     * Selects the camera the calibration parameters belong to.
     */
    public void SelectCamera(int index) {
        ChangeCamera(index);
    }

    /**
     * Asks for the front camera from the next opening on (every manager).
     */
    public static void EnableFrontCamera() {
        RequestedFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        RequestedCameraId = -1;
    }

    /**
     * Asks for the back camera from the next opening on (every manager).
     */
    public static void EnableBackCamera() {
        RequestedFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
        RequestedCameraId = -1;
    }

    public void SetExternalProcessor(ExternalComputerVisionProcessor externalComputerVisionProcessor) {
        _externalProcessor = externalComputerVisionProcessor;
    }

    /**
     * Each frame becomes the engine's camera image; while recognition runs the engine processes
     * it. The buffer then goes back to the camera for a next frame.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (data == null || camera != _camera)
            return;
        if (_frameBuffer != null && data.length >= _frameBuffer.capacity()) {
            _frameBuffer.clear();
            _frameBuffer.put(data, 0, _frameBuffer.capacity());
            _frameBuffer.rewind();
            // The front camera's image is mirrored; the engine processes a greyscale copy.
            ARNativeWrapper.UpdateProcessImage(_frameBuffer, _previewWidth, _previewHeight, ImageFormat.getBitsPerPixel(_previewFormat),
                    _cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT, true);
            if (isRecognitionRunning())
                ARNativeWrapper.Process();
        }
        camera.addCallbackBuffer(data);
    }

    private static int chooseCameraId() {
        int count = Camera.getNumberOfCameras();
        if (count == 0)
            return -1;
        if (RequestedCameraId >= 0 && RequestedCameraId < count)
            return RequestedCameraId;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < count; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == RequestedFacing)
                return i;
        }
        return 0;
    }

    /**
     * The angle the preview is turned for the screen, from the display rotation and the camera's
     * mounting (the formula of Camera.setDisplayOrientation's documentation).
     */
    private int getDisplayOrientation() {
        int degrees = 0;
        Activity activity = _fragment.getActivity();
        if (activity != null) {
            switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
                case Surface.ROTATION_90:  degrees = 90;  break;
                case Surface.ROTATION_180: degrees = 180; break;
                case Surface.ROTATION_270: degrees = 270; break;
                default: degrees = 0; break;
            }
        }
        if (_cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
            return (360 - (_cameraInfo.orientation + degrees) % 360) % 360;
        return (_cameraInfo.orientation - degrees + 360) % 360;
    }

    /**
     * Picks the supported preview size nearest to the engine's camera frame size.
     */
    private static Camera.Size choosePreviewSize(List<Camera.Size> sizes, int width, int height) {
        Camera.Size best = null;
        long bestDistance = Long.MAX_VALUE;
        if (sizes != null) {
            for (Camera.Size size : sizes) {
                long distance = Math.abs((long) size.width * size.height - (long) width * height)
                        + Math.abs(size.width - width) + Math.abs(size.height - height);
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = size;
                }
            }
        }
        return best;
    }

    private void openCamera() {
        if (_camera != null)
            return;
        _cameraId = chooseCameraId();
        if (_cameraId < 0) {
            Log.w(TAG, "No camera on this device");
            return;
        }
        try {
            _camera = Camera.open(_cameraId);
        } catch (RuntimeException e) {
            // Camera in use, or no permission for it.
            Log.e(TAG, "Camera " + _cameraId + " not opened: " + e.getMessage());
            _camera = null;
            return;
        }
        Camera.getCameraInfo(_cameraId, _cameraInfo);

        try {
            Camera.Parameters params = _camera.getParameters();
            Camera.Size size = choosePreviewSize(params.getSupportedPreviewSizes(), ARNativeWrapper.CameraFrameWidth(), ARNativeWrapper.CameraFrameHeight());
            if (size != null)
                params.setPreviewSize(size.width, size.height);
            params.setPreviewFormat(ImageFormat.NV21);
            List<String> focusModes = params.getSupportedFocusModes();
            if (focusModes != null) {
                if (_focusMode == null || !focusModes.contains(_focusMode)) {
                    if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO))
                        _focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;
                    else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO))
                        _focusMode = Camera.Parameters.FOCUS_MODE_AUTO;
                    else
                        _focusMode = params.getFocusMode();
                }
                params.setFocusMode(_focusMode);
            }
            List<String> flashModes = params.getSupportedFlashModes();
            if (_torchEnabled && flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH))
                params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            _camera.setParameters(params);

            // The sizes the camera really uses go to the engine.
            Camera.Parameters applied = _camera.getParameters();
            _previewWidth = applied.getPreviewSize().width;
            _previewHeight = applied.getPreviewSize().height;
            _previewFormat = applied.getPreviewFormat();
            _focusMode = applied.getFocusMode();
            ARNativeWrapper.SetCameraFrameWidth(_previewWidth);
            ARNativeWrapper.SetCameraFrameHeight(_previewHeight);
            ARNativeWrapper.SetCameraOriginalSize(_previewWidth, _previewHeight);

            _camera.setDisplayOrientation(getDisplayOrientation());

            int frameSize = _previewWidth * _previewHeight * ImageFormat.getBitsPerPixel(_previewFormat) / 8;
            if (_frameBuffer == null || _frameBuffer.capacity() != frameSize)
                _frameBuffer = ByteBuffer.allocateDirect(frameSize);
            for (int i = 0; i < CALLBACK_BUFFER_COUNT; i++)
                _camera.addCallbackBuffer(new byte[frameSize]);
            _camera.setPreviewCallbackWithBuffer(this);

            if (_previewTexture == null)
                _previewTexture = new SurfaceTexture(PREVIEW_TEXTURE_NAME);
            _camera.setPreviewTexture(_previewTexture);
            _camera.startPreview();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Camera " + _cameraId + " preview not started: " + e.getMessage());
            releaseCamera();
        }
    }

    private void releaseCamera() {
        if (_camera == null)
            return;
        Camera camera = _camera;
        // Cleared first, so callbacks still queued for this camera are ignored.
        _camera = null;
        camera.setPreviewCallbackWithBuffer(null);
        camera.stopPreview();
        camera.release();
    }
}
