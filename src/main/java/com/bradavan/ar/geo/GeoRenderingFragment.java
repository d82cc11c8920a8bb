/*
 * Geolocation fragment that draws through a BradavanTextureView. onCreate installs a
 * RenderingManager as _recognitionManager and copies asset folders to the device. Each onResume
 * creates a new texture view and adds it to the fragment's root view, and each onPause removes it
 * and drops it. Touch, configuration and image-processing calls are passed to whichever of the
 * manager and the texture view currently exist.
 */
package com.bradavan.ar.geo;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.bradavan.ar.recognition.Commons;
import com.bradavan.ar.rendering.IRenderStateListener;
import com.bradavan.ar.rendering.BradavanTextureView;
import com.bradavan.ar.rendering.RenderingManager;
import com.bradavan.ar.rendering.RenderingNativeWrapper;

public class GeoRenderingFragment extends GeoFragment implements IRenderStateListener {

    protected BradavanTextureView _textureView;

    public GeoRenderingFragment() {
    }

    @Override
    public void onCameraRenderReady() {
        //nothing really do to in this configuration
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // asset_manager must be set first because the RenderingManager constructor on the next
        // lines takes it.
        asset_manager = getActivity().getAssets();
        // Setting this renderer fragment as the rendering state listener
        _recognitionManager = new RenderingManager(getActivity(),this,asset_manager);
        // Runs after _recognitionManager is assigned, so GeoFragment's onCreate already sees the
        // rendering manager.
        super.onCreate(savedInstanceState);
        Commons.copyFolderRecursivelyFromAssets("assets", getActivity() );
        Commons.copyFolderFromAssets("media", getActivity() );
        Commons.copyFolderRecursivelyFromAssets("files", getActivity() );
    }


    @Override
    public void onResume()
    {
        // A fresh view is needed on every resume because onPause nulls the previous one. getView()
        // must be a ViewGroup, or the cast fails.
        _textureView = new BradavanTextureView(getActivity(), this);
        ((ViewGroup)getView()).addView(_textureView);
        super.onResume();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Both handlers are always called, even when the first one consumes the event. The event
        // counts as consumed if either one returns true.
        boolean managerConsumed = false, textureViewConsumed = false;
        if(_recognitionManager!=null)
            managerConsumed = _recognitionManager.onTouch(v,event);
        if(_textureView!=null)
            textureViewConsumed = _textureView.onTouch(v,event);
        return managerConsumed || textureViewConsumed;
    }

    @Override
    public void onPause()
	{
        super.onPause();
        ((ViewGroup)getView()).removeView(_textureView);
        _textureView.setVisibility(View.INVISIBLE);
        // Until the next onResume, onTouch, onConfigurationChanged and the image-processing
        // methods skip the texture view.
        _textureView = null;
        RenderingNativeWrapper.StopAllAudioVideos2();
	}

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        if(_textureView!=null)
            _textureView.onConfigurationChanged(newConfig);
    }

    /**
     * The cast holds only while _recognitionManager is the RenderingManager assigned in onCreate.
     */
    public void SetFreeRAM(long memory) {
        ((RenderingManager)_recognitionManager).setFreeRAM(memory);
    }

    public void StartImageProcessing () {
        if(_textureView!=null)
            _textureView.StartImageProcessing();
    }

    public void StopImageProcessing () {
        if(_textureView!=null)
            _textureView.StopImageProcessing();
    }
}
