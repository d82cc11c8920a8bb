/*
 * Extends the recognition marker model with the list of scenes to render for it. The copy
 * constructor rebuilds the base fields from an existing recognition marker. The full constructor
 * also takes the scene list.
 */
package com.bradavan.ar.rendering.data.models;

import com.bradavan.ar.recognition.data.models.MarkerDatabase;

import java.util.Date;
import java.util.List;

public class Marker extends com.bradavan.ar.recognition.data.models.Marker {

    private List<MarkerScene> _markerScenes;

    /**
     * Passes each base field through the source marker's getters, in the order the superclass
     * constructor expects; the scene list stays null until setMarkerScenes is called.
     */
    public  Marker(com.bradavan.ar.recognition.data.models.Marker marker) {
        super(marker.getMarkerId(), marker.isArLogoEnabled(), marker.getMarkerDescriptor(), marker.getCustomData(), marker.getPublishedFrom(), marker.getPublishedTo(), marker.isCacheEnabled(), marker.getUpdateDate(), marker.getDownloadDate(),marker.getDatabase(),marker.isGeolocalized());
    }

    public Marker(String markerId, boolean arLogoEnabled, String markerDescriptor, String customData, Date publishedFrom, Date publishedTo, boolean cacheEnabled, Date updateDate, Date downloadDate, MarkerDatabase database, List<MarkerScene> markerScenes, boolean isGeolocalized) {
        super(markerId, arLogoEnabled, markerDescriptor, customData, publishedFrom, publishedTo, cacheEnabled, updateDate, downloadDate,database, isGeolocalized);
        this._markerScenes = markerScenes;
    }

    public List<MarkerScene> getMarkerScenes() {
        return _markerScenes;
    }

    /**
     * Stores the given list reference itself, so later changes the caller makes to that list show
     * through getMarkerScenes.
     */
    public void setMarkerScenes(List<MarkerScene> markerScenes) {
        this._markerScenes = markerScenes;
    }
}
