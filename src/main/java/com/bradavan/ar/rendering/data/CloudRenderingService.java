/*
 * Fetches AR scene and media metadata from a web API and turns the JSON replies into MarkerScene
 * and MediaElement models. Each public request builds an endpoint from the base web API URL and
 * passes it to the inherited callWsApi with an inner callback, then returns at once. Later, the
 * callback runs the matching process method and hands the resulting CloudResponse to the caller's
 * IDownloadCallback. Marker parsing is extended so that a marker's embedded scenes go through the
 * same array converter as the scene endpoint. Pattern code -1 is sent as 0 in requests, and 0 in
 * replies is read back as -1.
 */
package com.bradavan.ar.rendering.data;

import android.content.Context;
import android.util.Log;

import com.bradavan.ar.recognition.data.CloudRecognitionInfo;
import com.bradavan.ar.recognition.data.CloudRecognitionService;
import com.bradavan.ar.recognition.data.IDownloadCallback;
import com.bradavan.ar.recognition.data.models.CloudResponse;
import com.bradavan.ar.recognition.data.models.Marker;
import com.bradavan.ar.rendering.data.models.MarkerScene;
import com.bradavan.ar.rendering.data.models.MediaElement;
import com.bradavan.commons.StringJoiner;
import com.bradavan.net.DownloadResponseInfo;
import com.bradavan.net.IDownloadManagerCallback;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class CloudRenderingService extends CloudRecognitionService {
    public CloudRenderingService(CloudRecognitionInfo authInfo, String consumerId, Context context) {
        super(authInfo,consumerId,context);
    }
    /**
     * Returns before any network result arrives; the outcome reaches downloadCallback only through
     * GetMarkerScenesCallback. An empty markerId or sceneId leaves that filter out of the query.
     */
    public void getMarkerScenes(String markerId, int patternCode, String sceneId, IDownloadCallback downloadCallback) {
        Log.d("CloudRenderingService","getMarkerScenes(" + markerId + "," + patternCode + "," + sceneId + ")");
        // Models use -1 for "no pattern" while the web API uses 0. For example, a call with
        // patternCode -1 sends pCode=0.
        if (patternCode == -1) patternCode = 0;

        // The slot order fixes the parameter order in the URL: 0 mfId, 1 sceneId, 2 pCode, 3
        // user_language. Slots that are never set stay null, and the join below is asked to ignore
        // them.
        String[] queryParams = new String[4];
        // The language is always sent, as the ISO 639-2 three-letter code of the device's default
        // locale.
        queryParams[queryParams.length - 1] = "user_language=" + Locale.getDefault().getISO3Language();
        if (!"".equals(markerId)) {
            queryParams[0] = ("mfId=" + markerId);
            if (patternCode != -1)
                queryParams[2] = ("pCode=" + Integer.toString(patternCode));
        }
        if (!"".equals(sceneId))
            queryParams[1] = ("sceneId=" + sceneId);

        try {
            // Values are concatenated without URL encoding, so the ids must already be valid in a
            // query string.
            URL endpoint = new URL(_authInfo.getWebApiUrl() + "/ar/scenes/?" + StringJoiner.join("&", queryParams, StringJoiner.StringJoinOption.IgnoreNullValues));
            callWsApi(_context, endpoint, null, new GetMarkerScenesCallback(downloadCallback, markerId));
        } catch (Exception ex) {
            Log.e("CloudRenderingService", "getMarkerScenes exception:" + ex.getMessage());
        }
    }

    /**
     * Any exception, whether from the base response parsing or from reading the "data" array,
     * becomes a failed CloudResponse carrying the exception message. When the reply succeeds, the
     * raw JSONObject payload is replaced with the parsed List of MarkerScene.
     */
    protected CloudResponse processGetMarkerScenesResponse(DownloadResponseInfo data, String markerId){
        CloudResponse wsResponse;
        try {
            wsResponse = processWsApiResponse(data);
            if (wsResponse.isSuccess()) {
                wsResponse.setDataObject(getMarkerScenesFromJSONArray(((JSONObject)wsResponse.getDataObject()).getJSONArray("data"), markerId));
            }
        } catch (Exception ex) {
            wsResponse = new CloudResponse(false, ex.getMessage(), null);
        }
        return wsResponse;
    }

    @Override
    public Marker getMarkerFromJSON(JSONObject jsonMarker) throws Exception
    {
        // Wraps the base-class Marker in the rendering Marker subtype, so that
        // LocalRenderingService.saveMarker can recognise it and store its scenes.
        com.bradavan.ar.rendering.data.models.Marker marker = new com.bradavan.ar.rendering.data.models.Marker(super.getMarkerFromJSON(jsonMarker));
        // Scenes are attached only when the key is present and not JSON null; otherwise the
        // marker's scene list is left as the constructor set it.
        if(jsonMarker.has("markerScenes") && !jsonMarker.isNull("markerScenes"))
            marker.setMarkerScenes(getMarkerScenesFromJSONArray(jsonMarker.getJSONArray("markerScenes"),marker.getMarkerId()));
        return marker;
    }

    /**
     * Each scene object must have patternCode, markerId, sceneId, sceneJSON, updateDate and
     * cacheEnabled, or getInt/getString/getBoolean throws and the whole parse fails. The download
     * date is the moment of parsing.
     */
    private static List<MarkerScene> getMarkerScenesFromJSONArray(JSONArray jsonScenes, String markerId) throws Exception{
        List<MarkerScene> markerScenes = new ArrayList<>(1);
        if (jsonScenes.length() > 0) {
            for (int x = 0; x < jsonScenes.length(); ++x) {
                JSONObject jsonScene = jsonScenes.getJSONObject(x);
                int pattern = jsonScene.getInt("patternCode");
                // Maps the wire value 0 back to the model's -1, the reverse of the request
                // mapping.
                if (pattern == 0)
                    pattern = -1;
                MarkerScene markerScene = new MarkerScene(
                        jsonScene.getString("markerId"),
                        pattern,
                        jsonScene.getString("sceneId"),
                        jsonScene.getString("sceneJSON"),
                        getDateFromWsDateString(jsonScene.getString("updateDate")),
                        new Date(),
                        jsonScene.getBoolean("cacheEnabled"),
                        jsonScene.has("language") && !jsonScene.isNull("language") ? jsonScene.getString("language") : "en"
                );
                markerScenes.add(markerScene);
            }
        }
        else{
            // With an empty array the result still holds one placeholder scene for markerId:
            // pattern -1, empty sceneId, null sceneJSON and cache disabled. Callers therefore
            // always receive a non-empty list.
            markerScenes.add(new MarkerScene(markerId,-1,"",null,new Date(),new Date(),false,"en"));
        }
        return markerScenes;
    }

    public void getMediaElement(String mediaId, IDownloadCallback downloadCallback) {
        Log.d("CloudRenderingService","getMediaElement(" + mediaId + ")");

        try {
            // mediaId is appended as a path segment without encoding.
            URL endpoint = new URL(_authInfo.getWebApiUrl() + "/ar/media/" + mediaId);
            callWsApi(_context, endpoint, null, new GetMediaElementCallback(downloadCallback));
        } catch (Exception ex) {
            Log.e("CloudRenderingService", "getMediaElement exception:" + ex.getMessage());
        }
    }

    protected CloudResponse processGetMediaElementResponse(DownloadResponseInfo data){
        CloudResponse wsResponse;
        try {
            wsResponse = processWsApiResponse(data);
            if (wsResponse.isSuccess()) {
                JSONObject jsonObject = ((JSONObject)wsResponse.getDataObject()).getJSONObject("data");
                // optString yields an empty string for a missing key instead of throwing. Both
                // dates are set to the current time, so nothing in the reply sets updateDate.
                MediaElement mediaElement = new MediaElement(
                        jsonObject.optString("id"),
                        jsonObject.optString("fileUrl"),
                        jsonObject.optString("fileHash"),
                        new Date(),
                        new Date()
                );
                wsResponse.setDataObject(mediaElement);
            }
        } catch (Exception ex) {
            wsResponse = new CloudResponse(false, ex.getMessage(), null);
        }
        return wsResponse;
    }
    /**
     * Carries markerId from the request to the parser, so an empty scene array can still produce a
     * placeholder for the right marker.
     */
    protected class GetMarkerScenesCallback implements IDownloadManagerCallback {

        protected IDownloadCallback callback = null;
        protected String markerId = "";

        public GetMarkerScenesCallback(IDownloadCallback downloadCallback, String _markerId) {
            this.callback = downloadCallback;
            this.markerId = _markerId;
        }

        @Override
        public void onSuccess(DownloadResponseInfo downloadResponseInfo) {
            if (callback != null) {
                // The method name onRensponse is spelled this way in IDownloadCallback and must
                // match it.
                callback.onRensponse(processGetMarkerScenesResponse(downloadResponseInfo, markerId));
            }
            else
                Log.e("GetMarkerScenesCallback", "callback is null!");
        }
        @Override
        public void onProgress(int progress) {}
        @Override
        public void onError(Exception e) {
            // Transport errors reach the caller in the same CloudResponse shape as parse failures,
            // with a null data object. With a null callback this path stays silent, whereas
            // onSuccess logs.
            CloudResponse downloadResponse = new CloudResponse(false,e.getMessage(), null);
            if (callback != null)
                callback.onRensponse(downloadResponse);
        }
    }

    protected class GetMediaElementCallback implements IDownloadManagerCallback {
        protected IDownloadCallback callback = null;
        public GetMediaElementCallback(IDownloadCallback downloadCallback) {
            this.callback = downloadCallback; }


        @Override
        public void onSuccess(DownloadResponseInfo downloadResponseInfo) {
            if(callback != null){
                callback.onRensponse(processGetMediaElementResponse(downloadResponseInfo));
            }
            else
                Log.e("GetMediaElementCallback", "callback is null!");
        }
        @Override
        public void onProgress(int progress) {}
        @Override
        public void onError(Exception e) {
            CloudResponse downloadResponse = new CloudResponse(false,e.getMessage(), null);
            if (callback != null)
                callback.onRensponse(downloadResponse);
        }
    }
}
