/*
 * Tests CloudRecognitionService against a LocalHttpServer. It covers parsing a marker's JSON,
 * deciding success from the web API's result envelope, and the HTTP round trips for find, get and
 * sync. Each test instance gets its own server and a service pointed at it, and tearDown closes
 * the server. Service callbacks arrive asynchronously and append to responses, so tests wait on
 * its size through LocalHttpServer.await before checking the entry at that index.
 */
package com.bradavan.ar.recognition.data;

import com.bradavan.ar.recognition.data.models.CloudResponse;
import com.bradavan.ar.recognition.data.models.Marker;
import com.bradavan.ar.recognition.data.models.MarkerSyncRequestData;
import com.bradavan.ar.recognition.data.models.MarkerSyncResponse;
import com.bradavan.net.DownloadResponseInfo;
import com.bradavan.testing.LocalHttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class CloudRecognitionServiceTest {
    /** A published marker of a cloud database, as the web API sends it. */
    static String markerJson(String id, String publishedTo) {
        // publishedTo is always written as a quoted string, so passing "null" sends the text
        // "null", which the parser is expected to turn into a missing date. markerCustomData
        // carries escaped JSON that must come back unescaped, as {"t":1}.
        return "{\"markerId\":\"" + id + "\",\"markerDescriptor\":\"AAEC\",\"markerCustomData\":\"{\\\"t\\\":1}\","
                + "\"markerUpdateDate\":\"2024-05-01T10:20:30\",\"cacheEnabled\":true,\"publishedFrom\":\"2020-01-01T00:00:00\","
                + "\"publishedTo\":\"" + publishedTo + "\",\"arLogoEnabled\":true,"
                + "\"markerDatabase\":{\"id\":\"db1\",\"code\":\"posters\",\"customData\":\"dbc\",\"cloud\":true}}";
    }

    /**
     * Both success true and code 200 are present, the two conditions resultEnvelopeDecidesSuccess
     * shows a response needs.
     */
    static String envelope(String data) {
        return "{\"result\":{\"success\":true,\"code\":200,\"message\":\"ok\"},\"data\":" + data + "}";
    }

    /**
     * Field initializers run per test instance, so the server and service are new for every test.
     * The service is given the server's base URL, the database codes "a" and "b" and the device id
     * "dev1".
     */
    private final LocalHttpServer server = startServer();
    private final CloudRecognitionService service = new CloudRecognitionService(
            new CloudRecognitionInfo(server.url(""), new String[]{"a", "b"}), "dev1", RuntimeEnvironment.getApplication());
    private final List<CloudResponse> responses = new ArrayList<>();

    /**
     * Wraps the checked IOException so the server can be created in a field initializer.
     */
    static LocalHttpServer startServer() {
        try { return new LocalHttpServer(); } catch (IOException e) { throw new RuntimeException(e); }
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void markerJsonIsParsedWithItsDatabaseAndOptionalFields() throws Exception {
        // The string "null" for publishedTo yields no date, and the nested markerDatabase becomes
        // the marker's database.
        Marker m = service.getMarkerFromJSON(new JSONObject(markerJson("m1", "null")));
        assertEquals("m1", m.getMarkerId());
        assertEquals("AAEC", m.getMarkerDescriptor());
        assertEquals("{\"t\":1}", m.getCustomData());
        // "2024-05-01T10:20:30" has to equal the same wall-clock time parsed in the default time
        // zone.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2024-05-01 10:20:30"), m.getUpdateDate());
        assertNull(m.getPublishedTo());
        assertTrue(m.isArLogoEnabled() && m.isCacheEnabled() && !m.isGeolocalized());
        assertEquals("posters", m.getDatabase().getCode());
        assertTrue(m.getDatabase().getCloud());

        // arLogoEnabled, markerDatabase and isGeolocalized are optional: absent they give false
        // and null, and isGeolocalized is read when present.
        JSONObject bare = new JSONObject(markerJson("m2", "2099-01-01T00:00:00"));
        bare.remove("arLogoEnabled");
        bare.remove("markerDatabase");
        bare.put("isGeolocalized", true);
        Marker m2 = service.getMarkerFromJSON(bare);
        assertFalse(m2.isArLogoEnabled());
        assertNull(m2.getDatabase());
        assertTrue(m2.isGeolocalized());

        // cacheEnabled, unlike those, is required, so parsing the same object now throws.
        bare.remove("cacheEnabled");
        try {
            service.getMarkerFromJSON(bare);
            fail("a required key is missing");
        } catch (Exception expected) { }
    }

    @Test
    public void resultEnvelopeDecidesSuccess() throws Exception {
        // The data object of a successful response is the whole envelope, so the payload is read
        // again under its "data" key.
        CloudResponse ok = CloudRecognitionService.processWsApiResponse(new DownloadResponseInfo(null, envelope("[1]"), null));
        assertTrue(ok.isSuccess());
        assertEquals(1, ((JSONObject) ok.getDataObject()).getJSONArray("data").getInt(0));

        // Code 401 fails the response even though success is true, and the envelope's message
        // becomes the error.
        CloudResponse code = CloudRecognitionService.processWsApiResponse(new DownloadResponseInfo(null,
                "{\"result\":{\"success\":true,\"code\":401,\"message\":\"unauthorized\"}}", null));
        assertFalse(code.isSuccess());
        assertEquals("unauthorized", code.getErrorMessage());

        CloudResponse refused = CloudRecognitionService.processWsApiResponse(new DownloadResponseInfo(null,
                "{\"result\":{\"success\":false,\"code\":200,\"message\":\"no db\"}}", null));
        assertFalse(refused.isSuccess());
        assertEquals("no db", refused.getErrorMessage());

        // A transport failure carries its exception's message as the error, and no download info
        // at all yields no response.
        CloudResponse transport = CloudRecognitionService.processWsApiResponse(new DownloadResponseInfo(new IOException("down")));
        assertFalse(transport.isSuccess());
        assertEquals("down", transport.getErrorMessage());
        assertNull(CloudRecognitionService.processWsApiResponse(null));
    }

    @Test
    public void findGetAndSyncRoundTrip() throws Exception {
        // Find is sent as a POST whose form carries the descriptor, the device id and the database
        // codes joined by a comma, which URL-encoding turns into %2C.
        server.on("/ar/reco/markers/?find", envelope(markerJson("m1", "2099-01-01T00:00:00")));
        service.findMarker("DESC", responses::add);
        assertTrue(LocalHttpServer.await(() -> responses.size() == 1));
        assertEquals("m1", ((Marker) responses.get(0).getDataObject()).getMarkerId());
        String find = server.requests.get(0);
        assertTrue(find, find.startsWith("POST /ar/reco/markers/?find "));
        assertTrue(find, find.contains("descriptor=DESC") && find.contains("dbCode=a%2Cb") && find.contains("deviceId=dev1"));

        // no match: the callback gets no response at all
        server.on("/ar/reco/markers/?find", envelope("null"));
        service.findMarker("DESC", responses::add);
        assertTrue(LocalHttpServer.await(() -> responses.size() == 2));
        assertNull(responses.get(1));

        // getMarker with true asks the ?deviceCompleteInfo path; with false, below, it asks
        // ?deviceInfo.
        server.on("/ar/reco/markers/m1/?deviceCompleteInfo", envelope(markerJson("m1", "2099-01-01T00:00:00")));
        service.getMarker("m1", true, responses::add);
        assertTrue(LocalHttpServer.await(() -> responses.size() == 3));
        assertEquals("AAEC", ((Marker) responses.get(2).getDataObject()).getMarkerDescriptor());
        // a marker the server does not know fails the response
        server.on("/ar/reco/markers/m9/?deviceInfo", envelope("null"));
        service.getMarker("m9", false, responses::add);
        assertTrue(LocalHttpServer.await(() -> responses.size() == 4));
        assertFalse(responses.get(3).isSuccess());

        // Sync posts the local marker ids with the capacity, and each array of the answer maps to
        // one getter of MarkerSyncResponse; an empty toUpdate gives a zero-length array.
        server.on("/ar/reco/markers/?sync", envelope("{\"toDelete\":[\"old\"],\"toDownload\":[\"n1\",\"n2\"],\"toUpdate\":[]}"));
        HashMap<String, MarkerSyncRequestData> local = new HashMap<>();
        local.put("old", new MarkerSyncRequestData(new Date(0), new Date(0), false));
        service.getMarkersToSync(local, 40, responses::add);
        assertTrue(LocalHttpServer.await(() -> responses.size() == 5));
        MarkerSyncResponse sync = (MarkerSyncResponse) responses.get(4).getDataObject();
        assertArrayEquals(new String[]{"old"}, sync.getMarkersToDelete());
        assertArrayEquals(new String[]{"n1", "n2"}, sync.getMarkersToDownload());
        assertEquals(0, sync.getMarkersToUpdate().length);
        // Index 4 because each of the five calls above sent exactly one request, in order.
        String syncRequest = server.requests.get(4);
        assertTrue(syncRequest, syncRequest.contains("ids=old") && syncRequest.contains("maxCapacity=40"));
    }
}
