/*
 * STAND-IN for the native discover engine (libbradavan_ar), which can't be had here. By default it
 * answers as the bare natives do under Robolectric (no public id, position left untouched); a test
 * names the public id and camera position the engine would report for an interest point.
 */
package com.bradavan.discover;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.HashMap;
import java.util.Map;

@Implements(DiscoverNativeWrapper.class)
public class ShadowDiscoverNativeWrapper {
    public static final Map<Integer, String> publicIds = new HashMap<>();
    public static final Map<Integer, float[]> positions = new HashMap<>();

    @Implementation
    protected static String GetInterestPointPublicID(int index) {
        return publicIds.get(index);
    }

    @Implementation
    protected static void GetPositionOfInterestPoint(int index, float[] ret) {
        float[] pos = positions.get(index);
        if (pos != null) System.arraycopy(pos, 0, ret, 0, 2);
    }

    @Resetter
    public static void reset() {
        publicIds.clear();
        positions.clear();
        DiscoverNativeWrapper.interest_points = null;
    }
}
