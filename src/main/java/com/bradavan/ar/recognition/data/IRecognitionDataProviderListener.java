package com.bradavan.ar.recognition.data;

import com.bradavan.ar.recognition.INetworkInfoProvider;
import com.bradavan.ar.recognition.data.models.Marker;

/**
 * Callback signature
 *
 */
public interface IRecognitionDataProviderListener extends INetworkInfoProvider {

    /**
     * Find marker callback.
     * @param marker the marker found
     */
    void findMarkerCallback(Marker marker);

    /**
     * Get marker callback.
     * @param marker the marker get
     */
    void getMarkerCallback(Marker marker);

    /**
     * Find similar marker callback
     * @param markers list of all markers that are similar
     */
    void findSimilarMarkerCallback(String[] markers);

    /**
     * Get camera param callback
     * @param cameraParam if > 0 the list of camera intrinsic param followed from projection matrix
     * @param camIndex index of the camera the params belong to, -1 for none
     */
    void getCameraParamCallback(final double cameraParam[], final int camIndex);
}
