package com.bradavan.ar.rendering;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import com.bradavan.ar.recognition.ARNativeWrapper;
import com.bradavan.ar.recognition.RecognitionFragment;

import java.util.ArrayList;

/**
 * The rendering surface of the rendering fragments. It runs the renderer's frame loop on its own
 * GL thread: once the surface exists the native renderer is initialised, it is updated whenever
 * the view, screen or camera size or the rotation change, and every frame draws the camera image
 * and then the scene (RenderingNativeWrapper.RenderFrameW, which also updates the video textures).
 * Touches and image-processing switches are queued and run on the GL thread.
 * The fragments build a new view on every resume and remove it on pause; removing it destroys the
 * surface, which stops the thread.
 */
public class BradavanTextureView extends TextureView implements TextureView.SurfaceTextureListener {

    private static final String TAG = "BradavanTextureView";

    /**
     * VideoAnimStateMachine advances a fixed 0.03 per frame, so frames are paced at about 30 per
     * second.
     */
    private static final long FRAME_INTERVAL_MS = 33;

    private final Activity _activity;
    private final IRenderStateListener _renderStateListener;

    /**
     * Only touched on the UI thread. Null while no surface exists (always the case under
     * Robolectric, where no GL surface comes up).
     */
    private RenderThread _renderThread = null;

    /**
     * GL work queued from the UI thread, run by the render thread before its next frame. Work
     * queued before the surface exists runs once the GL context is up.
     */
    private final ArrayList<Runnable> _glEvents = new ArrayList<>();

    public BradavanTextureView(Activity activity, IRenderStateListener renderStateListener) {
        super(activity);
        _activity = activity;
        _renderStateListener = renderStateListener;
        setSurfaceTextureListener(this);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        _renderThread = new RenderThread(surface);
        _renderThread.setViewSize(width, height);
        updateDisplayState();
        _renderThread.start();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        if (_renderThread != null) {
            _renderThread.setViewSize(width, height);
            updateDisplayState();
        }
    }

    /**
     * The thread is joined before returning, because returning true releases the SurfaceTexture
     * its EGL surface draws into.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        if (_renderThread != null) {
            _renderThread.requestStop();
            boolean joined = false;
            while (!joined) {
                try {
                    _renderThread.join();
                    joined = true;
                } catch (InterruptedException e) {
                    // keep waiting, the surface must outlive the thread
                }
            }
            _renderThread = null;
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    /**
     * Public because the fragments forward it from another package.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (_renderThread != null)
            updateDisplayState();
    }

    /**
     * Sends the touch to the renderer (ProcessTouchEvent with "start", "move" or "end" and the
     * position in this view's pixels). Consumed only while the renderer runs.
     */
    public boolean onTouch(View v, MotionEvent event) {
        final String touchType;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchType = "start";
                break;
            case MotionEvent.ACTION_MOVE:
                touchType = "move";
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touchType = "end";
                break;
            default:
                return false;
        }
        if (_renderThread == null)
            return false;
        // The event may come from the fragment's root view, so the position is taken from the
        // screen coordinates.
        int[] location = new int[2];
        getLocationOnScreen(location);
        final float[] touch = new float[] {event.getRawX() - location[0], event.getRawY() - location[1], 0.0f};
        queueGLEvent(new Runnable() {
            @Override
            public void run() {
                String result = RenderingNativeWrapper.ProcessTouchEvent(touchType, touch);
                if (result != null && !result.isEmpty())
                    Log.d(TAG, "touch " + touchType + ": " + result);
            }
        });
        return true;
    }

    /**
     * Turns on the engine's image processing effect on the camera image.
     */
    public void StartImageProcessing() {
        queueGLEvent(new Runnable() {
            @Override
            public void run() {
                ARNativeWrapper.StartEffect();
            }
        });
    }

    public void StopImageProcessing() {
        queueGLEvent(new Runnable() {
            @Override
            public void run() {
                ARNativeWrapper.StopEffect();
            }
        });
    }

    private void queueGLEvent(Runnable event) {
        synchronized (_glEvents) {
            _glEvents.add(event);
        }
    }

    /**
     * Reads screen size and rotation on the UI thread and hands them to the render thread. The
     * angle passed to the renderer is the camera image rotation on screen, as InterestPointView
     * computes it: 90 or 270 in portrait, 0 or 180 in landscape for a usual back camera.
     */
    private void updateDisplayState() {
        Display display = _activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        int screenRotation;
        switch (display.getRotation()) {
            case Surface.ROTATION_90:
                screenRotation = 90;
                break;
            case Surface.ROTATION_180:
                screenRotation = 180;
                break;
            case Surface.ROTATION_270:
                screenRotation = 270;
                break;
            default:
                screenRotation = 0;
                break;
        }
        // The rendering fragments are recognition fragments, which know the camera in use.
        int cameraOrientation = 0;
        if (_renderStateListener instanceof RecognitionFragment)
            cameraOrientation = ((RecognitionFragment) _renderStateListener).getCameraOrientation();
        int angle = (360 + cameraOrientation - screenRotation) % 360;
        _renderThread.setDisplayState(dm.widthPixels, dm.heightPixels, angle, screenRotation);
    }

    /**
     * Owns the EGL context on the view's SurfaceTexture and runs the frame loop.
     */
    private class RenderThread extends Thread {
        private final SurfaceTexture _surfaceTexture;
        private volatile boolean _running = true;

        // Set from the UI thread, guarded by this.
        private int _viewWidth = 0;
        private int _viewHeight = 0;
        private int _screenWidth = 0;
        private int _screenHeight = 0;
        private int _angle = 0;
        private int _screenRotation = 0;
        private boolean _sizeChanged = true;

        // Used on this thread only.
        private EGLDisplay _eglDisplay = EGL14.EGL_NO_DISPLAY;
        private EGLContext _eglContext = EGL14.EGL_NO_CONTEXT;
        private EGLSurface _eglSurface = EGL14.EGL_NO_SURFACE;
        private int _cameraTexture = 0;
        private int _cameraWidth = -1;
        private int _cameraHeight = -1;
        private int _frameAngle = 0;
        private boolean _cameraRenderReported = false;

        RenderThread(SurfaceTexture surfaceTexture) {
            super("BradavanGLThread");
            _surfaceTexture = surfaceTexture;
        }

        synchronized void setViewSize(int width, int height) {
            _viewWidth = width;
            _viewHeight = height;
            _sizeChanged = true;
        }

        synchronized void setDisplayState(int screenWidth, int screenHeight, int angle, int screenRotation) {
            if (screenWidth != _screenWidth || screenHeight != _screenHeight || angle != _angle || screenRotation != _screenRotation) {
                _screenWidth = screenWidth;
                _screenHeight = screenHeight;
                _angle = angle;
                _screenRotation = screenRotation;
                _sizeChanged = true;
            }
        }

        void requestStop() {
            _running = false;
            interrupt();
        }

        @Override
        public void run() {
            try {
                if (!initGL())
                    return;
                RenderingNativeWrapper.InitRenderingW();
                _cameraTexture = createCameraTexture();
                ARNativeWrapper.ForceInitCameraGL(_cameraTexture, GLES20.GL_RGBA);

                while (_running) {
                    long frameStart = SystemClock.uptimeMillis();
                    runGLEvents();
                    updateRendering();
                    drawFrame();
                    if (!EGL14.eglSwapBuffers(_eglDisplay, _eglSurface)) {
                        Log.e(TAG, "eglSwapBuffers failed: 0x" + Integer.toHexString(EGL14.eglGetError()));
                        break;
                    }
                    reportCameraRender();
                    long wait = FRAME_INTERVAL_MS - (SystemClock.uptimeMillis() - frameStart);
                    if (wait > 0) {
                        try {
                            Thread.sleep(wait);
                        } catch (InterruptedException e) {
                            // requestStop interrupts the wait; the loop condition ends it
                        }
                    }
                }
            } finally {
                releaseGL();
            }
        }

        private void runGLEvents() {
            ArrayList<Runnable> events;
            synchronized (_glEvents) {
                if (_glEvents.isEmpty())
                    return;
                events = new ArrayList<>(_glEvents);
                _glEvents.clear();
            }
            for (Runnable event : events)
                event.run();
        }

        /**
         * Calls UpdateRenderingW when the view, the screen, the rotation or the camera frame size
         * (set by the camera driver once the camera is open) changed.
         */
        private void updateRendering() {
            int cameraWidth = ARNativeWrapper.CameraFrameWidth();
            int cameraHeight = ARNativeWrapper.CameraFrameHeight();
            int viewWidth, viewHeight, screenWidth, screenHeight, screenRotation;
            synchronized (this) {
                if (!_sizeChanged && cameraWidth == _cameraWidth && cameraHeight == _cameraHeight)
                    return;
                _sizeChanged = false;
                viewWidth = _viewWidth;
                viewHeight = _viewHeight;
                screenWidth = _screenWidth;
                screenHeight = _screenHeight;
                _frameAngle = _angle;
                screenRotation = _screenRotation;
            }
            _cameraWidth = cameraWidth;
            _cameraHeight = cameraHeight;
            GLES20.glViewport(0, 0, viewWidth, viewHeight);
            RenderingNativeWrapper.UpdateRenderingW(cameraWidth, cameraHeight, screenWidth, screenHeight,
                    viewWidth, viewHeight, _frameAngle, screenRotation);
        }

        private void drawFrame() {
            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
            RenderingNativeWrapper.BeginFrameRendering();
            // The engine keeps the latest camera image it was given; it is copied to the camera
            // texture and drawn below the scene.
            ARNativeWrapper.GetCameraImageRGBAtoGL(_cameraTexture);
            ARNativeWrapper.RenderCameraGL(_cameraTexture, _frameAngle, 0);
            RenderingNativeWrapper.RenderFrameW();
            RenderingNativeWrapper.EndFrameRendering();
        }

        private void reportCameraRender() {
            if (_cameraRenderReported)
                return;
            _cameraRenderReported = true;
            _activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    _renderStateListener.onCameraRenderReady();
                }
            });
        }

        private int createCameraTexture() {
            int[] textures = new int[1];
            GLES20.glGenTextures(1, textures, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            return textures[0];
        }

        /**
         * Context version follows what the renderer was built for (3 or more means ES 3).
         */
        private boolean initGL() {
            _eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            if (_eglDisplay == EGL14.EGL_NO_DISPLAY) {
                Log.e(TAG, "no EGL display");
                return false;
            }
            int[] version = new int[2];
            if (!EGL14.eglInitialize(_eglDisplay, version, 0, version, 1)) {
                Log.e(TAG, "eglInitialize failed: 0x" + Integer.toHexString(EGL14.eglGetError()));
                _eglDisplay = EGL14.EGL_NO_DISPLAY;
                return false;
            }
            int glesVersion = RenderingNativeWrapper.GetOpenGlEsVersionNative() >= 3 ? 3 : 2;
            int[] configAttributes = {
                    EGL14.EGL_RENDERABLE_TYPE, glesVersion == 3 ? EGLExt.EGL_OPENGL_ES3_BIT_KHR : EGL14.EGL_OPENGL_ES2_BIT,
                    EGL14.EGL_RED_SIZE, 8,
                    EGL14.EGL_GREEN_SIZE, 8,
                    EGL14.EGL_BLUE_SIZE, 8,
                    EGL14.EGL_ALPHA_SIZE, 8,
                    EGL14.EGL_DEPTH_SIZE, 16,
                    EGL14.EGL_NONE
            };
            EGLConfig[] configs = new EGLConfig[1];
            int[] numConfigs = new int[1];
            if (!EGL14.eglChooseConfig(_eglDisplay, configAttributes, 0, configs, 0, 1, numConfigs, 0) || numConfigs[0] <= 0) {
                Log.e(TAG, "no EGL config for OpenGL ES " + glesVersion);
                return false;
            }
            int[] contextAttributes = {EGL14.EGL_CONTEXT_CLIENT_VERSION, glesVersion, EGL14.EGL_NONE};
            _eglContext = EGL14.eglCreateContext(_eglDisplay, configs[0], EGL14.EGL_NO_CONTEXT, contextAttributes, 0);
            if (_eglContext == null || _eglContext == EGL14.EGL_NO_CONTEXT) {
                Log.e(TAG, "eglCreateContext failed: 0x" + Integer.toHexString(EGL14.eglGetError()));
                _eglContext = EGL14.EGL_NO_CONTEXT;
                return false;
            }
            _eglSurface = EGL14.eglCreateWindowSurface(_eglDisplay, configs[0], _surfaceTexture, new int[] {EGL14.EGL_NONE}, 0);
            if (_eglSurface == null || _eglSurface == EGL14.EGL_NO_SURFACE) {
                Log.e(TAG, "eglCreateWindowSurface failed: 0x" + Integer.toHexString(EGL14.eglGetError()));
                _eglSurface = EGL14.EGL_NO_SURFACE;
                return false;
            }
            if (!EGL14.eglMakeCurrent(_eglDisplay, _eglSurface, _eglSurface, _eglContext)) {
                Log.e(TAG, "eglMakeCurrent failed: 0x" + Integer.toHexString(EGL14.eglGetError()));
                return false;
            }
            return true;
        }

        private void releaseGL() {
            if (_eglDisplay == EGL14.EGL_NO_DISPLAY)
                return;
            if (_cameraTexture != 0) {
                GLES20.glDeleteTextures(1, new int[] {_cameraTexture}, 0);
                _cameraTexture = 0;
            }
            EGL14.eglMakeCurrent(_eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            if (_eglSurface != EGL14.EGL_NO_SURFACE)
                EGL14.eglDestroySurface(_eglDisplay, _eglSurface);
            if (_eglContext != EGL14.EGL_NO_CONTEXT)
                EGL14.eglDestroyContext(_eglDisplay, _eglContext);
            EGL14.eglReleaseThread();
            EGL14.eglTerminate(_eglDisplay);
            _eglSurface = EGL14.EGL_NO_SURFACE;
            _eglContext = EGL14.EGL_NO_CONTEXT;
            _eglDisplay = EGL14.EGL_NO_DISPLAY;
        }
    }
}
