/*
 * Tests the static ARNativeWrapper entry points as the engine calls them, checking that they reach
 * the RecognitionManager registered with SetRecognitionManager and its listener. setUp builds a
 * bare activity and a manager, which finishes the activity when its licence is refused; it then
 * swaps in a listener that logs each callback as a string and keeps the found markers, and
 * registers the manager. tearDown removes the registration so the static link does not carry into
 * the next test. Tests set manager fields such as _dataProvider, _currentRecognitionOptions and
 * the static NativeWrapperInitialized directly, to pick which branch a callback takes.
 */
package com.bradavan.ar.recognition;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;

import com.bradavan.ar.recognition.data.LocalRecognitionService;
import com.bradavan.ar.recognition.data.RecognitionDataProvider;
import com.bradavan.ar.recognition.data.models.MarkerDatabase;
import com.bradavan.ar.recognition.items.Marker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The engine's calls into Java (ARNativeWrapper), reaching a manager made behind the refused licence. */
@RunWith(RobolectricTestRunner.class)
public class ARNativeWrapperCallbacksTest {
    private final List<String> events = new ArrayList<>();
    private final List<Marker> found = new ArrayList<>();
    private Activity activity;
    private RecognitionManager manager;

    private final IRecognitionListener listener = new IRecognitionListener() {
        // Answering false means a local miss under GLOBAL storage reports internetConnectionNeeded
        // rather than a cloud search.
        @Override public boolean isConnectionAvailable(Context c) { return false; }
        @Override public void markerFound(Marker m) { found.add(m); events.add("found " + m.getId() + " " + m.getCustomData()); }
        @Override public void markerEngineToUpdate(String markerId) { events.add("update " + markerId); }
        @Override public void markerTrackingLost(String markerId) { events.add("lost " + markerId); }
        @Override public void markerNotFound() { events.add("not found"); }
        @Override public void cloudMarkerNotFound() { events.add("cloud not found"); }
        @Override public void executingCloudSearch() { events.add("cloud search"); }
        @Override public void internetConnectionNeeded() { events.add("internet needed"); }
        @Override public void ARLogoFound(String markerId, int patternCode, byte[] deepCode) { events.add("logo " + markerId + " " + patternCode); }
    };

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The listener is set after construction, so nothing the constructor does reaches the log.
        manager = new RecognitionManager(activity, null, activity.getAssets());
        assertTrue("the licence is refused", activity.isFinishing());
        manager._recognitionListener = listener;
        ARNativeWrapper.SetRecognitionManager(manager);
    }

    @After
    public void tearDown() {
        ARNativeWrapper.SetRecognitionManager(null);
    }

    @Test
    public void markerFoundLogoAndLostReachTheManagerAndListener() {
        // Stores local marker mf1 with the custom data "shop". The provider built next is expected
        // to read it from this store when the marker is first found.
        new LocalRecognitionService(activity).saveMarker(new com.bradavan.ar.recognition.data.models.Marker("mf1", true, "",
                "shop", null, null, false, new Date(), new Date(), new MarkerDatabase("db", "posters", "", false, new Date(), new Date()), false), false);
        manager._dataProvider = new RecognitionDataProvider(activity, null, manager, "dev");

        // first sighting: the marker's data comes from the store before the listener hears of it
        ARNativeWrapper.LocalMarkerFound(11, "mf1");
        // A second LocalMarkerFound for mf1 hands the listener the same Marker object again rather
        // than a new one.
        Marker marker = ARNativeWrapper.CurrentMarker();
        assertEquals("[found mf1 shop]", events.toString());
        assertSame(marker, found.get(0));
        assertTrue(manager._markerIds.contains("mf1"));
        ARNativeWrapper.LocalMarkerFound(11, "mf1");
        assertSame(marker, found.get(1));

        // Only the call naming the current marker (11, mf1) sets its pattern code. The calls with
        // -1 or an unknown id leave it at 42, but they still add their codes to _logoIds and reach
        // the listener.
        ARNativeWrapper.ARLogoFound(11, "mf1", 42, new byte[]{1});
        assertEquals(42, marker.getPatternCode());
        ARNativeWrapper.ARLogoFound(-1, "mf1", 7, null);
        ARNativeWrapper.ARLogoFound(12, "unknown", 8, null);
        assertEquals(42, marker.getPatternCode());
        assertEquals(new HashSet<>(Arrays.asList(42, 7, 8)), manager._logoIds);

        // Losing tracking resets the pattern code to -1, clears CurrentMarker, and empties both id
        // sets.
        ARNativeWrapper.MarkerTrackingLost(11, "mf1");
        assertEquals(-1, marker.getPatternCode());
        assertNull(ARNativeWrapper.CurrentMarker());
        assertTrue(manager._markerIds.isEmpty() && manager._logoIds.isEmpty());
        assertEquals("[found mf1 shop, found mf1 shop, logo mf1 42, logo mf1 7, logo unknown 8, lost mf1]", events.toString());
    }

    @Test
    public void notFoundUpdateAndDeepDetectionCallbacks() {
        // Under LOCAL storage the miss produces no event at all. Under GLOBAL storage, with no
        // connection, it produces "internet needed".
        manager._currentRecognitionOptions = new RecognitionOptions(RecognitionOptions.RecognitionStorage.LOCAL,
                RecognitionOptions.RecognitionMode.CONTINUOUS_SCAN, null);
        ARNativeWrapper.LocalMarkerNotFound();
        manager._currentRecognitionOptions = new RecognitionOptions(RecognitionOptions.RecognitionStorage.GLOBAL,
                RecognitionOptions.RecognitionMode.CONTINUOUS_SCAN, null);
        ARNativeWrapper.LocalMarkerNotFound();
        ARNativeWrapper.MarkerEngineToUpdate(3, "mu");
        // The deep-detection callbacks go to this separate listener, not to the recognition
        // listener.
        manager.SetDeepDetectionListener(new IDeepDetectionListener() {
            @Override public void OnDeepDetection(int id) { events.add("deep " + id); }
            @Override public void OnDeepDetectionLost(int id) { events.add("deep lost " + id); }
        });
        ARNativeWrapper.OnDeepDetection(5);
        ARNativeWrapper.OnDeepDetectionLost(5);
        assertEquals("[internet needed, update mu, deep 5, deep lost 5]", events.toString());
    }

    @Test
    public void aManagerMadeLaterTakesOverTheCallbacks() {
        // With the flag set, the new manager registers itself with the wrapper, so the logo goes
        // to second and the first manager's set stays empty. The finally block restores the flag
        // because it is static.
        RecognitionManager.NativeWrapperInitialized = true; // as after a first start past the licence
        try {
            RecognitionManager second = new RecognitionManager(activity, null, activity.getAssets());
            ARNativeWrapper.ARLogoFound(-1, "mf1", 9, null);
            assertEquals(new HashSet<>(Arrays.asList(9)), second._logoIds);
            assertTrue(manager._logoIds.isEmpty());
        } finally {
            RecognitionManager.NativeWrapperInitialized = false;
        }
    }

    @Test
    public void geolocationParamsRestartOnlyRunningUpdates() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowLocationManager location = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
        // While geolocation is stopped, changing the parameters requests nothing. Once it has
        // started, new parameters re-request GPS updates with the new 2000 ms interval, and
        // StopGeolocation removes every listener.
        manager.SetGeolocationParams(1000, 5);
        assertTrue("stopped: no updates requested", location.getLocationUpdateListeners().isEmpty());
        manager.StartGeolocation();
        manager.SetGeolocationParams(2000, 5);
        assertEquals(2000, location.getLegacyLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());
        manager.StopGeolocation();
        assertTrue(location.getLocationUpdateListeners().isEmpty());
    }
}
