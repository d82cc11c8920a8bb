/*
 * Runs a screen that first secures camera and storage permissions and only then builds its layout,
 * then shows recognised content in a panel that opens from a button. setupPermissions either calls
 * initUI directly or waits for onRequestPermissionsResult to call it, so every later view lookup
 * depends on initUI having set the content view. showModalView fills the scroll area and shows the
 * button, and the button expands the panel. _panelVisible and _buttonVisible record three states:
 * nothing shown, button only, and panel open. onBackPressed steps back one state at a time, and
 * the app exits from the empty state.
 */
package com.bradavan.cms;

import android.Manifest;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.bradavan.cms.models.Content;
import com.bradavan.cms.views.ICloseInfoContentListener;
import com.bradavan.cms.views.InfoContentLayout;

import java.util.ArrayList;
import java.util.List;

public class CordovaRecognitionActivity extends Activity implements ICloseInfoContentListener {

    /**
     * Lets onRequestPermissionsResult ignore results that belong to other requests.
     */
    private final static int PERMISSION_REQUEST_CODE = 123;

    private ManagePermissions _managePermissions;
    private InfoContentLayout _modalViewLayout;
    private Animation _fadeIn;
    private Animation _fadeOut;
    /**
     * Both flags are written only inside the UI-thread runnables, so they change when those
     * runnables run, not when the methods are called.
     */
    private boolean _panelVisible = false;
    private boolean _buttonVisible = false;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // No layout is set here. On API 23 and later it waits until every permission in the list
        // is granted, and a refusal closes the activity.
        setupPermissions();
    }

    private void setupPermissions() {
        List<String> permissionList = new ArrayList<>();
        //camera
        permissionList.add(Manifest.permission.CAMERA);
        //read-write
        permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        permissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE);

        _managePermissions = new ManagePermissions(this, permissionList, PERMISSION_REQUEST_CODE);

        // Runtime permissions are only requested if the SDK version is greater than 22.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // isPermissionsGranted returns 0 only when every permission is granted. With three
            // permissions and one denied, the sum is -1, so the request dialog is shown.
            if (isPermissionsGranted(permissionList) == 0) {
                initUI();
            } else {
                _managePermissions.requestPermissions();
            }
        } else {
            initUI();
        }
    }

    private void initUI() {

        // The show, hide and expand methods later look up views in this layout, so they depend on
        // this call having run.
        setContentView(R.layout.activity_rendering);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // From API 28, the window may be laid out past the screen bounds.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }

        hideSoftKeyboard();

        // Initialize the animations
        _fadeIn = new AlphaAnimation(0.0f, 1.0f);
        _fadeIn.setInterpolator(new AccelerateInterpolator());
        _fadeIn.setDuration(250);
        _fadeOut = new AlphaAnimation(1.0f, 0.0f);
        _fadeOut.setInterpolator(new AccelerateInterpolator());
        _fadeOut.setDuration(250);

        // inflate all possible modal view layouts
        registerModalViewLayouts();
    }

    private void hideSoftKeyboard() {
        // The check avoids a null window token when no view has focus.
        if (this.getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) this.getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * The layout is found by name at runtime and inflated without a parent, so createContentView
     * can attach it to the scroll area later. If this fails, _modalViewLayout stays null, and
     * createContentView then adds nothing.
     */
    private void registerModalViewLayouts() {
        try {
            LayoutInflater inflater = this.getLayoutInflater();
            int idLyt = getResources().getIdentifier("info_content_layout", "layout" , this.getPackageName());
            _modalViewLayout = (InfoContentLayout) inflater.inflate(idLyt, null);
            //set this activity as close info content listener
            _modalViewLayout.setCloseInfoContentListener(this);
        } catch(Exception e) {
            e.printStackTrace();
        }

    }

    // Check if permissions are granted and return a permission weight.
    // At the end, if all the permissions in the permissionList are
    // granted, we should receive 0.
    private int isPermissionsGranted(List<String> permissionList) {
        // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1. The sum is therefore 0 only when
        // all are granted and negative otherwise.
        int result = 0;
        for (String permission : permissionList) {
            result += ContextCompat.checkSelfPermission(this, permission);
        }
        return result;
    }

    // Handle the result of the user interaction with the permission dialog.
    // If the requestCode matches ours and all the permissions were granted,
    // we proceed with the app's normal flow. Otherwise, we close the activity.
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST_CODE) {
            if (_managePermissions.processPermissionsResult(requestCode, permissions, grantResults)) {
                initUI();
            } else {
                // A denied permission closes the activity because the UI was never built.
                finish();
            }
        }
    }

    /**
     * Closes at once, whatever the panel state is. The system back key goes through onBackPressed
     * instead.
     */
    public void onBackButtonClicked(View view) {
        finish();
    }

    /**
     * RenderingFragment calls this when content arrives, and it may call from a non-UI thread. The
     * panel stays closed until the button is pressed.
     */
    public void showModalView(Content contentToShow){
        createContentView(contentToShow);
        showButton();
    }

    private void createContentView(Content content){
        // Without an inflated layout there is nothing to fill.
        if (_modalViewLayout != null)
            _modalViewLayout.showContent(content);
        final ScrollView scrollLayout = findViewById(getResources().getIdentifier("scroll_layout", "id", getPackageName()));
        //change scroll layout on UI thread
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A view can have only one parent. Removing the old children first lets the same
                // _modalViewLayout be added again on each call.
                scrollLayout.removeAllViews();
                if(_modalViewLayout != null){
                    scrollLayout.addView(_modalViewLayout);
                }
            }
        });
    }

    private void showButton(){

        final RelativeLayout contentViewLayout = findViewById(getResources().getIdentifier("content_view_scroll", "id", this.getPackageName()));
        final Button discoverMoreButton = findViewById(getResources().getIdentifier("discover_more_button", "id", this.getPackageName()));
        // The listener is set on every call, and hideButton removes it again.
        discoverMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                expandModalView();
            }
        });

        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The visibility checks stop a fade from replaying on a view that is already in
                // the target state. The panel is closed, so new content appears behind the button
                // rather than already open.
                if (contentViewLayout.getVisibility() == View.VISIBLE) {
                    contentViewLayout.startAnimation(_fadeOut);
                    contentViewLayout.setVisibility(View.INVISIBLE);
                }
                if(discoverMoreButton.getVisibility() != View.VISIBLE){
                    discoverMoreButton.startAnimation(_fadeIn);
                    discoverMoreButton.setVisibility(View.VISIBLE);
                }
                //update modal view buton visible status
                _panelVisible = false;
                _buttonVisible = true;
            }
        });
    }


    private void hideButton(){
        final RelativeLayout contentViewLayout = findViewById(getResources().getIdentifier("content_view_scroll", "id", this.getPackageName()));
        final Button discoverMoreButton = findViewById(getResources().getIdentifier("discover_more_button", "id", this.getPackageName()));
        // With the listener removed, a click on the hidden button cannot reopen the panel.
        discoverMoreButton.setOnClickListener(null);

        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (contentViewLayout.getVisibility() == View.VISIBLE) {
                    contentViewLayout.startAnimation(_fadeOut);
                    contentViewLayout.setVisibility(View.INVISIBLE);
                }
                // This leaves the state with neither the panel nor the button shown, so the next
                // back press reaches super.onBackPressed.
                if(discoverMoreButton.getVisibility() == View.VISIBLE){
                    discoverMoreButton.startAnimation(_fadeOut);
                    discoverMoreButton.setVisibility(View.INVISIBLE);
                }
                //update modal view buton visible status
                _panelVisible = false;
                _buttonVisible = false;
            }
        });
    }

    private void closeModalView(){
        final RelativeLayout contentViewLayout = findViewById(getResources().getIdentifier("content_view_scroll", "id", this.getPackageName()));
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (contentViewLayout.getVisibility() == View.VISIBLE) {
                    contentViewLayout.startAnimation(_fadeOut);
                    contentViewLayout.setVisibility(View.INVISIBLE);
                }
                //update modal view panel visible status
                _panelVisible = false;
                // Only the panel is hidden. The button stays visible, so its listener can expand
                // the panel again.
                _buttonVisible = true;
            }
        });
    }

    private void expandModalView(){
        final RelativeLayout contentViewLayout = findViewById(getResources().getIdentifier("content_view_scroll", "id", this.getPackageName()));
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Reached only through the button's click listener set in showButton.
                if (contentViewLayout.getVisibility() != View.VISIBLE) {
                    contentViewLayout.startAnimation(_fadeIn);
                    contentViewLayout.setVisibility(View.VISIBLE);
                }
                //update modal view panel visible status
                _panelVisible = true;
                _buttonVisible = true;
            }
        });
    }

    @Override
    public void onCloseButtonClicked() {
        // The close button in the content layout returns to the button-only state, the same as one
        // back press.
        closeModalView();
    }

    @Override
    public void onBackPressed() {
        // Each press undoes one level. Panel open goes to button only, button only goes to nothing
        // shown, and nothing shown exits the activity.
        if (_panelVisible)
            closeModalView();
        else if (_buttonVisible)
            hideButton();
        else
            super.onBackPressed();
    }
    
}
