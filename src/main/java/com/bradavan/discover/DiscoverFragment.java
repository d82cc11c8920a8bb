/*
 * Recognition fragment that installs a DiscoverManager and remembers the last startRecognition
 * arguments so recognition can restart after a resume. startRecognition stores the options and
 * both listeners and sets _discoverEnabled. onResume restarts only when all of them are present
 * and otherwise clears the flag. onPause and onDestroy stop recognition. Model loading and
 * interest point queries pass straight to the manager, which must be a DiscoverManager for the
 * casts to succeed.
 */
package com.bradavan.discover;

import android.os.Bundle;

import com.bradavan.ar.recognition.IRecognitionListener;
import com.bradavan.ar.recognition.RecognitionFragment;
import com.bradavan.ar.recognition.RecognitionOptions;
import com.bradavan.ar.recognition.items.InterestPoint;

import java.util.ArrayList;

public class DiscoverFragment extends RecognitionFragment {

    boolean _discoverEnabled = false;
    IDiscoverListener _discoverListener = null;
    RecognitionOptions _recognitionOptions = null;
    IRecognitionListener _recognitionListener = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The manager is set before super.onCreate runs; an existing manager is kept, and the
        // activity's asset manager is fetched only if none is held.
        if(_recognitionManager == null) {
            if (asset_manager == null) {
                asset_manager = getActivity().getAssets();
            }
            _recognitionManager = new DiscoverManager(getActivity(), this, asset_manager);
        }
        super.onCreate(savedInstanceState);
    }

    public boolean LoadDiscoverModel(String discover_filename){
        return ((DiscoverManager) _recognitionManager).LoadDiscoverModel(discover_filename);
    }

    public ArrayList<InterestPoint> GetInterestPointList(){
        return ((DiscoverManager) _recognitionManager).GetInterestPointList();
    }

    @Override
    public void onResume() {
        super.onResume();
        if(_discoverEnabled && _discoverListener != null && _recognitionOptions != null && _recognitionListener != null){
            startRecognition(_recognitionOptions,_recognitionListener,_discoverListener);
        }else{
            _discoverEnabled = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        stopRecognition();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopRecognition();
    }

    /**
     * The manager is started first, and the arguments are then stored so onResume can repeat this
     * call with the same values.
     */
    public void startRecognition(RecognitionOptions recognitionOptions, IRecognitionListener recognitionCallback, IDiscoverListener discoverCallback){
        ((DiscoverManager) _recognitionManager).startRecognition(recognitionOptions, recognitionCallback, discoverCallback);
        _discoverEnabled = true;
        _discoverListener = discoverCallback;
        _recognitionOptions = recognitionOptions;
        _recognitionListener = recognitionCallback;
    }

    /**
     * Only the manager is stopped; the stored arguments and _discoverEnabled stay, so a later
     * onResume restarts recognition.
     */
    @Override
    public void stopRecognition(){
        ((DiscoverManager) _recognitionManager).stopRecognition();
    }

}
