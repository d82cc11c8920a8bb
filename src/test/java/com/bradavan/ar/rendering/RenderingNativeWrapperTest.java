/*
 * Robolectric tests that call RenderingNativeWrapper's static entry points and read their effects
 * from what ShadowRenderingNativeWrapper records (statuses, frames, scenes) and from a Recorder
 * acting as the rendering listener. setUp builds a RenderingManager and injects its listener and
 * options by reflection. It also empties the wrapper's static maps and resets its state, because
 * statics outlive each test, and tearDown closes any players and clears ARNativeWrapper's marker
 * bookkeeping. The helpers loadScene, track and frame stand in for the cache, the tracking engine
 * and the render loop. Two tests drive AudioPlayback and ExoPlayback directly.
 */
package com.bradavan.ar.rendering;

import android.app.Activity;
import android.os.Looper;

import com.bradavan.ar.recognition.ARNativeWrapper;
import com.bradavan.ar.recognition.RecognitionManager;
import com.bradavan.ar.recognition.RecognitionOptions;
import com.bradavan.ar.recognition.ShadowARNativeWrapper;
import com.bradavan.ar.recognition.data.CloudRecognitionInfo;
import com.bradavan.ar.rendering.audio.Audio;
import com.bradavan.ar.rendering.audio.AudioPlayback;
import com.bradavan.ar.rendering.audio.ExoPlayback;
import com.bradavan.ar.rendering.data.LocalRenderingService;
import com.bradavan.ar.rendering.data.models.MediaElement;
import com.bradavan.ar.rendering.data.models.MarkerScene;
import com.bradavan.ar.rendering.video.TexturePlayback.MEDIA_STATE;
import com.bradavan.ar.rendering.video.Video;
import com.bradavan.testing.LocalHttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RenderingNativeWrapperTest {
    private Activity activity;
    private RenderingManager manager;
    private final Recorder listener = new Recorder();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Behind the licence: the manager is built (InitRecognition refuses), then gets what
        // startRecognition would have set.
        manager = new RenderingManager(activity, null, activity.getAssets());
        // The field is declared on RecognitionManager, so that class is passed as owner while the
        // target is the RenderingManager.
        Recorder.set(RecognitionManager.class, manager, "_recognitionListener", listener.as(IRenderingListener.class));
        // Local storage with a cloud address nothing answers on, so scene data can only come from
        // the local cache.
        Recorder.set(RecognitionManager.class, manager, "_currentRecognitionOptions", new RecognitionOptions(
                RecognitionOptions.RecognitionStorage.LOCAL, RecognitionOptions.RecognitionMode.CONTINUOUS_SCAN,
                new CloudRecognitionInfo("http://127.0.0.1:9", "demo")));
        // These static maps live as long as the JVM, so entries from an earlier test would
        // otherwise still be there; a null target reads the static field.
        for (String map : new String[]{"VideoAssets", "AudioAssets", "VideoLoopingParameters", "VideoRestartOnDetectionParameters",
                "VideoPlayOnlyOnceParameters", "AudioLoopingParameters", "AudioRestartOnDetectionParameters",
                "AudioPlayOnlyOnceParameters", "scene_elements_number", "marker_scene"})
            ((HashMap<?, ?>) Recorder.get(RenderingNativeWrapper.class, null, map)).clear();
        Recorder.set(RenderingNativeWrapper.class, null, "rendering_state", 0);
        // Reset because the floating test checks which key the renderer stores here.
        RenderingNativeWrapper.latest_active_marker = "";
        RenderingNativeWrapper.EnableFloatingVideo(false, false);
    }

    @After
    public void tearDown() {
        // Releases every player a test left in the maps before the next setUp clears them.
        for (Video v : RenderingNativeWrapper.VideoAssets.values()) v.close();
        for (Audio a : RenderingNativeWrapper.AudioAssets.values()) a.close();
        // Clears the tracked marker so that no test sees one tracked by another.
        Recorder.set(ARNativeWrapper.class, null, "lastMarker", null);
        ((HashMap<?, ?>) Recorder.get(ARNativeWrapper.class, null, "activeMarkers")).clear();
    }

    private static void idle() {
        // Runs every task already queued on the paused main looper, without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the UI thread without moving the clock until the condition holds (at most 5 s). */
    private static boolean poll(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // 500 rounds of 10 ms give at most 5 s of real time; the final check is returned so the
        // caller can assert it.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        return condition.getAsBoolean();
    }

    private static int status(String id) {
        byte[] b = ShadowRenderingNativeWrapper.statuses.get(id);
        // The status is the first little-endian int of the id's record, e.g. {4,0,0,0} reads as 4;
        // -100 means the id has no record yet.
        return b == null ? -100 : ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).getInt(0);
    }

    /** Caches a scene for the marker as the cloud would have stored it, and has the manager load it. */
    private void loadScene(String markerId, int patternCode, String sceneId) {
        // cacheEnabled true and both dates set to now make the entry fresh, so GetSceneInfo serves
        // it from the cache.
        new LocalRenderingService(activity).saveMarkerScenes(Collections.singletonList(new MarkerScene(markerId, patternCode, sceneId,
                "{\"id\":\"" + sceneId + "\",\"engineVersion\":1,\"scriptContent\":\"scene();\"}", new Date(), new Date(), true, "en")), markerId);
        manager.GetSceneInfo(markerId, patternCode);
    }

    /** The engine tracks this marker (the native found callback's bookkeeping, then the tracking answer). */
    private static void track(String markerId, int internalId, boolean tracked) {
        ((HashMap<Integer, com.bradavan.ar.recognition.items.Marker>) Recorder.get(ARNativeWrapper.class, null, "activeMarkers"))
                .put(internalId, new com.bradavan.ar.recognition.items.Marker(markerId, internalId, null, null, 2f, 1f));
        // Mirrors what the found callback leaves: the Marker under its internal id plus the last
        // marker's id and internal id.
        Recorder.set(ARNativeWrapper.class, null, "lastMarker", markerId);
        Recorder.set(ARNativeWrapper.class, null, "lastMarker_internalid", internalId);
        // Only this answer decides whether the marker counts as tracked; null leaves the
        // bookkeeping but reports nothing tracked.
        ShadowARNativeWrapper.trackedInternalId = tracked ? internalId : null;
    }

    private static String frame() {
        RenderingNativeWrapper.RenderFrameW();
        // Returns only the record of this frame, read as a flag and a marker key joined by "|",
        // e.g. "true|db_mk_-1".
        return ShadowRenderingNativeWrapper.frames.get(ShadowRenderingNativeWrapper.frames.size() - 1);
    }

    @SuppressWarnings("unchecked")
    @Test
    public void mediaObjectsLoadTheLocalFileTakeStoredPropertiesAndReportStatus() throws Exception {
        // Both files last 20 s, so playback cannot end while the clock stands still.
        Recorder.media(activity, "m-vid", 20000);
        Recorder.media(activity, "m-aud", 20000);
        loadScene("db_mk", -1, "sc1");

        // Set before the objects exist: stored, then applied when they appear. Only "true" enables.
        RenderingNativeWrapper.SetVideoLoop("v1", "true");
        RenderingNativeWrapper.SetVideoRestartOnDetection("v1", "true");
        // "yes" is not "true", so play-once stays off for the video, as asserted further on.
        RenderingNativeWrapper.SetVideoPlayOnlyOnce("v1", "yes");
        RenderingNativeWrapper.SetAudioProperty("a1", "loop", "true");
        // The upper-case name does not change the stored loop value: the assertion below still
        // finds "true".
        RenderingNativeWrapper.SetAudioProperty("a1", "LOOP", "false");
        RenderingNativeWrapper.SetAudioProperty("a1", "restartondetection", "false");
        RenderingNativeWrapper.SetAudioProperty("a1", "onlyonce", "true");
        // Lets any work the setters posted to the UI thread run before the maps are read.
        idle();
        assertEquals("true", RenderingNativeWrapper.VideoLoopingParameters.get("v1"));
        assertEquals("true", RenderingNativeWrapper.AudioLoopingParameters.get("a1"));

        // The url is unreachable: the media file already in media/<mediaId> is what loads.
        RenderingNativeWrapper.VideoCreated("sc1", "v1", "http://127.0.0.1:9/none.wav", "m-vid", false);
        RenderingNativeWrapper.AudioCreated("sc1", "a1", "http://127.0.0.1:9/none.wav", "m-aud", true);
        Video video = RenderingNativeWrapper.VideoAssets.get("v1");
        Audio audio = RenderingNativeWrapper.AudioAssets.get("a1");
        // The stored loop reaches the video as soon as it is created; the audio's arrives only
        // after the looper has run.
        assertTrue((Boolean) Recorder.get(Video.class, video, "mLooping"));
        assertTrue(video.RestartOnDetection());
        assertFalse(video.PlayOnlyOnce());
        assertFalse(audio.RestartOnDetection());
        idle();
        assertTrue((Boolean) Recorder.get(Audio.class, audio, "mLooping"));
        // The stored onlyonce value is handed through to the player.
        assertTrue(audio.getAudio().GetShouldPlayOnce());

        // Created with false and never played, so it stays READY while a1 plays.
        RenderingNativeWrapper.AudioCreated("sc1", "a2", "http://127.0.0.1:9/none.wav", "m-aud", false);

        // All load and wait READY (4); the video record is 12 bytes: status, width, height (-1, no picture).
        assertTrue(LocalHttpServer.await(() -> { RenderingNativeWrapper.UpdateAVStatus();
            // Each poll round first asks the wrapper to push fresh statuses to the shadow.
            return status("v1") == 4 && status("a1") == 4 && status("a2") == 4; }));
        // Status 4, then width and height as -1 each, written as four 0xFF bytes.
        assertArrayEquals(new byte[]{4, 0, 0, 0, -1, -1, -1, -1, -1, -1, -1, -1}, ShadowRenderingNativeWrapper.statuses.get("v1"));
        assertArrayEquals(new byte[]{4, 0, 0, 0}, ShadowRenderingNativeWrapper.statuses.get("a1"));

        // Play for the marker's scene (the test runs on the UI thread, so the calls act at once).
        // From here the clock stands still, so playback never reaches its end.
        RenderingNativeWrapper.PlayVideo("db_mk", -1);
        // Plays every medium of the scene for marker "db_mk" with pattern -1.
        RenderingNativeWrapper.PlayAudio("db_mk", -1);
        RenderingNativeWrapper.UpdateAVStatus();
        assertNotEquals(4, status("v1"));                // left READY: buffering from the seek to 0
        assertEquals(5, status("a1"));                   // playing, position not past 1 ms yet
        assertEquals(4, status("a2"));                   // created without play: stays ready
        // Real time passes while polling, so a1 moves from 5 to 3 once its position advances.
        assertTrue(poll(() -> { RenderingNativeWrapper.UpdateAVStatus(); return status("a1") == 3; }));
        assertTrue(audio.getAudio().isLooping());        // the stored loop, applied once playing

        // Pause is ignored while a marker is tracked, applied once none is.
        track("db_mk", 3, true);
        // Marker 3 is tracked, so this pause has no effect and a1 stays at 3.
        RenderingNativeWrapper.PauseAudio("db_mk", -1);
        RenderingNativeWrapper.UpdateAVStatus();
        assertEquals(3, status("a1"));
        // The marker is no longer reported as tracked, so the next pause changes a1 to 1.
        ShadowARNativeWrapper.trackedInternalId = null;
        RenderingNativeWrapper.PauseAudio("db_mk", -1);
        RenderingNativeWrapper.UpdateAVStatus();
        assertEquals(1, status("a1"));

        // Closed players: status 5 and a zero size.
        RenderingNativeWrapper.StopAllAudioVideos();
        // Closes every player; each then reports status 5 and, for video, width and height 0.
        RenderingNativeWrapper.UpdateAVStatus();
        assertArrayEquals(new byte[]{5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, ShadowRenderingNativeWrapper.statuses.get("v1"));
        assertArrayEquals(new byte[]{5, 0, 0, 0}, ShadowRenderingNativeWrapper.statuses.get("a1"));
    }

    @Test
    public void audioPlaybackLoadsAfterAFailedLoadLeavesAnUnloadedPlayerAndPlaysOnce() {
        AudioPlayback audio = new AudioPlayback();
        audio.init(activity);
        // Nothing is registered for "no url", so preparing it fails and load returns false.
        assertFalse(audio.load("none", "no url", true, 0));       // no source: preparing fails
        String url = "https://example.org/a.wav";
        // Registers the url with the shadow player as 1000 ms long with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 0));
        assertTrue(audio.load("none", url, true, 0));
        idle();                                                    // prepared, READY due in 3 s
        // Unloads before the pending READY arrives; after 3 s of clock the status is still
        // NOT_READY.
        audio.unload();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(MEDIA_STATE.NOT_READY, audio.getStatus());

        // Play once: ready after 3 s, played to its end; a later play leaves it there.
        audio.SetShouldPlayOnce(true);
        assertTrue(audio.load("none", url, true, 0));
        // 5 s cover the 3 s wait for READY and the 1 s clip, so the single play runs to its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(audio.ReachedEnd());
        // play still returns true, but a play-once player that has ended stays at the end.
        assertTrue(audio.play(0));
        assertTrue(audio.ReachedEnd());
    }

    @Test
    public void exoPlaybackPlaysAfterUnloadWithoutThrowingAndPlaysOnce() throws Exception {
        Recorder.media(activity, "m-once", 300);
        ExoPlayback exo = new ExoPlayback();
        exo.init(activity);
        // Unload and both plays run with nothing loaded and must not throw.
        exo.unload();
        exo.play(-1);
        exo.play(0);

        exo.SetShouldPlayOnce(true);
        // Loads the 300 ms file by media id alone, with an empty url.
        assertTrue(exo.load("m-once", "", false, -1));
        assertTrue(LocalHttpServer.await(() -> exo.getStatus() == MEDIA_STATE.READY));
        exo.play(-1);
        assertTrue(LocalHttpServer.await(exo::ReachedEnd));
        // After reaching its end, a play-once player stays there on a new play.
        exo.play(0);
        assertTrue(exo.ReachedEnd());
        exo.deinit();
    }

    @Test
    public void soundBridgeActsOnTheNamedScenesAudio() throws Exception {
        Recorder.media(activity, "m-a1", 20000);
        Recorder.media(activity, "m-a2", 30000);
        // Each audio belongs to its own scene, and the sound calls pick a player by scene id.
        RenderingNativeWrapper.AudioCreated("sc1", "a1", "http://127.0.0.1:9/none.wav", "m-a1", false);
        RenderingNativeWrapper.AudioCreated("sc2", "a2", "http://127.0.0.1:9/none.wav", "m-a2", false);
        assertTrue(LocalHttpServer.await(() -> { RenderingNativeWrapper.UpdateAVStatus(); return status("a1") == 4 && status("a2") == 4; }));
        // Lengths in ms match the WAV files written above: 20000 and 30000.
        assertEquals(20000, RenderingNativeWrapper.GetSoundLength("sc1", ""));
        assertEquals(30000, RenderingNativeWrapper.GetSoundLength("sc2", ""));

        // Plays only sc1's audio; a2 stays READY at position 0.
        RenderingNativeWrapper.PlaySound("sc1", "");
        assertTrue(poll(() -> { RenderingNativeWrapper.UpdateAVStatus(); return status("a1") == 3; }));
        assertEquals(4, status("a2"));
        assertTrue(RenderingNativeWrapper.GetSoundTimestamp("sc1", "") > 1);
        assertEquals(0, RenderingNativeWrapper.GetSoundTimestamp("sc2", ""));

        // A closed player has no position or length.
        RenderingNativeWrapper.AudioAssets.get("a2").close();
        // With a2 closed, both position and length read 0.
        assertEquals(0, RenderingNativeWrapper.GetSoundTimestamp("sc2", ""));
        assertEquals(0, RenderingNativeWrapper.GetSoundLength("sc2", ""));
    }

    @Test
    public void sceneIsReadyOnceRenderedWhileNoListedMediaPlays() throws Exception {
        Recorder.media(activity, "m-aud", 20000);
        loadScene("db_mk", -1, "sc1");
        // loadScene already asked for the scene, so this call hands it to the renderer; it counts
        // as added but not ready until a frame draws it.
        RenderingNativeWrapper.GetSceneInfo("db_mk_-1");
        assertFalse(RenderingNativeWrapper.IsSceneReady("db_mk", -1));     // added, not rendered yet
        track("db_mk", 3, true);
        // The marker is tracked, so this frame renders the scene and makes it ready.
        frame();
        assertTrue(RenderingNativeWrapper.IsSceneReady("db_mk", -1));

        // The scene's audio, listed through GetMediaFile: ready while loaded, not while playing.
        manager.getMediaElementCallback(new MediaElement("m-aud", "", "", new Date(), new Date()));
        // Registers m-aud as the medium and lists it for sc1 of "db_mk_-1", which lets the scene's
        // readiness depend on a1.
        RenderingNativeWrapper.GetMediaFile("db_mk_-1", "m-aud", "sc1");
        RenderingNativeWrapper.AudioCreated("sc1", "a1", "http://127.0.0.1:9/none.wav", "m-aud", true);
        assertTrue(LocalHttpServer.await(() -> { RenderingNativeWrapper.UpdateAVStatus(); return status("a1") == 4; }));
        assertTrue(RenderingNativeWrapper.IsSceneReady("db_mk", -1));
        RenderingNativeWrapper.PlayAudio("db_mk", -1);
        assertTrue(poll(() -> { RenderingNativeWrapper.UpdateAVStatus(); return status("a1") == 3; }));
        // A listed medium that is playing makes the scene not ready.
        assertFalse(RenderingNativeWrapper.IsSceneReady("db_mk", -1));
    }

    @Test
    public void getSceneInfoSplitsTheDataIdIntoMarkerAndPatternCode() {
        LocalRenderingService local = new LocalRenderingService(activity);
        local.saveMarkerScenes(Collections.singletonList(new MarkerScene("db_mk", 10, "sc10",
                "{\"id\":\"sc10\",\"engineVersion\":1,\"scriptContent\":\"ten();\"}", new Date(), new Date(), true, "en")), "db_mk");
        local.saveMarkerScenes(Collections.singletonList(new MarkerScene("db_mk", -1, "sc0",
                "{\"id\":\"sc0\",\"engineVersion\":1,\"scriptContent\":\"plain();\"}", new Date(), new Date(), true, "en")), "db_mk");

        // "db_mk_012": marker "db_mk", pattern 012 read as octal 10. The first call requests the
        // scene (here from the cache, offline), the next hands it to the renderer.
        RenderingNativeWrapper.GetSceneInfo("db_mk_012");
        // The first call only asks for the scene, and the listener hears of it with the marker id.
        assertEquals("db_mk", listener.first("sceneInfoLoaded")[0]);
        assertTrue(ShadowRenderingNativeWrapper.scenes.isEmpty());
        RenderingNativeWrapper.GetSceneInfo("db_mk_012");
        // Each hand-off is recorded as key, scene id and script joined by "|".
        assertEquals(Arrays.asList("db_mk_012|sc10|ten();"), ShadowRenderingNativeWrapper.scenes);

        // Two parts: the whole id with pattern -1.
        RenderingNativeWrapper.GetSceneInfo("db_mk");
        // As above, the first call only asks and the second hands "db_mk" over with the pattern -1
        // scene.
        RenderingNativeWrapper.GetSceneInfo("db_mk");
        assertEquals("db_mk|sc0|plain();", ShadowRenderingNativeWrapper.scenes.get(1));
    }

    @Test
    public void renderFrameChoosesTrackedFloatingOrNothing() {
        RenderingNativeWrapper.EnableFloatingVideo(true, false);
        assertEquals("false|", frame());                // floating needs a marker tracked before

        track("db_mk", 3, true);
        // A tracked marker renders under its id and pattern joined by "_", with pattern -1 here.
        assertEquals("true|db_mk_-1", frame());         // tracked: key is id_pattern
        assertEquals("db_mk_-1", RenderingNativeWrapper.latest_active_marker);

        ShadowARNativeWrapper.trackedInternalId = null;  // lost: floats on the last marker
        assertEquals("true|db_mk_-1", frame());
        // Losing the marker starts floating; later floating frames keep the same key.
        assertEquals("true|db_mk_-1", frame());
        track("db_mk", 3, true);
        frame();
        // Tracking again ends floating, and EnteringFloating was sent only once for the two
        // floating frames.
        assertEquals(Arrays.asList("EnteringFloating", "ExitingFloating"), listener.calls.subList(listener.calls.size() - 2, listener.calls.size()));
        assertEquals(1, Collections.frequency(listener.calls, "EnteringFloating"));

        // CloseFloatingScene ends floating; floating off renders nothing either.
        ShadowARNativeWrapper.trackedInternalId = null;
        // One frame with the marker lost starts floating before CloseFloatingScene ends it.
        frame();
        RenderingNativeWrapper.CloseFloatingScene();
        assertEquals("false|", frame());
        track("db_mk", 3, true);
        frame();
        ShadowARNativeWrapper.trackedInternalId = null;
        RenderingNativeWrapper.EnableFloatingVideo(false, false);
        // With floating turned off, losing the marker renders nothing.
        assertEquals("false|", frame());

        // Video-only floating: sized on the scene extent while the marker's scene holds one media
        // element, refused with two.
        loadScene("db_mk", -1, "sc1");
        RenderingNativeWrapper.GetSceneInfo("db_mk_-1");
        RenderingNativeWrapper.EnableFloatingVideo(true, true);
        // The asserted width 2 and centre 1 fit the first two values read as an x range from 0 to
        // 2.
        ShadowRenderingNativeWrapper.sceneExtent = new float[]{0, 2, -1, 1};
        RenderingNativeWrapper.GetMediaFile("db_mk_-1", "m1", "sc1");
        assertEquals("true|db_mk_-1", frame());
        VideoAnimStateMachine machine = (VideoAnimStateMachine) Recorder.get(RenderingNativeWrapper.class, null, "latest_videoanimstatemachine");
        assertEquals(2f, machine.m_scene_w, 0f);
        assertEquals(1f, machine.m_scene_cx, 0f);
        // A second media element in the scene makes video-only floating refuse, so nothing
        // renders.
        RenderingNativeWrapper.GetMediaFile("db_mk_-1", "m2", "sc1");
        assertEquals("false|", frame());
    }
}
