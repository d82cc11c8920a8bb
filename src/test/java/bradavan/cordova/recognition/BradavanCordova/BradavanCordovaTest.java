/*
 * Runs each BradavanCordova action through a CordovaHost as a page would, with host.exec taking
 * the plugin name, action and a JSON array of arguments. host.results returns the answers sent to
 * the page since the previous call, as strings such as "S01 cb smarker-9", so each assertion sees
 * only the answers of the steps just before it. Actions that open DiscoverPlusMarkerActivity are
 * checked through the intent the host activity started for a result. They are answered by handing
 * a result back to the host.
 */
package bradavan.cordova.recognition.BradavanCordova;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.bradavan.ar.recognition.RecognitionOptions;
import com.bradavan.testing.CordovaHost;

import org.apache.cordova.CallbackContext;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Each BradavanCordova action as a page calls it, through the host's PluginManager. */
@RunWith(RobolectricTestRunner.class)
public class BradavanCordovaTest {
    /**
     * Made fresh for each test, so plugin state and queued answers do not carry over.
     */
    private CordovaHost host;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before the host is built.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        host = new CordovaHost();
    }

    /**
     * Takes the next activity the host started for a result and checks it is
     * DiscoverPlusMarkerActivity with the given request code and flags of exactly
     * FLAG_ACTIVITY_CLEAR_TOP. Taking it means a second call sees only a later start.
     */
    private ShadowActivity.IntentForResult started(int requestCode) {
        ShadowActivity.IntentForResult started = shadowOf(host.activity).getNextStartedActivityForResult();
        assertEquals(DiscoverPlusMarkerActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(requestCode, started.requestCode);
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, started.intent.getFlags());
        return started;
    }

    @Test
    public void startRecognitionOpensTheActivityAndItsOkResultAnswersTheCallback() {
        // The first two arguments reappear as api_url and cms_content_page_url; the three flags
        // show up among the extras checked below.
        host.exec("BradavanCordova", "startRecognition", "[\"http://127.0.0.1:8080\",\"#/c/\",true,false,true]");

        // Recognition is started with request code 725; discover uses 270.
        ShadowActivity.IntentForResult started = started(725);
        Bundle extras = started.intent.getExtras();
        assertEquals("http://127.0.0.1:8080", extras.getString("api_url"));
        assertEquals("#/c/", extras.getString("cms_content_page_url"));
        assertEquals(RecognitionOptions.RecognitionStorage.GLOBAL, extras.getSerializable("recognition_storage"));
        // The default of true makes the check fail when the extra is missing, instead of passing
        // on a default false.
        assertEquals(false, extras.getBoolean("enable_floating", true));
        assertEquals(true, extras.getBoolean("enable_floating_scenes_with_video_only"));
        // Nothing is answered while the recognition activity is open.
        assertEquals(Collections.emptyList(), host.results());

        // An OK result with a "result" extra answers the callback with that string.
        shadowOf(host.activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("result", "marker-9"));
        assertEquals(Collections.singletonList("S01 cb smarker-9"), host.results());

        // a recognition that ends without a result answers null
        host.exec("BradavanCordova", "startRecognition", "[\"http://127.0.0.1:8080\",\"#/c/\",true,false,true]");
        // A cancel with no data answers null.
        shadowOf(host.activity).receiveResult(started(725).intent, Activity.RESULT_CANCELED, null);
        assertEquals(Collections.singletonList("S01 cb N"), host.results());
    }

    @Test
    public void startDiscoverOpensTheActivityWhichEndsAtTheLicenceAndAnswersNull() {
        host.exec("BradavanCordova", "startDiscover", "[\"http://127.0.0.1:8080\",\"model-42\",\"#/m/\",\"#/k/\",\"#00FF00\"]");

        ShadowActivity.IntentForResult started = started(270);
        Bundle extras = started.intent.getExtras();
        assertEquals("http://127.0.0.1:8080", extras.getString("api_url"));
        assertEquals("model-42", extras.getString("model_id"));
        assertEquals("#/m/", extras.getString("cms_content_page_url"));
        assertEquals("#/k/", extras.getString("cms_keypoint_page_url"));
        assertEquals("#00FF00", extras.getString("circleColor"));
        assertEquals(RecognitionOptions.RecognitionStorage.DISCOVERMARKERSWITCHER, extras.getSerializable("recognition_storage"));

        // the activity builds its layout and fragment, then the licence refusal finishes it
        Activity child = Robolectric.buildActivity(DiscoverPlusMarkerActivity.class, started.intent).setup().get();
        assertNotNull(child.findViewById(com.bradavan.cms.R.id.close_floating_scene_button));
        assertNotNull(child.getFragmentManager().findFragmentById(com.bradavan.cms.R.id.discorenderfragment));
        assertTrue(child.isFinishing());
        // The child's own code and data are what the host receives, and the plugin answers null.
        shadowOf(host.activity).receiveResult(started.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        assertEquals(Collections.singletonList("S01 cb N"), host.results());

        // closeModalView from a host that is no DiscoverPlusMarkerActivity does nothing
        host.exec("BradavanCordova", "closeModalView", "[]");
        assertEquals(Collections.emptyList(), host.results());
    }

    @Test
    public void downloadsAnswerTheLicenceError() {
        // Each download fails at the licence, and the three errors come back in exec order; the
        // third has a different message.
        host.exec("BradavanCordova", "downloadMarkers", "[\"http://127.0.0.1:8080\",7]");
        host.exec("BradavanCordova", "downloadDiscoverModels", "[\"http://127.0.0.1:8080\"]");
        host.exec("BradavanCordova", "downloadDiscoverModel", "[\"http://127.0.0.1:8080\",\"model-42\",true]");
        assertEquals(Arrays.asList(
                "F09 cb sonSyncMarkersError SyncLocalMarkers: licence not valid!",
                "F09 cb sonSyncDiscoverModelError SyncLocalMarkers: licence not valid!",
                "F09 cb sonSyncDiscoverModelError SyncLocalMarkers: Invalid license!"), host.results());
    }

    @Test
    public void behindTheLicenceSyncStepsReachTheLatestCallback() throws Exception {
        // The instance registered under that name in the host's PluginManager.
        BradavanCordova plugin = (BradavanCordova) host.webView.getPluginManager().getPlugin("BradavanCordova");
        liveCallback(plugin);
        plugin.onSyncDiscoverModelProgress(25f);
        plugin.onSyncMarkersProgress(50f);
        // Success answers 100 and ends the callback, so a fresh one is set before the error.
        plugin.onSyncMarkersSuccess();
        liveCallback(plugin);
        // the data provider passes the id first, then the message
        plugin.onSyncMarkerDownloadError("m7", "timeout");
        assertEquals(Arrays.asList("S11 cb n25.0", "S11 cb n50.0", "S01 cb n100",
                "F09 cb sonSyncMarkerDownloadError m7 timeout"), host.results());
    }

    /** The callback as execute leaves it for a sync, whose licence check would otherwise end it. */
    private void liveCallback(BradavanCordova plugin) throws Exception {
        // The plugin keeps its callback in the private _callbackContext field. This one has id
        // "cb" on the host's web view, so its answers show up in host.results like those of exec.
        Field callback = BradavanCordova.class.getDeclaredField("_callbackContext");
        callback.setAccessible(true);
        callback.set(plugin, new CallbackContext("cb", host.webView));
    }
}
