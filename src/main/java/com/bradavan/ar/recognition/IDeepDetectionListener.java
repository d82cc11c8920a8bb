package com.bradavan.ar.recognition;

/**
 * Interface for the callbacks from BradaVan library about marker deep detection.
 * All marker deep detection events are sent to this interface
 * When a marker is deep detected, the OnDeepDetection callback provides the unique id of the marker.
 * When a deep marker detection is lost, the OnDeepDetectionLost provides the unique id of the marker
 */

public interface IDeepDetectionListener {

    /**
     * Both callbacks carry the same unique code, so a lost event can be matched to the earlier
     * detection.
     */
    void OnDeepDetection(int uniqueCode);
    void OnDeepDetectionLost(int uniqueCode);
}
