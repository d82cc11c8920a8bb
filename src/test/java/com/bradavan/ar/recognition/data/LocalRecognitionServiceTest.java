/*
 * Tests LocalRecognitionService, the on-device store of markers, marker databases, deep models and
 * discover models. It also covers the files the store deletes under the app data path. The marker
 * and database helpers build rows with dates relative to now, and they are shared with
 * RecognitionDataProviderTest. markerFile creates an empty file where a marker's data would sit,
 * so tests can check which files the store removes along with its rows.
 */
package com.bradavan.ar.recognition.data;

import android.content.Context;

import com.bradavan.ar.recognition.RecognitionManager;
import com.bradavan.ar.recognition.data.models.DeepModel;
import com.bradavan.ar.recognition.data.models.DiscoverModel;
import com.bradavan.ar.recognition.data.models.Marker;
import com.bradavan.ar.recognition.data.models.MarkerDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LocalRecognitionServiceTest {
    /**
     * One day in milliseconds, 86,400,000.
     */
    static final long DAY = 24 * 3600 * 1000L;
    private final Context context = RuntimeEnvironment.getApplication();
    private final LocalRecognitionService store = new LocalRecognitionService(context);

    /**
     * Every marker gets custom data "custom " plus its id and the descriptor "AAEC", with the
     * other dates set one day, two days and zero days before now.
     */
    static Marker marker(String id, MarkerDatabase db, Date publishedTo, boolean geolocalized) {
        Date now = new Date();
        return new Marker(id, true, "AAEC", "custom " + id, new Date(now.getTime() - DAY), publishedTo, true,
                new Date(now.getTime() - 2 * DAY), now, db, geolocalized);
    }

    /**
     * The code is "code-" plus the id, which lets tests look a database up by code.
     */
    static MarkerDatabase database(String id, boolean cloud) {
        return new MarkerDatabase(id, "code-" + id, "db data", cloud, new Date(), new Date());
    }

    /**
     * Creates the parent folders and an empty file at markers/<id>.dat under the app data path.
     */
    private File markerFile(String id) throws Exception {
        File file = new File(RecognitionManager.getAppDataPath(context) + "markers/" + id + ".dat");
        file.getParentFile().mkdirs();
        file.createNewFile();
        return file;
    }

    @Test
    public void markerIsSavedWithItsDatabaseReadBackAndDeleted() throws Exception {
        Date to = new Date(System.currentTimeMillis() + DAY);
        store.saveMarker(marker("m1", database("db1", true), to, false), false);

        Marker read = store.getMarker("m1");
        assertEquals("custom m1", read.getCustomData());
        assertTrue(read.isArLogoEnabled() && read.isCacheEnabled() && !read.isGeolocalized());
        assertEquals(to, read.getPublishedTo());
        assertEquals("code-db1", read.getDatabase().getCode());
        assertTrue(read.getDatabase().getCloud());
        // With an empty id the database is found by its code; at the end of this test a null code
        // finds it by id.
        assertEquals("db1", store.getMarkerDatabase("", "code-db1").getId());

        // without replace the stored row stays; with replace it is overwritten
        Marker changed = marker("m1", database("db1", true), to, true);
        changed.setCustomData("new");
        store.saveMarker(changed, false);
        assertEquals("custom m1", store.getMarker("m1").getCustomData());
        store.saveMarker(changed, true);
        assertEquals("new", store.getMarker("m1").getCustomData());
        assertEquals(Arrays.asList("m1"), store.getLocalMarkers());
        assertTrue(store.getMarkersSyncRequestData().get("m1").isGeolocalized());

        // a marker without database is not stored; an id with a quote is
        store.saveMarker(marker("m2", null, to, false), false);
        assertNull(store.getMarker("m2"));
        // An id containing an apostrophe must be stored and read back like any other.
        store.saveMarker(marker("it's", database("db1", true), to, false), false);
        assertEquals("custom it's", store.getMarker("it's").getCustomData());

        File file = markerFile("it's");
        // Deleting removes the rows and the marker's .dat file.
        store.deleteMarkers(context, new String[]{"m1", "it's"}, false);
        assertNull(store.getMarker("m1"));
        assertNull(store.getMarker("it's"));
        assertFalse(file.exists());
        assertEquals(0, store.getLocalMarkersCount());
        // The database row outlives its markers until it is deleted by its own id.
        store.deleteMarkerDatabase("db1");
        assertNull(store.getMarkerDatabase("db1", null));
    }

    @Test
    public void cacheEvictionDropsOnlyTheOldestCloudMarkers() throws Exception {
        Date to = new Date(System.currentTimeMillis() + DAY);
        store.saveMarker(marker("local", database("dbL", false), to, false), false);
        // The 5 ms pauses give the four cloud markers distinct save times, oldest c1 to newest c4.
        for (String id : new String[]{"c1", "c2", "c3", "c4"}) {
            store.saveMarker(marker(id, database("dbC", true), to, false), false);
            Thread.sleep(5);
        }
        // After this read c1 is the most recently accessed, leaving c2 then c3 as the oldest.
        store.getMarker("c1"); // refreshes its last access
        File c2 = markerFile("c2");

        // Traced: of the cloud markers, c2 and c3 are dropped with c2's file. c1 survives through
        // its fresh access and c4 as the newest and the id passed in. The marker of the local
        // database is never a candidate.
        store.deleteOldestMarkers(2, "c4", false, context);

        assertEquals(new HashSet<>(Arrays.asList("local", "c1", "c4")), new HashSet<>(store.getLocalMarkers()));
        assertFalse(c2.exists());
        // Only cloud markers appear in the sync request data, so c1 and c4 give two entries and
        // "local" none.
        assertEquals(2, store.getMarkersSyncRequestData().size());
    }

    @Test
    public void obsoleteDataDropsExpiredRowsAndOrphanFiles() throws Exception {
        store.saveMarker(marker("live", database("db1", true), new Date(System.currentTimeMillis() + 2 * DAY), false), false);
        store.saveMarker(marker("expired", database("db1", true), new Date(System.currentTimeMillis() - 3 * DAY), false), false);
        File live = markerFile("live"), expired = markerFile("expired"), orphan = markerFile("orphan");

        // "expired" ended three days ago and loses its row and file; "orphan" has a file but no
        // row and is deleted; "live" ends in two days and keeps both.
        LocalRecognitionService.deleteObsoleteLocalData(context, true, false);

        assertEquals(Arrays.asList("live"), store.getLocalMarkers());
        assertTrue(live.exists());
        assertFalse(expired.exists());
        assertFalse(orphan.exists());
    }

    @Test
    public void deepModelIsSavedReadAndDeletedWithItsFile() throws Exception {
        // The model is read back by its name "cats". Its height is 224 and width 160, and the
        // class list is stored as JSON text.
        DeepModel model = new DeepModel(5, "cats", "h1", "h2", new Date(), new Date(), "http://x/cats", true, 224, 160, 3, 1, "[\"cat\",\"dog\"]");
        store.saveDeepModel(model, false);

        DeepModel read = store.getDeepModel("cats");
        assertEquals(5, read.getId());
        assertEquals("h2", read.getServerHash());
        assertTrue(read.getQuantized());
        assertEquals(224, read.getHeight());
        assertEquals(160, read.getWidth());
        assertEquals(Arrays.asList("cat", "dog"), read.getListClass());
        // a class name of two words stays one class, from the cloud's list and from the store
        model.setListClass("[\"tabby cat\", \"dog\"]");
        store.saveDeepModel(model, true);
        assertEquals(Arrays.asList("tabby cat", "dog"), store.getDeepModel("cats").getListClass());

        // A model's file is deepModels/<name>.tflite under the app data path, and deleteModel
        // removes it with the row.
        File file = new File(RecognitionManager.getAppDataPath(context) + "deepModels/cats.tflite");
        file.getParentFile().mkdirs();
        file.createNewFile();
        store.deleteModel(context, "cats");
        assertNull(store.getDeepModel("cats"));
        assertFalse(file.exists());
    }

    @Test
    public void discoverModelIsSavedWithItsKeypointsAndDeleted() {
        // Each keypoint number maps to a marker id, and those mappings are saved and read back
        // with the model.
        DiscoverModel model = new DiscoverModel(9, "u-9", 4, "l", "s", true, 2, "", "{\"a\":1}");
        model.addMarkerToKeypoint(1, "m1");
        model.addMarkerToKeypoint(2, "m2");
        store.saveDiscoverModel(model, false);

        DiscoverModel read = store.getDiscoverModel("u-9");
        assertEquals(9, read.getId());
        assertEquals(4, read.getContentId());
        assertTrue(read.getSynced());
        assertEquals("{\"a\":1}", read.getContentData());
        assertEquals("m2", read.getMarkerFromKeypoint(2));
        // The same model is found by its numeric id as well as by its "u-9" identifier.
        assertEquals("m1", store.getDiscoverModelInt(9).getMarkerFromKeypoint(1));
        assertEquals(Arrays.asList(9), store.getLocalDiscoverModels());

        // Deletion takes both the numeric id and the "u-9" identifier.
        store.deleteDiscoverModel(context, 9, "u-9");
        assertNull(store.getDiscoverModel("u-9"));
        // the keypoints went with the model: a new model under the same id starts without them
        store.saveDiscoverModel(new DiscoverModel(9, "u-9", 4, "l", "s", false, 2, "", "{}"), false);
        assertTrue(store.getDiscoverModel("u-9").getMarkerKeyPoints().isEmpty());
    }
}
