/*
 * STAND-IN for the native discover engine (libbradavan_ar), which can't be had here; not the real
 * engine. Under Robolectric the engine's natives answer nothing; this shadow answers two of them
 * from what a test put in its maps, and like the bare natives (position 0,0, no public id) for
 * anything else. It never touches the licence check.
 */
package com.bradavan.discover;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.HashMap;
import java.util.Map;

@Implements(DiscoverNativeWrapper.class)
public class ShadowDiscoverNativeWrapper {
    /** On-screen position of an interest point, by its internal id. */
    public static final Map<Integer, float[]> positions = new HashMap<>();
    /** Public id of an interest point, by its internal id. */
    public static final Map<Integer, String> publicIds = new HashMap<>();

    @Implementation
    protected static void GetPositionOfInterestPoint(int index, float[] ret) {
        float[] position = positions.get(index);
        if (position != null) {
            ret[0] = position[0];
            ret[1] = position[1];
        }
    }

    @Implementation
    protected static String GetInterestPointPublicID(int index) {
        return publicIds.get(index);
    }

    @Resetter
    public static void reset() {
        positions.clear();
        publicIds.clear();
        DiscoverNativeWrapper.interest_points = null;
    }
}
