/*
 * Runs an AR recognition screen with a web-based info panel. onCreate builds continuous-scan
 * recognition options from the intent extras. It then calls initLayout at once, or only after the
 * runtime permissions are granted. initLayout inflates the layout, starts recognition in the CMS
 * fragment and adds an interest point overlay that a 30 ms handler loop keeps redrawing, then
 * wraps one SystemWebView in a Cordova web view. When the fragment asks for a custom view, a local
 * page is loaded; onShowModalView injects a script that reports the page height through
 * jsInterface to onFullHeightHtml, which sizes and moves the web view into the modal panel.
 */
package bradavan.cordova.recognition.BradavanCordova;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.bradavan.ar.recognition.IRecognitionListener;
import com.bradavan.ar.recognition.RecognitionOptions;
import com.bradavan.ar.recognition.items.Marker;
import com.bradavan.ar.rendering.IRenderingListener;
import com.bradavan.ar.rendering.RenderingManager;
import com.bradavan.ar.rendering.RenderingNativeWrapper;
import com.bradavan.ar.rendering.data.SceneInfo;
import com.bradavan.cms.CMSDiscoverRenderingFragment;
import com.bradavan.cms.ICMSFragmentListener;
import com.bradavan.cms.models.Content;
import com.bradavan.cms.utils.AppCloudRecognitionInfo;
import com.bradavan.cms.views.IModalViewListener;
import com.bradavan.discover.IDiscoverListener;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewEngine;

public class DiscoverPlusMarkerActivity extends AppCompatActivity implements IRecognitionListener, IRenderingListener, IDiscoverListener, IDiscoverKeyPointListener, IModalViewListener,  ICMSFragmentListener, IJavascriptInterfaceListener {

    protected boolean alert_open;
    private CordovaInterfaceImpl _cordovaInterfaceImpl = new CordovaInterfaceImpl(this);
    private CordovaWebView _webInterface;

    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult only handles results
     * that carry this same code.
     */
    private int _permissionsCode = 6482;
    private RecognitionOptions _recognitionOptions;
    private ImageButton _closeFloatingSceneImageButton;
    private static final String DISCOVER_PLUS_MARKER_LAYOUT = "activity_discover_plus_marker";
    private static final String CLOSE_FLOATING_SCENE_IMAGE_BUTTON = "close_floating_scene_button";
    private static final String DISCO_RENDER_FRAGMENT_ID = "discorenderfragment";
    private CMSDiscoverRenderingFragment _discoverFragment;
    private String _packageName;
    private Resources _resources;
    private SystemWebView _infoPanelWebView;
    /**
     * Chooses which base URL extra the next custom view uses. Key point clicks set it to DISCOVER;
     * marker and logo callbacks and every built custom view reset it to PLANAR_MARKER, so a
     * keypoint page is used for one view only.
     */
    private ContentViewType _nextContentViewType = ContentViewType.PLANAR_MARKER;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.alert_open = false;
        super.onCreate(savedInstanceState);

        String apiUrl = getIntent().getStringExtra("api_url");

        // Both floating flags default to false when the extras are absent, and they are passed to
        // the native side before recognition is configured.
        RenderingNativeWrapper.EnableFloatingVideo(getIntent().getBooleanExtra("enable_floating", false), getIntent().getBooleanExtra("enable_floating_scenes_with_video_only", false));

        // Left null if the intent carries no "recognition_storage" extra.
        RecognitionOptions.RecognitionStorage recognitionStorage = (RecognitionOptions.RecognitionStorage) getIntent().getSerializableExtra("recognition_storage");
        AppCloudRecognitionInfo cloudRecognitionInfo = new AppCloudRecognitionInfo(apiUrl, new String[0]);

        this._recognitionOptions = new RecognitionOptions(recognitionStorage,
                RecognitionOptions.RecognitionMode.CONTINUOUS_SCAN,
                cloudRecognitionInfo);

        // Below Android M (API 23) no runtime permission check is made, so the layout is built
        // here. Otherwise checkPermissions either builds it at once or leaves it to
        // onRequestPermissionsResult.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            initLayout();
        }
        else {
            checkPermissions(this._permissionsCode);
        }
    }

    /**
     * Needs _resources and _packageName, so it must run after initLayout has set them. The
     * fragment is looked up and started only once, but each call adds a new overlay and starts
     * another redraw loop.
     */
    public void doRecognition() {

        if (this._discoverFragment == null) {
            // The id is resolved by name at runtime; getIdentifier returns 0 when no such id
            // exists.
            int discoFragId = this._resources.getIdentifier(DISCO_RENDER_FRAGMENT_ID, "id", this._packageName);
            this._discoverFragment = (CMSDiscoverRenderingFragment) getFragmentManager().findFragmentById(discoFragId);
            this._discoverFragment.setModalViewListener(this);
            this._discoverFragment.init(this);
            // This activity serves as each of the three listener arguments, so recognition and
            // rendering events arrive at the callbacks below.
            this._discoverFragment.startRecognition(this._recognitionOptions, this, this,this);
            String modelId = getIntent().getStringExtra("model_id");
            // an empty model id counts as a failed load
            if ((modelId != null && modelId.equals("")) || !_discoverFragment.LoadDiscoverModel(modelId))
                Log.e("BradavanCallback", "Failed to laod model " + modelId);
        }

        String ipViewColor = getIntent().getStringExtra("circleColor");
        // The "circleColor" extra is passed to the overlay unchanged, or null if it is absent.
        this._ipView = new InterestPointView(this, this, ipViewColor);
        ((ViewGroup)this._discoverFragment.getView()).addView(this._ipView);
        this._ipView.bringToFront();
        // Copies the camera orientation from the fragment so the overlay can place its points
        // against the camera image.
        this._ipView._cameraOrientation = this._discoverFragment.getCameraOrientation();

        this._ipdrawHandler = new Handler();
        // Starts the redraw loop in _ipdrawRunnable, which reposts itself.
        this._ipdrawHandler.post(_ipdrawRunnable);
    }

    /**
     * Runs on the UI thread and must come before doRecognition, which reads _packageName and
     * _resources. The web view is created last, so a custom view request that arrives before this
     * call ends would find _infoPanelWebView still null.
     */
    private void initLayout() {
        Application app = getApplication();
        this._packageName = app.getPackageName();
        this._resources = app.getResources();
        int layoutId = this._resources.getIdentifier(DISCOVER_PLUS_MARKER_LAYOUT, "layout", this._packageName);
        setContentView(layoutId);

        int closeBtnId = this._resources.getIdentifier(CLOSE_FLOATING_SCENE_IMAGE_BUTTON, "id", this._packageName);
        this._closeFloatingSceneImageButton = findViewById(closeBtnId);
        // A tap closes the native scene and hides the button; EnteringFloating shows the button
        // again.
        this._closeFloatingSceneImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RenderingNativeWrapper.CloseActiveScene();
                runOnUiThread(new Runnable() {
                    public void run() {
                        _closeFloatingSceneImageButton.setVisibility(View.GONE);
                    }
                });
            }
        });

        doRecognition();

        initWebView();
    }

    private void initWebView() {
        _infoPanelWebView = new SystemWebView(this);
        _infoPanelWebView.setScrollContainer(false);
        _infoPanelWebView.getSettings().setJavaScriptEnabled(true);
        // The name "jsInterface" is the global that the script injected in onShowModalView calls.
        _infoPanelWebView.addJavascriptInterface(new JavaScriptInterface(this, this), "jsInterface");

        ConfigXmlParser parser = new ConfigXmlParser();
        // Reads the app's Cordova configuration, which supplies the plugin entries and preferences
        // for the web view below.
        parser.parse(this);

        // Wraps the same SystemWebView that the panel shows, so pages loaded into
        // _infoPanelWebView run with the Cordova bridge and plugins.
        this._webInterface = new CordovaWebViewImpl(new SystemWebViewEngine(_infoPanelWebView));
        this._webInterface.init(_cordovaInterfaceImpl, parser.getPluginEntries(), parser.getPreferences());
    }

    protected void showWebViewPage(final String pageUrl) {
        // A null or empty URL leaves the current page in place.
        if (pageUrl == null || pageUrl.equals(""))
            return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _infoPanelWebView.loadUrl(pageUrl);
            }
        });
    }

    private void checkPermissions(int callbackCode) {
        String[] requiredPerms = new String[]{android.Manifest.permission.CAMERA, android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE};
        List<String> perms2Request = new ArrayList<>();

        // Only the permissions that are not yet granted are collected, so a full grant skips the
        // system dialog.
        for(int i = 0; i < requiredPerms.length; ++i) {
            String perm = requiredPerms[i];
            // Any value other than PERMISSION_GRANTED marks a permission still missing.
            if (ActivityCompat.checkSelfPermission(this.getApplicationContext(), perm) != PackageManager.PERMISSION_GRANTED) {
                perms2Request.add(perm);
            }
        }

        if(perms2Request.size() > 0) {
            String[] perms = new String[perms2Request.size()];
            perms2Request.toArray(perms);
            ActivityCompat.requestPermissions(this, perms, callbackCode);
        }
        else {
            // Every permission is already granted, so no callback will follow and the layout is
            // built now.
            initLayout();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        if(requestCode == this._permissionsCode) {
            boolean allPermissionWasGranted = true;

            // If the results array is empty, the flag stays true and the layout is built.
            for(int i = 0; i < results.length; ++i) {
                allPermissionWasGranted = allPermissionWasGranted && results[i] == PackageManager.PERMISSION_GRANTED;
            }

            if(allPermissionWasGranted) {
                initLayout();
            }
            else {
                Toast.makeText(this, "Error: required permissions not granted!", Toast.LENGTH_SHORT).show();
                finish();
            }
        }

        // Called for every request code, whether or not this activity handled it.
        super.onRequestPermissionsResult(requestCode, permissions, results);
    }


    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes any active native scene whenever the activity leaves the foreground.
        RenderingNativeWrapper.CloseActiveScene();
    }


    @Override
    public void markerFound(Marker marker) {
        String id = marker.getId();
        Log.e("BradavanCallback", "Marker " + id + " found");
        _nextContentViewType = ContentViewType.PLANAR_MARKER;
    }

    @Override
    public void markerNotFound() {
        Log.e("BradavanCallback", "No marker found");
    }

    @Override
    public void markerTrackingLost(String markerId) {
        Log.e("BradavanCallback", "Marker " + markerId + " lost");
        // The modal view button is hidden on tracking loss only when a keypoint page URL was
        // supplied.
        if(getIntent().getStringExtra("cms_keypoint_page_url") != null) {
            closeMVButton();
        }
    }

    @Override
    public boolean isConnectionAvailable(Context context) {
        ConnectivityManager conMgr =  (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        // Uses the activity's connectivity service and ignores the context argument. The check is
        // false when there is no active network.
        return  conMgr.getActiveNetworkInfo() != null && conMgr.getActiveNetworkInfo().isConnected();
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
    public void tooMuchRAM(String sceneName) {
    }

    @Override
    public void arEventHandler(String senderId, RenderingManager.ArEventType type, String arguments) {
    }

    @Override
    public void markerEngineToUpdate(String markerId) {
    }

    @Override
    public void sceneEngineToUpdate() {
    }

    @Override
    public void sceneInfoLoaded(String markerid, SceneInfo info) {
    }

    @Override
    public void ARLogoFound(String markerId, int patternCode, byte[] deepCode) {
        _nextContentViewType = ContentViewType.PLANAR_MARKER;
    }

    @Override
    public void sceneRenderReady() {
    }

    @Override
    public void InterestPointFound(int id) {
    }

    @Override
    public void InterestPointLost(int id) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // Passes the new display rotation to the overlay. Before doRecognition has created the
        // overlay, the rotation is not stored.
        if (this._ipView != null)
            this._ipView._deviceOrientation = display.getRotation();
    }

    @Override
    public void ExitingFloating() {
        runOnUiThread(new Runnable(){
            @Override
            public void run() {
                _closeFloatingSceneImageButton.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void EnteringFloating() {
        runOnUiThread(new Runnable(){
            @Override
            public void run() {
                _closeFloatingSceneImageButton.setVisibility(View.VISIBLE);
            }
        });
    }

    public void closeModalView() {
        this._discoverFragment.hideModalView();
        // Turns circle drawing back on, which onKeyPointClicked turned off while the modal view
        // was open.
        this._ipView.canDrawCircles(true);
    }

    public void closeMVButton() {
        this._discoverFragment.hideMVButton();
    }

    @Override
    public void DynamicTextActorCreated(String markerId, String textureId, int textureData) {

    }

    @Override
    public void onKeyPointClicked(String id) {
        Log.e("IDiscoverKeyPoint", "onKeyPointClicked");
        // Set before the modal view expands, so the next onCustomViewOpenRequest takes the
        // keypoint base URL.
        _nextContentViewType = ContentViewType.DISCOVER;
        Content content = new Content();
        // Integer.parseInt throws NumberFormatException if the key point id is not a decimal
        // integer.
        content.setId(Integer.parseInt(id));
        this._discoverFragment.expandModalViewWithContent(content);
        this._ipView.canDrawCircles(false);
    }

    @Override
    public void onTrackingLost() {
        Log.e("IDiscoverKeyPoint", "discover tracking lost");
    }

    /**
     * Selects which intent extra, "cms_content_page_url" or "cms_keypoint_page_url", gives the
     * base of the panel page URL.
     */
    public enum ContentViewType {
        PLANAR_MARKER,
        DISCOVER
    }

    @Override
    public View onCustomViewOpenRequest(Content content) {
        String baseCMSUrl = getIntent().getStringExtra("cms_content_page_url");
        switch(_nextContentViewType) {
            case PLANAR_MARKER:
                baseCMSUrl = getIntent().getStringExtra("cms_content_page_url");
                break;
            case DISCOVER:
                baseCMSUrl = getIntent().getStringExtra("cms_keypoint_page_url");
                break;
        }

        showWebViewPage("file:///android_asset/www/index.html" + baseCMSUrl + content.getId());

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        final int panelHeight = metrics.heightPixels;
        int panelWidth = metrics.widthPixels;

        // The panel is as wide as the screen in pixels and fills its parent's height;
        // onFullHeightHtml later replaces this with the measured height.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(panelWidth, RelativeLayout.LayoutParams.MATCH_PARENT);

        RelativeLayout infoPanelView = new RelativeLayout(this);

        // A view can have only one parent, and addView throws if the web view is still attached to
        // an earlier panel, so it is detached first.
        if(_infoPanelWebView.getParent() != null) {
            ((RelativeLayout) _infoPanelWebView.getParent()).removeView(_infoPanelWebView);
        }

        infoPanelView.addView(_infoPanelWebView, layoutParams);

        _nextContentViewType = ContentViewType.PLANAR_MARKER;

        return infoPanelView;

    }

    @Override
    public void onShowModalView() {
        // after the page has had time to render, report its content height back through jsInterface
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                _infoPanelWebView.loadUrl("javascript:function initialize() { var d = document.getElementById('content-detail-view');var visibleH = window.innerHeight; var fullH = 1000; if(d!=null) {  fullH = d.offsetHeight; }jsInterface.jsGetContentHeight(visibleH ,fullH); }");
                _infoPanelWebView.loadUrl("javascript:initialize()");
            }
        }, 200);
    }

    @Override
    public void onBackButtonPressed() {
        Intent resultIntent = new Intent();
        setResult(RESULT_OK, resultIntent);
        // Finishes with RESULT_OK and an empty intent, as the last branch of onBackPressed does.
        super.onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // Back closes the layers from the top down: first the modal view, then the modal view
        // button, and only then the activity.
        if (this._discoverFragment.isModalViewVisible()) {
            closeModalView();
        }
        else if(this._discoverFragment.isMVButtonVisible()) {
            closeMVButton();
        } else {
            Intent resultIntent = new Intent();
            setResult(RESULT_OK, resultIntent);
            super.onBackPressed();
        }
    }

    @Override
    public void onFullHeightHtml(int fullH) {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Converts the CSS pixel height from the page into device pixels. For example, fullH 800
        // at density 2.0 gives 1600.
        int htmlHeightPixel = (int) (fullH * getResources().getDisplayMetrics().density);
        // The panel is never shorter than the screen. With a 1920 px screen, 1600 becomes 1920,
        // while 2400 stays 2400.
        final int panelHeight = htmlHeightPixel < metrics.heightPixels ? metrics.heightPixels : htmlHeightPixel;

        final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, panelHeight);

        final Context context = this;

        // This is reached from the @JavascriptInterface method, which WebView calls off the UI
        // thread, so the view changes are posted to the UI thread.
        runOnUiThread(new Runnable() {
            public void run() {
                RelativeLayout infoPanelView = new RelativeLayout(context);

                if(_infoPanelWebView.getParent() != null) {
                    ((RelativeLayout) _infoPanelWebView.getParent()).removeView(_infoPanelWebView);
                }

                Log.e("runnable","run on ui thread called");
                infoPanelView.addView(_infoPanelWebView, layoutParams);
                // The freshly sized wrapper replaces the panel that onCustomViewOpenRequest built.
                _discoverFragment.addViewToModalViewPanel(infoPanelView);
            }
        });
    }

    private InterestPointView _ipView;
    private Handler _ipdrawHandler;

    // redraws the interest point overlay every 30 ms while it exists and the activity lives
    private Runnable _ipdrawRunnable = new Runnable() {
        @Override
        public void run() {
            // The loop stops for good once the overlay is null or the activity is destroyed;
            // otherwise it redraws and reposts itself.
            if (_ipView != null && !isDestroyed()) {
                _ipView.bringToFront();
                _ipView.invalidate();
                _ipdrawHandler.postDelayed(_ipdrawRunnable, 30);
            }
        }
    };

    public class JavaScriptInterface {
        Context _context;
        IJavascriptInterfaceListener _javascriptInterfaceListener;

        JavaScriptInterface(Context c, IJavascriptInterfaceListener javascriptInterfaceListener) {
            _context = c;
            _javascriptInterfaceListener = javascriptInterfaceListener;
        }

        @JavascriptInterface
        public void jsGetContentHeight(int visibleH, int fullH) {
            _javascriptInterfaceListener.onFullHeightHtml(fullH);
            return;
        }
    }
}
