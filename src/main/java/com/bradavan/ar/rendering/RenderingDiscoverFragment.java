package com.bradavan.ar.rendering;

import android.os.Bundle;

import com.bradavan.ar.recognition.ARNativeWrapper;
import com.bradavan.ar.recognition.IRecognitionListener;
import com.bradavan.ar.recognition.RecognitionOptions;
import com.bradavan.discover.DiscoverNativeWrapper;
import com.bradavan.discover.IDiscoverListener;

/**
 * Rendering fragment that also discovers: the RenderingManager installed by RenderingFragment
 * drives recognition and rendering (renderer events go to the recognition listener, which must be
 * an IRenderingListener), while the engine's interest point events go to the IDiscoverListener,
 * as DiscoverManager wires them.
 * The request is kept and started again on resume, like DiscoverFragment does. Subclasses may
 * block the shorter startRecognition overloads, so the restart does not go through them.
 */
public class RenderingDiscoverFragment extends RenderingFragment {

    protected RecognitionOptions _recognitionOptions = null;
    protected IRecognitionListener _recognitionListener = null;
    protected IDiscoverListener _discoverListener = null;
    boolean _discoverEnabled = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //native callbacks for interest points
        ARNativeWrapper.SetInterestPointFoundCallback();
        ARNativeWrapper.SetInterestPointLostCallback();
    }

    public boolean LoadDiscoverModel(String discover_filename) {
        return DiscoverNativeWrapper.LoadDiscoverModel(discover_filename);
    }

    /**
     * Starts recognition and rendering with the renderer's events sent to recognitionCallback
     * (an IRenderingListener) and interest point events to discoverCallback.
     */
    public void startRecognition(RecognitionOptions recognitionOptions, IRecognitionListener recognitionCallback, IDiscoverListener discoverCallback) {
        _recognitionOptions = recognitionOptions;
        _recognitionListener = recognitionCallback;
        _discoverListener = discoverCallback;
        _discoverEnabled = true;
        startDiscoverRecognition();
    }

    private void startDiscoverRecognition() {
        // The listener is set before recognition starts, so events raised right at start reach it.
        DiscoverNativeWrapper.SetDiscoverListener(_discoverListener);
        _recognitionManager.startRecognition(_recognitionOptions, _recognitionListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        // onPause disabled recognition; it is enabled again before the stored request restarts.
        if (_discoverEnabled && _recognitionOptions != null && _recognitionListener != null && _discoverListener != null) {
            _recognitionManager.EnableRecognition();
            startDiscoverRecognition();
        }
    }

    /**
     * The static discover listener is cleared so the engine no longer reaches this fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        DiscoverNativeWrapper.SetDiscoverListener(null);
    }
}
