/*
 * Exercises BradavanManager's static audio and video bridge on a short silent MP3: creation, play,
 * pause, seek, looping, play-once, stop, and application pause and resume. Each test writes the
 * clip into the app's media folder and creates the asset by file name. It then waits with
 * LocalHttpServer.await until GetAudioStatus or GetVideoStatus reports a state, moves the main
 * looper's clock with idleFor and checks status or position. The status getters return -1 for a
 * name with no asset. The manager's maps and pause flag are static, so tearDown stops every player
 * and resets them, and no test sees another's state.
 */
package TeldaLin;

import android.os.Looper;

import com.android.teldalin.playground.PlaygroundActivity;
import com.bradavan.ar.rendering.video.ExoTexturePlayback;
import com.bradavan.testing.LocalHttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The media bridge on a silent MP3 the test writes into the app's media folder. Under Robolectric
 * no decoder takes the track, so ExoPlayer's position follows the main looper's clock.
 */
@RunWith(RobolectricTestRunner.class)
public class BradavanManagerMediaTest {
    // ExoTexturePlayback.MEDIA_STATE numbers
    private static final int REACHED_END = 0, PAUSED = 1, PLAYING = 3, READY = 4, NOT_READY = 5, ERROR = 6;
    /**
     * The media folder under the app's data path, made in setUp.
     */
    private File media;

    @Before
    public void setUp() {
        // An activity is built only so the app data path can be resolved from it.
        PlaygroundActivity activity = Robolectric.buildActivity(PlaygroundActivity.class).setup().get();
        media = new File(BradavanManager.getAppDataPath(activity), "media");
        // mkdirs creates any missing parents and does nothing when the folder already exists.
        media.mkdirs();
    }

    @After
    public void tearDown() {
        // Stops players left from the test; the idle lets the stop finish on the main thread
        // before the maps are cleared.
        BradavanManager.StopAllAudioVideos2();
        shadowOf(Looper.getMainLooper()).idle();
        BradavanManager.AudioLoopingParameters.clear();
        BradavanManager.VideoLoopingParameters.clear();
        // Left set, a test that called ApplicationPause would leave the next one paused.
        BradavanManager.applicationPauseRequested = false;
    }

    /** About two seconds of silent MP3 frames (MPEG-1 layer III, 128 kbit/s, 44.1 kHz). */
    private String writeMp3(String name) throws Exception {
        // A frame of this format is 144 × 128000 / 44100 ≈ 417 bytes; 77 frames of 1152 samples
        // each last 77 × 1152 / 44100 ≈ 2.01 seconds.
        byte[] frame = new byte[417];
        // Only the header bytes are set; the zero remainder of each frame carries silence.
        frame[0] = (byte) 0xFF; frame[1] = (byte) 0xFB; frame[2] = (byte) 0x90;
        try (FileOutputStream out = new FileOutputStream(new File(media, name))) {
            for (int i = 0; i < 77; i++) out.write(frame);
        }
        return name;
    }

    /** Advances the main looper's clock in steps, leaving ExoPlayer's thread time to follow. */
    private static void idleFor(long ms) {
        // Steps are 50 ms, so a request is rounded up to whole steps: 200 gives 4 steps and 80 ms
        // of real sleep, 120 gives 150 ms of looper time.
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // The real sleep gives ExoPlayer's own thread time to catch up with the advanced
            // clock.
            try { Thread.sleep(20); } catch (InterruptedException e) { return; }
        }
    }

    @Test
    public void audioIsCreatedPlayedPausedAndStopped() throws Exception {
        String url = writeMp3("clip.mp3");
        // The file name in the media folder names the asset and is its key in AudioAssets.
        BradavanManager.AudioCreated(url);
        assertTrue(LocalHttpServer.await(() -> BradavanManager.GetAudioStatus(url) == READY));
        // A new audio does not loop unless asked.
        assertFalse(BradavanManager.AudioAssets.get(url).getAudio().GetLooping());

        BradavanManager.PlayAudio(url);
        assertTrue(LocalHttpServer.await(() -> BradavanManager.GetAudioStatus(url) == PLAYING));
        BradavanManager.PauseAudio(url);
        // The first 200 ms let the pause settle; the position read after it must then hold across
        // a further second of looper time.
        idleFor(200);
        long position = BradavanManager.AudioAssets.get(url).getAudio().getCurrentPosition();
        idleFor(1000);
        assertEquals(PAUSED, BradavanManager.GetAudioStatus(url));
        assertEquals(position, BradavanManager.AudioAssets.get(url).getAudio().getCurrentPosition());

        // without looping it ends
        BradavanManager.PlayAudio(url);
        assertTrue(LocalHttpServer.await(() -> BradavanManager.GetAudioStatus(url) == REACHED_END));

        assertEquals(-1, BradavanManager.GetAudioStatus("unknown.mp3"));
        // The asset leaves AudioAssets only once the main looper runs the stop.
        BradavanManager.StopAudio(url);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(BradavanManager.AudioAssets.containsKey(url));
        assertEquals(-1, BradavanManager.GetAudioStatus(url));
    }

    @Test
    public void audioRewoundThenPlayedPlaysAndApplicationPausePausesAndResumesIt() throws Exception {
        String url = writeMp3("clip.mp3");
        BradavanManager.AudioCreated(url);
        assertTrue(LocalHttpServer.await(() -> BradavanManager.GetAudioStatus(url) == READY));
        BradavanManager.RewindAudio(url);
        BradavanManager.PlayAudio(url);
        assertTrue(LocalHttpServer.await(() -> BradavanManager.GetAudioStatus(url) == PLAYING));

        // ApplicationPause freezes the position as a direct pause does, checked over 600 ms;
        // ApplciationResume, named as the manager names it, plays it again.
        BradavanManager.ApplicationPause();
        idleFor(200);
        long position = BradavanManager.AudioAssets.get(url).getAudio().getCurrentPosition();
        idleFor(600);
        assertEquals(position, BradavanManager.AudioAssets.get(url).getAudio().getCurrentPosition());
        BradavanManager.ApplciationResume();
        assertTrue(LocalHttpServer.await(() -> BradavanManager.GetAudioStatus(url) == PLAYING));
    }

    @Test
    public void audioLoopAskedBeforeCreationIsAppliedWhenItAppears() throws Exception {
        String url = writeMp3("loop.mp3");
        // The loop is asked for before the asset exists; idling lets the request land before
        // AudioCreated.
        BradavanManager.SetAudioLoop(url, true);
        shadowOf(Looper.getMainLooper()).idle();
        BradavanManager.AudioCreated(url);
        assertTrue(LocalHttpServer.await(() -> BradavanManager.GetAudioStatus(url) == READY));
        assertTrue(BradavanManager.AudioAssets.get(url).getAudio().GetLooping());
        BradavanManager.PlayAudio(url);
        // Three seconds outlast the clip, so without the loop the status would have reached
        // REACHED_END.
        idleFor(3000);
        assertNotEquals(REACHED_END, BradavanManager.GetAudioStatus(url));
    }

    @Test
    public void videoIsCreatedPlayedPausedLoopedAndStopped() throws Exception {
        String url = writeMp3("clip.mp3");
        BradavanManager.SetVideoLoop(url, true);
        shadowOf(Looper.getMainLooper()).idle();
        // Created with the loop request already set, as in the audio case.
        BradavanManager.VideoCreated(url, 7, false);
        assertTrue(LocalHttpServer.await(() -> BradavanManager.GetVideoStatus(url) == READY));

        // PLAYING reads as NOT_READY until a first frame reaches the texture, which never comes here
        BradavanManager.PlayVideo(url);
        idleFor(500);
        assertEquals(NOT_READY, BradavanManager.GetVideoStatus(url));
        BradavanManager.PauseVideo(url);
        idleFor(500);
        assertEquals(PAUSED, BradavanManager.GetVideoStatus(url));

        // looping restarts it past its end
        BradavanManager.PlayVideo(url);
        idleFor(3000);
        assertNotEquals(REACHED_END, BradavanManager.GetVideoStatus(url));

        assertEquals(-1, BradavanManager.GetVideoStatus("unknown.mp3"));
        BradavanManager.StopVideo(url);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(BradavanManager.VideoAssets.containsKey(url));
        assertEquals(-1, BradavanManager.GetVideoStatus(url));
    }

    @Test
    public void audioFullyPausedResumesAndPlayOnceDoesNotReplayAfterItsEnd() throws Exception {
        String url = writeMp3("clip.mp3");
        BradavanManager.AudioCreated(url);
        assertTrue(LocalHttpServer.await(() -> BradavanManager.GetAudioStatus(url) == READY));
        // Set after creation but before the first play.
        BradavanManager.AudioAssets.get(url).SetPlayOnlyOnce(true);
        BradavanManager.PlayAudio(url);
        assertTrue(LocalHttpServer.await(() -> BradavanManager.GetAudioStatus(url) == PLAYING));

        // FullPauseAllAudioVideos pauses it, and ApplciationResume plays it again.
        BradavanManager.FullPauseAllAudioVideos();
        idleFor(200);
        assertEquals(PAUSED, BradavanManager.GetAudioStatus(url));
        BradavanManager.ApplciationResume();
        assertTrue(LocalHttpServer.await(() -> BradavanManager.GetAudioStatus(url) == PLAYING));

        assertTrue(LocalHttpServer.await(() -> BradavanManager.GetAudioStatus(url) == REACHED_END));
        // A play-once audio that has ended stays at REACHED_END when asked to play again.
        BradavanManager.PlayAudio(url);
        idleFor(500);
        assertEquals(REACHED_END, BradavanManager.GetAudioStatus(url));
    }

    @Test
    public void audioLoadedAgainAfterAFailedLoadAndFromItsSeekPosition() throws Exception {
        // not in the media folder yet and too short for a URL: the first load fails
        String url = "snd";
        // The load fails and, once idled, the status is ERROR.
        BradavanManager.AudioCreated(url);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ERROR, BradavanManager.GetAudioStatus(url));
        // Once the file exists, PlayAudio loads it again and the status reaches READY.
        writeMp3(url);
        BradavanManager.PlayAudio(url);
        assertTrue(LocalHttpServer.await(() -> BradavanManager.GetAudioStatus(url) == READY));

        ExoPlayback player = BradavanManager.AudioAssets.get(url).getAudio();
        // A manual unload and load with a start position of 1000 ms leaves the player READY at
        // exactly 1000.
        player.unload();
        assertTrue(player.load(url, url, false, 1000));
        assertTrue(LocalHttpServer.await(() -> BradavanManager.GetAudioStatus(url) == READY));
        assertEquals(1000, player.getCurrentPosition());
    }

    @Test
    public void videoPlaysFromASeekMadeWhilePausedAndFromTheStartAfterApplicationResume() throws Exception {
        String url = writeMp3("clip.mp3");
        BradavanManager.VideoCreated(url, 7, false);
        assertTrue(LocalHttpServer.await(() -> BradavanManager.GetVideoStatus(url) == READY));
        Video video = BradavanManager.VideoAssets.get(url);
        // The player is read from the video's private mVideoPlayerHelper field.
        ExoTexturePlayback player = ReflectionHelpers.getField(video, "mVideoPlayerHelper");

        BradavanManager.PlayVideo(url);
        idleFor(300);
        BradavanManager.PauseVideo(url);
        idleFor(100);
        // A seek to 1200 ms while paused is where the next play starts, so the position is at
        // least 1200; the message shows the position on failure.
        video.SeekTo(1200);
        BradavanManager.PlayVideo(url);
        idleFor(100);
        assertTrue(player.getCurrentPosition() + "", player.getCurrentPosition() >= 1200);

        // After an application pause and resume the video starts again from the beginning, under
        // 500 ms.
        BradavanManager.ApplicationPause();
        idleFor(100);
        BradavanManager.ApplciationResume();
        idleFor(100);
        assertTrue(player.getCurrentPosition() + "", player.getCurrentPosition() < 500);

        // played full screen, then closed: pausing the activity finds no player
        video.play(true);
        assertTrue(video.isPlaying);
        video.close();
        video.pause_activity();
        assertFalse(video.isPlaying);
    }

    @Test
    public void audioWithoutRestartPlaysFromASeekMadeWhilePausedAndFromTheStartAfterApplicationResume() throws Exception {
        String url = writeMp3("clip.mp3");
        BradavanManager.AudioCreated(url);
        assertTrue(LocalHttpServer.await(() -> BradavanManager.GetAudioStatus(url) == READY));
        Audio audio = BradavanManager.AudioAssets.get(url);
        // Even with restart on detection off, a seek made while paused is kept, and an application
        // resume starts from the beginning.
        audio.SetRestartOnDetection(false);

        BradavanManager.PlayAudio(url);
        idleFor(300);
        BradavanManager.PauseAudio(url);
        idleFor(100);
        audio.SeekTo(1200);
        BradavanManager.PlayAudio(url);
        idleFor(100);
        assertTrue(audio.getAudio().getCurrentPosition() + "", audio.getAudio().getCurrentPosition() >= 1200);

        BradavanManager.ApplicationPause();
        idleFor(100);
        BradavanManager.ApplciationResume();
        idleFor(100);
        assertTrue(audio.getAudio().getCurrentPosition() + "", audio.getAudio().getCurrentPosition() < 500);
    }

    @Test
    public void anEndedAudioStaysStillThroughAnApplicationPause() throws Exception {
        String url = writeMp3("clip.mp3");
        BradavanManager.AudioCreated(url);
        assertTrue(LocalHttpServer.await(() -> BradavanManager.GetAudioStatus(url) == READY));
        BradavanManager.PlayAudio(url);
        // The clip is left to end before the pause.
        assertTrue(LocalHttpServer.await(() -> BradavanManager.GetAudioStatus(url) == REACHED_END));
        BradavanManager.ApplicationPause();
        idleFor(500);
        // The pause and its 500 ms do not start an ended audio playing again.
        assertNotEquals(PLAYING, BradavanManager.GetAudioStatus(url));
    }
}
