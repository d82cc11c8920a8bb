package com.bradavan.ar.geo;

/**
 * Told when a marker is selected or deselected, on the camera view or on the map. source is the
 * class of the object that reports it (AugmentedView for the camera; the map's listeners are
 * GoogleMapManager's anonymous classes), so the receiver can bring the other view in step.
 */
public interface IMarkerClickListener {
    void onAugmentedOrMapClickListener(GeoElement geoElement, Class<?> source);
    void onAugmentedOrMapMarkerDeselected(Class<?> source);
}
