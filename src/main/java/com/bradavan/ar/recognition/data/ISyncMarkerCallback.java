package com.bradavan.ar.recognition.data;

import com.bradavan.ar.recognition.data.models.Marker;

/**
 * Listener for the sync of a single marker.
 */
public interface ISyncMarkerCallback {
    /**
     * Called when the marker is synced and stored.
     *
     * @param marker the synced marker
     */
    void onSyncMarkerSuccess(Marker marker);

    /**
     * Called when the sync of the marker fails.
     *
     * @param description describe the type of error that has occurred.
     */
    void onSyncMarkerError(String description);
}
