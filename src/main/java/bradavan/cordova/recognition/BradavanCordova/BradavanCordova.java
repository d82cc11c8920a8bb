/*
 * Bridges Cordova JavaScript calls to the recognition SDK. execute dispatches on the action name
 * and on whether arguments were passed. It either launches DiscoverPlusMarkerActivity for marker
 * recognition or discover mode, or starts a marker or discover-model sync. Results return through
 * the listener methods this class implements. Those methods all write to the one callback context
 * stored by the most recent execute call. Sync actions first send a kept NO_RESULT, so the same
 * JavaScript callback can receive many progress updates until a success or error ends it. Activity
 * launches are answered later in onActivityResult.
 */
package bradavan.cordova.recognition.BradavanCordova;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.bradavan.ar.recognition.IRecognitionListener;
import com.bradavan.ar.recognition.RecognitionManager;
import com.bradavan.ar.recognition.RecognitionOptions;
import com.bradavan.ar.recognition.data.CloudRecognitionInfo;
import com.bradavan.ar.recognition.data.ISyncDiscoverModelCallback;
import com.bradavan.ar.recognition.data.ISyncMarkersCallback;
import com.bradavan.ar.recognition.data.models.Marker;
import com.bradavan.ar.rendering.data.IRenderingDataProviderListener;
import com.bradavan.ar.rendering.data.RenderingDataProvider;
import com.bradavan.ar.rendering.data.models.MarkerScene;
import com.bradavan.ar.rendering.data.models.MediaElement;
import com.bradavan.cms.utils.AppCloudRecognitionInfo;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BradavanCordova extends CordovaPlugin implements ISyncMarkersCallback, ISyncDiscoverModelCallback, IRecognitionListener, IRenderingDataProviderListener {

    // Exposed JavaScript methods
    private  static final String START_RECOGNITION = "startRecognition";
    private static final String START_DISCOVER = "startDiscover";
    private static final String DOWNLOAD_MARKERS = "downloadMarkers";
    private static final String DOWNLOAD_DISCOVER_MODELS = "downloadDiscoverModels";
    private static final String DOWNLOAD_DISCOVER_MODEL = "downloadDiscoverModel";
    private static final String CLOSE_MODAL_VIEW = "closeModalView";

    // Request codes
    private static final int RECOGNITION_REQUEST_CODE = 725;
    private static final int DISCOVER_REQUEST_CODE = 270;

    // Cordova callback context
    private CallbackContext _callbackContext;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // The field is overwritten on every call, so progress, success and error from any earlier
        // sync or launch go to whichever callback arrived last.
        _callbackContext = callbackContext;

        // With no arguments only closeModalView is handled; any other action in this branch falls
        // through to the final return true.
        if(args.length() == 0) {
            switch (action) {
                case CLOSE_MODAL_VIEW: {
                    AppCompatActivity activity = cordova.getActivity();
                    // Closing acts only when the Cordova host activity is itself
                    // DiscoverPlusMarkerActivity; otherwise nothing happens and true is still
                    // returned.
                    if(activity instanceof DiscoverPlusMarkerActivity) {
                        DiscoverPlusMarkerActivity discoverPlusMarkerActivity = (DiscoverPlusMarkerActivity) activity;
                        discoverPlusMarkerActivity.closeModalView();
                    }
                    return true;
                }
            }
        } else {
            // Every action that has arguments takes the API URL at position 0. A missing or
            // mistyped argument here or below throws JSONException out of execute.
            String apiUrl = args.getString(0);
            switch (action) {
                case START_RECOGNITION: {
                    // Positions 1 to 4 are the content page URL, the global-recognition flag, the
                    // floating flag and the floating video-only flag.
                    String cmsContentPageUrl = args.getString(1);
                    boolean useGlobalRecognition = args.getBoolean(2);
                    boolean enableFloatingMode = args.getBoolean(3);
                    boolean enableFloatingModeScenesWithVideoOnly = args.getBoolean(4);
                    runBradavanRecognition(apiUrl, cmsContentPageUrl, useGlobalRecognition, enableFloatingMode, enableFloatingModeScenesWithVideoOnly);
                    // Breaks instead of returning because the JavaScript callback is answered only
                    // when the launched activity finishes, in onActivityResult.
                    break;
                }
                case DOWNLOAD_MARKERS: {
                    int userId = args.getInt(1);
                    // Keep callback for progress communication
                    PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
                    result.setKeepCallback(true);
                    callbackContext.sendPluginResult(result);
                    // The sync starts only after the kept NO_RESULT is sent, so early progress
                    // callbacks find the callback still open.
                    syncMarkers(apiUrl, userId);
                    return true;
                }
                case DOWNLOAD_DISCOVER_MODELS: {
                    // Keep callback for progress communication
                    PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
                    result.setKeepCallback(true);
                    callbackContext.sendPluginResult(result);
                    syncDiscoverModels(apiUrl);
                    return true;
                }
                case DOWNLOAD_DISCOVER_MODEL: {
                    String modelUniqueId = args.getString(1);
                    boolean downloadMarkersToo = args.getBoolean(2);
                    // Keep callback for progress communication
                    PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
                    result.setKeepCallback(true);
                    callbackContext.sendPluginResult(result);
                    // Position 2 tells the SDK whether to fetch markers together with the single
                    // model named at position 1.
                    syncDiscoverModel(apiUrl, modelUniqueId, downloadMarkersToo);
                    return true;
                }
                case START_DISCOVER: {
                    String modelUniqueId = args.getString(1);
                    String urlMarkerless = args.getString(2);
                    String urlKeypoint = args.getString(3);
                    String discoverCircleColor = args.getString(4);
                    // The markerless URL, keypoint URL and circle color arrive at positions 2 to
                    // 4.
                    runBradavanDiscover(apiUrl, modelUniqueId, urlMarkerless, urlKeypoint, discoverCircleColor);
                    break;
                }
            }
        }

        return true;
    }

    /**
     * Results for any other request code are ignored here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every finish of the recognition or discover activity answers JavaScript: an OK result
        // hands back its "result" extra, and a finish without one (cancelled, no data) hands back
        // null, as an OK result without the extra does.
        if(requestCode == RECOGNITION_REQUEST_CODE || requestCode == DISCOVER_REQUEST_CODE) {
            String intentResult = null;
            // RESULT_OK is Activity's static constant, read through the activity instance.
            if(resultCode == cordova.getActivity().RESULT_OK && data != null) {
                intentResult = data.getStringExtra("result");
            }
            _callbackContext.success(intentResult);
        }
    }

    private void runBradavanRecognition(String apiUrl, String cmsContentPageUrl, boolean enableGlobalRecognition, boolean enableFloatingMode, boolean enableFloatingModeScenesWithVideoOnly) {
        Intent intent = new Intent().setClass(cordova.getActivity(), DiscoverPlusMarkerActivity.class);
        intent.putExtra("api_url",apiUrl);
        intent.putExtra("cms_content_page_url", cmsContentPageUrl);
        // A true flag from JavaScript selects GLOBAL storage, and false selects LOCAL.
        RecognitionOptions.RecognitionStorage recognitionStorage = enableGlobalRecognition ? RecognitionOptions.RecognitionStorage.GLOBAL : RecognitionOptions.RecognitionStorage.LOCAL;
        intent.putExtra("recognition_storage", recognitionStorage);
        intent.putExtra("enable_floating", enableFloatingMode);
        intent.putExtra("enable_floating_scenes_with_video_only", enableFloatingModeScenesWithVideoOnly);
        // With CLEAR_TOP, an instance of the activity already in the task is brought forward with
        // the activities above it cleared, instead of another copy being stacked.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        cordova.startActivityForResult(this, intent, RECOGNITION_REQUEST_CODE);
    }

    /**
     * Discover mode sends the markerless URL under the same key recognition uses for its content
     * page URL. It adds the keypoint URL, model id and circle color, and always uses
     * DISCOVERMARKERSWITCHER storage.
     */
    private void runBradavanDiscover(String apiUrl, String modelUniqueId, String urlMarkerless, String urlKeypoint, String discoverCircleColor) {
        Intent intent = new Intent().setClass(cordova.getActivity(), DiscoverPlusMarkerActivity.class);
        intent.putExtra("api_url",apiUrl);
        intent.putExtra("cms_content_page_url", urlMarkerless);
        intent.putExtra("cms_keypoint_page_url", urlKeypoint);
        intent.putExtra("recognition_storage", RecognitionOptions.RecognitionStorage.DISCOVERMARKERSWITCHER);
        intent.putExtra("model_id", modelUniqueId);
        intent.putExtra("circleColor", discoverCircleColor);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        cordova.startActivityForResult(this, intent, DISCOVER_REQUEST_CODE);
    }

    /****************************************
     *                                      *
     *      DOWNLOAD MARKERS METHODS        *
     *                                      *
     ***************************************/

    private void syncMarkers(String apiUrl, int userId) {
        // The cloud info is built from the API URL alone, with an empty string array.
        CloudRecognitionInfo cloudinfo = new AppCloudRecognitionInfo(apiUrl, new String[0]);
        // This plugin is passed as both progress listener and recognition listener, so every sync
        // event comes back to this class.
        syncMarkers(cordova.getActivity(), userId, cloudinfo, this, this);
    }

    private void syncMarkers(Context context, int userId, CloudRecognitionInfo cloudinfo,  ISyncMarkersCallback progress_listener, IRecognitionListener rec_listener) {
        try {
            // The provider is created with the device id from RecognitionManager, and this plugin
            // is its rendering-data listener.
            RenderingDataProvider provider = new RenderingDataProvider(context,cloudinfo,this, RecognitionManager.getDeviceId(context));
            // An exception thrown while starting the sync is logged and ends the kept JavaScript
            // callback as a sync error.
            provider.executeSyncMarkers(false,progress_listener,rec_listener,userId,0,0.0,0.0);
        } catch (Exception e) {
            android.util.Log.e("RenderingFragment","SyncMarkers exception "+e.getMessage());
            progress_listener.onSyncMarkersError(e.getMessage());
        }
    }

    @Override
    public void onSyncMarkersSuccess() {
        // Success ends the kept callback with the final value 100, after the float progress
        // updates.
        _callbackContext.success(100);
    }

    @Override
    public void onSyncMarkersError(String msg) {
        // Errors end the callback; the prefix tells JavaScript which kind of failure occurred.
        _callbackContext.error("onSyncMarkersError " + msg);
    }

    @Override
    public void onSyncMarkerDownloadError(String markerId, String msg) {
        // A single marker's download failure also ends the JavaScript callback, with the marker id
        // included in the message.
        _callbackContext.error("onSyncMarkerDownloadError "+markerId+" "+msg);
    }

    @Override
    public void onSyncMarkersProgress(float progress) {
        // Each progress value is sent as OK with keepCallback, so the JavaScript success handler
        // runs once per update and the callback stays open.
        PluginResult updateResult = new PluginResult(PluginResult.Status.OK, progress);
        updateResult.setKeepCallback(true);
        _callbackContext.sendPluginResult(updateResult);
    }

    /****************************************
     *                                      *
     *     DOWNLOAD DISCOVER METHODS        *
     *                                      *
     ***************************************/

    private void syncDiscoverModels(String apiUrl) {
        CloudRecognitionInfo cloudinfo = new AppCloudRecognitionInfo(apiUrl, new String[0]);
        syncDiscoverModels(cordova.getActivity(), cloudinfo, this, this);
    }

    /**
     * Discover-model sync goes through RenderingDataProvider's static method, without a provider
     * instance.
     */
    private void syncDiscoverModels(Context context, CloudRecognitionInfo cloudinfo, ISyncDiscoverModelCallback progress_listener, IRecognitionListener rec_listener) {
        try {
            // As with marker sync, a failure to start is logged and reported as a sync error.
            RenderingDataProvider.SyncDiscoverModels(context,cloudinfo,progress_listener,rec_listener);
        } catch (Exception e) {
            android.util.Log.e("RenderingFragment","SyncMarkers exception "+e.getMessage());
            progress_listener.onSyncDiscoverModelError(e.getMessage());
        }
    }

    private void syncDiscoverModel(String apiUrl, String modelId, boolean downloadAllMarkers) {
        CloudRecognitionInfo cloudinfo = new AppCloudRecognitionInfo(apiUrl, new String[0]);
        syncDiscoverModel(cordova.getActivity(), cloudinfo, modelId, downloadAllMarkers, this, this);
    }

    private void syncDiscoverModel(Context context, CloudRecognitionInfo cloudinfo, String modelId, boolean downloadAllMarkers, ISyncDiscoverModelCallback progress_listener, IRecognitionListener rec_listener) {
        try {
            // The model id and the download-markers flag come straight from the JavaScript
            // arguments.
            RenderingDataProvider.SyncDiscoverModel(context,cloudinfo,progress_listener,rec_listener,modelId,downloadAllMarkers);
        } catch (Exception e) {
            android.util.Log.e("RenderingFragment","SyncMarkers exception "+e.getMessage());
            progress_listener.onSyncDiscoverModelError(e.getMessage());
        }
    }

    @Override
    public void onSyncDiscoverModelSuccess() {
        // Ends the kept callback with 100, as marker sync does.
        _callbackContext.success(100);
    }

    @Override
    public void onSyncDiscoverModelError(String message) {
        _callbackContext.error("onSyncDiscoverModelError " + message);
    }

    @Override
    public void onSyncDiscoverModelDownloadError(String modelId, String message) {
        // Names the failing model in the error that ends the callback.
        _callbackContext.error("onSyncDiscoverModelDownloadError " + modelId + " " + message);
    }

    @Override
    public void onSyncDiscoverModelProgress(float progress) {
        // Sent like marker progress: OK results with keepCallback, one per update.
        PluginResult updateResult = new PluginResult(PluginResult.Status.OK, progress);
        updateResult.setKeepCallback(true);
        _callbackContext.sendPluginResult(updateResult);
    }

    /***************************************
     *                                     *
     *   RecognitionListener interface     *
     *      methods: Not implemented       *
     *                                     *
     **************************************/

    @Override
    public void mediaElementFileReady(MediaElement mediaElement, String filePath) {

    }

    @Override
    public void downloadMediaElementFileError(MediaElement mediaElement, String errorMessage) {

    }

    @Override
    public void getMediaElementCallback(MediaElement mediaElement) {

    }

    @Override
    public void ARLogoFound(String markerId, int patternCode, byte[] deepCode) {

    }

    @Override
    public void markerTrackingLost(String markerId) {

    }

    @Override
    public void findSimilarMarkerCallback(String[] markerIDs) {

    }

    @Override
    public void findMarkerCallback(Marker marker) {

    }

    @Override
    public void getMarkerCallback(Marker marker) {

    }

    @Override
    public void getSceneInfoCallback(String markerId, int patternCode, MarkerScene markerScene, JSONObject jsonObject) {

    }

    @Override
    public boolean isConnectionAvailable(Context context) {
        // The SDK's connectivity check is answered from the device's current network state.
        return isAppOnline();
    }

    @Override
    public void internetConnectionNeeded() {

    }

    @Override
    public void executingCloudSearch() {

    }

    @Override
    public void cloudMarkerNotFound() {

    }

    @Override
    public void getCameraParamCallback(double[] cameraParam, int camIndex) {

    }

    @Override
    public void markerEngineToUpdate(String markerId) {

    }

    @Override
    public void markerFound(com.bradavan.ar.recognition.items.Marker marker) {

    }

    @Override
    public void markerNotFound() {

    }

    /**
     * Reports online only when there is an active network and it is connected. A missing
     * ConnectivityManager or no active network gives false.
     */
    private boolean isAppOnline() {
        AppCompatActivity activity = cordova.getActivity();
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(activity.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = null;
        if (connectivityManager != null) {
            networkInfo = connectivityManager.getActiveNetworkInfo();
        }
        return networkInfo != null && networkInfo.isConnected();
    }
}
