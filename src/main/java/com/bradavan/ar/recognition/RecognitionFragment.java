package com.bradavan.ar.recognition;

import android.app.Fragment;
import android.content.Context;
import android.content.res.AssetManager;
import android.location.Location;
import android.os.Bundle;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.bradavan.ar.R;
import com.bradavan.ar.recognition.data.CloudRecognitionInfo;
import com.bradavan.ar.recognition.items.Marker;

/**
 *  This class implements the AR recognition capabilities of the Fragment itself and
 *  it is at the base of the recognition capabilities of the view. There is a Activity equivalent
 *  which reflects it.
 *  Inherit from this class to use recognition automatically.
 */

public class RecognitionFragment extends Fragment implements View.OnTouchListener {
    /**
     * Created by the Context constructor, init or onCreate, whichever runs first; later calls
     * reuse it. It is set to null in onDestroy, after which methods without a null check throw.
     */
    protected RecognitionManager _recognitionManager = null;

    protected View _fragmentView = null;

    protected AssetManager asset_manager = null;

    protected RecognitionOptions requestedRecognitionOptions = null;
    protected IRecognitionListener requestedRecognitionCallback = null;

    protected boolean _geolocalizationEnabled = false;

    public RecognitionFragment() {
        super();
    }

    /**
     * Builds the manager at construction so it exists before the fragment is attached. onCreate
     * then reuses it but runs the marker loading and manager onCreate again.
     */
    public RecognitionFragment(Context context) {
        asset_manager = context.getAssets();
        _recognitionManager = new RecognitionManager(context, this, asset_manager);
        // load local markers at startup once the native wrapper is initialized
        if(RecognitionManager.NativeWrapperInitialized) {
            _recognitionManager.loadLocalMarkersOnStartup(true);
        }
        _recognitionManager.onCreate();
    }
    /**
     * Reuses an existing manager and fetches the asset manager only if none is set. Marker loading
     * and manager onCreate still run on every call.
     */
    public void init(Context context) {
        if (null == _recognitionManager) {
            if (null == asset_manager) {
                asset_manager = context.getAssets();
            }
            _recognitionManager = new RecognitionManager(context, this, asset_manager);
        }
        // load local markers at startup once the native wrapper is initialized
        if(RecognitionManager.NativeWrapperInitialized) {
            _recognitionManager.loadLocalMarkersOnStartup(true);
        }
        _recognitionManager.onCreate();
    }


    /**
     * Initializes the fragment view and recognition subsystem.
     *
     * @param savedInstanceState    passed bundle
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (null == _recognitionManager) {
            if (null == asset_manager) {
                // getActivity is available here because onCreate runs after the fragment is
                // attached.
                asset_manager = getActivity().getAssets();
            }
            _recognitionManager = new RecognitionManager(getActivity(),this,asset_manager);
        }
        // load local markers at startup once the native wrapper is initialized
        if(RecognitionManager.NativeWrapperInitialized) {
            _recognitionManager.loadLocalMarkersOnStartup(true);
        }
        _recognitionManager.onCreate();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        _fragmentView = inflater.inflate(R.layout.fragment_bradavan_ar, container, false);
        _fragmentView.setOnTouchListener(this);
        return _fragmentView;
    }


    @Override
    public void onResume() {
        super.onResume();
        _recognitionManager.onResume();
        // Recognition is restarted only if startRecognition previously got both options and
        // callback. EnableRecognition must come first because onPause disabled it.
        if (null != requestedRecognitionOptions && null != requestedRecognitionCallback) {
            _recognitionManager.EnableRecognition();
            startRecognition(requestedRecognitionOptions, requestedRecognitionCallback);
        }
        if (_geolocalizationEnabled) {
            _recognitionManager.StartGeolocation();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Recognition is stopped and disabled before the manager is paused; onResume rebuilds it
        // from the stored request.
        if (_recognitionManager.isRecognitionRunning())
            _recognitionManager.stopRecognition();
        if (_recognitionManager.IsRecognitionEnabled())
            _recognitionManager.DisableRecognition();
        _recognitionManager.onPause();
        // The enabled flag stays true, so onResume starts geolocation again.
        if (_geolocalizationEnabled) {
            _recognitionManager.StopGeolocation();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (_geolocalizationEnabled) {
            _recognitionManager.StopGeolocation();
        }
        _recognitionManager.stopRecognition();
        _recognitionManager.DisableRecognition();
        _recognitionManager.onDestroy();
        // From here on only onTouch and loadMarkerDatabase guard against the missing manager.
        _recognitionManager = null;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (_recognitionManager != null) {
            return _recognitionManager.onTouch(v,event);
        }
        // With no manager the touch is still reported as consumed.
        return true;
    }

    /**
     * Starts recognition of targets with specified options.
     *
     * @param recognitionOptions    options for recognition (both local recognition and cloud recognition)
     * @param recognitionCallback   passed callback for recognition activities
     */
    public void startRecognition(RecognitionOptions recognitionOptions, IRecognitionListener recognitionCallback) {
        // The request is stored even when a value is null. In that case nothing starts now, and
        // onResume will not restart recognition either.
        requestedRecognitionOptions = recognitionOptions;
        requestedRecognitionCallback = recognitionCallback;
        if (null != recognitionOptions && null != recognitionCallback)
            _recognitionManager.startRecognition(recognitionOptions, recognitionCallback);
    }

    /**
     * Starts recognition of targets with specified options.
     *
     * @param recognitionMode   recognition algorithm to use
     * @param markerStorage     where markers should be stored
     * @param cloudInfo         authorization information to access Bradavan markers cloud
     * @param recognitionCallback   passed callback for recognition activities
     */
    public void startRecognition(RecognitionOptions.RecognitionMode recognitionMode, RecognitionOptions.RecognitionStorage markerStorage,
                                 CloudRecognitionInfo cloudInfo, IRecognitionListener recognitionCallback) {
        // The RecognitionOptions constructor takes storage before mode, the reverse of this
        // method's parameters.
        startRecognition(new RecognitionOptions(markerStorage,recognitionMode, cloudInfo), recognitionCallback);
    }

    /**
     * Stops any type of marker recognition currently running.
     */
    public void stopRecognition() {
        _recognitionManager.stopRecognition();
    }

    /**
     * To be used only to change options without stopping/restarting recognition subsystem (e.g. recognition mode).
     *
     * @param recognitionOptions   new recognition options
     */
    public void changeRecognitionOptions(RecognitionOptions recognitionOptions) {
        _recognitionManager.changeRecognitionOptions(recognitionOptions);
    }
    /**
     * To be used only to change options without stopping/restarting recognition subsystem (e.g. recognition mode).
     *
     * @param recognitionMode   recognition algorithm to use
     * @param markerStorage     where markers should be stored
     * @param cloudInfo         authorization information to access Bradavan markers cloud
     */
    public void changeRecognitionOptions(RecognitionOptions.RecognitionMode recognitionMode, RecognitionOptions.RecognitionStorage markerStorage,
                                         CloudRecognitionInfo cloudInfo) {
        changeRecognitionOptions(new RecognitionOptions(markerStorage,recognitionMode, cloudInfo));
    }

    /**
     * Changes the internal marker cache size.
     *
     * @param markerCacheSize    size for the internal marker cache.
     */
    public void setMarkerCacheSize(int markerCacheSize) {
        // Static field, so the size applies to all managers.
        RecognitionManager.MarkerCacheSize = markerCacheSize;
    }

    /**
     * To check if recognition is active or not.
     *
     * @return true if recognition is running, false otherwise
     */
    public boolean isRecognitionActive() {
        return _recognitionManager.isRecognitionRunning();
    }

    /**
     * To check if tracking is active or not.
     *
     * @return true if currently tracked a marker, false otherwise
     */
    public static boolean isTracking() { return  ARNativeWrapper.IsTracking();}

    /**
     * Gets the currently tracked marker (if any)
     *
     * @return currently tracked marker, null if not tracking
     */
    public static Marker getCurrentMarker() { return ARNativeWrapper.CurrentMarker(); }

    /**
     * Get the projection matrix (for use, e.g. with OpenGL 3d renderers) of currently tracked marker
     *
     * @return current projection matrix
     */
    public static float[] getCurrentProjectionMatrix() {
        return  ARNativeWrapper.ProjectionMatrix();
    }

    /**
     * Get the modelView matrix (for use, e.g. with OpenGL 3d renderers) of currently tracked marker
     *
     * @return  current modelview matrix
     */
    public static float[] getCurrentModelViewMatrix() {
        return ARNativeWrapper.ModelViewMatrix();
    }

    /**
     * Renders camera input frame using native OpenGL AR extension.
     *
     * @param width width in pixels for the current GLSurfaceView or GLTextureView
     * @param height height in pixels for the current GLSurfaceView or GLTextureView
     * @param camera_orientation    camera orientation angle
     */
    public static void renderCamera(int width, int height, int camera_orientation) {
        ARNativeWrapper.RenderCameraGL(width,height,camera_orientation);
    }

    /**
     * Enables flash/torch.
     *
     * @return true on successful enabling, false otherwise
     */
    public boolean enableTorch() { return _recognitionManager.enableTorch();}

    /**
     * Disables flash/torch.
     *
     * @return true on successful disabling, false otherwise
     */
    public boolean disableTorch() { return _recognitionManager.disableTorch();}

    /**
     * Sets focus mode.
     *
     * @param focus_mode    camera focus mode to use
     */
    public void setFocusMode(String focus_mode) { _recognitionManager.setFocusMode(focus_mode);}

    /**
     * Gets current focus mode
     *
     * @return current focus mode
     */
    public String getFocusMode() { return _recognitionManager.getFocusMode();}

    public String GetAppPath() { return RecognitionManager.getAppDataPath(getActivity());}

    /**
     * Reports the native wrapper's running state, not the manager's enabled flag.
     */
    public boolean IsRecognitionEnabled() { return  ARNativeWrapper.RecognitionRunning();}

    public int getCameraOrientation() {
        return _recognitionManager.getCurrentCameraOrientation();
    }

    public Size getScreenSize() {
        return _recognitionManager.getScreenSize();
    }

    public Size getProcessingSize() {
        return _recognitionManager.getProcessingSize();
    }

    public Size getCameraSize() { return  _recognitionManager.getCameraSize();}

    public boolean loadMarkerDatabase(String path) {
        if (_recognitionManager != null) {
            return _recognitionManager.loadMarkerDatabase(path);
        }
        return false;
    }

    //geolocation functions


    public void StartGeolocation() {
        // The flag is set before starting so that onResume and onPause follow the user's choice.
        _geolocalizationEnabled = true;
        _recognitionManager.StartGeolocation();
    }

    public void StopGeolocation() {
        _geolocalizationEnabled = false;
        _recognitionManager.StopGeolocation();
    }

    public void SetGeolocationParams(long minIntervalTime, float minDistance){
        _recognitionManager.SetGeolocationParams(minIntervalTime,minDistance);
    }

    public Location GetUserLocation() {
        return  _recognitionManager.GetUserLocation();
    }

    public void SetDeepDetectionListener(IDeepDetectionListener _deepDetectionListener) {
        _recognitionManager.SetDeepDetectionListener(_deepDetectionListener);
    }

    /**
     * Enables front camera input
     */
    public void EnableFrontCamera() {
        // Static call, so the camera choice is not tied to this fragment's manager.
        RecognitionManager.EnableFrontCamera();
    }

    /**
     * Enables back camera input
     */
    public void EnableBackCamera() {
        RecognitionManager.EnableBackCamera();
    }

    /**
     * Sets the external processor of CV on custom frames
     *
     * @param externalComputerVisionProcessor   processor for custom frames
     */
    public void SetExternalComputerVisionProcessor(ExternalComputerVisionProcessor externalComputerVisionProcessor) {
        _recognitionManager.SetExternalProcessor(externalComputerVisionProcessor);
    }

    public int GetNumberOfCameras() {
        return  _recognitionManager.GetNumberOfCameras();
    }

    public void ChangeCamera(int id) {
        _recognitionManager.ChangeCamera(id);
    }

}
