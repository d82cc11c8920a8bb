/*
 * STAND-IN for the native recognition engine (libbradavan_ar), which can't be had here. Only the
 * tracking query is answered: by default no marker is tracked (as the bare native's false); a test
 * names the internal id the engine would be tracking. Licence calls are not shadowed
 * (InitRecognition stays 0, CheckLicense stays false).
 */
package com.bradavan.ar.recognition;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(ARNativeWrapper.class)
public class ShadowARNativeWrapper {
    /** Internal id of the marker the engine tracks; null when none is. */
    public static Integer trackedInternalId = null;

    @Implementation
    protected static boolean IsTrackingMarkerInternalID(int markerInternalId) {
        return trackedInternalId != null && trackedInternalId == markerInternalId;
    }

    @Resetter
    public static void reset() {
        trackedInternalId = null;
    }
}
