/*
 * Stand-in for the native geo engine (libbradavan_ar) under Robolectric. It answers as the
 * unshadowed natives do (nothing, 0, false), except that IsLookingDown answers lookingDown, which a
 * test may set, and it writes each call the Java side makes into calls, one line each:
 * "Name arg1 arg2 ...".
 */
package com.bradavan.ar.geo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@Implements(GeoNativeWrapper.class)
public class ShadowGeoNativeWrapper {

    public static final List<String> calls = new ArrayList<>();
    public static boolean lookingDown = false;

    @Resetter
    public static void reset() {
        calls.clear();
        lookingDown = false;
    }

    private static void record(String name, Object... args) {
        StringBuilder line = new StringBuilder(name);
        for (Object arg : args) {
            line.append(' ').append(arg instanceof float[] ? Arrays.toString((float[]) arg) : arg);
        }
        calls.add(line.toString());
    }

    @Implementation
    protected static void StartGeolocation() {
        record("StartGeolocation");
    }

    @Implementation
    protected static double UpdateUserPosition(String id, double latitude, double longitude, double altitude) {
        record("UpdateUserPosition", id, latitude, longitude, altitude);
        return 0;
    }

    @Implementation
    protected static void SetAcceleromenter(float x, float y, float z) {
        record("SetAcceleromenter", x, y, z);
    }

    @Implementation
    protected static void SetMagnetic(float x, float y, float z) {
        record("SetMagnetic", x, y, z);
    }

    @Implementation
    protected static void SetGyro(float x, float y, float z) {
        record("SetGyro", x, y, z);
    }

    @Implementation
    protected static void AddAugmentedMarker(String id, double latitude, double longitude, double altitude) {
        record("AddAugmentedMarker", id, latitude, longitude, altitude);
    }

    @Implementation
    protected static void DeleteAugmentedMarker(String id) {
        record("DeleteAugmentedMarker", id);
    }

    @Implementation
    protected static boolean IsLookingDown() {
        return lookingDown;
    }

    @Implementation
    protected static void UpdateUserOrientation(String viewpointid, float[] rotationmatrix) {
        record("UpdateUserOrientation", viewpointid, rotationmatrix);
    }

    @Implementation
    protected static void ComputeOrientation(long timestamp) {
        record("ComputeOrientation", timestamp);
    }

    @Implementation
    protected static void UpdateProjectionCamera(int width, int height, int nearplane, int farplane, int focallength) {
        record("UpdateProjectionCamera", width, height, nearplane, farplane, focallength);
    }
}
