/*
 * Hosts the GeoFragment declared in the layout and forwards recognition control calls to it. The
 * static queries go directly to RecognitionFragment's static methods. The activity also serves as
 * its own recognition and geo listener, because startRecognition and onCreate hand this to the fragment. Every
 * callback is empty except isConnectionAvailable. The fragment is looked up in onCreate, so the
 * instance forwarders only work after onCreate has run.
 */
package com.bradavan.ar.geo;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.bradavan.ar.R;
import com.bradavan.ar.recognition.IRecognitionListener;
import com.bradavan.ar.recognition.RecognitionFragment;
import com.bradavan.ar.recognition.RecognitionOptions;
import com.bradavan.ar.recognition.items.Marker;
import com.bradavan.net.InternetConnection;

import java.util.List;

/**
 * Activity hosting a GeoFragment and forwarding the recognition
 * calls to it.
 */

public class GeoActivity extends AppCompatActivity implements IRecognitionListener,IArGeoListener {
    /**
     * Found in onCreate through the framework fragment manager and cast to GeoFragment.
     */
    GeoFragment _recognitionFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bradavan_ar);
        _recognitionFragment = (GeoFragment) getFragmentManager().findFragmentById(R.id.fragment);
        // The geo callbacks below reach this activity only once it is the fragment's geo listener.
        _recognitionFragment.setGeoListener(this);
    }

    public void startRecognition(RecognitionOptions options) {
        // Passing this registers the activity as the listener, so the fragment's recognition
        // events arrive at the empty callbacks below.
        _recognitionFragment.startRecognition(options, this);
    }

    public void stopRecognition() {
        _recognitionFragment.stopRecognition();
    }

    public void changeRecognitionOptions(RecognitionOptions options) {
        _recognitionFragment.changeRecognitionOptions(options);
    }

    public void setMarkerCacheSize(int cacheSize) {
        _recognitionFragment.setMarkerCacheSize(cacheSize);
    }

    public boolean isRecognitionActive() {
        return _recognitionFragment.isRecognitionActive();
    }

    /**
     * These static forwarders read RecognitionFragment state directly, not through
     * _recognitionFragment.
     */
    public static boolean isTracking() {return RecognitionFragment.isTracking();}

    public static Marker getCurrentMarker() {
        return RecognitionFragment.getCurrentMarker();
    }

    public static float[] getCurrentProjectionMatrix() {
        return RecognitionFragment.getCurrentProjectionMatrix();
    }

    public static float[] getCurrentModelViewMatrix() {
        return RecognitionFragment.getCurrentModelViewMatrix();
    }

    public static void renderCamera(int width, int height, int orientation) {
        RecognitionFragment.renderCamera(width, height, orientation);
    }

    public boolean enableTorch() {
        return _recognitionFragment.enableTorch();
    }

    public boolean disableTorch() {
        return _recognitionFragment.disableTorch();
    }

    public void setFocusMode(String mode) {
        _recognitionFragment.setFocusMode(mode);
    }

    public String getFocusMode() {
        return _recognitionFragment.getFocusMode();
    }

    /**
     * The recognition callbacks do nothing here. A subclass can override them to react to markers,
     * tracking loss or missing sensors.
     */
    @Override
    public void markerFound(Marker marker) {

    }

    @Override
    public void markerNotFound() {

    }

    @Override
    public void cloudMarkerNotFound() {

    }

    @Override
    public void markerTrackingLost(String filename) {

    }

    @Override
    public void ARLogoFound(String markerId, int patternCode, byte[] deepCode) {

    }

    @Override
    public void sensorsMissing(List<String> sensorsName) {

    }

    @Override
    public void markerEngineToUpdate(String markerId) {

    }

    @Override
    public void internetConnectionNeeded() {

    }

    @Override
    public void executingCloudSearch() {

    }

    /**
     * The only callback with behaviour: it reports network availability through InternetConnection
     * for the given context.
     */
    @Override
    public boolean isConnectionAvailable(Context context) {
        return InternetConnection.isInternetAvailable(context);
    }


    /**
     * The geo and map callbacks are empty as well, so location, map and element-click events are
     * ignored unless overridden.
     */
    @Override
    public void onGeolocationChanged(Location location) {

    }

    @Override
    public void onMapReady(final Object googleMap) {

    }

    @Override
    public void onMapOrCameraClicked() {

    }

    @Override
    public void onGeoElementClicked(GeoElement element) {

    }

    @Override
    public void onGeoBringInterfaceOnTop() {

    }

    @Override
    public void onCompassAccuracyChanged(int accuracy) {
    }
}
