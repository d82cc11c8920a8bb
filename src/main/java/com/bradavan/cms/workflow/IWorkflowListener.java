/*
 * Host-side operations the workflow drives: checking and toggling the modal view and its button,
 * checking connectivity, reporting errors, and starting the marker data download, which reports
 * back through the given callback.
 */
package com.bradavan.cms.workflow;

import com.bradavan.cms.models.Content;
import com.bradavan.net.IDownloadManagerCallback;

public interface IWorkflowListener {
    boolean isModalViewVisible();
    void showModalView(Content content, String markerId, int patternCode);
    void hideModalView();
    boolean isMVButtonVisible();
    void hideMVButton();
    boolean isInternetConnectionAvailable();
    void onErrorFound(String message);
    /**
     * WorkFlow's fetch keeps waiting until the callback receives onSuccess or onError.
     */
    void downloadMarkerData(String crsMarkerId, int patternCode, IDownloadManagerCallback callback);
}
