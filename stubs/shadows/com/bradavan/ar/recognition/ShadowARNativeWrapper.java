/*
 * STAND-IN for the native recognition engine (libbradavan_ar), which can't be had here. Only two
 * calls are answered: the tracking query (by default no marker is tracked, as the bare native's
 * false; a test names the internal id the engine would be tracking) and the request signer (without
 * a licence the engine signs nothing, so it answers an empty signature, and it records what it was
 * asked to sign). Licence calls are not shadowed (InitRecognition stays 0, CheckLicense stays false).
 */
package com.bradavan.ar.recognition;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.List;

@Implements(ARNativeWrapper.class)
public class ShadowARNativeWrapper {
    /** Internal id of the marker the engine tracks; null when none is. */
    public static Integer trackedInternalId = null;
    /** Each CreateServerSignature call's four arguments, joined by "|". */
    public static final List<String> signed = new ArrayList<>();

    @Implementation
    protected static boolean IsTrackingMarkerInternalID(int markerInternalId) {
        return trackedInternalId != null && trackedInternalId == markerInternalId;
    }

    @Implementation
    protected static String CreateServerSignature(String a, String b, String c, String d) {
        signed.add(a + "|" + b + "|" + c + "|" + d);
        return "";
    }

    @Resetter
    public static void reset() {
        trackedInternalId = null;
        signed.clear();
    }
}
