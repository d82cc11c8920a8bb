/*
 * Static gateway to the native bradavan_ar library for geolocation-based AR. Java passes in the
 * user's position, raw accelerometer, magnetic and gyro readings, augmented markers keyed by id,
 * and orientation and camera projection settings. The static block loads the native libraries when
 * the class is first used, so they are loaded before any native method can run. One Java-side
 * value, MaxDistance, is kept here with a getter and setter.
 */
package com.bradavan.ar.geo;

public class GeoNativeWrapper {

    /**
     * Public and mutable. The default is 150000. No code here passes it to a native call.
     */
    public static double MaxDistance = 150000;

    public static double GetMaxDistance() {
        return MaxDistance;
    }

    public static void SetMaxDistance(double dist) {
        MaxDistance = dist;
    }

    static {
        // The shared C++ runtime is loaded before bradavan_ar, which links against it; reversing
        // the order can make the second load fail.
        System.loadLibrary("c++_shared");
        System.loadLibrary("bradavan_ar");
    }
    public native static void StartGeolocation();
    /**
     * Takes the user's id and coordinates. The double it returns comes from the native side.
     */
    public native static double UpdateUserPosition(String id, double latitude, double longitude, double altitude);
    public native static void SetAcceleromenter(float x, float y, float z);
    public native static void SetMagnetic(float x, float y, float z);
    public native static void SetGyro(float x, float y, float z);
    public native static void AddAugmentedMarker(String id, double latitude, double longitude, double altitude);
    public native static void DeleteAugmentedMarker(String id);
    public native static boolean IsLookingDown();
    public native static void UpdateUserOrientation(String viewpointid, float[] rotationmatrix);
    /**
     * The orientation is computed natively from the sensor values already passed in through the
     * Set methods.
     */
    public native static void ComputeOrientation(long timestamp);
    public native static void UpdateProjectionCamera(int width, int height, int nearplane,
                                                     int farplane, int focallength);
}
