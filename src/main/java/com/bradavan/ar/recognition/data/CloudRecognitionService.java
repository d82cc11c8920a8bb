/*
 * Sends signed requests to a cloud web API and turns its JSON replies into model objects. It
 * covers marker search, marker lookup, marker sync, camera calibration data, deep models, discover
 * models and marker update info. Each public request method builds form parameters and a URL from
 * the configured base URL, then hands them to callWsApi, which chooses GET or POST, adds Date and
 * Authorization headers and starts the download. An inner callback object for each request
 * receives the download result and runs the matching process method; that method checks the reply
 * envelope through processWsApiResponse, then parses the "data" member into a CloudResponse for
 * the caller's IDownloadCallback. The request methods read _authInfo, _deviceId and _context when
 * each request is built, so a later SetCloudRecognitionInfo affects only requests made after it.
 */
package com.bradavan.ar.recognition.data;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.bradavan.ar.recognition.ARNativeWrapper;
import com.bradavan.ar.recognition.MyLocationManager;
import com.bradavan.ar.recognition.data.models.CloudResponse;
import com.bradavan.ar.recognition.data.models.DeepModel;
import com.bradavan.ar.recognition.data.models.DiscoverModel;
import com.bradavan.ar.recognition.data.models.Marker;
import com.bradavan.ar.recognition.data.models.MarkerDatabase;
import com.bradavan.ar.recognition.data.models.MarkerSyncRequestData;
import com.bradavan.ar.recognition.data.models.MarkerSyncResponse;
import com.bradavan.ar.recognition.data.models.MarkerUpdateInfo;
import com.bradavan.commons.StringJoiner;
import com.bradavan.net.DownloadManager;
import com.bradavan.net.DownloadRequestInfo;
import com.bradavan.net.DownloadResponseInfo;
import com.bradavan.net.IDownloadManagerCallback;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The CloudRecognitionService provide the functionalities to connect and get data
 * from the cloud recognition services.
 */
public class CloudRecognitionService {
    /**
     * Posted as the contextType form value by the marker find, find-similar, get and sync
     * requests.
     */
    private static final String ANDROID_CONTEXT_REQUEST = "3";
    /**
     * Pattern for the Date header. getRequestHeaders formats it with Locale.US in GMT, so day and
     * month names do not depend on the device language.
     */
    private static final String RFC1123_PATTERN = "EEE, dd MMM yyyy HH:mm:ss z";
    /**
     * Supplies the base web API URL for every request and the database names joined into dbCode.
     * Each request reads it when the request is built, so replacing it does not change requests
     * already started.
     */
    protected CloudRecognitionInfo _authInfo;
    /**
     * Posted as deviceId by the marker requests.
     */
    protected String _deviceId;
    /**
     * Passed to a new DownloadManager on each callWsApi call.
     */
    protected Context _context = null;

    /**
     * Construct a new CloudRecognitionService from the given CloudRecognitionInfo auth info
     * @param auth_info the API credentials to call the REST services
     * @param device_id a unique device id
     * @param context context used for the network requests
     */
    public CloudRecognitionService (CloudRecognitionInfo auth_info, String device_id, Context context) {
        _authInfo = auth_info;
        _deviceId = device_id;
        _context = context;
    }

    /**
     * Sets the API credentials to be used to call the REST services
     * @param auth_info the API credentials to call the REST services
     */
    public void SetCloudRecognitionInfo (CloudRecognitionInfo auth_info) {
        _authInfo = auth_info;
    }

    /**
     * Get the API credentials used to call the REST services
     * @return the API credentials to call the REST services
     */
    public CloudRecognitionInfo GetCloudRecognitionInfo () {return _authInfo; }

    /**
     * Posts the query descriptor to the findsimilar endpoint. The parameter map is never empty, so
     * callWsApi sends a POST. dbCode is the database names joined with commas: names A and B give
     * "A,B". The result reaches downloadCallback later through FindSimilarMarkerCallback. If
     * building the URL or starting the call throws, the catch only logs the error and does not
     * call downloadCallback.
     */
    public void findSimilarMarker(String queryFeatures, IDownloadCallback downloadCallback) {
        HashMap<String, String> postParams = new HashMap<String, String>();
        postParams.put("descriptor", queryFeatures);
        postParams.put("dbCode", StringJoiner.join(",",_authInfo.getDatabaseNames()));
        postParams.put("contextType",ANDROID_CONTEXT_REQUEST);
        postParams.put("deviceId",_deviceId);
        // Coordinates are added only when the location manager is active and reports a current
        // location. Double.toString turns 45.5 into "45.5".
        if(MyLocationManager.IsActivated()) {
            if (MyLocationManager.getUserCurrentLocation() != null) {
                Location userLocation = MyLocationManager.getUserCurrentLocation();
                postParams.put("user_latitude", Double.toString(userLocation.getLatitude()));
                postParams.put("user_longitude", Double.toString(userLocation.getLongitude()));
            }
        }
        try {
            // The query suffix becomes part of url.getFile(), which getRequestHeaders includes in
            // the signature. A malformed base URL throws MalformedURLException here, and the catch
            // below handles it.
            URL url = new URL(_authInfo.getWebApiUrl() + "/ar/reco/markers/?findsimilar");
            callWsApi(_context,url, postParams, new FindSimilarMarkerCallback(downloadCallback));
        } catch (Exception ex) {
            Log.e("CloudRecognitionService", "findSimilarMarker exception:" + ex.getMessage());
        }
    }

    /**
     * Replaces the envelope object with a String[] holding each element of the "data" array in
     * order. For example, ["a","b"] gives {"a","b"}, and [] gives an empty array. A missing or
     * non-array "data" member throws, which becomes a failed response carrying the exception
     * message. A null download info makes processWsApiResponse return null, so the isSuccess call
     * throws and ends in that same failure path.
     */
    protected CloudResponse processSimilarMarkerResponse(DownloadResponseInfo downloadResponseInfo) {
        CloudResponse response;
        try {
            response = processWsApiResponse(downloadResponseInfo);
            if (response.isSuccess()) {
                JSONObject dataJson = (JSONObject) response.getDataObject();
                JSONArray dataArray = dataJson.getJSONArray("data");
                String[] similarMarkersArray = new String[dataArray.length()];
                for (int i = 0; i < dataArray.length(); ++i) {
                    similarMarkersArray[i] = dataArray.getString(i);
                }
                response.setDataObject(similarMarkersArray);
            }
        } catch (Exception ex) {
            response =  new CloudResponse(false,ex.getMessage(),null);
        }
        return response;
    }

    /**
     * Works the same way as findSimilarMarker, but posts to the find endpoint and parses the reply
     * as a single Marker through FindMarkerCallback.
     */
    public void findMarker(String queryFeatures, IDownloadCallback downloadCallback) {
        HashMap<String, String> postParams = new HashMap<String, String>();
        postParams.put("descriptor", queryFeatures);
        postParams.put("dbCode", StringJoiner.join(",",_authInfo.getDatabaseNames()));
        postParams.put("contextType",ANDROID_CONTEXT_REQUEST);
        postParams.put("deviceId",_deviceId);
        if(MyLocationManager.IsActivated()) {
            if (MyLocationManager.getUserCurrentLocation() != null) {
                Location userLocation = MyLocationManager.getUserCurrentLocation();
                postParams.put("user_latitude", Double.toString(userLocation.getLatitude()));
                postParams.put("user_longitude", Double.toString(userLocation.getLongitude()));
            }
        }
        try {
            URL url = new URL(_authInfo.getWebApiUrl() + "/ar/reco/markers/?find");
            callWsApi(_context,url, postParams, new FindMarkerCallback(downloadCallback));
        } catch (Exception ex) {
            Log.e("CloudRecognitionService", "findMarker exception:" + ex.getMessage());
        }
    }

    /**
     * When "data" is absent or JSON null, this returns null instead of a CloudResponse.
     * FindMarkerCallback forwards that null unchanged, so callers of findMarker can receive a null
     * response. A successful match sets the data object to the parsed Marker.
     */
    protected CloudResponse processFindMarkerResponse(DownloadResponseInfo downloadResponseInfo) {
        CloudResponse response;
        Marker m = new Marker();
        try {
            response = processWsApiResponse(downloadResponseInfo);
            if (response.isSuccess()) {
                JSONObject dataJson = (JSONObject) response.getDataObject();
                if(!dataJson.isNull("data")) {
                    m = getMarkerFromJSON(dataJson.getJSONObject("data"));
                    response.setDataObject(m);
                } else
                    return null;
            }
        } catch (Exception ex) {
            response =  new CloudResponse(false,ex.getMessage(),null);
        }
        return response;
    }

    /**
     * Fetches one marker by id. The id goes into the URL path exactly as given, and
     * includeDescriptor selects the query: for id m1 with includeDescriptor false, the path ends
     * in /ar/reco/markers/m1/?deviceInfo. contextType and deviceId are always posted, so the
     * request is a POST.
     */
    public void getMarker(String markerId, boolean includeDescriptor, IDownloadCallback downloadCallback) {
        String deviceInfoType = "deviceInfo";
        if (includeDescriptor) {
            deviceInfoType = "deviceCompleteInfo";
        }
        HashMap<String, String> postParams = new HashMap<String, String>();
        postParams.put("contextType",ANDROID_CONTEXT_REQUEST);
        postParams.put("deviceId",_deviceId);
        if(MyLocationManager.IsActivated()) {
            if (MyLocationManager.getUserCurrentLocation() != null) {
                Location userLocation = MyLocationManager.getUserCurrentLocation();
                postParams.put("user_latitude", Double.toString(userLocation.getLatitude()));
                postParams.put("user_longitude", Double.toString(userLocation.getLongitude()));
            }
        }
        try {
            URL url = new URL(_authInfo.getWebApiUrl() + "/ar/reco/markers/" + markerId + "/?" + deviceInfoType);
            callWsApi(_context,url, postParams, new GetMarkerCallback(downloadCallback));
        } catch (Exception ex) {
            Log.e("CloudRecognitionService", "getMarker exception:" + ex.getMessage());
        }
    }

    /**
     * Unlike processFindMarkerResponse, a JSON null or missing "data" makes getJSONObject throw
     * here. The result is a failed CloudResponse rather than null.
     */
    protected CloudResponse processGetMarkerResponse(DownloadResponseInfo downloadResponseInfo) {
        CloudResponse response;
        Marker m = new Marker();
        try {
            response = processWsApiResponse(downloadResponseInfo);
            if (response.isSuccess()) {
                JSONObject dataJson = (JSONObject) response.getDataObject();
                m = getMarkerFromJSON(dataJson.getJSONObject("data"));
                response.setDataObject(m);
            }
        } catch (Exception ex) {
            response =  new CloudResponse(false,ex.getMessage(),null);
        }
        return response;
    }

    /**
     * Requires the keys id, code, customData and cloud; a missing key throws a JSONException up to
     * the caller. The reply supplies no dates, so both date fields are set to the current time.
     */
    private static MarkerDatabase getMarkerDatabaseFromJSON(JSONObject dataJson) throws Exception {
        String dbId = dataJson.getString("id");
        String code = dataJson.getString("code");
        String customData = dataJson.getString("customData");
        boolean cloudEnabled = dataJson.getBoolean("cloud");

        return new MarkerDatabase(dbId,code,customData,cloudEnabled,new Date(),new Date());
    }

    /**
     * Builds a Marker from one JSON object. markerId, markerDescriptor, markerCustomData,
     * markerUpdateDate, cacheEnabled, publishedFrom and publishedTo are required, and any missing
     * one throws. The update and publish dates go through getDateFromWsDateString, so a date that
     * reads as the text "null" becomes a null Date. The download date is set to the current time.
     */
    public Marker getMarkerFromJSON(JSONObject dataJson) throws Exception {
        Marker m = new Marker();

        String markerId = dataJson.getString("markerId");
        String markerDescriptor = dataJson.getString("markerDescriptor");
        String markerCustomData = dataJson.getString("markerCustomData");
        String markerUpdateDate = dataJson.getString("markerUpdateDate");
        boolean cacheEnabled = dataJson.getBoolean("cacheEnabled");
        String publishedFrom = dataJson.getString("publishedFrom");
        String publishedTo = dataJson.getString("publishedTo");


        m.setMarkerId(markerId);
        m.setMarkerDescriptor(markerDescriptor);
        m.setCustomData(markerCustomData);
        m.setUpdateDate(getDateFromWsDateString(markerUpdateDate));
        m.setDownloadDate(new Date());
        m.setCacheEnabled(cacheEnabled);
        // When arLogoEnabled is absent, the flag defaults to false.
        if(dataJson.has("arLogoEnabled")) {
            boolean arlogoEnabled = dataJson.getBoolean("arLogoEnabled");
            m.setArLogoEnabled(arlogoEnabled);
        } else {
            m.setArLogoEnabled(false);
        }
        m.setPublishedFrom(getDateFromWsDateString(publishedFrom));
        m.setPublishedTo(getDateFromWsDateString(publishedTo));

        // The database is attached only when markerDatabase is present and not JSON null;
        // otherwise the marker keeps whatever database a new Marker starts with.
        if(dataJson.has("markerDatabase") && !dataJson.isNull("markerDatabase")) {
            m.setDatabase(getMarkerDatabaseFromJSON(dataJson.getJSONObject("markerDatabase")));
        }

        // When isGeolocalized is absent or JSON null, the flag defaults to false.
        if(dataJson.has("isGeolocalized") && !dataJson.isNull("isGeolocalized"))
            m.setIsGeolocalized(dataJson.getBoolean("isGeolocalized"));
        else
            m.setIsGeolocalized(false);

        return m;
    }

    /**
     * Asks the server which local markers to delete, update or download. It sends the marker ids,
     * their update and last-access dates as comma lists, and the capacity limit. With a null or
     * empty map, only maxCapacity, contextType, deviceId and the optional location are posted. The
     * parameters are never empty, so the request is always a POST.
     */
    public void getMarkersToSync(HashMap<String, MarkerSyncRequestData> localMarkers,
                                 int maxMarkersCapacity,
                                 IDownloadCallback downloadCallback) {
        HashMap<String, String> postParams = new HashMap<String, String>();

        //crs markers
        if (localMarkers != null && localMarkers.size() > 0) {
            // Arrays.toString gives "[m1, m2]", and the substring strips the brackets, leaving
            // "m1, m2" with a comma and a space between ids. For an unmodified HashMap, keySet and
            // entrySet iterate in the same order, so the ids and the dates built below line up by
            // position.
            String[] ms = localMarkers.keySet().toArray(new String[localMarkers.size()]);

            String markers = Arrays.toString(ms);
            markers = markers.substring(1, markers.length() - 1);
            // This formatter uses the device's default time zone, unlike the GMT Date header.
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            ArrayList<String> updateDates = new ArrayList<String>(localMarkers.size());
            ArrayList<String> accessDates = new ArrayList<String>(localMarkers.size());
            for(Map.Entry<String, MarkerSyncRequestData> entry : localMarkers.entrySet()) {
                try {
                    // A failure to format is printed, and the loop continues with the next entry.
                    updateDates.add(dateFormat.format(entry.getValue().getUpdateDate()));
                    accessDates.add(dateFormat.format(entry.getValue().getLastAccessDate()));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            // The same bracket stripping applies to the date lists, so they are also joined with a
            // comma and a space.
            String dates = Arrays.toString(updateDates.toArray());
            dates = dates.substring(1, dates.length() - 1);

            String datesAccess = Arrays.toString(accessDates.toArray());
            datesAccess = datesAccess.substring(1, datesAccess.length() - 1);

            postParams.put("ids", markers);
            postParams.put("updateDates", dates);
            postParams.put("lastAccessDates", datesAccess);
        }
        // maxCapacity is sent as a decimal string, for example 50 becomes "50".
        postParams.put("maxCapacity", String.valueOf(maxMarkersCapacity));
        postParams.put("contextType",ANDROID_CONTEXT_REQUEST);
        postParams.put("deviceId",_deviceId);
        //set geolocation params
        if(MyLocationManager.IsActivated()) {
            if (MyLocationManager.getUserCurrentLocation() != null) {
                Location userLocation = MyLocationManager.getUserCurrentLocation();
                postParams.put("user_latitude", Double.toString(userLocation.getLatitude()));
                postParams.put("user_longitude", Double.toString(userLocation.getLongitude()));
            }
        }
        try {
            URL url = new URL(_authInfo.getWebApiUrl() + "/ar/reco/markers/?sync");
            callWsApi(_context,url, postParams, new GetMarkerToSyncCallback(downloadCallback));
        } catch (Exception ex) {
            StringWriter errors = new StringWriter();
            ex.printStackTrace(new PrintWriter(errors));
            Log.e("CloudRecognitionService", "getMarker exception:" + ex.getMessage());
        }
    }


    public CloudResponse processGetMarkerToSyncResponse(DownloadResponseInfo downloadResponseInfo) {
        CloudResponse response;
        MarkerSyncResponse m = null;
        try {
            response = processWsApiResponse(downloadResponseInfo);
            if (response.isSuccess()) {
                JSONObject dataJson = (JSONObject) response.getDataObject();

                dataJson = dataJson.getJSONObject("data");


                JSONArray toDeleteArray = dataJson.getJSONArray("toDelete");
                JSONArray toDownloadArray = dataJson.getJSONArray("toDownload");
                JSONArray toUpdateArray = dataJson.getJSONArray("toUpdate");

                String[] toDelete = null;
                String[] toDownload = null;
                String[] toUpdate = null;

                // An empty array leaves its field null rather than a zero-length array, so
                // MarkerSyncResponse consumers receive null for "nothing to do".
                if (toDeleteArray != null && toDeleteArray.length() > 0) {
                    int size = toDeleteArray.length();
                    toDelete = new String[size];
                    for (int i = 0; i < size; i++)
                        toDelete[i] = toDeleteArray.optString(i);
                }

                if (toDownloadArray != null && toDownloadArray.length() > 0) {
                    int size = toDownloadArray.length();
                    toDownload = new String[size];
                    for (int i = 0; i < size; i++)
                        toDownload[i] = toDownloadArray.optString(i);
                }

                if (toUpdateArray != null && toUpdateArray.length() > 0) {
                    int size = toUpdateArray.length();
                    toUpdate = new String[size];
                    for (int i = 0; i < size; i++)
                        toUpdate[i] = toUpdateArray.optString(i);
                }

                // The arguments are passed in the order delete, update, download, which differs
                // from the order the arrays are read above.
                m = new MarkerSyncResponse(toDelete, toUpdate, toDownload);

                response.setDataObject(m);
            }
        } catch (Exception ex) {
            StringWriter errors = new StringWriter();
            ex.printStackTrace(new PrintWriter(errors));
            response =  new CloudResponse(false,ex.getMessage()+errors.toString(),null);
        }
        return response;
    }

    /**
     * Uses GET when postParam is null or empty and POST otherwise. The serialized body from
     * postParametersToString, or "" when that is null, is signed together with the method, URL and
     * date, so the headers must be built from the same DownloadRequestInfo that is sent. The reply
     * goes to downloadCallback through onSuccess or onError.
     */
    protected static void callWsApi(Context context, URL url, HashMap<String, String> postParam, IDownloadManagerCallback downloadCallback) throws Exception {
        String reqMethod = "GET";
        if (postParam != null && postParam.size() > 0) {
            reqMethod = "POST";
        }
        DownloadManager downloadManager = new DownloadManager(context);
        DownloadRequestInfo downloadRequestInfo = new DownloadRequestInfo(url, postParam, DownloadRequestInfo.DownloadFileMode.GetTextFileContent);

        //add authentication header
        String postParamsTxt = downloadRequestInfo.postParametersToString();
        // The signature covers url.getFile(), the path plus query. For a URL with path
        // /ar/camera/X and query output=json, that is /ar/camera/X?output=json.
        HashMap<String, String> headers = getRequestHeaders(url, reqMethod, (postParamsTxt != null)?postParamsTxt:"");
        downloadRequestInfo.setHeaders(headers);

        downloadManager.download_volley(downloadRequestInfo, downloadCallback);
    }

    /**
     * Checks the reply envelope in layers. A null info gives null, and a failed transfer gives
     * failure with the inner exception's message. Otherwise the body is parsed as JSON and its
     * "result" object is read: success false gives failure with result.message, and success true
     * with a code other than 200 also gives failure. For example,
     * {"result":{"success":true,"code":401,"message":"m"}} gives failure "m". A body that is not
     * JSON, or lacks these fields, throws to the caller.
     */
    public static CloudResponse processWsApiResponse(DownloadResponseInfo downloadResponseInfo) throws Exception
    {
        JSONObject jsonExceptionObject; //parse the JSON exception msg
        JSONObject jsonObject; //parse the Json Result msg
        CloudResponse cloudResponse;

        if (downloadResponseInfo != null) {

            if (downloadResponseInfo.isSuccess()) {
                //retrieve objects from JSON
                jsonExceptionObject = new JSONObject(downloadResponseInfo.getDownloadFileTextContent());
                //check the message the web api sends back inside the result object
                jsonObject = jsonExceptionObject.getJSONObject("result");

                if (jsonObject.getBoolean("success")) {
                    //check the authentication and exception level (non http) code
                    int exceptionCode = jsonObject.getInt("code");
                    if(exceptionCode!=200) {
                        //There is an exception in the web-api
                        Log.d("getWsApiResponse - " + exceptionCode, jsonObject.getString("message"));

                        cloudResponse = new CloudResponse(false, jsonObject.getString("message"), null);
                    } else {
                        // The data object is the whole top-level JSON object, not "result". The
                        // process methods read their own "data" member from it.
                        cloudResponse = new CloudResponse(true, null, jsonExceptionObject);
                    }
                } else {
                    //an exception occurred in the web-api, use json to get exception code and message
                    Log.d("getWsApiResponse - " + jsonObject.getInt("code"),
                            jsonObject.getString("message"));

                    cloudResponse = new CloudResponse(false, jsonObject.getString("message"), null);
                }
            } else {
                //an error occurred during web request
                Log.e("getWsApiResponse error", "" + downloadResponseInfo.getInnerException().getMessage());
                cloudResponse = new CloudResponse(false, downloadResponseInfo.getInnerException().getMessage(), null);
            }
        } else {
            cloudResponse = null;
        }
        return cloudResponse;
    }

    /**
     * Builds the headers for one request: Date in RFC 1123 form in GMT, User-Agent, and an
     * Authorization signature computed by ARNativeWrapper from the method, the URL-decoded body,
     * that same date string and url.getFile(). The method is static and synchronized, so
     * concurrent callers build headers one at a time.
     */
    public static synchronized HashMap<String, String> getRequestHeaders(URL url, String requestMethod, String requestBody) {
        HashMap<String, String> headers = new HashMap<String, String>();
        // Retrieve current date time (GMT)
        SimpleDateFormat dateFormat = new SimpleDateFormat(RFC1123_PATTERN, Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        String date = dateFormat.format(Long.valueOf((new Date()).getTime()));
        // If the zone text comes out with an offset, such as GMT+00:00, everything from the plus
        // sign is cut, leaving the date ending in GMT. The index > 0 check keeps the date whole
        // when no plus sign is found.
        int index = date.indexOf("+");
        if(index > 0)
            date = date.substring(0, index);

        try {
            // URLDecoder turns %20 and + into spaces before signing, so the decoded text is
            // signed, not the encoded body that is sent.
            String signature = ARNativeWrapper.CreateServerSignature(requestMethod, URLDecoder.decode(requestBody,"UTF-8"),
                    date, url.getFile());
            headers.put("Authorization", signature);
        }
        catch (Exception ex) {
            //no Authorization header if the signature cannot be created
        }

        headers.put("Date", date);
        headers.put("User-Agent", "PkRs 1.0");

        return headers;
    }

    /**
     * Converts a server date string to a Date. The literal text "null" gives null. Any other value
     * is parsed with the pattern yyyy-MM-dd'T'HH:mm:ss in the device's default time zone.
     * DateFormat.parse stops after the seconds field and ignores any trailing text. Unparseable
     * input throws ParseException to the caller, and a null string throws NullPointerException.
     */
    protected static Date getDateFromWsDateString(String wsDateStr) throws Exception
    {
        if(wsDateStr.equals("null")){
            return null;
        }
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        return formatter.parse(wsDateStr);
    }

    /**
     * Connects the download manager to the caller's callback for findSimilarMarker. As a
     * non-static inner class, it calls the enclosing instance's processSimilarMarkerResponse, so
     * an override in a subclass takes effect. onError wraps the exception message in a failed
     * CloudResponse, and progress updates are ignored.
     */
    protected class FindSimilarMarkerCallback implements IDownloadManagerCallback {
        protected IDownloadCallback callback = null;

        public FindSimilarMarkerCallback(IDownloadCallback downloadCallback) {
            callback = downloadCallback;
        }
        @Override
        public void onSuccess(DownloadResponseInfo downloadResponse) {
            if (callback != null) {
                CloudResponse returnObject = processSimilarMarkerResponse(downloadResponse);
                callback.onRensponse(returnObject);
            } else {
                Log.e("CloudRecognitionService", "callback is null!");
            }
        }

        @Override
        public void onError(Exception e) {
            CloudResponse returnObject = new CloudResponse(false, e.getMessage(), null);
            callback.onRensponse(returnObject);
        }

        @Override
        public void onProgress(int progress) {

        }
    }
    /**
     * Delivers findMarker results through processFindMarkerResponse, so the caller can receive a
     * null response when no marker data came back. Errors become failed responses carrying the
     * exception message.
     */
    protected class FindMarkerCallback implements IDownloadManagerCallback {
        protected IDownloadCallback callback = null;

        public FindMarkerCallback(IDownloadCallback downloadCallback) {
            callback = downloadCallback;
        }
        @Override
        public void onSuccess(DownloadResponseInfo downloadResponse) {
            if (callback != null) {
                CloudResponse returnObject = processFindMarkerResponse(downloadResponse);
                callback.onRensponse(returnObject);
            } else {
                Log.e("FindMarkerCallback", "callback is null!");
            }
        }

        @Override
        public void onError(Exception e) {
            CloudResponse returnObject = new CloudResponse(false, e.getMessage(), null);
            callback.onRensponse(returnObject);
        }

        @Override
        public void onProgress(int progress) {

        }
    }
    /**
     * Delivers getMarker results through processGetMarkerResponse, and errors as failed responses
     * carrying the exception message.
     */
    protected class GetMarkerCallback implements IDownloadManagerCallback {
        protected IDownloadCallback callback = null;

        public GetMarkerCallback(IDownloadCallback downloadCallback) {
            callback = downloadCallback;
        }
        @Override
        public void onSuccess(DownloadResponseInfo downloadResponse) {
            if (callback != null) {
                CloudResponse returnObject = processGetMarkerResponse(downloadResponse);
                callback.onRensponse(returnObject);
            } else {
                Log.e("GetMarkerCallback", "callback is null!");
            }
        }

        @Override
        public void onError(Exception e) {
            CloudResponse returnObject = new CloudResponse(false, e.getMessage(), null);
            callback.onRensponse(returnObject);
        }

        @Override
        public void onProgress(int progress) {

        }
    }

    /**
     * Delivers getMarkersToSync results through processGetMarkerToSyncResponse, whose failure
     * message also includes a stack trace. Transport errors carry only the exception message.
     */
    protected class GetMarkerToSyncCallback implements IDownloadManagerCallback {
        protected IDownloadCallback callback = null;

        public GetMarkerToSyncCallback(IDownloadCallback downloadCallback) {
            callback = downloadCallback;
        }

        @Override
        public void onSuccess(DownloadResponseInfo downloadResponse) {
            if (callback != null) {
                CloudResponse returnObject = processGetMarkerToSyncResponse(downloadResponse);
                callback.onRensponse(returnObject);
            } else {
                Log.e("GetMarkerToSyncCallback", "callback is null!");
            }
        }

        @Override
        public void onError(Exception e) {
            CloudResponse returnObject = new CloudResponse(false, e.getMessage(), null);
            callback.onRensponse(returnObject);
        }

        @Override
        public void onProgress(int progress) {

        }
    }


    /**
     * Requests camera calibration data for a device. All spaces are removed from the name first,
     * so "My Phone 2" becomes "MyPhone2" in the path. The parameters are null, so callWsApi sends
     * a GET.
     */
    public void getCalibrationData(String deviceName, IDownloadCallback downloadCallback) {
        try {
            String webApiUrl = _authInfo.getWebApiUrl();
            deviceName = deviceName.replaceAll(" ", "");
            URL getDeviceCameraDataUrl = new URL(webApiUrl + "/ar/camera/" + deviceName + "?output=json");
            callWsApi(_context, getDeviceCameraDataUrl,  null, new GetCalibrationDataCallback(downloadCallback));
        } catch (Exception ex) {
            Log.e("CloudRecognitionService", "getCalibrationData exception:" + ex.getMessage());
        }
    }
    /**
     * Does no extraction: on success, the data object is the whole top-level reply, including
     * "result" and "data", and the caller must read "data" itself.
     */
    public CloudResponse processGetCalibrationDataResponse(DownloadResponseInfo downloadResponseInfo) {
        CloudResponse response;
        try {
            response = processWsApiResponse(downloadResponseInfo);
        } catch (Exception ex) {
            response =  new CloudResponse(false,ex.getMessage(),null);
        }
        return response;
    }
    protected class GetCalibrationDataCallback implements  IDownloadManagerCallback {
        protected IDownloadCallback callback = null;

        public GetCalibrationDataCallback(IDownloadCallback downloadCallback) {
            callback = downloadCallback;
        }

        @Override
        public void onSuccess(DownloadResponseInfo downloadResponse) {
            if (callback != null) {
                CloudResponse returnObject = processGetCalibrationDataResponse(downloadResponse);
                callback.onRensponse(returnObject);
            } else {
                Log.e("GetCalibrationCallback", "callback is null!");
            }
        }

        @Override
        public void onError(Exception e) {
            CloudResponse returnObject = new CloudResponse(false, e.getMessage(), null);
            callback.onRensponse(returnObject);
        }

        @Override
        public void onProgress(int progress) {
        }
    }


    /**
     * Fetches a deep model by code with a GET, since the parameters are null. The code goes into
     * the path as given.
     */
    public void getDeepModel(String modelCode, IDownloadCallback downloadCallback) {
        try {
            URL url = new URL(_authInfo.getWebApiUrl() + "/api/deep/models/" + modelCode);
            callWsApi(_context,url, null, new GetDeepModelCallback(downloadCallback));
        } catch (Exception ex) {
            Log.e("CloudRecognitionService", "getDeepModel exception:" + ex.getMessage());
        }
    }
    /**
     * On success, replaces the envelope with the DeepModel parsed from the "data" object. A
     * missing data object or a missing field ends in a failed response.
     */
    public CloudResponse processGetDeepModelResponse(DownloadResponseInfo downloadResponseInfo) {
        CloudResponse response;
        DeepModel m;
        try {
            response = processWsApiResponse(downloadResponseInfo);
            if (response.isSuccess()) {
                JSONObject dataJson = (JSONObject) response.getDataObject();
                m = getDeepModelFromJSON(dataJson.getJSONObject("data"));
                response.setDataObject(m);
            }
        } catch (Exception ex) {
            response =  new CloudResponse(false,ex.getMessage(),null);
        }
        return response;
    }
    /**
     * Requires id, code, hash, url, quantized, height, width, channel, batch and listClass; a
     * missing one throws. The update and download dates are both set to the current time, and the
     * server hash is kept separately.
     */
    public DeepModel getDeepModelFromJSON(JSONObject dataJson) throws Exception {
        DeepModel m = new DeepModel();

        m.setId(dataJson.getInt("id"));
        m.setCode(dataJson.getString("code"));
        m.setServerHash(dataJson.getString("hash"));
        m.setUpdateDate(new Date());
        m.setDownloadDate(new Date());
        m.setUrl(dataJson.getString("url"));
        m.setQuantized(dataJson.getBoolean("quantized"));
        m.setHeight(dataJson.getInt("height"));
        m.setWidth(dataJson.getInt("width"));
        m.setChannel(dataJson.getInt("channel"));
        m.setBatch(dataJson.getInt("batch"));
        // fails if listClass is not an array
        dataJson.getJSONArray("listClass");
        // getString returns the array's JSON text, so ["cat","dog"] is stored as the string
        // ["cat","dog"].
        String list_class_str = dataJson.getString("listClass");

        m.setListClass(list_class_str);

        return m;
    }

    /**
     * Delivers getDeepModel results through processGetDeepModelResponse, and errors as failed
     * responses carrying the exception message.
     */
    protected class GetDeepModelCallback implements IDownloadManagerCallback {
        protected IDownloadCallback callback = null;

        public GetDeepModelCallback(IDownloadCallback downloadCallback) {
            callback = downloadCallback;
        }
        @Override
        public void onSuccess(DownloadResponseInfo downloadResponse) {
            if (callback != null) {
                CloudResponse returnObject = processGetDeepModelResponse(downloadResponse);
                callback.onRensponse(returnObject);
            } else {
                Log.e("GetDeepModelCallback", "callback is null!");
            }
        }

        @Override
        public void onError(Exception e) {
            CloudResponse returnObject = new CloudResponse(false, e.getMessage(), null);
            callback.onRensponse(returnObject);
        }

        @Override
        public void onProgress(int progress) {

        }
    }

    /**
     * Delegates with zeros: userId "0", no geoLocation parameter, and place=0 in the query.
     */
    public void getMarkerUpdateInfo(IDownloadCallback downloadCallback) {
        getMarkerUpdateInfo(downloadCallback,0,0,0,0);
    }

    /**
     * userId is always posted, so the request is a POST. geoLocation is added only when either
     * coordinate is non-zero, as JSON text built by concatenation: lat 45.5 and lng 9.2 give
     * {"lat":45.5,"lng":9.2,"alt":0}. location_id goes into the place query value.
     */
    public void getMarkerUpdateInfo(IDownloadCallback downloadCallback, int user_id, int location_id, double user_latitude, double user_longitude) {
        HashMap<String, String> postParams = new HashMap<String, String>();
        postParams.put("userId", "" + user_id);
        if (user_latitude != 0 || user_longitude != 0) {
            postParams.put("geoLocation", "{\"lat\":" + user_latitude + ",\"lng\":" + user_longitude + ",\"alt\":0}");
        }

        try {
            URL url = new URL(_authInfo.getWebApiUrl() + "/api/markers?place="+location_id);
            callWsApi(_context,url, postParams, new GetMarkersUpdateInfoCallback(downloadCallback));

        } catch (Exception ex) {
            Log.e("CloudRecognitionService", "getMarkerUpdateInfo exception:" + ex.getMessage());
        }
    }
    /**
     * Turns the "data" array into a MarkerUpdateInfo[] of the same length and order. Any bad
     * element throws, and the whole response becomes a failure rather than a partial array.
     */
    protected CloudResponse processGetMarkersUpdateInfoResponse(DownloadResponseInfo downloadResponseInfo) {
        CloudResponse response;
        try {
            response = processWsApiResponse(downloadResponseInfo);
            if (response.isSuccess()) {
                JSONObject dataJson = (JSONObject) response.getDataObject();
                JSONArray markersJson = dataJson.getJSONArray("data");
                MarkerUpdateInfo[] markersInfo = new MarkerUpdateInfo[markersJson.length()];

                for(int i = 0; i<markersJson.length();i++) {
                    MarkerUpdateInfo m = getMarkerUpdateInfoFromJSON(markersJson.getJSONObject(i));
                    markersInfo[i] = m;
                }
                response.setDataObject(markersInfo);


            }
        } catch (Exception ex) {
            response = new CloudResponse(false, ex.getMessage(), null);
        }
        return response;
    }

    /**
     * Maps crsId to the marker id and keeps the numeric id separately. The update date goes
     * through getDateFromWsDateString, so the text "null" gives a null date.
     */
    public MarkerUpdateInfo getMarkerUpdateInfoFromJSON(JSONObject dataJson) throws Exception {
        MarkerUpdateInfo m = new MarkerUpdateInfo();

        String crsId = dataJson.getString("crsId");
        String updateDate = dataJson.getString("updateDate");
        int id = dataJson.getInt("id");

        m.setMarkerId(crsId);
        m.setUpdateDate(getDateFromWsDateString(updateDate));
        m.setId(id);

        return m;
    }

    /**
     * Uses the same endpoint as getDiscoverModel but takes a numeric id: model_id 7 gives the path
     * /api/discover/models/7. It is a GET, since the parameters are null.
     */
    public void getDiscoverModelInt(int model_id, IDownloadCallback downloadCallback) {
        try {
            URL url = new URL(_authInfo.getWebApiUrl() + "/api/discover/models/" + model_id);
            callWsApi(_context,url, null, new GetDiscoverModelCallback(downloadCallback));
        } catch (Exception ex) {
            Log.e("CloudRecognitionService", "getDiscoverModel exception:" + ex.getMessage());
        }
    }

    /**
     * The unique id goes into the path as given, with a GET request and the same callback as
     * getDiscoverModelInt.
     */
    public void getDiscoverModel(String model_uniqueId, IDownloadCallback downloadCallback) {
        try {
            URL url = new URL(_authInfo.getWebApiUrl() + "/api/discover/models/" + model_uniqueId);
            callWsApi(_context,url, null, new GetDiscoverModelCallback(downloadCallback));
        } catch (Exception ex) {
            Log.e("CloudRecognitionService", "getDiscoverModel exception:" + ex.getMessage());
        }
    }
    /**
     * Expects "data" to hold a "model" object and a "contentData" object. The model is parsed, and
     * contentData is stored as its JSON text, so the content is kept unparsed.
     */
    public CloudResponse processGetDiscoverModelResponse(DownloadResponseInfo downloadResponseInfo) {
        CloudResponse response;
        try {
            response = processWsApiResponse(downloadResponseInfo);
            if (response.isSuccess()) {
                JSONObject dataJson = (JSONObject) response.getDataObject();
                dataJson = dataJson.getJSONObject("data");
                JSONObject model = dataJson.getJSONObject("model");
                JSONObject contentData = dataJson.getJSONObject("contentData");
                DiscoverModel m = getDiscoverModelFromJSON(model);
                m.setContentData(contentData.toString());
                response.setDataObject(m);
            }
        } catch (Exception ex) {
            response =  new CloudResponse(false,ex.getMessage(),null);
        }
        return response;
    }

    /**
     * Requires id, uniqueId, contentId, hash, synced, status, errMsg and markerKeyPoints. Each key
     * point entry links its keyPointId to a markerId through addMarkerToKeypoint, in array order;
     * an empty array adds no links.
     */
    public DiscoverModel getDiscoverModelFromJSON(JSONObject dataJson) throws Exception {
        DiscoverModel m = new DiscoverModel();

        m.setId(dataJson.getInt("id"));
        m.setUniqueId(dataJson.getString("uniqueId"));
        m.setContentId(dataJson.getInt("contentId"));
        m.setServerHash(dataJson.getString("hash"));
        m.setSynced(dataJson.getBoolean("synced"));
        m.setStatus(dataJson.getInt("status"));
        m.setErrMsg(dataJson.getString("errMsg"));

        JSONArray keypoints = dataJson.getJSONArray("markerKeyPoints");

        for (int i = 0; i < keypoints.length(); i++) {
            JSONObject keypoint = keypoints.getJSONObject(i);
            int keypointId = keypoint.getInt("keyPointId");
            String markerId = keypoint.getString("markerId");
            m.addMarkerToKeypoint(keypointId,markerId);
        }
        return m;
    }

    /**
     * The parameter map is empty, so callWsApi sends a GET and signs an empty body.
     */
    public void getDiscoverModels(IDownloadCallback downloadCallback) {
        HashMap<String, String> postParams = new HashMap<String, String>();
        try {
            URL url = new URL(_authInfo.getWebApiUrl() + "/api/discover/models");
            callWsApi(_context,url, postParams, new GetDiscoverModelsCallback(downloadCallback));

        } catch (Exception ex) {
            Log.e("CloudRecognitionService", "getMarkerUpdateInfo exception:" + ex.getMessage());
        }
    }
    /**
     * On success, replaces the envelope with the List<DiscoverModel> parsed from the "data" array.
     */
    public CloudResponse processGetDiscoverModelsResponse(DownloadResponseInfo downloadResponseInfo) {
        CloudResponse response;
        try {
            response = processWsApiResponse(downloadResponseInfo);
            if (response.isSuccess()) {
                JSONObject dataJson = (JSONObject) response.getDataObject();
                JSONArray dataArray = dataJson.getJSONArray("data");
                List<DiscoverModel> m = getDiscoverModelsFromJSON(dataArray);
                response.setDataObject(m);
            }
        } catch (Exception ex) {
            response =  new CloudResponse(false,ex.getMessage(),null);
        }
        return response;
    }

    /**
     * Each array element must be an object with "model" and "contentData". The list keeps the
     * array order, an empty array gives an empty list, and any bad element throws for the whole
     * list.
     */
    public List<DiscoverModel> getDiscoverModelsFromJSON(JSONArray dataJson) throws Exception {
        List<DiscoverModel> models = new ArrayList<DiscoverModel>();
        for (int i = 0; i < dataJson.length(); i++) {

            JSONObject pair = dataJson.getJSONObject(i);
            JSONObject model = pair.getJSONObject("model");
            JSONObject contentData = pair.getJSONObject("contentData");

            DiscoverModel m = getDiscoverModelFromJSON(model);
            m.setContentData(contentData.toString());
            models.add(m);
        }

        return models;
    }

    /**
     * Delivers single discover model results, from either getDiscoverModel or getDiscoverModelInt,
     * through processGetDiscoverModelResponse.
     */
    protected class GetDiscoverModelCallback implements IDownloadManagerCallback {
        protected IDownloadCallback callback = null;

        public GetDiscoverModelCallback(IDownloadCallback downloadCallback) {
            callback = downloadCallback;
        }
        @Override
        public void onSuccess(DownloadResponseInfo downloadResponse) {
            if (callback != null) {
                CloudResponse returnObject = processGetDiscoverModelResponse(downloadResponse);
                callback.onRensponse(returnObject);
            } else {
                Log.e("GetDiscvrModelCallback", "callback is null!");
            }
        }

        @Override
        public void onError(Exception e) {
            CloudResponse returnObject = new CloudResponse(false, e.getMessage(), null);
            callback.onRensponse(returnObject);
        }

        @Override
        public void onProgress(int progress) {

        }
    }
    /**
     * Delivers the discover model list through processGetDiscoverModelsResponse, and errors as
     * failed responses carrying the exception message.
     */
    protected class GetDiscoverModelsCallback implements IDownloadManagerCallback {
        protected IDownloadCallback callback = null;

        public GetDiscoverModelsCallback(IDownloadCallback downloadCallback) {
            callback = downloadCallback;
        }
        @Override
        public void onSuccess(DownloadResponseInfo downloadResponse) {
            if (callback != null) {
                CloudResponse returnObject = processGetDiscoverModelsResponse(downloadResponse);
                callback.onRensponse(returnObject);
            } else {
                Log.e("GetDiscvrModelCallback", "callback is null!");
            }
        }

        @Override
        public void onError(Exception e) {
            CloudResponse returnObject = new CloudResponse(false, e.getMessage(), null);
            callback.onRensponse(returnObject);
        }

        @Override
        public void onProgress(int progress) {

        }
    }

    /**
     * Delivers getMarkerUpdateInfo results through processGetMarkersUpdateInfoResponse, and errors
     * as failed responses carrying the exception message.
     */
    protected class GetMarkersUpdateInfoCallback implements IDownloadManagerCallback {
        protected IDownloadCallback callback = null;

        public GetMarkersUpdateInfoCallback(IDownloadCallback downloadCallback) {
            callback = downloadCallback;
        }
        @Override
        public void onSuccess(DownloadResponseInfo downloadResponse) {
            if (callback != null) {
                CloudResponse returnObject = processGetMarkersUpdateInfoResponse(downloadResponse);
                callback.onRensponse(returnObject);
            } else {
                Log.e("CloudRecognitionService", "callback is null!");
            }
        }

        @Override
        public void onError(Exception e) {
            CloudResponse returnObject = new CloudResponse(false, e.getMessage(), null);
            callback.onRensponse(returnObject);
        }

        @Override
        public void onProgress(int progress) {

        }
    }
}
