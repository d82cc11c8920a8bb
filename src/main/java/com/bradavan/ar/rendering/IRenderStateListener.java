package com.bradavan.ar.rendering;

/**
 * Told by BradavanTextureView about the state of its rendering loop.
 */
public interface IRenderStateListener {

    /**
     * Called once per texture view, on the UI thread, after the first frame with the camera image
     * has been drawn.
     */
    void onCameraRenderReady();
}
