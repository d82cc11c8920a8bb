/*
 * Drives the CloudService plugin through a Robolectric-built Cordova host and checks the encoded
 * callback results and, for signing, the exact string handed to the native signer.
 */
package com.bradavan.requestauthentication;

import android.provider.Settings;

import com.bradavan.ar.recognition.ShadowARNativeWrapper;
import com.bradavan.testing.CordovaHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import static org.junit.Assert.assertEquals;

/** CloudService's actions as a page calls them, through the host's PluginManager. */
@RunWith(RobolectricTestRunner.class)
public class CloudServiceTest {

    @Test
    public void getDeviceIdAnswersTheAndroidIdOrItsError() throws Exception {
        CordovaHost host = new CordovaHost();
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        host.exec("CloudService", "getDeviceId", "[]");
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "");
        host.exec("CloudService", "getDeviceId", "[]");
        // Results come in call order: "S01" is success with status OK and a string payload, "F09"
        // a failure with Cordova's ERROR status (9), both for callback id cb.
        assertEquals(Arrays.asList("S01 cb sa1b2c3", "F09 cb sdeviceId not found"), host.results());
    }

    @Test
    public void createSignatureSignsMethodBodyDateAndPathThenAnswersTheLicenceError() throws Exception {
        // signed is static, so it is cleared to keep entries from other tests out of the
        // exact-list check below.
        ShadowARNativeWrapper.signed.clear();
        CordovaHost host = new CordovaHost();
        // args[0] holds the request and the timestamp
        host.exec("CloudService", "createSignature",
                "[[{\"method\":\"POST\",\"url\":\"https://api.example:8443/v1/sign?x=1\",\"data\":{\"a\":1}},\"1700000000000\"]]");
        host.exec("CloudService", "createSignature", "[[{\"method\":\"GET\",\"url\":\"http://api.example/p\"},1700000000000]]");

        assertEquals(Collections.nCopies(2, "F09 cb serror creating signature"), host.results());
        String date = new Date(1700000000000L).toString();
        // Each signed string is method|body|Date.toString() of the millis|path with query: scheme,
        // host and port are dropped, missing data gives an empty body, and the timestamp works as
        // string or number.
        assertEquals(Arrays.asList("POST|{\"a\":1}|" + date + "|/v1/sign?x=1", "GET||" + date + "|/p"), ShadowARNativeWrapper.signed);
    }
}
