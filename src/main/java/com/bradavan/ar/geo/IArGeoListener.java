package com.bradavan.ar.geo;

import android.location.Location;

import java.util.List;

/**
 * Interface for the callbacks from the geo part of the library: user position, map, clicks on
 * the geo elements and the sensors used for the camera view.
 */
public interface IArGeoListener {
    /** A new position of the user. */
    void onGeolocationChanged(Location location);
    /** The map is ready; googleMap is the com.google.android.gms.maps.GoogleMap. */
    void onMapReady(Object googleMap);
    /** A click on the map or the camera view that hit no marker. */
    void onMapOrCameraClicked();
    /** A click on the marker of element, on the map or on the camera view. */
    void onGeoElementClicked(GeoElement element);
    /** The geo views were brought to the front: the application may now raise its own views. */
    void onGeoBringInterfaceOnTop();
    /** The accuracy of the compass (magnetic field sensor), a SensorManager.SENSOR_STATUS_* value. */
    void onCompassAccuracyChanged(int accuracy);
    /** The names of the sensors the camera view needs and the device lacks. */
    void sensorsMissing(List<String> sensorsName);
}
