/*
 * STAND-IN for the native recognition engine (libbradavan_ar), which can't be had here. Only the
 * request signer is answered: without a licence the engine signs nothing, so it answers an empty
 * signature, and it records what it was asked to sign so tests can read it. Licence calls are not
 * shadowed (InitRecognition stays 0, CheckLicense stays false).
 */
package com.bradavan.ar.recognition;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.List;

@Implements(ARNativeWrapper.class)
public class ShadowARNativeWrapper {
    /** Each CreateServerSignature call's four arguments, joined by "|". */
    public static final List<String> signed = new ArrayList<>();

    @Implementation
    protected static String CreateServerSignature(String a, String b, String c, String d) {
        signed.add(a + "|" + b + "|" + c + "|" + d);
        return "";
    }

    @Resetter
    public static void reset() {
        signed.clear();
    }
}
