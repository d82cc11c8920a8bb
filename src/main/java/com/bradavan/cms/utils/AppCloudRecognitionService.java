/*
 * Cloud recognition service that keeps the Android context so it can issue web service calls.
 * getWsApiResponse forwards a URL and a callback to the inherited callWsApi, along with the stored
 * context and a new, empty String-to-String map.
 */
package com.bradavan.cms.utils;

import android.content.Context;

import com.bradavan.ar.recognition.data.CloudRecognitionInfo;
import com.bradavan.ar.recognition.data.CloudRecognitionService;
import com.bradavan.net.IDownloadManagerCallback;

import java.net.URL;
import java.util.HashMap;

public class AppCloudRecognitionService extends CloudRecognitionService {

    /**
     * Kept because callWsApi needs the context and the superclass does not expose it here.
     */
    private Context _context;

    public AppCloudRecognitionService(Context androidContext, CloudRecognitionInfo cInfo) {
        super(cInfo, "", androidContext);
        _context = androidContext;
    }

    public void getWsApiResponse(URL url, IDownloadManagerCallback callback) {
        try {
            callWsApi(_context, url, new HashMap<String,String>(), callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
