package com.bradavan.ar.recognition.data;

/**
 * Listener for a discover model sync. onSyncDiscoverModelDownloadError also gives the unique id of
 * the model whose file failed, while onSyncDiscoverModelError gives only a description.
 */
public interface ISyncDiscoverModelCallback {
    /**
     * Called when the discover model is downloaded successfully.
     */
    void onSyncDiscoverModelSuccess();

    /**
     * Called when the sync discover model encounter an error.
     *
     * @param description describe the type of error that has occurred.
     */
    void onSyncDiscoverModelError(String description);

    /**
     * Called when the status of sync of a discover model download changes.
     *
     * @param progress The percentage of downloaded data.
     */
    void onSyncDiscoverModelProgress(float progress);

    /**
     * Called when the sync discover model encounter an error during a download.
     * The description string contain the type of error occurred.
     * The modelId string tells which model's file the download was for.
     *
     * @param modelId unique id of the model whose download has an error occur
     * @param description describe the type of error that has occurred.
     */
    void onSyncDiscoverModelDownloadError(String modelId, String description);
}
