/*
 * Tests RecognitionDataProvider, which answers marker requests from the local store and falls back
 * to the cloud service on a LocalHttpServer. The listener records every get and find answer in got
 * and reports connectivity from the online flag. The test's own LocalRecognitionService uses the
 * same application context, so it sees and seeds the rows the provider reads and writes. Cloud
 * answers are asynchronous and awaited; local answers are checked right after the call.
 */
package com.bradavan.ar.recognition.data;

import android.content.Context;

import com.bradavan.ar.recognition.INetworkInfoProvider;
import com.bradavan.ar.recognition.data.models.Marker;
import com.bradavan.testing.LocalHttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static com.bradavan.ar.recognition.data.CloudRecognitionServiceTest.envelope;
import static com.bradavan.ar.recognition.data.CloudRecognitionServiceTest.markerJson;
import static com.bradavan.ar.recognition.data.LocalRecognitionServiceTest.DAY;
import static com.bradavan.ar.recognition.data.LocalRecognitionServiceTest.database;
import static com.bradavan.ar.recognition.data.LocalRecognitionServiceTest.marker;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RecognitionDataProviderTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final LocalHttpServer server = CloudRecognitionServiceTest.startServer();
    private final LocalRecognitionService store = new LocalRecognitionService(context);
    /**
     * Read by the listener's isConnectionAvailable; set to false to test the offline path.
     */
    private boolean online = true;
    private final List<Marker> got = new ArrayList<>();
    private final List<String> events = new ArrayList<>();

    /**
     * Get and find answers both land in got, so its order is the order in which answers arrive.
     */
    private final IRecognitionDataProviderListener listener = new IRecognitionDataProviderListener() {
        @Override public boolean isConnectionAvailable(Context c) { return online; }
        @Override public void getMarkerCallback(Marker marker) { got.add(marker); }
        @Override public void findMarkerCallback(Marker marker) { got.add(marker); }
        @Override public void findSimilarMarkerCallback(String[] markers) { }
        @Override public void getCameraParamCallback(double[] cameraParam, int camIndex) { }
    };
    /**
     * Built with the single database code "posters", which cloud-fetched markers then carry as
     * their database code.
     */
    private final RecognitionDataProvider provider = new RecognitionDataProvider(context,
            new CloudRecognitionInfo(server.url(""), "posters"), listener, "dev1");

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void freshLocalCopyIsGivenWithoutAskingTheCloud() {
        // a marker of a local database never needs a sync
        store.saveMarker(marker("m1", database("db1", false), null, false), false);
        // Checked without waiting, since a fresh local copy is answered during the call itself.
        provider.executeGetMarker("m1", true);
        assertEquals(1, got.size());
        assertEquals("custom m1", got.get(0).getCustomData());

        // asked again: one answer per request, also by the id of the marker just given
        provider.executeGetMarker("m1", true);
        assertEquals(2, got.size());
        // Asking by the id of the marker just given gets its own answer, one per request.
        provider.executeGetMarker(got.get(1).getMarkerId(), true);
        assertEquals(3, got.size());

        // offline, an unknown marker is answered with null
        online = false;
        // With the connection reported as down and no local row, the provider answers null, and
        // across the whole test no request reaches the server.
        provider.executeGetMarker("m2", true);
        assertEquals(4, got.size());
        assertNull(got.get(3));
        assertTrue(server.requests.isEmpty());
    }

    @Test
    public void missingMarkerIsFetchedFromTheCloudAndStored() {
        // Absent locally, the marker is fetched through ?deviceCompleteInfo because the second
        // argument is true, then saved in the store.
        server.on("/ar/reco/markers/m1/?deviceCompleteInfo", envelope(markerJson("m1", "2099-01-01T00:00:00")));
        provider.executeGetMarker("m1", true);
        assertTrue(LocalHttpServer.await(() -> got.size() == 1));
        assertEquals("{\"t\":1}", got.get(0).getCustomData());
        Marker stored = store.getMarker("m1");
        assertEquals("{\"t\":1}", stored.getCustomData());
        assertEquals("posters", stored.getDatabase().getCode());
    }

    @Test
    public void findWithNoMatchGivesNullAndTheNextFindIsSent() {
        server.on("/ar/reco/markers/?find", envelope("null"));
        // A find with no match answers null and does not block later finds; the match found next
        // is also saved locally.
        provider.executeFindMarkerRequest(new StringBuilder("NOMATCH"));
        assertTrue(LocalHttpServer.await(() -> got.size() == 1));
        assertNull(got.get(0));

        server.on("/ar/reco/markers/?find", envelope(markerJson("m1", "2099-01-01T00:00:00")));
        provider.executeFindMarkerRequest(new StringBuilder("DESC"));
        assertTrue(LocalHttpServer.await(() -> got.size() == 2));
        assertEquals("m1", got.get(1).getMarkerId());
        assertEquals("{\"t\":1}", store.getMarker("m1").getCustomData());
    }

    @Test
    public void staleMarkerThatIsNoLongerPublishedIsDeleted() {
        // geolocalized markers always ask the cloud
        store.saveMarker(marker("m1", database("db1", true), new Date(System.currentTimeMillis() + DAY), true), false);
        // The cloud copy's publishedTo lies in the past, so the answer is null and the local row
        // is deleted.
        server.on("/ar/reco/markers/m1/?deviceInfo", envelope(markerJson("m1", "2021-01-01T00:00:00")));
        provider.executeGetMarker("m1", false);
        assertTrue(LocalHttpServer.await(() -> got.size() == 1));
        assertNull(got.get(0));
        assertNull(store.getMarker("m1"));

        // a failed request gives the local copy as it was
        store.saveMarker(marker("m2", database("db1", true), new Date(System.currentTimeMillis() + DAY), true), false);
        // No route is set for m2, so its ?deviceInfo request fails and the unchanged local copy is
        // answered.
        provider.executeGetMarker("m2", false);
        assertTrue(LocalHttpServer.await(() -> got.size() == 2));
        assertEquals("custom m2", got.get(1).getCustomData());
    }

    @Test
    public void localSyncDeletesAndDownloadsWhatTheCloudSays() {
        Date to = new Date(System.currentTimeMillis() + DAY);
        store.saveMarker(marker("old", database("db1", true), to, false), false);
        server.on("/ar/reco/markers/?sync", envelope("{\"toDelete\":[\"old\"],\"toDownload\":[\"m2\"],\"toUpdate\":[]}"));
        server.on("/ar/reco/markers/m2/?deviceCompleteInfo", envelope(markerJson("m2", "2099-01-01T00:00:00")));

        // The sync deletes "old", downloads m2 with one progress event at 0.0, then completes with
        // success and a null message.
        provider.executeSyncLocalMarkers(false, new IMarkerProgressListener() {
            @Override public void onComplete(boolean success, String message) { events.add("complete " + success + " " + message); }
            @Override public void onProgressError(String message, Ref<Boolean> cancel) { events.add("error " + message); }
            @Override public void onProgressChange(double progress, com.bradavan.ar.recognition.data.models.Marker marker) {
                events.add("progress " + progress + " " + marker.getMarkerId());
            }
        });
        assertTrue(LocalHttpServer.await(() -> events.size() == 2));
        assertEquals("[progress 0.0 m2, complete true null]", events.toString());
        assertNull(store.getMarker("old"));
        assertEquals("{\"t\":1}", store.getMarker("m2").getCustomData());
    }

    @Test
    public void placeSyncWithoutCallbackLetsTheNextSyncRun() throws Exception {
        // behind the licence: the flag executeSyncMarkers sets, then the step its check guards
        ReflectionHelpers.setField(provider, "_executeSyncMarkersRunning", true);
        Constructor<?> step = Class.forName(RecognitionDataProvider.class.getName() + "$SyncMarkers").getDeclaredConstructor(
                RecognitionDataProvider.class, boolean.class, ISyncMarkersCallback.class, INetworkInfoProvider.class);
        step.setAccessible(true);
        server.on("/api/markers", envelope("[{\"crsId\":\"m2\",\"updateDate\":\"2024-05-01T10:20:30\",\"id\":1}]"));
        server.on("/ar/reco/markers/m2/?deviceCompleteInfo", envelope(markerJson("m2", "2099-01-01T00:00:00")));
        provider.getCloudRecognitionService().getMarkerUpdateInfo((IDownloadCallback) step.newInstance(provider, false, null, null));
        assertTrue(LocalHttpServer.await(() -> store.getMarker("m2") != null));

        // the next sync is not dropped: it reaches the licence check, which refuses here
        provider.executeSyncMarkers(false, new ISyncMarkersCallback() {
            @Override public void onSyncMarkersSuccess() { events.add("success"); }
            @Override public void onSyncMarkersError(String description) { events.add("error " + description); }
            @Override public void onSyncMarkerDownloadError(String markerId, String description) { }
            @Override public void onSyncMarkersProgress(float progress) { }
        }, c -> true);
        // The error arrives during the call and names the licence check, so the flag the step saw
        // was cleared despite its null callback.
        assertEquals("[error SyncLocalMarkers: licence not valid!]", events.toString());
    }
}
