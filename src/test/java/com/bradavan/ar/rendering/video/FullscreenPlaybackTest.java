/*
 * Checks the hand-over from ExoTexturePlayback to the FullscreenPlayback activity and back, under
 * Robolectric. A texture player loaded as ON_TEXTURE_FULLSCREEN launches the activity for a result
 * from its parent. The test rebuilds that activity from the captured intent and reads the seek
 * position it returns in the "currentSeekPosition" extra. A second test checks a start position
 * given to load after an earlier DASH load was unloaded, and that Video.play continues from
 * SeekTo. A third checks that a player error finishes the activity.
 */
package com.bradavan.ar.rendering.video;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.bradavan.ar.rendering.Recorder;
import com.bradavan.testing.LocalHttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FullscreenPlaybackTest {

    @Test
    public void playsTheHandedMovieToItsEndAndHandsThePositionBack() throws Exception {
        Activity parent = Robolectric.buildActivity(Activity.class).setup().get();
        // The 500 given here is the position the finished full-screen activity is expected to hand
        // back at the end of the test.
        Recorder.media(parent, "clip.wav", 500);

        ExoTexturePlayback playback = new ExoTexturePlayback();
        playback.init(parent);
        playback.setupSurfaceTexture(7);
        playback.load("clip.wav", "clip.wav", TexturePlayback.MEDIA_TYPE.ON_TEXTURE_FULLSCREEN, false, -1);
        assertTrue(LocalHttpServer.await(() -> playback.getStatus() == TexturePlayback.MEDIA_STATE.READY));
        // Texture playback is started first so that the following play(true, ...) has a running
        // texture player to stop.
        playback.play(false, ExoTexturePlayback.CURRENT_POSITION);

        // the texture player stops while the full-screen one plays
        assertTrue(playback.play(true, ExoTexturePlayback.CURRENT_POSITION));
        assertFalse(playback.isPlaying());

        // Robolectric records the launch instead of starting it, so the launch is taken from the
        // parent's shadow; building the activity from that intent passes on the player's extras
        // unchanged.
        Intent intent = shadowOf(parent).getNextStartedActivityForResult().intent;
        FullscreenPlayback fullscreen = Robolectric.buildActivity(FullscreenPlayback.class, intent).setup().get();
        assertTrue(LocalHttpServer.await(fullscreen::isFinishing));
        // Using -1 as the default tells a missing extra apart from a real position of 0.
        assertEquals(500, shadowOf(fullscreen).getResultIntent().getLongExtra("currentSeekPosition", -1));
    }

    @Test
    public void aLoadStartsAtItsPositionAfterADashLoadAndPlayGoesOnFromASeek() throws Exception {
        Activity parent = Robolectric.buildActivity(Activity.class).setup().get();
        Recorder.media(parent, "clip.wav", 3000);

        // a DASH url, unloaded, then a local file on the same player: a plain file, at 1000 ms
        ExoTexturePlayback playback = new ExoTexturePlayback();
        playback.init(parent);
        playback.setupSurfaceTexture(7);
        playback.load("none", "http://127.0.0.1:9/a.mpd", TexturePlayback.MEDIA_TYPE.ON_TEXTURE, false, -1);
        // Unloading right after the DASH load lets the next load on the same player show that its
        // own file source and its 1000 ms start position are the ones used.
        playback.unload();
        playback.load("clip.wav", "clip.wav", TexturePlayback.MEDIA_TYPE.ON_TEXTURE, false, 1000);
        assertTrue(LocalHttpServer.await(() -> playback.getStatus() == TexturePlayback.MEDIA_STATE.READY));
        assertEquals(1000, playback.getCurrentPosition());
        playback.deinit();

        // a seek on a ready video, then play: it goes on from the seek
        Video video = new Video();
        video.init("clip.wav", "clip.wav", parent, 7);
        video.createVideoSurface();
        assertTrue(LocalHttpServer.await(() -> video.GetStatusNumericType() == TexturePlayback.MEDIA_STATE.READY.getNumericType()));
        video.SeekTo(2000);
        video.play(false);
        // The private player field is read by reflection, and >= allows for playback having moved
        // past 2000 ms by the time of the check.
        assertTrue(((ExoTexturePlayback) Recorder.get(Video.class, video, "mVideoPlayerHelper")).getCurrentPosition() >= 2000);
        video.close();
    }

    @Test
    public void aPlayerErrorFinishesItHandingThePositionBack() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FullscreenPlayback.class)
                .putExtra("movieName", "/missing.wav").putExtra("packagename", "com.bradavan.dssmith");
        FullscreenPlayback fullscreen = Robolectric.buildActivity(FullscreenPlayback.class, intent).setup().get();
        assertTrue(LocalHttpServer.await(fullscreen::isFinishing));
        // The error path still sets a result, and it carries 0 rather than the -1 default.
        assertEquals(0, shadowOf(fullscreen).getResultIntent().getLongExtra("currentSeekPosition", -1));
    }
}
