/*
 * Static bridge to the native bradavan_ar library for interest point discovery. It keeps one
 * process-wide list of interest points: InterestPointFound adds a point once per internal id, and
 * InterestPointLost removes every entry with that id. Each of these notifies the registered
 * discover listener. UpdateInterestPointPositions fills each listed point's position from native
 * code.
 */
package com.bradavan.discover;

import com.bradavan.ar.recognition.items.InterestPoint;

import java.util.ArrayList;
import java.util.ListIterator;

public class DiscoverNativeWrapper {

    static {
        // Loaded before bradavan_ar, which relies on the shared C++ runtime.
        System.loadLibrary("c++_shared");
        System.loadLibrary("bradavan_ar");
    }
    public static native boolean LoadDiscoverModel(String fileName);
    public static native void GetPositionOfInterestPoint(int index, float[] ret);
    public static native int[] GetActiveInterestPoints();
    public static native void SetDelayRestartDiscoverAfterMarkerLost(int miliseconds);
    public static native String GetInterestPointPublicID(int index);
    public static native void SetDiscoverPoiIsMarker(String marker, String poi_id);

    /**
     * Shared by all callers; the last SetDiscoverListener call wins, and null turns notifications
     * off.
     */
    private static IDiscoverListener _discoverListener = null;

    public static void SetDiscoverListener(IDiscoverListener discoverListener) {
        _discoverListener = discoverListener;
    }

    /**
     * Created lazily by InterestPointFound or UpdateInterestPointPositions.
     */
    public static ArrayList<InterestPoint> interest_points = null;

    public static void InterestPointFound(int id){

        if(interest_points==null) interest_points = new ArrayList<InterestPoint>();

        // New points start at position (-1, -1) until UpdateInterestPointPositions runs. The
        // public id is fetched even when the id turns out to be already listed.
        InterestPoint ip = new InterestPoint(-1f,-1f, id);
        ip.setPublicID(DiscoverNativeWrapper.GetInterestPointPublicID(id));
        boolean found = false;
        ListIterator<InterestPoint> it = interest_points.listIterator();
        while (it.hasNext()){
            if(it.next().getInternalID() == id){
                found = true;
            }
        }
        if(!found){
            interest_points.add(ip);
        }
        // The listener is notified for ids already listed too.
        if(_discoverListener != null){
            _discoverListener.InterestPointFound(id);
        }
    }

    public static void InterestPointLost(int id){
        ListIterator<InterestPoint> it = interest_points.listIterator();
        while (it.hasNext()){
            if(it.next().getInternalID() == id){
                // Removal goes through the iterator so the list can change during the loop, and
                // every entry with the id is removed.
                it.remove();
            }
        }
        if(_discoverListener != null){
            _discoverListener.InterestPointLost(id);
        }
    }

    public static void UpdateInterestPointPositions(){

        if(interest_points==null) interest_points = new ArrayList<InterestPoint>();

        for (InterestPoint ip : interest_points){
            // A fresh two-element array for each point receives its two coordinates from native
            // code.
            float[] pos = new float[2];
            DiscoverNativeWrapper.GetPositionOfInterestPoint(ip.getInternalID(),pos);
            ip.setPos(pos[0],pos[1]);
        }
    }

}
