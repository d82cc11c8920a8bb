package com.bradavan.ar.recognition.data;

/**
 * Listener for the download of a deep recognition model.
 */
public interface IProgressListener {
    /**
     * Called when the model is downloaded (or already present).
     *
     * @param modelId id of the model
     * @param modelCode code of the model
     */
    void onDownloadComplete(int modelId, String modelCode);

    /**
     * Called when the download fails.
     *
     * @param modelId id of the model, 0 when not known yet
     * @param modelCode code of the model
     * @param message describe the type of error that has occurred.
     */
    void onError(int modelId, String modelCode, String message);

    /**
     * Called when the status of the download changes.
     *
     * @param progress The percentage of downloaded data.
     * @param modelId id of the model
     * @param modelCode code of the model
     */
    void onProgressUpdate(int progress, int modelId, String modelCode);
}
