package com.bradavan.ar.recognition;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.bradavan.ar.R;
import com.bradavan.ar.recognition.items.Marker;
import com.bradavan.net.InternetConnection;

/**
 *  This class implements the AR recognition capabilities of the Activity itself and
 *  it is at the base of the recognition capabilities of the Activity.
 *  Inherit from this class to use recognition automatically.
 */

public class RecognitionActivity extends AppCompatActivity implements IRecognitionListener {
    /**
     * Set in onCreate from the layout, and every instance method below delegates to it. Calling
     * them before onCreate, or with a layout lacking R.id.fragment, dereferences null.
     */
    RecognitionFragment _recognitionFragment;

    /**
     * Initializes the fragment view and recognition subsystem.
     *
     * @param savedInstanceState    passed bundle
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bradavan_ar);
        // Uses the platform getFragmentManager rather than the support one, because
        // RecognitionFragment extends android.app.Fragment.
        _recognitionFragment = (RecognitionFragment)getFragmentManager().findFragmentById(R.id.fragment);
    }

    /**
     * Starts recognition of targets with specified options.
     *
     * @param recognitionOptions    options for recognition (both local recognition and cloud recognition)
     */
    public void startRecognition(RecognitionOptions recognitionOptions) {
        // Passes this activity as the callback, so the overrides below receive the recognition
        // events.
        _recognitionFragment.startRecognition(recognitionOptions, this);
    }

    /**
     * Stops any type of marker recognition currently running.
     */
    public void stopRecognition() {
        _recognitionFragment.stopRecognition();
    }

    /**
     * To be used only to change options without stopping/restarting recognition subsystem (e.g. recognition mode).
     *
     * @param recognitionOptions   new recognition options
     */
    public void changeRecognitionOptions(RecognitionOptions recognitionOptions) {
        _recognitionFragment.changeRecognitionOptions(recognitionOptions);
    }

    /**
     * Changes the internal marker cache size.
     *
     * @param markerCacheSize    size for the internal marker cache.
     */
    public void setMarkerCacheSize(int markerCacheSize) {
        // The fragment stores this in a static RecognitionManager field, so it applies to every
        // fragment, not just this one.
        _recognitionFragment.setMarkerCacheSize(markerCacheSize);
    }

    /**
     * To check if recognition is active or not.
     *
     * @return true if recognition is running, false otherwise
     */
    public boolean isRecognitionActive() {
        return _recognitionFragment.isRecognitionActive();
    }

    /**
     * To check if tracking is active or not.
     *
     * @return true if currently tracked a marker, false otherwise
     */
    public static boolean isTracking() {
        // The static accessors read native wrapper state directly and work without an activity or
        // fragment instance.
        return RecognitionFragment.isTracking();
    }

    /**
     * Gets the currently tracked marker (if any)
     *
     * @return currently tracked marker, null if not tracking
     */
    public static Marker getCurrentMarker() {
        return RecognitionFragment.getCurrentMarker();
    }

    /**
     * Get the projection matrix (for use, e.g. with OpenGL 3d renderers) of currently tracked marker
     *
     * @return current projection matrix
     */
    public static float[] getCurrentProjectionMatrix() {
        return RecognitionFragment.getCurrentProjectionMatrix();
    }

    /**
     * Get the modelView matrix (for use, e.g. with OpenGL 3d renderers) of currently tracked marker
     *
     * @return  current modelview matrix
     */
    public static float[] getCurrentModelViewMatrix() {
        return RecognitionFragment.getCurrentModelViewMatrix();
    }

    /**
     * Renders camera input frame using native OpenGL AR extension.
     *
     * @param width width in pixels for the current GLSurfaceView or GLTextureView
     * @param height height in pixels for the current GLSurfaceView or GLTextureView
     * @param camera_orientation    camera orientation angle
     */
    public static void renderCamera(int width, int height, int camera_orientation) {
        RecognitionFragment.renderCamera(width, height, camera_orientation);
    }

    /**
     * Enables flash/torch.
     *
     * @return true on successful enabling, false otherwise
     */
    public boolean enableTorch() {
        return _recognitionFragment.enableTorch();
    }

    /**
     * Disables flash/torch.
     *
     * @return true on successful disabling, false otherwise
     */
    public boolean disableTorch() {
        return _recognitionFragment.disableTorch();
    }

    /**
     * Sets focus mode.
     *
     * @param focus_mode    camera focus mode to use
     */
    public void setFocusMode(String focus_mode) {
        _recognitionFragment.setFocusMode(focus_mode);
    }

    /**
     * Gets current focus mode
     *
     * @return current focus mode
     */
    public String getFocusMode() {
        return _recognitionFragment.getFocusMode();
    }

    /**
     * Looks if connection is available.
     *
     * @param c     a context of the application (usually the application itself)
     * @return  true if connection to the Internet is available, false otherwise
     */
    @Override
    public boolean isConnectionAvailable(Context c) {
        // Implements the INetworkInfoProvider check that IRecognitionListener inherits.
        return InternetConnection.isInternetAvailable(c);
    }

    /**
     * To be overridden by the actual user class.
     *
     * @param markerId  id of the marker
     */
    @Override
    public void markerEngineToUpdate(String markerId) {
        // Default does nothing.
        return;
    }

    /**
     * @param m     the Marker that has been recognized
     */
    @Override
    public void markerFound(Marker m) {
    }

    /**
     * Default does nothing; override it to react when the tracked marker is lost.
     */
    @Override
    public void markerTrackingLost(String markerId) {
    }

    /**
     * Called when no marker has been found.
     */
    @Override
    public void markerNotFound() {
    }

    /**
     * Called when no marker has been found through cloud recognition.
     */
    @Override
    public void cloudMarkerNotFound() {
    }

    /**
     * Called when a cloud search is being executed.
     */
    @Override
    public void executingCloudSearch() {
    }

    /**
     * Called when an Internet connection is needed but not available.
     */
    @Override
    public void internetConnectionNeeded() {
    }

    /**
     * Default does nothing; override it to receive the marker id, the logo's pattern code and its
     * deep code data.
     */
    @Override
    public void ARLogoFound(String markerId, int patternCode, byte[] deepCode) {
    }
}
