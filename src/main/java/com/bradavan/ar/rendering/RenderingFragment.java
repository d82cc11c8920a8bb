/*
 * Adds an on-screen rendering surface to the recognition fragment. onCreate installs a
 * RenderingManager as the recognition manager before the superclass runs, then copies asset
 * folders to the device. Each onResume creates a new texture view and adds it to the fragment's
 * view; onPause stops native audio and video, then removes the view and drops it. Touches go to
 * both the manager and the view, and the image-processing calls reach the view only while one
 * exists.
 */
package com.bradavan.ar.rendering;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.bradavan.ar.recognition.Commons;
import com.bradavan.ar.recognition.RecognitionFragment;

public class RenderingFragment extends RecognitionFragment implements IRenderStateListener {
  protected BradavanTextureView _textureView;
  @Override
  public void onCameraRenderReady() {

  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    asset_manager = getActivity().getAssets();
    // Assigned before super.onCreate runs, so anything the superclass does with
    // _recognitionManager during onCreate sees the rendering manager.
    _recognitionManager = new RenderingManager(getActivity(), this, asset_manager);
    super.onCreate(savedInstanceState);
    Commons.copyFolderRecursivelyFromAssets("assets", getActivity());
    Commons.copyFolderFromAssets("media", getActivity());
    Commons.copyFolderRecursivelyFromAssets("files", getActivity());
  }

  @Override
  public void onResume() {
    super.onResume();
    _textureView = new BradavanTextureView(getActivity(), this);
    ((ViewGroup)this.getView()).addView(_textureView);
  }

  @Override
  public void onPause() {
    RenderingNativeWrapper.StopAllAudioVideos2();
    super.onPause();
    ((ViewGroup) this.getView()).removeView(_textureView);
    _textureView.setVisibility(View.INVISIBLE);
  	// Nulling the view makes the null checks in onTouch, onConfigurationChanged and the
  	// image-processing methods skip it while paused.
  	_textureView = null;
  }

  @Override
  public void onDetach() {
    RenderingNativeWrapper.StopAllAudioVideos2();
    super.onDetach();
  }

  @Override
  public boolean onTouch(View v, MotionEvent event) {
    boolean processed = false;
    if (_recognitionManager != null)
      processed = _recognitionManager.onTouch(v, event);
    if (_textureView != null)
      processed = _textureView.onTouch(v, event) || processed;
    return processed;
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    if (_textureView != null)
      _textureView.onConfigurationChanged(newConfig);
  }

  /**
   * Relies on onCreate having installed a RenderingManager.
   */
  public void SetFreeRAM(long value) {
    ((RenderingManager) _recognitionManager).setFreeRAM(value);
  }

  public void StartImageProcessing() {
    if (_textureView != null)
      _textureView.StartImageProcessing();
  }

  public void StopImageProcessing() {
    if (_textureView != null)
      _textureView.StopImageProcessing();
  }

  public BradavanTextureView getRenderingView() {
    // Returns null between onPause and the next onResume.
    return _textureView;
  }

}
