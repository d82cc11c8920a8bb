/*
 * Cordova plugin with two actions. getDeviceId returns the device id from the recognition manager,
 * or an error when that id is null or empty. createSignature reads the method, URL, optional JSON
 * body and a millisecond timestamp, keeps only the URL's path and query, and asks the native
 * wrapper for a server signature. Here an empty string means failure.
 */
package com.bradavan.requestauthentication;

import com.bradavan.ar.recognition.ARNativeWrapper;
import com.bradavan.ar.recognition.RecognitionManager;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudService extends CordovaPlugin {

    /**
     * What indexOfDifference answers for equal strings; a difference at index 0 yields 0.
     */
    private static final int INDEX_NOT_FOUND = -1;
    /**
     * Serves as the default request body and as the failure value in createSignature.
     */
    private static final String EMPTY = "";

    private static final String CREATE_SIGNATURE = "createSignature";
    private static final String GET_DEVICE_ID = "getDeviceId";


    public CloudService() {
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        switch (action) {
            case GET_DEVICE_ID:
                String deviceId = getDeviceId();
                if (deviceId == null || deviceId.isEmpty()) {
                    callbackContext.error("deviceId not found");
                } else {
                    callbackContext.success(deviceId);
                }
                return true;
            case CREATE_SIGNATURE:
                // Expects args[0] to be an array with the request object at index 0 and the
                // timestamp string at index 1.
                JSONObject requestObject = (JSONObject)((JSONArray)args.get(0)).get(0);
                String httpMethod = requestObject.getString("method");
                String pathAndQuery = this.getPathAndQuery(requestObject.getString("url"));
                String data = EMPTY;
                try {
                    // Also falls back to an empty body when "data" holds an array or a plain value
                    // instead of a JSON object.
                    data = requestObject.getJSONObject("data").toString();
                }
                catch (JSONException ex) {
                    // the request has no body: sign an empty one
                }

                String timeStampString = ((JSONArray)args.get(0)).getString(1);

                // The millisecond value becomes Date.toString text in the device's default time
                // zone, and that text is what gets signed.
                String timeStamp = new Date(Long.parseLong(timeStampString)).toString();

                // A URL that cannot be parsed is not signed.
                String signature = pathAndQuery != null ? createSignature(httpMethod, data, timeStamp, pathAndQuery) : EMPTY;

                // An unsigned URL or an empty string from the native call counts as failure.
                if (!signature.equals(EMPTY)) {
                    callbackContext.success(signature);
                }
                else {
                    callbackContext.error("error creating signature");
                }
                return true;
        }
        // Actions other than the two above return true without calling the callback.
        return true;
    }

    private String createSignature(String httpMethod, String data, String timeStamp, String pathAndQuery) {
        // The license check always runs before each signing call.
        ARNativeWrapper.CheckLicense(cordova.getContext().getAssets());
        String signature = ARNativeWrapper.CreateServerSignature(httpMethod, data, timeStamp, pathAndQuery);
        return signature;
    }

    private String getPathAndQuery(String rawUrl) {
        URL url = null;

        try {
            url = new URL(rawUrl);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        if (url != null) {
            String protocol = url.getProtocol();
            String host = url.getHost();

            int port = url.getPort();

            // getPort returns -1 when the URL gives no explicit port, and the rebuilt prefix then
            // leaves the port out.
            if (port == -1) {
                return calcStringDifferences(String.format("%s://%s", protocol, host), rawUrl);
            }
            else {
                return calcStringDifferences(String.format("%s://%s:%d", protocol, host, port), rawUrl);
            }
        }
        else {
            return null;
        }
    }

    /**
     * Returns the tail of str2 from the first index where it differs from str1. For example, "ab"
     * against "abcd" gives "cd", and equal strings give an empty string.
     */
    private String calcStringDifferences(String str1, String str2) {
        if (str1 == null) {
            return str2;
        }
        if (str2 == null) {
            return str1;
        }
        int at = indexOfDifference(str1, str2);
        if (at == INDEX_NOT_FOUND) {
            return EMPTY;
        }
        return str2.substring(at);
    }

    private int indexOfDifference(CharSequence cs1, CharSequence cs2) {
        if (cs1 == cs2) {
            return INDEX_NOT_FOUND;
        }
        if (cs1 == null || cs2 == null) {
            return INDEX_NOT_FOUND;
        }
        int i;
        // The scan stops at the first mismatch or at the end of the shorter string.
        for (i = 0; i < cs1.length() && i < cs2.length(); ++i) {
            if (cs1.charAt(i) != cs2.charAt(i)) {
                break;
            }
        }
        // If the strings match up to the shorter length but differ in length, the difference is at
        // that length; only equal strings return INDEX_NOT_FOUND.
        if (i < cs2.length() || i < cs1.length()) {
            return i;
        }
        return INDEX_NOT_FOUND;
    }

    private String getDeviceId() {
        return RecognitionManager.getDeviceId(cordova.getActivity());
    }
}
