/*
 * Subclass of the library's CloudRecognitionInfo that adds nothing of its own. Each of its four
 * constructors hands its database id or ids, and the optional web API URL, straight to the
 * matching superclass constructor.
 */
package com.bradavan.cms.utils;

import com.bradavan.ar.recognition.data.CloudRecognitionInfo;

public class AppCloudRecognitionInfo extends CloudRecognitionInfo {

    public AppCloudRecognitionInfo(String databaseId) {
        super(databaseId);
    }

    public AppCloudRecognitionInfo(String[] databaseIds) {
        super(databaseIds);
    }

    public AppCloudRecognitionInfo(String webApiUrl, String databaseId) {
        super(webApiUrl, databaseId);
    }

    public AppCloudRecognitionInfo(String webApiUrl, String[] databaseIds) {
        super(webApiUrl, databaseIds);
    }
}
