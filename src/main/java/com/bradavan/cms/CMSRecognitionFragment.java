/*
 * Runs marker recognition on top of the inherited AR rendering fragment and links its events to a
 * WorkFlow, which decides what content to show. Recognition callbacks (markerFound,
 * markerTrackingLost, ARLogoFound) go to the workflow. The workflow then calls back through
 * IWorkflowListener to show or hide a content panel and its "discover more" button, to ask about
 * network state or to download marker data. Tapped AR events are turned into media actions that
 * open the dialer, a mail client or a custom browser tab. The lifecycle sets the order: onCreate
 * builds the options and workflow, onCreateView inflates the views, onActivityCreated starts
 * recognition and then the workflow, onStart and onStop bind and unbind the custom tab service,
 * and onPause pauses the workflow before the parent.
 */
package com.bradavan.cms;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.widget.NestedScrollView;

import com.bradavan.ar.recognition.ARNativeWrapper;
import com.bradavan.ar.recognition.IRecognitionListener;
import com.bradavan.ar.recognition.RecognitionOptions;
import com.bradavan.ar.recognition.data.CloudRecognitionInfo;
import com.bradavan.ar.recognition.data.ISyncMarkersCallback;
import com.bradavan.ar.recognition.data.RecognitionDataProvider;
import com.bradavan.ar.recognition.items.Marker;
import com.bradavan.ar.rendering.IRenderingListener;
import com.bradavan.ar.rendering.RenderingFragment;
import com.bradavan.ar.rendering.RenderingManager;
import com.bradavan.ar.rendering.data.SceneInfo;
import com.bradavan.cms.customtab.CustomTabActivityHelper;
import com.bradavan.cms.customtab.WebviewFallback;
import com.bradavan.cms.models.Content;
import com.bradavan.cms.models.data.MediaAction;
import com.bradavan.cms.models.data.MarkerData;
import com.bradavan.cms.utils.AppCloudRecognitionInfo;
import com.bradavan.cms.utils.AppCloudRecognitionService;
import com.bradavan.cms.views.ICloseInfoContentListener;
import com.bradavan.cms.views.InfoContentLayout;
import com.bradavan.cms.workflow.IMarkerDataResponseListener;
import com.bradavan.cms.workflow.IWorkflowListener;
import com.bradavan.cms.workflow.WorkFlow;
import com.bradavan.net.IDownloadManagerCallback;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Serves as listener for rendering, workflow, custom tab connection and panel close events, so
 * every callback in this class arrives on this one object.
 */
public class CMSRecognitionFragment extends RenderingFragment implements IRenderingListener, IWorkflowListener, CustomTabActivityHelper.ConnectionCallback, ICloseInfoContentListener {
	
	/**
	 * Inflated with no parent in registerModalViewLayouts and attached to the scroll layout only
	 * when content is shown; it stays null if inflation fails, and then SetTrackingInterface and
	 * createContentView do nothing.
	 */
	private InfoContentLayout _modalViewLayout;
	/**
	 * Looked up again each time content is shown, then cleared so the modal layout becomes its
	 * only child.
	 */
	private NestedScrollView _scrollLayout;
	/**
	 * Built in onCreate; onActivityCreated uses it to start recognition and downloadMarkerData
	 * reads its cloud info.
	 */
	private RecognitionOptions _recognitionOptions;
	private CustomTabActivityHelper _customTabActivityHelper;
    private WorkFlow _workFlow;
    private Animation _fadeIn;
    private Animation _fadeOut;
    /**
     * The two flags record the last state set by the show, hide, expand and close methods, and are
     * written only inside their UI-thread runnables.
     */
    private boolean _panelVisible = false;
	private boolean _buttonVisible = false;

    /**
     * A call made before onCreateView has inflated the modal layout is dropped without effect.
     */
    public void SetTrackingInterface(IUserInteractionTrakerInterface trackingInterface){
        if (_modalViewLayout != null) _modalViewLayout.SetTrackingInterface(trackingInterface);
    }
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hands the inherited recognition manager to the native wrapper here, before
        // startRecognition runs in onActivityCreated.
        ARNativeWrapper.SetRecognitionManager(_recognitionManager);
        CloudRecognitionInfo crInfo = new AppCloudRecognitionInfo("https://ws9.arservice.example", new String[]{});
        // Local marker storage with continuous scanning; the cloud info travels inside the
        // options, so downloadMarkerData can reuse it later.
        _recognitionOptions = new RecognitionOptions(RecognitionOptions.RecognitionStorage.LOCAL, RecognitionOptions.RecognitionMode.CONTINUOUS_SCAN, crInfo);
        _workFlow = new WorkFlow(this);
        _customTabActivityHelper = new CustomTabActivityHelper();
        // The callback set here is cleared again in onDestroyView.
        _customTabActivityHelper.setConnectionCallback(this);
	}
    /*Pause the WorkFlow before the augmented reality fragment pauses*/
    @Override
    public void onPause() {
        _workFlow.onPause();
        super.onPause();
    }
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        _fragmentView = inflater.inflate(R.layout.fragment_bradavan_ar_cms, container, false);
        // The fragment itself handles touches on its root view, through the inherited touch
        // handling.
        _fragmentView.setOnTouchListener(this);
        
        // Set Window Flags - notification bar shown over capture screen
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        // Closes any keyboard left open by the previous screen, since it would cover the camera
        // view.
        hideSoftKeyboard();
	    
	    // Animations
        _fadeIn = new AlphaAnimation(0, 1);
        _fadeIn.setInterpolator(new AccelerateInterpolator());
        _fadeIn.setDuration(250);

        _fadeOut = new AlphaAnimation(1, 0);
        _fadeOut.setInterpolator(new AccelerateInterpolator());
        _fadeOut.setDuration(250);
        
        // Inflated here so the panel layout exists before the workflow starts in onActivityCreated
        // and can call showModalView.
        registerModalViewLayouts(inflater);
	    return _fragmentView;
	}

    private void hideSoftKeyboard() {
        // With no focused view there is no window token to pass, so the keyboard is left alone.
        if(getActivity().getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager)getActivity().getSystemService(
                    Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(
                    getActivity().getCurrentFocus().getWindowToken(), 0);
        }
    }

	private void registerModalViewLayouts(LayoutInflater inflater) {
        try{
            // The layout is found by name at runtime; an unknown name gives id 0, inflate throws,
            // the catch below logs it and the field stays null.
            _modalViewLayout = (InfoContentLayout)inflater.inflate(getResources().getIdentifier("info_content_layout", "layout", getActivity().getPackageName()), null);
            _modalViewLayout.setCloseInfoContentListener(this);
        }catch (Exception e){
            e.printStackTrace();
        }
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		//this fragment is the IRecognitionListener:
		//it starts recognition and sets itself as the RecognitionListener
		startRecognition(_recognitionOptions, this);


        // The workflow starts only after recognition has been started, matching the order in which
        // marker events begin to arrive.
        _workFlow.start();


	}
	
	@Override
    public void arEventHandler(final String markerId, RenderingManager.ArEventType eventType, final String param) {
	    try{
	        // The first two characters of the marker id are skipped and the rest is parsed as the
	        // workflow's integer key, so "xy42" looks up 42. A shorter id or a non-numeric rest
	        // throws, is caught below, and no action runs. A null action also runs nothing.
	        MediaAction markerMediaAction = _workFlow.getMediaAction(Integer.parseInt(markerId.substring(2)));
	        Log.i("Workflow","markerMediaAction " + markerMediaAction);
	        if(markerMediaAction!=null){
	            executeMediaAction(markerMediaAction);
	        }
	   }
	   catch (Exception e){
	       System.out.println("Exception: " + e.getMessage());
	    }
    }

    private void executeMediaAction(MediaAction markerMediaAction) {
        // Action codes map as 1 to dialer, 2 to e-mail and 3 to web page; any other code falls
        // through the switch and does nothing.
        int action = markerMediaAction.getActionType();
        switch (action){
            case 1:
                openCallDialer(markerMediaAction.getActionParameter());
                break;
            case 2:
                openEmailClient(markerMediaAction.getActionParameter());
                break;
            case 3:
                openWebView(markerMediaAction.getActionParameter());
                break;
        }
    }

    private void openEmailClient(String email) {
	    Intent intent = new Intent(Intent.ACTION_SENDTO);
	    // The parameter is parsed as the whole URI, so it must carry its own scheme for
	    // ACTION_SENDTO to match a handler. If no app matches, the exception is swallowed and
	    // nothing happens.
	    intent.setData(Uri.parse(email));
	    try {
            startActivity(intent);
        } catch (ActivityNotFoundException exception) {
	        // no e-mail client installed
        }
    }

    private void openWebView(String url) {
	    String validUrl = formatValidUrl(url);

        // Warms up the URL on the helper's session before the tab intent is built on that same
        // session.
        _customTabActivityHelper.mayLaunchUrl(Uri.parse(validUrl), null, null);
        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder(_customTabActivityHelper.getSession())
                .build();

        // A WebviewFallback is passed along with the intent, to be used when the custom tab cannot
        // be opened.
        CustomTabActivityHelper.openCustomTab(getActivity(), customTabsIntent, Uri.parse(validUrl), new WebviewFallback());
    }

    public String formatValidUrl(final String url){
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            return "https://" + url;
        }else
            return url;
    }

    private void openCallDialer(String tel) {
	    // ACTION_DIAL only opens the dialer with the number filled in; the user still has to place
	    // the call, so no call permission is needed.
	    Uri uri = Uri.parse("tel:" + tel);
	    Intent intent = new Intent(Intent.ACTION_DIAL, uri);
	    try{
            startActivity(intent);
        }catch (SecurityException exception) {
	        // dialer not accessible
        }
    }

    @Override
    public void markerFound(Marker marker) {
        _workFlow.markerFound(marker.getId(), marker.getCustomData());
        Log.i ("ArCRS", "markerFound " + marker.getId());
    }

    @Override
    public void markerTrackingLost(String markerId) {
        _workFlow.markerLost(markerId);
        Log.i ("ArCRS", "markerTrackingLost " + markerId);
    }

    @Override
    public void ARLogoFound(String markerId, int patternCode, final byte[] deepCode) {
        // Pattern detections go to the workflow with both the marker id and the pattern code that
        // downloadMarkerData later sends to the server.
        _workFlow.markerPatternFound(markerId, patternCode, new IMarkerDataResponseListener() {
            @Override
            public void onMarkerDataObtained(MarkerData markerData) {
            }
        });
        Log.i("ArCRS", "ARLogoFound " + markerId + " code:" + patternCode);
    }

    @Override
    public boolean isConnectionAvailable(Context context) {
        // The given context is not used; the check runs on the fragment's own activity.
        return isNetworkAvailable();
    }

    @Override
    public void showModalView(Content content, String markerId, int patternCode){
        // The content is filled in first and then only the button is shown; the panel itself stays
        // hidden until the button is tapped and expandModalView runs.
        createContentView(content);
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                showButton();

            }
        });
    }

    private void createContentView(Content content) {
        // Without an inflated layout there is nothing to fill or attach.
        if (_modalViewLayout == null)
            return;
        //set content
        _modalViewLayout.showContent(content);

        getActivity().runOnUiThread(new Runnable() {
            public void run() {

                // The bringToFront calls end with the scroll layout raised last, so it is the
                // topmost sibling.
                _modalViewLayout.bringToFront();

                _scrollLayout = getView().findViewById(getResources().getIdentifier("scroll_layout", "id", getActivity().getPackageName()));
                _scrollLayout.bringToFront();

                _modalViewLayout.bringToFront();

                _scrollLayout.bringToFront();
                // Removing old children first keeps only the current content in the scroll layout
                // and stops a view that already has a parent from being added again.
                _scrollLayout.removeAllViews();

                if (_modalViewLayout != null)
                    _scrollLayout.addView(_modalViewLayout);

            }
        });
    }

    private void showButton(){
        // The views are found by resource name on each call; an unknown name gives id 0 and
        // findViewById returns null.
        final RelativeLayout contentToHideLayout_f = getView().findViewById(getResources().getIdentifier("content_view_scroll", "id", getActivity().getPackageName()));
        final RelativeLayout contentToShowButton_f = getView().findViewById(getResources().getIdentifier("content_view_button", "id", getActivity().getPackageName()));
        final Button discoverMoreButton = getView().findViewById(getResources().getIdentifier("discover_more_button", "id", getActivity().getPackageName()));
        // Raises the button's container above the AR view so the button can be seen and tapped.
        contentToShowButton_f.bringToFront();
        // The click listener is set on each show and removed by hideButton.
        discoverMoreButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                expandModalView();
            }
        });
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                // A fade runs only when the visibility really changes, so repeated calls do not
                // replay the animation.
                if (contentToHideLayout_f.getVisibility() == View.VISIBLE) {
			contentToHideLayout_f.startAnimation(_fadeOut);
                    contentToHideLayout_f.setVisibility(View.INVISIBLE);
                }
                if (discoverMoreButton.getVisibility() != View.VISIBLE) {
			discoverMoreButton.startAnimation(_fadeIn);
                    discoverMoreButton.setVisibility(View.VISIBLE);
                }
                // After a show the panel is hidden and the button is visible.
                _panelVisible = false;
                _buttonVisible = true;
            }
        });
    }

    private void hideButton(){
        final RelativeLayout contentToHideLayout_f = getView().findViewById(getResources().getIdentifier("content_view_scroll", "id", getActivity().getPackageName()));
        final Button discoverMoreButton = getView().findViewById(getResources().getIdentifier("discover_more_button", "id", getActivity().getPackageName()));
        // Removing the listener first means a tap during the fade-out cannot expand the panel.
        discoverMoreButton.setOnClickListener(null);
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                if (contentToHideLayout_f.getVisibility() == View.VISIBLE) {
			contentToHideLayout_f.startAnimation(_fadeOut);
                    contentToHideLayout_f.setVisibility(View.INVISIBLE);
                }
                if (discoverMoreButton.getVisibility() == View.VISIBLE) {
			discoverMoreButton.startAnimation(_fadeOut);
                    discoverMoreButton.setVisibility(View.INVISIBLE);
                }
                _panelVisible = false;
                _buttonVisible = false;
            }
        });
    }

    /**
     * The panel is hidden first and then hideButton hides the button. runOnUiThread runs at once
     * on the UI thread and otherwise posts in call order, so both runnables run in this order and
     * the flags end as false and false.
     */
    private void closeModalView(){
        final RelativeLayout contentToHideLayout_f = getView().findViewById(getResources().getIdentifier("content_view_scroll", "id", getActivity().getPackageName()));

        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                if (contentToHideLayout_f.getVisibility() == View.VISIBLE) {
			contentToHideLayout_f.startAnimation(_fadeOut);
                    contentToHideLayout_f.setVisibility(View.INVISIBLE);
                }
                _panelVisible = false;
                _buttonVisible = true;
            }
        });

        hideButton();
    }

    @Override
    public void onCloseButtonClicked() {
        closeModalView();
    }

    /**
     * The tapped button stays visible while the panel fades in and is raised above its siblings.
     */
    private void expandModalView(){
        final RelativeLayout contentToShowLayout_f = getView().findViewById(getResources().getIdentifier("content_view_scroll", "id", getActivity().getPackageName()));

        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                if (contentToShowLayout_f.getVisibility() != View.VISIBLE) {
			contentToShowLayout_f.startAnimation(_fadeIn);
                    contentToShowLayout_f.setVisibility(View.VISIBLE);
                    contentToShowLayout_f.bringToFront();
                }
                _panelVisible = true;
                _buttonVisible = true;
            }
        });

    }

    @Override
    public void hideModalView(){
        closeModalView();
    }

    @Override
    public void hideMVButton(){
        hideButton();
    }

    @Override
    public boolean isModalViewVisible(){
        // Reads the live view visibility, not the flags, so the answer stays right even while a
        // posted runnable has not run yet; getView() must still be non-null.
        RelativeLayout contentToShowLayout = getView().findViewById(getResources().getIdentifier("content_view_scroll", "id", getActivity().getPackageName()));
        return (contentToShowLayout.getVisibility() == View.VISIBLE);
    }

    @Override
    public boolean isMVButtonVisible(){
        Button discoverMoreButton = getView().findViewById(getResources().getIdentifier("discover_more_button", "id", getActivity().getPackageName()));
        return (discoverMoreButton.getVisibility() == View.VISIBLE);
    }

    @Override
    public boolean isInternetConnectionAvailable(){
        return isNetworkAvailable();
    }

    @Override
    public void onErrorFound(String message){
        // Workflow errors are only written to the log.
        Log.e("ArCRS", "onErrorFound " + message);
    }
    @Override
    public void downloadMarkerData(String markerId, int patternCode, IDownloadManagerCallback callback) {
	    try {
            // A new service is made for each request, built from the cloud info held in the
            // recognition options.
            AppCloudRecognitionService crs = new AppCloudRecognitionService(getActivity(), _recognitionOptions.getCloudInfo());
            // The query is built by plain concatenation without encoding, so marker id "m1" with
            // pattern code 7 gives "...?crsId=m1&pCode=7". The callback receives the response. If
            // the URL is malformed, the exception is only printed and the callback is not called.
            crs.getWsApiResponse(new URL("https://ws7.arservice.example/api/arlogo/?crsId=" + markerId + "&pCode=" + patternCode), callback);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }


    /**
     * Empty overrides such as this one and those below accept the rendering and recognition events
     * and do nothing with them.
     */
    @Override
    public void cloudMarkerNotFound() {
    }

    @Override
    public void tooMuchRAM(String sceneName) {

    }

    @Override
    public void EnteringFloating(){

    }

    @Override
    public void ExitingFloating() {

    }

    @Override
    public void executingCloudSearch() {

    }

    @Override
    public void markerEngineToUpdate(String markerId) {

    }

    @Override
    public void markerNotFound() {
    }
    
    @Override
    public void sceneEngineToUpdate() {

    }

    @Override
    public void sceneInfoLoaded(String markerId, SceneInfo info) {

    }

    @Override
    public void internetConnectionNeeded() {

    }

    /**
     * Connection state of the custom tab service is not used here; the helper keeps its own
     * session.
     */
    @Override
    public void onCustomTabsConnected() {
    }

    @Override
    public void onCustomTabsDisconnected() {

    }

    @Override
    public void DynamicTextActorCreated(String sceneId, String objectName, int sceneTextObjectIntId) {

    }

    @Override
    public void sceneRenderReady() {

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the callback means the helper holds no reference to this fragment after its
        // view is gone.
        _customTabActivityHelper.setConnectionCallback(null);
    }

    @Override
    public void onStart() {
        super.onStart();
        // connect to the chrome custom tab service...
        _customTabActivityHelper.bindCustomTabsService(getActivity());
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unbinding here matches the bind in onStart, so the service is bound only while the
        // fragment is started.
        _customTabActivityHelper.unbindCustomTabsService(getActivity());
    }

    protected boolean isNetworkAvailable() {
        // A missing connectivity service or a missing active network both give false; true only
        // when an active network reports that it is connected.
        ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = null;
        if (connectivityManager != null) {
            activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        }
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
    /**
     * Call this method with a listener object to know the progress of a sync markers operation
     * @see ISyncMarkersCallback
     * @param context the Context used for the sync operation
     * @param syncProgressListener the object that receives callbacks from the sync operation
     * @param recognitionListener  the object that receives callbacks from recognition module
     */
    public static void executeSyncMarkers(Context context, ISyncMarkersCallback syncProgressListener,IRecognitionListener recognitionListener){
        // Static, so markers can be synced without a fragment instance; it builds the same cloud
        // info values that onCreate uses.
        syncMarkers(context, new AppCloudRecognitionInfo("https://ws9.arservice.example", new String[]{}), syncProgressListener, recognitionListener);
    }
    /**
     * Normally called by the executeSyncMarkers static method
     * Method called to perform a sync markers operation
     * @param context the Context used for the sync operation
     * @param crInfo the cloud recognition info
     * @param progressListener the object that receives callbacks regarding sync operation progress
     * @param recognitionListener the object that receives callbacks from recognition module
     */
    private static void syncMarkers(Context context, CloudRecognitionInfo crInfo, ISyncMarkersCallback progressListener, IRecognitionListener recognitionListener){
        // An exception while starting the sync is logged and passed to the progress listener, so
        // callers learn of any failure through the listeners.
        try {
            RecognitionDataProvider.SyncMarkers(context,crInfo,progressListener,recognitionListener);
        } catch (Exception exception) {
            Log.e("RenderingFragment", "SyncMarkers exception " + exception.getMessage());
            // With no progress listener the failure is only logged.
            if (progressListener != null)
                progressListener.onSyncMarkersError(exception.getMessage());
        }
    }
}
