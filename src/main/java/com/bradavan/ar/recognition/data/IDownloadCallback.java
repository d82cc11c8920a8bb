package com.bradavan.ar.recognition.data;

import com.bradavan.ar.recognition.data.models.CloudResponse;

/**
 * Callback of a cloud request: it gets the request's result envelope.
 */
public interface IDownloadCallback {
    /**
     * Called when the cloud request has an answer.
     *
     * @param response the result envelope: success flag, error message and data object.
     */
    void onRensponse(CloudResponse response);
}
