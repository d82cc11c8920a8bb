package com.bradavan.cms;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.browser.customtabs.CustomTabsIntent;

import com.bradavan.ar.recognition.ARNativeWrapper;
import com.bradavan.ar.recognition.IRecognitionListener;
import com.bradavan.ar.recognition.RecognitionOptions;
import com.bradavan.ar.recognition.data.CloudRecognitionInfo;
import com.bradavan.ar.recognition.data.ISyncMarkersCallback;
import com.bradavan.ar.recognition.data.RecognitionDataProvider;
import com.bradavan.ar.recognition.items.Marker;
import com.bradavan.ar.rendering.IRenderingListener;
import com.bradavan.ar.rendering.RenderingManager;
import com.bradavan.ar.rendering.data.SceneInfo;
import com.bradavan.cms.customtab.CustomTabActivityHelper;
import com.bradavan.cms.customtab.WebviewFallback;
import com.bradavan.cms.models.Content;
import com.bradavan.cms.models.data.MediaAction;
import com.bradavan.cms.models.data.MarkerData;
import com.bradavan.cms.utils.AppCloudRecognitionInfo;
import com.bradavan.cms.utils.AppCloudRecognitionService;
import com.bradavan.cms.workflow.IMarkerDataResponseListener;
import com.bradavan.cms.workflow.IWorkflowListener;
import com.bradavan.cms.workflow.WorkFlow;
import com.bradavan.net.IDownloadManagerCallback;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Exemplifies how the rendering fragment should look.
 * Library Users: Custom made rendering fragments can be written.
 *
 */

public class RenderingFragment extends com.bradavan.ar.rendering.RenderingFragment implements
        IRenderingListener,
        ISyncMarkersCallback,
        IWorkflowListener,
        CustomTabActivityHelper.ConnectionCallback {

    private static final String RECOGNITION_FRAGMENT_TAG = "RecognitionFragment";
    private RecognitionOptions _recognitionOptions;
    private WorkFlow _workFlow;
    private CustomTabActivityHelper _customTabActivityHelper;
    private ProgressDialog _progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ARNativeWrapper.SetRecognitionManager(_recognitionManager);
        // The cloud info carries an empty token array. It is used for the marker sync below, while
        // recognition runs with LOCAL storage.
        AppCloudRecognitionInfo cloudRecognitionInfo = new AppCloudRecognitionInfo(
                "https://recognition.example",
                new String [0]);

        _recognitionOptions = new RecognitionOptions(RecognitionOptions.RecognitionStorage.LOCAL,
                RecognitionOptions.RecognitionMode.CONTINUOUS_SCAN,
                cloudRecognitionInfo);
        _workFlow = new WorkFlow(this);

        _customTabActivityHelper = new CustomTabActivityHelper();
        _customTabActivityHelper.setConnectionCallback(this);

        // The dialog is shown before the sync starts so progress callbacks have something to
        // update. Every sync result callback below dismisses it.
        createProgressDialog();
        // This fragment serves as both the sync callback and the recognition listener.
        syncMarkers(getActivity(), cloudRecognitionInfo, this, this);

    }

    public void createProgressDialog() {

        // The dialog is created once and reused; showing it is posted to the UI thread.
        if (_progressDialog == null) {
            _progressDialog = new ProgressDialog(getActivity());
        }
        if (!_progressDialog.isShowing()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    _progressDialog.setIndeterminate(false);
                    _progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    _progressDialog.setCancelable(false);
                    // With a maximum of 100, progress values are treated as percentages.
                    _progressDialog.setMax(100);
                    _progressDialog.show();
                }
            });

        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Recognition and the workflow start only once the host activity exists.
        startRecognition(_recognitionOptions, this);
        _workFlow.start();

    }

    /**
     * Returns false when there is no connectivity service or no connected active network.
     */
    private boolean isAppOnline() {
        boolean connected = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = null;
        if (connectivityManager != null) {
            networkInfo = connectivityManager.getActiveNetworkInfo();
        }
        if (networkInfo != null && networkInfo.isConnected()) {
            connected = true;
        }
        return connected;
    }

    /**
     * This method is called every time an AR event is triggered; the media action
     * of the marker, if it exists, is executed
     *
     * @param markerID      the Recognition Marker that triggered your action
     * @param eventType     you can understand the event type
     *                      based on this parameter
     * @param eventTypeData event type data
     */

    @Override
    public void arEventHandler(String markerID, RenderingManager.ArEventType eventType, String eventTypeData) {
        try {
            // The first two characters of the marker id are dropped and the rest is parsed as the
            // workflow id, so "ab42" gives 42. A non-numeric rest, a shorter id, or any failure
            // while running the action is printed and the event is ignored.
            MediaAction markerMediaAction = _workFlow.getMediaAction(Integer.parseInt(markerID.substring(2)));
            Log.i("Workflow", "markerMediaAction " + markerMediaAction);
            if (markerMediaAction != null) {
                executeMediaAction(markerMediaAction);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Executes the media action based on its action type:
     * 1 opens the call dialer, 2 the email client, 3 a web view
     *
     * @param mediaAction the media action to execute
     */
    private void executeMediaAction(MediaAction mediaAction) {
        // Any other action type does nothing.
        switch (mediaAction.getActionType()) {
            case 3:
                openWebView(mediaAction.getActionParameter());
                break;
            case 2:
                openEmailClient(mediaAction.getActionParameter());
                break;
            case 1:
                openCallDialer(mediaAction.getActionParameter());
                break;
            default:
        }
    }

    private void openEmailClient(String email) {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        // The parameter is parsed as the whole URI, so it must already carry its scheme, such as
        // mailto:. If no app handles it, nothing happens.
        intent.setData(Uri.parse(email));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
        }
    }

    private void openWebView(String url) {
        String correctUrl = formatValidUrl(url);
        Uri uri = Uri.parse(correctUrl);

        _customTabActivityHelper.mayLaunchUrl(uri, null, null);

        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder(_customTabActivityHelper.getSession()).build();
        CustomTabActivityHelper.openCustomTab(getActivity(), customTabsIntent, uri, new WebviewFallback());
    }

    public String formatValidUrl(final String url) {
        String correctUrl = url;
        if (!correctUrl.startsWith("http://") && !correctUrl.startsWith("https://"))
            correctUrl = "https://" + correctUrl;
        return correctUrl;
    }

    private void openCallDialer(String phoneNumber) {
        // ACTION_DIAL only opens the dialer with the number filled in. An
        // ActivityNotFoundException is not caught here; it reaches the catch in arEventHandler.
        Uri phoneNumb = Uri.parse("tel:" + phoneNumber);
        Intent intent = new Intent(Intent.ACTION_DIAL, phoneNumb);
        try {
            startActivity(intent);
        } catch (SecurityException ex) {
        }

    }

    @Override
    public void markerFound(Marker marker) {
        _workFlow.markerFound(marker.getId(), marker.getCustomData());
    }

    /**
     * This method is called every time a logo pattern is found on a marker;
     * the workflow is notified of the marker and its pattern code.
     *
     * @param markerId the id of the marker
     * @param patternCode the pattern code
     * @param deepCode  logo data
     */
    @Override
    public void ARLogoFound(String markerId, int patternCode,  byte[] deepCode) {
        // The marker data delivered here is ignored; the call only informs the workflow.
        _workFlow.markerPatternFound(markerId, patternCode, new IMarkerDataResponseListener() {
            @Override
            public void onMarkerDataObtained(MarkerData markerData) {
                //do nothing
            }
        });
    }


    @Override
    public boolean isConnectionAvailable(Context context) {
        return isAppOnline();
    }

    @Override
    public void showModalView(Content content, String markerId, int patternCode) {
        ((CordovaRecognitionActivity) this.getActivity()).showModalView(content);
    }

    @Override
    public boolean isInternetConnectionAvailable() {
        return isAppOnline();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the callback so the helper stops reporting to this fragment once its view is
        // gone.
        _customTabActivityHelper.setConnectionCallback(null);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Bound in onStart and unbound in onStop, so each bind has a matching unbind.
        _customTabActivityHelper.bindCustomTabsService(getActivity());
    }

    @Override
    public void onStop() {
        super.onStop();
        _customTabActivityHelper.unbindCustomTabsService(getActivity());
    }

    @Override
    public void onCustomTabsConnected() {
    }

    @Override
    public void onCustomTabsDisconnected() {
    }

    /**
     * use this function to download and sync markers
     * from server
     *
     * @param cloudRecognitionInfo you must specify a CloudRecognitionInfo which contains
     *                             information to your Auth token and cloud URL
     *                             {@link CloudRecognitionInfo}
     */
    public void syncMarkers(Context context, CloudRecognitionInfo cloudRecognitionInfo, ISyncMarkersCallback syncMarkersCallback, IRecognitionListener recognitionListener) {
        try {
            RecognitionDataProvider.SyncMarkers(context, cloudRecognitionInfo, syncMarkersCallback, recognitionListener);
        } catch (Exception e) {
            Log.e("RenderingFragment", "SyncMarkers exception " + e.getMessage());
            // A sync that fails to start ends like any failed sync, e.g. closing the progress dialog.
            if (syncMarkersCallback != null)
                syncMarkersCallback.onSyncMarkersError(e.getMessage());
        }
    }

    /**
     * Callback for syncMarkers method, called when the Sync process completed
     */
    @Override
    public void onSyncMarkersSuccess() {
        _progressDialog.dismiss();
        //update native reference of recognition data by calling this static function in wrapper class
        ARNativeWrapper.SyncMarkersWithFolder();
    }

    /**
     * Callback for syncMarkers method, called when an error occurred
     *
     * @param error error description
     */
    @Override
    public void onSyncMarkersError(String error) {
        _progressDialog.dismiss();
    }

    @Override
    public void onSyncMarkerDownloadError(String markerId, String error) {
        // A single marker's download error also closes the dialog.
        _progressDialog.dismiss();
    }

    @Override
    public void onSyncMarkersProgress(float progress) {
        // The float is truncated, so 42.9 shows as 42.
        _progressDialog.setProgress((int)progress);
    }


    //**below callbacks are not used by this fragment**//

    @Override
    public boolean isModalViewVisible() {
        return false;
    }

    @Override
    public void hideMVButton() {
    }

    @Override
    public void ExitingFloating() {
    }

    @Override
    public boolean isMVButtonVisible() {
        return false;
    }

    @Override
    public void hideModalView() {
    }

    @Override
    public void markerEngineToUpdate(String markerId) {
    }

    @Override
    public void sceneEngineToUpdate() {
    }

    @Override
    public void DynamicTextActorCreated(String sceneId, String objectName, int sceneTextObjectIntId) {
    }

    @Override
    public void sceneInfoLoaded(String markerId, SceneInfo sceneInfo) {
    }

    /**
     * Used by the workflow on ARLogoFound, which waits until the callback is answered.
     */
    @Override
    public void downloadMarkerData(String markerId, int patternCode, IDownloadManagerCallback downloadManagerCallback) {
        try {
            AppCloudRecognitionService cloudService = new AppCloudRecognitionService(getActivity(), _recognitionOptions.getCloudInfo());
            cloudService.getWsApiResponse(new URL(_recognitionOptions.getCloudInfo().getWebApiUrl() + "/api/arlogo/?crsId=" + markerId + "&pCode=" + patternCode), downloadManagerCallback);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void EnteringFloating() {

    }





    @Override
    public void cloudMarkerNotFound() {

    }

    @Override
    public void markerNotFound() {

    }

    @Override
    public void markerTrackingLost(String markerId) {

    }

    @Override
    public void onErrorFound(String message) {

    }

    @Override
    public void tooMuchRAM(String sceneName) {

    }

    @Override
    public void sceneRenderReady() {

    }

    @Override
    public void executingCloudSearch() {

    }

    @Override
    public void internetConnectionNeeded() {

    }
}
