package com.bradavan.ar.recognition.data;

/**
 * Listener for a marker sync. onSyncMarkerDownloadError also gives the id of the marker that
 * failed, while onSyncMarkersError gives only a description.
 */
public interface ISyncMarkersCallback {
    /**
     * Called when the markers are synced successfully.
     */
    void onSyncMarkersSuccess();

    /**
     * Called when the sync encounters an error.
     *
     * @param description describe the type of error that has occurred.
     */
    void onSyncMarkersError(String description);

    /**
     * Called when the download of one marker fails during the sync.
     *
     * @param markerId id of the marker whose download failed
     * @param description describe the type of error that has occurred.
     */
    void onSyncMarkerDownloadError(String markerId, String description);

    /**
     * Called when the status of the sync changes.
     *
     * @param progress The percentage of synced markers.
     */
    void onSyncMarkersProgress(float progress);
}
