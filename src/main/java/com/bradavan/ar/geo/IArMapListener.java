package com.bradavan.ar.geo;

import com.google.android.gms.maps.GoogleMap;

/**
 * What GoogleMapManager reports: the marker clicks and deselections, and the map becoming ready.
 */
public interface IArMapListener extends IMarkerClickListener {
    void onMapReady(GoogleMap googleMap);
}
