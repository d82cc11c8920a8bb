/*
 * Tests RenderingDataProvider and CloudRenderingService against a LocalHttpServer that answers set
 * paths with canned bodies and logs each request as a "METHOD path" line. The Recorder listener
 * counts callbacks by name, and its online flag is what the provider's connectivity check gets
 * back. The tests follow scene info from the cloud into the local cache and back out, requests
 * with empty ids, dropped transfer errors, and downloading and caching of media files.
 */
package com.bradavan.ar.rendering.data;

import android.content.Context;

import com.bradavan.ar.recognition.RecognitionManager;
import com.bradavan.ar.recognition.data.CloudRecognitionInfo;
import com.bradavan.ar.rendering.Recorder;
import com.bradavan.ar.rendering.data.models.MarkerScene;
import com.bradavan.ar.rendering.data.models.MediaElement;
import com.bradavan.testing.LocalHttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Date;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class RenderingDataProviderTest {
    /**
     * A successful result envelope whose data field is appended by each caller, which also closes
     * it with "}".
     */
    private static final String OK = "{\"result\":{\"success\":true,\"code\":200,\"message\":\"\"},\"data\":";
    private LocalHttpServer server;
    private Context context;
    private final Recorder listener = new Recorder();
    private RenderingDataProvider provider;

    @Before
    public void setUp() throws Exception {
        server = new LocalHttpServer();
        context = RuntimeEnvironment.getApplication();
        // Online by default, so the provider may use the server.
        listener.online = true;
        // Built directly, as RenderingManager does once the licence has passed.
        provider = new RenderingDataProvider(context, new CloudRecognitionInfo(server.url(""), "demo"),
                listener.as(IRenderingDataProviderListener.class), "device-1");
    }

    @After
    public void tearDown() {
        server.close();
    }

    private int count(String name) {
        int n = 0;
        // Only calls with arguments match, since each call is followed by a space.
        for (String call : listener.calls) if (call.startsWith(name + " ")) n++;
        return n;
    }

    private static String scenes(boolean cacheEnabled) {
        // One scene for "db_mk" with pattern 0, its scene JSON sent as a quoted string, and
        // cacheEnabled set by the caller.
        return OK + "[{\"markerId\":\"db_mk\",\"patternCode\":0,\"sceneId\":\"sc1\",\"sceneJSON\":"
                + JSONObject.quote("{\"id\":\"sc1\",\"engineVersion\":1,\"scriptContent\":\"s();\"}")
                + ",\"updateDate\":\"2024-05-02T10:00:00\",\"cacheEnabled\":" + cacheEnabled + ",\"language\":\"en\"}]}";
    }

    @Test
    public void sceneInfoComesFromTheCloudThenFromTheLocalCache() throws Exception {
        server.on("/ar/scenes/", scenes(true));
        provider.executeSceneInfoRequest("db_mk", -1, "");
        assertTrue(LocalHttpServer.await(() -> count("getSceneInfoCallback") == 1));
        assertFalse(provider.isGetSceneInfoRequestRunning());
        // Pattern -1 goes out as 0 and comes back as -1.
        assertTrue(server.requests.get(0).startsWith("GET /ar/scenes/?mfId=db_mk&pCode=0&user_language="));
        Object[] got = listener.first("getSceneInfoCallback");
        assertEquals(-1, got[1]);
        assertEquals("sc1", ((JSONObject) got[3]).getString("id"));
        assertEquals("sc1", new LocalRenderingService(context).getMarkerScenes("db_mk", -1, "").get(0).getSceneId());

        // Fresh in the cache: served at once, no request.
        provider.executeSceneInfoRequest("db_mk", -1, "");
        // A fresh cached scene is delivered at once without waiting, and no second request is
        // made.
        assertEquals(2, count("getSceneInfoCallback"));
        assertEquals(1, server.requests.size());

        // A scene without caching is obsolete: online it is fetched again, offline the cache serves.
        server.on("/ar/scenes/", scenes(false));
        // Overwrites the cached scene with one that has caching off, which makes it obsolete.
        new LocalRenderingService(context).saveMarkerScenes(Collections.singletonList(new MarkerScene("db_mk", -1, "sc1",
                "{\"id\":\"sc1\"}", new Date(), new Date(), false, "en")), "db_mk");
        provider.executeSceneInfoRequest("db_mk", -1, "");
        assertTrue(LocalHttpServer.await(() -> count("getSceneInfoCallback") == 3));
        assertEquals(2, server.requests.size());
        listener.online = false;
        provider.executeSceneInfoRequest("db_mk", -1, "");
        // Offline, the obsolete cache entry is delivered at once and no request is sent.
        assertEquals(4, count("getSceneInfoCallback"));
        assertEquals(2, server.requests.size());

        // A failed cloud answer ends the request without a callback.
        listener.online = true;
        // A result with success false ends the request: the running flag clears and no callback
        // follows.
        server.on("/ar/scenes/", "{\"result\":{\"success\":false,\"code\":404,\"message\":\"no marker\"}}");
        provider.executeSceneInfoRequest("db_other", 3, "");
        assertTrue(LocalHttpServer.await(() -> !provider.isGetSceneInfoRequestRunning()));
        assertTrue(server.requests.get(2).startsWith("GET /ar/scenes/?mfId=db_other&pCode=3&"));
        assertEquals(4, count("getSceneInfoCallback"));
    }

    @Test
    public void emptyIdsMadeAtRuntimeDropTheirFilters() throws Exception {
        // A separate empty String object, so the empty id is not the same object as the ""
        // literal.
        String none = new String();
        server.on("/ar/scenes/", scenes(true));
        provider.executeSceneInfoRequest("db_mk", -1, none);
        assertTrue(LocalHttpServer.await(() -> count("getSceneInfoCallback") == 1));
        // An empty scene id leaves the sceneId parameter out of the query.
        assertTrue(server.requests.get(0).startsWith("GET /ar/scenes/?mfId=db_mk&pCode=0&user_language="));
        // Cached now: served without a request, also when only the scene id is given.
        provider.executeSceneInfoRequest("db_mk", -1, none);
        assertEquals(2, count("getSceneInfoCallback"));
        // Looking up by scene id alone finds the cached scene, whatever marker and pattern are
        // given.
        assertEquals(1, new LocalRenderingService(context).getMarkerScenes(none, 3, "sc1").size());
        assertEquals(1, server.requests.size());

        provider.executeSceneInfoRequest(none, 3, "sc2");
        assertTrue(LocalHttpServer.await(() -> count("getSceneInfoCallback") == 3));
        // With no marker id, the query has only sceneId and language: no mfId or pCode.
        assertTrue(server.requests.get(1).startsWith("GET /ar/scenes/?sceneId=sc2&user_language="));
    }

    @Test
    public void transferErrorsWithoutACallbackAreDropped() {
        CloudRenderingService cloud = new CloudRenderingService(new CloudRecognitionInfo(server.url(""), "demo"), "device-1", context);
        // Both callbacks have a null listener; onError must return without throwing.
        cloud.new GetMarkerScenesCallback(null, "db_mk").onError(new Exception("offline"));
        cloud.new GetMediaElementCallback(null).onError(new Exception("offline"));
    }

    @Test
    public void mediaElementIsDownloadedOnceThenServedLocally() throws Exception {
        byte[] wav = Recorder.wav(100);
        // The metadata sends fileUrl to the server's own file path with hash h1.
        server.on("/ar/media/101", OK + "{\"id\":\"101\",\"fileUrl\":\"" + server.url("/files/a.wav") + "\",\"fileHash\":\"h1\"}}");
        server.on("/files/a.wav", 200, wav);
        File local = new File(MediaElement.getLocalFilePath(context, "101"));

        provider.executeGetMediaElement("101", "db_mk", null, false);
        assertTrue(LocalHttpServer.await(() -> count("getMediaElementCallback") == 1));
        // The file-ready call comes first, before getMediaElementCallback.
        assertEquals("mediaElementFileReady", listener.calls.get(0).split(" ")[0]);
        assertArrayEquals(wav, Files.readAllBytes(local.toPath()));
        assertEquals("h1", new LocalRenderingService(context).getMediaElement("101").getFileHash());

        // Known element and a fresh scene: local, no request.
        SceneInfo fresh = new SceneInfo();
        fresh.setCacheEnabled(true);
        fresh.setDownloadDate(new Date());
        provider.executeGetMediaElement("101", "db_mk", fresh, false);
        assertEquals(2, count("getMediaElementCallback"));
        // Two requests so far, the metadata and the file; a fresh scene serves the known element
        // locally.
        assertEquals(2, server.requests.size());

        // No scene info: metadata refreshed; same hash with the file on disk skips the download.
        provider.executeGetMediaElement("101", "db_mk", null, false);
        assertTrue(LocalHttpServer.await(() -> count("getMediaElementCallback") == 3));
        // Only the metadata request is added, because the hash is unchanged and the file exists.
        assertEquals(3, server.requests.size());

        // A changed hash downloads again; a failed download reports and leaves no file.
        server.on("/ar/media/101", OK + "{\"id\":\"101\",\"fileUrl\":\"" + server.url("/files/b.wav") + "\",\"fileHash\":\"h2\"}}");
        provider.executeGetMediaElement("101", "db_mk", null, false);
        assertTrue(LocalHttpServer.await(() -> count("downloadMediaElementFileError") == 1));
        // Index 3 holds the new metadata request and index 4 the download of b.wav, which the
        // server has no route for.
        assertEquals("GET /files/b.wav ", server.requests.get(4));
        // The failed download leaves no file, so the earlier file is gone too.
        assertFalse(local.exists());

        // Offline, a file already in media/ without a record still yields an element.
        listener.online = false;
        Files.write(new File(MediaElement.getLocalFilePath(context, "102")).toPath(), wav);
        provider.executeGetMediaElement("102", "db_mk", null, false);
        // The element sent to the last callback is the first argument of the last recorded call.
        MediaElement offline = (MediaElement) listener.args.get(listener.args.size() - 1)[0];
        assertEquals("102", offline.getMediaId());
        // Offline, a record is created for the file found on disk.
        assertNotNull(new LocalRenderingService(context).getMediaElement("102"));
    }
}
