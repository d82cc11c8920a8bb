package com.bradavan.ar.recognition;

import com.bradavan.ar.recognition.items.Marker;

/**
 * Interface for the callbacks from BradaVan library about recognition activities.
 * All recognition events are sent to this interface (network related callbacks are part of INetworkInfoProvider).
 * The markerFound method notifies the application window that a marker has been found. It basically triggers the change of
 * the application window layout to display AR elements over the marker. In fact you
 * need to attach augmentations to this method. The parameter is a reference to the
 * found marker.
 */

public interface IRecognitionListener extends INetworkInfoProvider {

    /**
     * Only markerFound gets the Marker object; markerTrackingLost gets just the marker id as a
     * String.
     */
    void markerFound(Marker m);
    void markerEngineToUpdate(String markerId);
    void markerTrackingLost(String markerId);
    void markerNotFound();
    void cloudMarkerNotFound();
    void executingCloudSearch();
    void internetConnectionNeeded();
    /**
     * Here markerId is a String, unlike the int code passed by IDeepDetectionListener.
     */
    void ARLogoFound(String markerId, int patternCode, byte[] deepCode);
}
