/*
 * Sits between an AR recognition/rendering fragment and a host screen: it takes the recognition
 * and discover callbacks itself, feeds marker events into a WorkFlow, then relays each event to
 * the caller's own listeners. WorkFlow calls back through IWorkflowListener to show, expand or
 * hide a modal content panel and its "discover more" button, which fade in and out over 250 ms. AR
 * events carry media-action ids that open the phone dialer, an email client or a Custom Tab.
 * onCreate must run before onCreateView and startRecognition, because it builds the WorkFlow and
 * the Custom Tabs helper that later calls use. Only the four-argument startRecognition is usable.
 */
package com.bradavan.cms;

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
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.widget.NestedScrollView;

import com.bradavan.ar.recognition.ARNativeWrapper;
import com.bradavan.ar.recognition.IRecognitionListener;
import com.bradavan.ar.recognition.RecognitionOptions;
import com.bradavan.ar.recognition.items.Marker;
import com.bradavan.ar.rendering.IRenderingListener;
import com.bradavan.ar.rendering.RenderingDiscoverFragment;
import com.bradavan.ar.rendering.RenderingManager;
import com.bradavan.ar.rendering.data.SceneInfo;
import com.bradavan.cms.customtab.CustomTabActivityHelper;
import com.bradavan.cms.customtab.WebviewFallback;
import com.bradavan.cms.models.Content;
import com.bradavan.cms.models.data.$value;
import com.bradavan.cms.models.data.MarkerData;
import com.bradavan.cms.utils.AppCloudRecognitionService;
import com.bradavan.cms.views.ICloseInfoContentListener;
import com.bradavan.cms.views.IModalViewListener;
import com.bradavan.cms.views.InfoContentLayout;
import com.bradavan.cms.workflow.IMarkerDataResponseListener;
import com.bradavan.cms.workflow.IWorkflowListener;
import com.bradavan.cms.workflow.WorkFlow;
import com.bradavan.discover.IDiscoverListener;
import com.bradavan.net.IDownloadManagerCallback;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Implements the recognition and discover listener interfaces so it can pass itself to the
 * superclass as both listeners; each event reaches the external listeners only after this class
 * has handled it.
 */
public class CMSDiscoverRenderingFragment extends RenderingDiscoverFragment implements IRenderingListener, IWorkflowListener, CustomTabActivityHelper.ConnectionCallback, ICloseInfoContentListener, IDiscoverListener {

    /**
     * Created in onCreate, bound to the Custom Tabs service between onStart and onStop, and read
     * by openWebView for its session.
     */
    private CustomTabActivityHelper _customTabActivityHelper;

    /**
     * Inflated once in registerModalViewLayouts; stays null if that inflation fails, so every use
     * checks for null first.
     */
    private InfoContentLayout _modalViewLayout;

    /**
     * Shared by the panel and the button and built in onCreateView; both are AlphaAnimation with
     * an accelerating curve over 250 ms.
     */
    private Animation _fadeIn;
    private Animation _fadeOut;
    /**
     * When set, its onCustomViewOpenRequest supplies the panel content in place of
     * _modalViewLayout.
     */
    private IModalViewListener _modalViewListener;

    /**
     * The CMS listener and the two external callbacks stay null until the four-argument
     * startRecognition stores them; every relay below checks for null.
     */
    private ICMSFragmentListener _cmsfragmentListener = null;
    private IRecognitionListener _external_recognitionCallback;
    private IDiscoverListener _external_discoverCallback;


    /**
     * Looked up again by resource name on each call to addViewToModalViewPanel.
     */
    private NestedScrollView _scrollLayout;
    private ImageButton _backButton = null;


    /**
     * Built in onCreate with this fragment as its listener, so its showModalView and hideModalView
     * requests come back here.
     */
    private WorkFlow _workFlow;


    /**
     * Written only inside UI-thread runnables: shown button gives (false, true), expanded panel
     * (true, true), hidden button (false, false).
     */
    private boolean _panelVisible = false;
    private boolean _buttonVisible = false;
    

    public CMSDiscoverRenderingFragment() {
        super();

    }

    /**
     * Forwards to the modal layout, so it has an effect only after onCreateView has inflated that
     * layout; before then the call is dropped.
     */
    public void SetTrackingInterface(IUserInteractionTrakerInterface interaction){
        if(_modalViewLayout!=null) {
            _modalViewLayout.SetTrackingInterface(interaction);
        }
    }

    public void setModalViewListener(IModalViewListener listener) {
        this._modalViewListener = listener;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hands the superclass's recognition manager to the native wrapper before any recognition
        // starts.
        ARNativeWrapper.SetRecognitionManager(_recognitionManager);


        // onPause and startRecognition use this WorkFlow, so both depend on onCreate having run.
        _workFlow = new WorkFlow(this);
        _customTabActivityHelper = new CustomTabActivityHelper();
        // Cleared again in onDestroyView.
        _customTabActivityHelper.setConnectionCallback(this);

    }


    @Override
    public void onPause() {
        // The workflow pauses before the superclass pauses.
        _workFlow.onPause();
        super.onPause();
        
    }

    @Override
    public void onResume() {
        super.onResume();

        // Other views are brought to front while the panel is used, so the back button is raised
        // again to stay on top and clickable.
        _backButton.bringToFront();
        if (_fragmentView != null) {
            _fragmentView.setOnTouchListener(this);
        }

        

    }


   

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        _fragmentView = inflater.inflate(R.layout.fragment_bradavan_ar_cms, container, false);

        _fragmentView.setOnTouchListener(this);


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // From API 28, FLAG_LAYOUT_NO_LIMITS on the activity's window lets content draw past
            // the screen insets; the flag applies to the whole host window.
            getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }

        hideSoftKeyboard();

        // Fade-in goes from alpha 0 to 1 and fade-out from 1 to 0; the same two objects are reused
        // for every fade.
        _fadeIn = new AlphaAnimation(0, 1);
        _fadeIn.setInterpolator(new AccelerateInterpolator());
        _fadeIn.setDuration(250);

        _fadeOut = new AlphaAnimation(1, 0);
        _fadeOut.setInterpolator(new AccelerateInterpolator());
        _fadeOut.setDuration(250);

        // The modal layout is inflated here but not attached; addViewToModalViewPanel attaches it
        // when content is shown.
        registerModalViewLayouts(inflater);

        // The back button acts only after startRecognition has set the CMS listener; before that a
        // tap does nothing.
        _backButton = _fragmentView.findViewById(R.id.app_button_back);
        _backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_cmsfragmentListener != null)
                    _cmsfragmentListener.onBackButtonPressed();
            }
        });
        _backButton.bringToFront();

        return _fragmentView;
    }

    private void  hideSoftKeyboard() {
        // With no focused view there is no window token and no keyboard to hide, so the call is
        // skipped.
        if(getActivity().getCurrentFocus()!=null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        }
    }

    private void registerModalViewLayouts(final LayoutInflater inflater) {

        try {
            // The layout is resolved by name at run time. If no layout has that name,
            // getIdentifier returns 0 and inflate throws; if the root is not an InfoContentLayout,
            // the cast throws. Either way the exception is caught and _modalViewLayout stays null.
            int infoContentId = getResources().getIdentifier("info_content_layout", "layout", getActivity().getPackageName());

            // A null root inflates the view without attaching it, so it can be added to the scroll
            // panel later.
            _modalViewLayout = (InfoContentLayout) inflater.inflate(infoContentId, null);
            _modalViewLayout.setCloseInfoContentListener(this);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    @Override
    public void onActivityCreated(android.os.Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Starts the recognition, forwarding its events to the given listeners.
     * @param options
     * @param recognitionListener
     * @param discoverListener
     * @param cmslistener
     */
    public void startRecognition(RecognitionOptions options, IRecognitionListener recognitionListener, IDiscoverListener discoverListener, ICMSFragmentListener cmslistener) {
        // Passing this as both listeners is what puts the relays in place. The caller's listeners
        // are stored after the superclass call, and the workflow starts only once they are in
        // place.
        super.startRecognition(options,this, this);

        this._external_recognitionCallback = recognitionListener;
        this._external_discoverCallback = discoverListener;
        this._cmsfragmentListener = cmslistener;

        _workFlow.start();
        _backButton.bringToFront();
    }


    /**
     * Both shorter overloads throw, so callers cannot start recognition without the relays and the
     * workflow.
     */
    @Override
    public void startRecognition(RecognitionOptions options, IRecognitionListener recognitionListener, IDiscoverListener discoverListener){
        throw new UnsupportedOperationException();
    }
    @Override
    public void startRecognition(RecognitionOptions options, IRecognitionListener listener) {
        throw new UnsupportedOperationException();
    }



    @Override
    public void DynamicTextActorCreated(String sceneId, String objectName, int sceneTextObjectIntId) {

    }

    @Override
    public void onCustomTabsConnected() {

    }

    @Override
    public void onCustomTabsDisconnected() {

    }

    @Override
    public void arEventHandler(String mediaActionId, RenderingManager.ArEventType eventType, String eventData) {
        Log.e("Workflow", "markerMediaAction " + mediaActionId);
        try {
            // Drops the first two characters and parses the rest as a decimal int; an id such as
            // "ab7" looks up media action 7. An id that is null, shorter than two characters or
            // non-numeric throws, and the catch below swallows it.
            $value value = _workFlow.getMediaAction(Integer.parseInt(mediaActionId.substring(2)));

            Log.e("Workflow", "markerMediaAction " + value);

            // A lookup that returns null runs no action.
            if (value != null)
                executeMediaAction(value);
        } catch (Exception e) {
            System.out.println("Exception: " + e.getMessage());
        }
    }

    @Override
    public void sceneInfoLoaded(String markerId, SceneInfo sceneInfo) {

    }

    @Override
    public void sceneEngineToUpdate() {

    }

    @Override
    public void sceneRenderReady() {

    }

    /**
     * Action type 1 opens the dialer, 2 an email client and 3 a web page, each with the same
     * action parameter; any other type is ignored.
     */
    private void executeMediaAction($value value) {
        switch (value.getActionType()) {
            case 1:
                openCallDialer(value.getActionParameter());
                break;
            case 2:
                openEmailClient(value.getActionParameter());
                break;
            case 3:
                openWebView(value.getActionParameter());
                break;
            default:
                break;
        }
    }

    private void  openEmailClient(String mailto) {
        // The parameter is parsed as a complete URI with no prefix added, unlike the dialer, which
        // adds "tel:". If no app handles ACTION_SENDTO, the exception is swallowed and nothing
        // opens.
        Intent selectorIntent = new Intent(Intent.ACTION_SENDTO);
        Uri data = Uri.parse(mailto);
        selectorIntent.setData(data);
        try {
            startActivity(selectorIntent);
        } catch (ActivityNotFoundException ex) {
            // Do nothing
        }
    }

    private void openWebView(String url) {

        // Bare host names get an https scheme before parsing.
        final String validUrl = formatValidUrl(url);

        // Warms up the URL on the current session, then opens it in a Custom Tab built on that
        // session, with a WebviewFallback instance passed in.
        _customTabActivityHelper.mayLaunchUrl(Uri.parse(validUrl), null, null);
        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder(_customTabActivityHelper.getSession()).build();
        CustomTabActivityHelper.openCustomTab(getActivity(), customTabsIntent, Uri.parse(validUrl), new WebviewFallback());
    }

    public String formatValidUrl(final String url) {
        if ((url.startsWith("http://")) || (url.startsWith("https://"))) {
            return url;
        } else {
            return "https://" + url;
        }
    }


    private void openCallDialer(String actionParameter) {
        // ACTION_DIAL with a "tel:" URI opens the dialer with the number filled in but does not
        // place a call; a SecurityException is swallowed.
        Uri phone = Uri.parse("tel:" + actionParameter);
        Intent intent = new Intent(Intent.ACTION_DIAL, phone);
        try {
            startActivity(intent);
        } catch (SecurityException e) {
        }
    }

    @Override
    public void executingCloudSearch() {
        if(_external_recognitionCallback!=null){
            _external_recognitionCallback.executingCloudSearch();
        }
    }

    @Override
    public void cloudMarkerNotFound() {
        if(_external_recognitionCallback!=null){
            _external_recognitionCallback.cloudMarkerNotFound();
        }
    }


    @Override
    public void internetConnectionNeeded(){
        if(_external_recognitionCallback!=null){
            _external_recognitionCallback.internetConnectionNeeded();
        }
    }

    @Override
    public void markerFound(final Marker marker) {
        // The workflow sees the marker id and its custom data before the external listener is
        // told.
        _workFlow.markerFound(marker.getId(),marker.getCustomData());
        Log.i("BradavanCRS", "markerFound " + marker.getId());
        if(_external_recognitionCallback!=null){
            _external_recognitionCallback.markerFound(marker);
        }
    }

    @Override
    public void markerNotFound() {
        if(_external_recognitionCallback!=null){
            _external_recognitionCallback.markerNotFound();
        }
    }

    @Override
    public void markerTrackingLost(String markerId) {
        // The workflow drops the marker before the external listener hears about the loss.
        _workFlow.markerLost(markerId);
        Log.i("BradavanCRS", "markerTrackingLost " + markerId);
        if(_external_recognitionCallback!=null){
            _external_recognitionCallback.markerTrackingLost(markerId);
        }
    }

    @Override
    public void ARLogoFound(String markerId, int patternCode, byte[] deepCode) {
        // The callback body is empty, so nothing here acts on the returned MarkerData.
        _workFlow.markerPatternFound(markerId, patternCode, new IMarkerDataResponseListener() {
            @Override
            public void onMarkerDataObtained(MarkerData markerData) {

            }
        });
        Log.i("BradavanCRS", "ARLogoFound " + markerId + " code:" + patternCode);
        if(_external_recognitionCallback!=null){
            _external_recognitionCallback.ARLogoFound(markerId,patternCode,deepCode);
        }
    }

    @Override
    public void markerEngineToUpdate(String markerId) {
        if(_external_recognitionCallback!=null){
            _external_recognitionCallback.markerEngineToUpdate(markerId);
        }
    }

    @Override
    public void tooMuchRAM(String sceneName) {

    }


    /**
     * Errors are only logged and not passed to any external listener.
     */
    @Override
    public void onErrorFound(String error) {
        Log.e("BradavanCRS", "onErrorFound " + error);


    }

    @Override
    public void downloadMarkerData(String markerId, int markerPatternCode, IDownloadManagerCallback listener) {
        try {
            AppCloudRecognitionService cloudService = new AppCloudRecognitionService(getActivity(),_recognitionOptions.getCloudInfo());
            cloudService.getWsApiResponse(new URL(_recognitionOptions.getCloudInfo().getWebApiUrl() + "/api/arlogo/?crsId=" + markerId + "&pCode=" + markerPatternCode), listener);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }



    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the callback set in onCreate once the view is gone.
        _customTabActivityHelper.setConnectionCallback(null);

    }

    @Override
    public void onStart() {
        super.onStart();
        // Binding here pairs with the unbind in onStop, so the service is held only while the
        // fragment is started.
        _customTabActivityHelper.bindCustomTabsService(getActivity());

        _backButton.bringToFront();


    }

    @Override
    public void onStop() {
        super.onStop();
        _customTabActivityHelper.unbindCustomTabsService(getActivity());

        
    }


    @Override
    public boolean isConnectionAvailable(Context context) {
        // The given context is ignored; the check uses the hosting activity.
        return isNetworkAvailable();
    }


    @Override
    public void InterestPointFound(int interestPointId) {
        if(_external_discoverCallback!=null){
            _external_discoverCallback.InterestPointFound(interestPointId);
        }
    }

    @Override
    public void InterestPointLost(int interestPointId) {
        if(_external_discoverCallback!=null){
            _external_discoverCallback.InterestPointLost(interestPointId);
        }
    }



    @Override
    public void showModalView(final Content contentToShow, final String markerId, final int patternId) {

        // Posted to the UI thread because it touches views; when already on the UI thread,
        // runOnUiThread runs it at once.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View customView;

                // A custom view from the listener takes priority; otherwise the default layout is
                // filled with the content.
                if (_modalViewListener != null) {

                    customView = _modalViewListener.onCustomViewOpenRequest(contentToShow);
                    addViewToModalViewPanel(customView);
                } else {
                    createContentView(contentToShow);
                }

                // Content is staged with the panel collapsed and only the button showing; the
                // panel opens when the button is tapped.
                showButton();
            }
        });
    }

    /**
     * Without a modal view listener this does nothing, because there is no custom view to show.
     */
    public void expandModalViewWithContent(final Content contentToShow) {

        if (_modalViewListener != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    View customView = _modalViewListener.onCustomViewOpenRequest(contentToShow);

                    addViewToModalViewPanel(customView);
                    expandModalView();

                }
            });
        }

    }


    /*** CREATE CONTENTS ***/
    private void createContentView(final Content contentToShow) {
        // Called from the UI-thread runnable in showModalView, so the nested runOnUiThread below
        // runs right away. Without an inflated layout there is nothing to fill.
        if (_modalViewLayout != null)
            _modalViewLayout.showContent(contentToShow);

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (_modalViewLayout != null) {
                    _modalViewLayout.bringToFront();
                    addViewToModalViewPanel(_modalViewLayout);
                }
            }
        });
    }



    public void addViewToModalViewPanel(View someView) {

        // Each call replaces the panel's children, so only the latest view is ever shown.
        int scrollViewId = getResources().getIdentifier("scroll_layout", "id", getActivity().getPackageName());


        _scrollLayout = getView().findViewById(scrollViewId);

        _scrollLayout.bringToFront();
        _scrollLayout.removeAllViews();

        // The view is wrapped in a vertical LinearLayout that fills the scroll view, and the view
        // itself fills the wrapper.
        LinearLayout anotherLayout = new LinearLayout(getView().getContext());
        anotherLayout.setOrientation(LinearLayout.VERTICAL);


        LinearLayout.LayoutParams childparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);


        anotherLayout.setLayoutParams(params);
        // A reused view still sits in the wrapper of its last showing, so it is detached first.
        if (someView.getParent() != null)
            ((ViewGroup) someView.getParent()).removeView(someView);
        anotherLayout.addView(someView, childparams);


        _scrollLayout.addView(anotherLayout, params);

        // Forces a redraw of the newly attached view.
        someView.invalidate();

        _scrollLayout.bringToFront();


    }

    private void showButton() {
        // The three views are resolved by resource name on every call.
        final RelativeLayout container = getView().findViewById(getResources().getIdentifier("content_view_scroll", "id", getActivity().getPackageName()));
        final RelativeLayout buttonLayout = getView().findViewById(getResources().getIdentifier("content_view_button", "id", getActivity().getPackageName()));
        final Button discoverMoreButton = getView().findViewById(getResources().getIdentifier("discover_more_button", "id", getActivity().getPackageName()));

        buttonLayout.bringToFront();

        // The click listener is set again on each show, and a tap expands the panel.
        discoverMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                expandModalView();
            }
        });


        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The panel fades out only if it is visible. INVISIBLE keeps its layout space, so
                // the panel can fade back in without a relayout.
                if (container.getVisibility() == View.VISIBLE) {
                    container.startAnimation(_fadeOut);
                    container.setVisibility(View.INVISIBLE);
                }

                // The button fades in only if it is not already visible, so repeated calls do not
                // restart the animation.
                if (discoverMoreButton.getVisibility() != View.VISIBLE) {
                    discoverMoreButton.startAnimation(_fadeIn);
                    discoverMoreButton.setVisibility(View.VISIBLE);
                }

                _panelVisible = false;
                _buttonVisible = true;
            }
        });


    }

    private void hideButton() {
        final Button discoverMoreButton = getView().findViewById(getResources().getIdentifier("discover_more_button", "id", getActivity().getPackageName()));

        // The listener is removed at once, not inside the runnable, so a tap during the fade-out
        // does nothing.
        discoverMoreButton.setOnClickListener(null);


        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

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
     * Closing collapses only the panel; the button flag stays true, so the user can reopen it.
     */
    private void closeModalView() {
        final RelativeLayout container = getView().findViewById(getResources().getIdentifier("content_view_scroll", "id", getActivity().getPackageName()));

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (container.getVisibility() == View.VISIBLE) {
                    container.startAnimation(_fadeOut);
                    container.setVisibility(View.INVISIBLE);
                }

                _panelVisible = false;
                _buttonVisible = true;
            }
        });

    }

    @Override
    public void onCloseButtonClicked() {
        closeModalView();
    }

    /**
     * Opens the panel with a fade-in and brings it to the front. The listener's onShowModalView
     * fires on every call, even when the panel was already open.
     */
    private void expandModalView() {

        final RelativeLayout container = getView().findViewById(getResources().getIdentifier("content_view_scroll", "id", getActivity().getPackageName()));

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (container.getVisibility() != View.VISIBLE) {
                    container.startAnimation(_fadeIn);
                    container.setVisibility(View.VISIBLE);
                    container.bringToFront();
                }

                _panelVisible = true;
                _buttonVisible = true;

                if (_modalViewListener != null) {
                    _modalViewListener.onShowModalView();
                }
            }
        });
    }



    @Override
    public void hideModalView() {
        closeModalView();
    }

    @Override
    public void hideMVButton() {
        hideButton();
    }

    @Override
    public boolean isModalViewVisible() {
        // Reads the panel's real visibility instead of the _panelVisible flag.
        final RelativeLayout container = getView().findViewById(getResources().getIdentifier("content_view_scroll", "id", getActivity().getPackageName()));

        return container.getVisibility() == View.VISIBLE;
    }

    @Override
    public boolean isMVButtonVisible() {
        // Reads the button's real visibility instead of the _buttonVisible flag.
        final Button discoverMoreButton = getView().findViewById(getResources().getIdentifier("discover_more_button", "id", getActivity().getPackageName()));

        return (discoverMoreButton.getVisibility() == View.VISIBLE);
    }

    @Override
    public boolean isInternetConnectionAvailable() {
        return isNetworkAvailable();
    }

    /**
     * Returns false when there is no connectivity service or no active network, and true only for
     * an active network that reports itself connected.
     */
    protected boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = null;
        if (connectivityManager != null) {
            netInfo = connectivityManager.getActiveNetworkInfo();
        }
        return netInfo != null && netInfo.isConnected();
    }


    @Override
    public void ExitingFloating() {
        // The floating enter and exit events go only to the CMS listener, and only if
        // startRecognition has set it.
        if(_cmsfragmentListener !=null){
            _cmsfragmentListener.ExitingFloating();
        }
    }

    @Override
    public void EnteringFloating() {
        if(_cmsfragmentListener !=null){
            _cmsfragmentListener.EnteringFloating();
        }
    }


}
