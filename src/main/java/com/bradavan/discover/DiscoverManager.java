/*
 * Recognition manager that adds interest point discovery. The constructor runs the base setup,
 * then registers the native found and lost callbacks. startRecognition installs the discover
 * listener on DiscoverNativeWrapper before starting base recognition.
 */
package com.bradavan.discover;

import android.app.Fragment;
import android.content.Context;
import android.content.res.AssetManager;

import com.bradavan.ar.recognition.ARNativeWrapper;
import com.bradavan.ar.recognition.IRecognitionListener;
import com.bradavan.ar.recognition.RecognitionManager;
import com.bradavan.ar.recognition.RecognitionOptions;
import com.bradavan.ar.recognition.items.InterestPoint;

import java.util.ArrayList;

public class DiscoverManager extends RecognitionManager {

    IDiscoverListener _discoverListener = null;

    public DiscoverManager(Context c, Fragment parentFragment, AssetManager amngr, boolean load_markers) {
        super(c, parentFragment, amngr, load_markers);
        //native callbacks
        ARNativeWrapper.SetInterestPointFoundCallback();
        ARNativeWrapper.SetInterestPointLostCallback();
    }

    /**
     * Defaults load_markers to true.
     */
    public DiscoverManager(Context c, Fragment parentFragment, AssetManager amngr) {
        this(c,parentFragment,amngr,true);
    }

    public boolean LoadDiscoverModel(String discover_filename){
        return DiscoverNativeWrapper.LoadDiscoverModel(discover_filename);
    }

    /**
     * The listener is stored both on the wrapper's static field and on this manager before
     * recognition starts.
     */
    public void startRecognition(RecognitionOptions ro, final IRecognitionListener recognitionCallback, final IDiscoverListener discoverCallback){

        DiscoverNativeWrapper.SetDiscoverListener(discoverCallback);
        _discoverListener = discoverCallback;
        startRecognition(ro,recognitionCallback);
        
    }

    /**
     * Positions are refreshed from native code first. The returned list is the wrapper's static
     * list itself, so later found or lost events change it.
     */
    public ArrayList<InterestPoint> GetInterestPointList(){
        DiscoverNativeWrapper.UpdateInterestPointPositions();
        return DiscoverNativeWrapper.interest_points;
    }
}
