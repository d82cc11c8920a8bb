/*
 * Wraps one ExoPlayer instance for local or streamed media and keeps its own MEDIA_STATE next to
 * the player's state. init creates the lock, and load builds the player and works out the media
 * path. play, pause, stop, seekTo and the getters then act on the player under that lock, most of
 * them only when the state is neither NOT_READY nor ERROR. The player callbacks in
 * onPlayerStateChanged and onPlayerError rewrite the state, start playback again on READY or on
 * end, and tear the player down on source errors. unload or deinit releases the player and leaves
 * the state UNLOADED.
 */
package TeldaLin;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.bradavan.ar.rendering.video.ExoTexturePlayback;

import java.io.File;
import java.util.concurrent.locks.ReentrantLock;

/**
 * load registers the object as its own player listener, so state reports from the player come back
 * into the same fields that the public calls read.
 */
public class ExoPlayback implements Player.Listener {
    private Activity mParentActivity;

    private boolean mShouldPlayImmediately = true;
    private boolean mShouldLoop = false;
    /**
     * When true, play does nothing once the media has ended one time, as recorded in
     * mHasPlayedOnce.
     */
    private boolean mShouldPlayOnce = false;
    /**
     * Created by init and null until then, so init must run before load or any other call that
     * locks it.
     */
    private ReentrantLock mMediaPlayerLock = null;

    //real audio status
    private ExoTexturePlayback.MEDIA_STATE mCurrentState = ExoTexturePlayback.MEDIA_STATE.NOT_READY;

    private String mAudioName = "";

    private SimpleExoPlayer mMediaPlayer = null;
    /**
     * -1 means no pending seek. load resets it to -1, and the READY callback passes it to play,
     * which then resumes at the current position.
     */
    private long mSeekPosition = -1;
    /**
     * Set on the first end report and never cleared here, not even by unload or a later load.
     */
    private boolean mHasPlayedOnce = false;

    private int mCurrentBufferingPercentage = 0;

    public ExoPlayback() {
    }

    public void SetShouldPlayImmediately(boolean shouldPlayImmediately) {
        mShouldPlayImmediately = shouldPlayImmediately;
    }

    public boolean GetShouldPlayImmediately() {
        return mShouldPlayImmediately;
    }

    public void SetShouldPlayOnce(boolean shouldPlayOnce) { mShouldPlayOnce = shouldPlayOnce; }

    public boolean GetShouldPlayOnce() { return mShouldPlayOnce; }

    /**
     * The flag changes only while a player exists, so a call before load or after unload is
     * ignored and the old value stays.
     */
    public void SetLooping(boolean shouldLoop) {
        if (mMediaPlayer != null) {
            mShouldLoop = shouldLoop;
        }
    }

    public boolean GetLooping() { return mShouldLoop; }

    /**
     * Reads the player's own repeat mode, not mShouldLoop; looping in this class is done instead
     * by play(0) from the end callback.
     */
    public boolean isLooping() {
        if(mMediaPlayer != null) {
            int repeatMode = mMediaPlayer.getRepeatMode();
            return repeatMode == Player.REPEAT_MODE_ALL || repeatMode == Player.REPEAT_MODE_ONE;
        }
        return false;
    }

    public boolean ReachedEnd() {
        return mCurrentState == ExoTexturePlayback.MEDIA_STATE.REACHED_END;
    }

    /**
     * Always returns true.
     */
    public boolean init(Activity parentActivity) {
        boolean result = true;

        mParentActivity = parentActivity;
        mMediaPlayerLock = new ReentrantLock();

        return result;
    }


    public boolean deinit() {
        unload();
        return true;
    }


    /**
     * Succeeds only when no player exists and the state is not READY; a second load without unload
     * logs and returns false. The lock is held for the whole call and released on each return
     * path.
     */
    public boolean load(String movieName, String audioUrl, boolean playImmediately, long seekPosition) {
        boolean result = true;

        mMediaPlayerLock.lock();

        if (mCurrentState != ExoTexturePlayback.MEDIA_STATE.READY && mMediaPlayer == null) {
            try {
                Log.i("Bradavan AR Video", "Loading video:" + movieName);

                AdaptiveTrackSelection.Factory videoTrackSelectionFactory =
                        new AdaptiveTrackSelection.Factory();

                DefaultTrackSelector trackSelector = new DefaultTrackSelector(mParentActivity, videoTrackSelectionFactory);

                mMediaPlayer = new SimpleExoPlayer.Builder(mParentActivity).setTrackSelector(trackSelector).build();

                //check if media is local or remote
                File appDataPathDir = new File(BradavanManager.getAppDataPath(mParentActivity),"media");
                // A file named movieName in the app data media folder takes priority over
                // audioUrl; when that file exists, audioUrl is not read at all.
                File file = new File(appDataPathDir, movieName);


                if(file.exists()) {
                    //it's local
                    mAudioName = file.getAbsolutePath();
                }
                else {
                    //it's remote
                    char h = audioUrl.charAt(0);
                    char t = audioUrl.charAt(1);
                    char t2 = audioUrl.charAt(2);
                    char p = audioUrl.charAt(3);
                    char s = audioUrl.charAt(4);

                    // A value starting with http but not https is rewritten: "http:" + rest gives
                    // substring(4) = ":" + rest, so the result is "https:" + rest. Other values
                    // pass unchanged. An audioUrl shorter than five characters throws in charAt
                    // above and ends in the ERROR path below.
                    if(h=='h' && t=='t' && t2 == 't' && p=='p') {
                        if(s=='s')
                            mAudioName = audioUrl;
                        else
                            mAudioName = "https" + audioUrl.substring(4);
                    }
                    else {
                        mAudioName = audioUrl;
                    }
                }

                // The user agent is built from the package name; the same factory serves both file
                // paths and http(s) URIs.
                DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(mParentActivity,
                        Util.getUserAgent(mParentActivity, mParentActivity.getPackageName()));

                MediaSource videoSource = new ProgressiveMediaSource.Factory(dataSourceFactory)
                        .createMediaSource(MediaItem.fromUri(Uri.parse(mAudioName)));

                mMediaPlayer.prepare(videoSource);
                // Starts from the given position once the media is prepared; 0 or -1 keeps the start.
                if (seekPosition > 0)
                    mMediaPlayer.seekTo(seekPosition);

                mMediaPlayer.addListener(this);

                // Only a successful load stores the flag; on failure the earlier value stays.
                mShouldPlayImmediately = playImmediately;

            } catch (Exception e) {
                Log.e("Bradavan AR Video", "Error while creating the MediaPlayer: " + e.toString());

                BradavanManager.showLoadMediaError();

                mCurrentState = ExoTexturePlayback.MEDIA_STATE.ERROR;
                // A player made before the failure is released, so a later load can start again.
                if (mMediaPlayer != null) {
                    mMediaPlayer.release();
                    mMediaPlayer = null;
                }
                mMediaPlayerLock.unlock();
                result = false;

                e.printStackTrace();

                return result;
            }

            // Cleared only after success, so the later play(mSeekPosition) from the READY callback
            // does not seek again; the start position already went to the player above.
            mSeekPosition = -1;

        } else {
            Log.e("Bradavan AR Video", "Already loaded");

            result = false;
        }

        mMediaPlayerLock.unlock();

        return result;
    }


    /**
     * A failing stop is only logged and release still runs, so the player reference is always
     * cleared. With no player, only the state changes, and UNLOADED is written after the lock is
     * released.
     */
    public boolean unload() {
        boolean result = true;

        mMediaPlayerLock.lock();
        if (mMediaPlayer != null) {

            try {
                mMediaPlayer.stop();
            } catch(Exception e) {
                Log.e("Bradavan AR Video", "Could not start playback");
            }

            mMediaPlayer.release();
            mMediaPlayer = null;
        }

        mMediaPlayerLock.unlock();

        mCurrentState = ExoTexturePlayback.MEDIA_STATE.UNLOADED;

        return result;
    }


    /**
     * Reports NOT_READY while the stored state is PLAYING but the position is still 0 or 1 ms,
     * that is, playback was asked for but no media time has passed. Any exception from the player
     * falls through to the stored state.
     */
    public ExoTexturePlayback.MEDIA_STATE getStatus() {
        try
        {
            if (mMediaPlayer != null && mCurrentState == ExoTexturePlayback.MEDIA_STATE.PLAYING && mMediaPlayer.getCurrentPosition() <= 1 )
                return ExoTexturePlayback.MEDIA_STATE.NOT_READY;
        }
        catch (Exception ex)
        {
        }

        return mCurrentState;
    }


    /**
     * Returns -1 in NOT_READY or ERROR, or when no player exists; otherwise it returns the
     * player's duration in milliseconds.
     */
    public long getLength() {
        long result = -1;

        if ((mCurrentState != ExoTexturePlayback.MEDIA_STATE.NOT_READY) &&
                (mCurrentState != ExoTexturePlayback.MEDIA_STATE.ERROR)) {
            mMediaPlayerLock.lock();

            if (mMediaPlayer != null) {
                result = mMediaPlayer.getDuration();
            }

            mMediaPlayerLock.unlock();
        }

        return result;
    }


    /**
     * Returns false only in NOT_READY or ERROR. A seekPosition of -1 resumes where the player is,
     * except that after an end with looping on it rewinds to 0. Any other value is passed to
     * seekTo, so play(5000) starts at 5 s. Returns true even when play-once blocks playback or the
     * player calls throw.
     */
    public boolean play(long seekPosition) {
        boolean result = true;

        if ((mCurrentState != ExoTexturePlayback.MEDIA_STATE.NOT_READY) &&
                (mCurrentState != ExoTexturePlayback.MEDIA_STATE.ERROR)) {
            // The lock is reentrant, so a call to play from onPlayerStateChanged on a thread that
            // already holds it does not block.
            mMediaPlayerLock.lock();

            // Neither seeking nor playback happens when play-once is set and the media has
            // already played to its end (mHasPlayedOnce).
            if (!mHasPlayedOnce || !mShouldPlayOnce) {
                if (seekPosition != -1) {
                    try {
                        mMediaPlayer.seekTo(seekPosition);
                    } catch(Exception e) {
                        Log.e("Bradavan AR Video", "Could not seek to position");
                    }
                }
                else if (mCurrentState == ExoTexturePlayback.MEDIA_STATE.REACHED_END) {
                    if (mShouldLoop) {
                        try {
                            mMediaPlayer.seekTo(0);
                        }
                        catch(Exception e) {
                            Log.e("Bradavan AR Video", "Could not seek to position");
                        }
                    }
                }

                try {
                    mMediaPlayer.setPlayWhenReady(true);
                } catch(Exception e) {
                    Log.e("Bradavan AR Video", "Could not start playback");
                }
                mCurrentState = ExoTexturePlayback.MEDIA_STATE.PLAYING;
            }

            mMediaPlayerLock.unlock();
        } else {
            Log.e("Bradavan AR Video", "Cannot play this video if it is not ready");

            result = false;
        }

        return result;
    }


    /**
     * Pauses only a player in the PLAYING state; any other state returns false without touching
     * the player.
     */
    public boolean pause() {
        boolean result = false;

        if ((mCurrentState != ExoTexturePlayback.MEDIA_STATE.NOT_READY) &&
                (mCurrentState != ExoTexturePlayback.MEDIA_STATE.ERROR)) {
            mMediaPlayerLock.lock();

            if (mMediaPlayer != null && mCurrentState == ExoTexturePlayback.MEDIA_STATE.PLAYING) {
                result = true;

                try {
                    mMediaPlayer.setPlayWhenReady(false);
                } catch(Exception e) {
                    // The lock is released before this early return, because the unlock further
                    // down would not run.
                    mMediaPlayerLock.unlock();
                    Log.e("Bradavan AR Video", "Could not pause playback");
                    return false;
                }

                mCurrentState = ExoTexturePlayback.MEDIA_STATE.PAUSED;
            }

            mMediaPlayerLock.unlock();
        }

        return result;
    }


    /**
     * STOPPED is stored before the player call, so it holds even if stop throws; true means a
     * player existed, not that stopping worked.
     */
    public boolean stop() {
        boolean result = false;

        if ((mCurrentState != ExoTexturePlayback.MEDIA_STATE.NOT_READY) &&
                (mCurrentState != ExoTexturePlayback.MEDIA_STATE.ERROR)) {
            mMediaPlayerLock.lock();

            if (mMediaPlayer != null) {
                result = true;

                mCurrentState = ExoTexturePlayback.MEDIA_STATE.STOPPED;

                try {
                    mMediaPlayer.stop();
                } catch(Exception e) {
                    Log.e("Bradavan AR Video", "Could not stop playback");
                }
            }

            mMediaPlayerLock.unlock();
        }

        return result;
    }


    /**
     * Returns true whenever a player is present; a failed seek is only logged.
     */
    public boolean seekTo(long milisec) {
        boolean result = false;

        if ((mCurrentState != ExoTexturePlayback.MEDIA_STATE.NOT_READY) &&
                (mCurrentState != ExoTexturePlayback.MEDIA_STATE.ERROR)) {
            mMediaPlayerLock.lock();

            if (mMediaPlayer != null) {
                result = true;

                try {
                    // 2.19 reports BUFFERING from inside seekTo; as on 2.11 the state before the
                    // seek stays until the player reports READY.
                    ExoTexturePlayback.MEDIA_STATE state = mCurrentState;
                    mMediaPlayer.seekTo(milisec);
                    mCurrentState = state;
                }  catch(Exception e) {
                    Log.e("Bradavan AR Video", "Could not seek to position");
                }
            }

            mMediaPlayerLock.unlock();
        }

        return result;
    }


    /**
     * Returns the content position in milliseconds, or -1 under the same conditions as getLength.
     */
    public long getCurrentPosition() {
        long result = -1;

        if ((mCurrentState != ExoTexturePlayback.MEDIA_STATE.NOT_READY) &&
                (mCurrentState != ExoTexturePlayback.MEDIA_STATE.ERROR)) {
            mMediaPlayerLock.lock();

            if (mMediaPlayer != null) {
                result = mMediaPlayer.getContentPosition();
            }

            mMediaPlayerLock.unlock();
        }

        return result;
    }


    /**
     * Passes the volume to the player unchanged; returns false when there is no player or the
     * state is NOT_READY or ERROR.
     */
    public boolean setVolume(float volume) {
        boolean result = false;

        if ((mCurrentState != ExoTexturePlayback.MEDIA_STATE.NOT_READY) &&
                (mCurrentState != ExoTexturePlayback.MEDIA_STATE.ERROR)) {
            mMediaPlayerLock.lock();

            if (mMediaPlayer != null) {
                result = true;
                mMediaPlayer.setVolume(volume);
            }

            mMediaPlayerLock.unlock();
        }

        return result;
    }


    public int getCurrentBufferingPercentage() {
        return mCurrentBufferingPercentage;
    }


    // exoplayer player events callback
    @Override
    public void onTimelineChanged(Timeline timeline, int reason) {

    }

    @Override
    public void onTracksChanged(Tracks tracks) {

    }

    @Override
    public void onLoadingChanged(boolean isLoading) {

    }

    /**
     * Writes mCurrentState without taking mMediaPlayerLock, and uses the callback form that also
     * delivers playWhenReady.
     */
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        //calculate real state
        if (playbackState == Player.STATE_READY) {
            // Maps ExoPlayer's playback states onto MEDIA_STATE. Any later play() call replaces
            // READY with PLAYING, unless play-once is set and the media has already ended once.
            mCurrentState = ExoTexturePlayback.MEDIA_STATE.READY;
        }
        else if (playbackState == Player.STATE_BUFFERING) {
            mCurrentState = ExoTexturePlayback.MEDIA_STATE.BUFFERING;
        }
        else if (playbackState == Player.STATE_IDLE) {
            mCurrentState = ExoTexturePlayback.MEDIA_STATE.NOT_READY;
        }
        else if (playbackState == Player.STATE_ENDED) {
            mCurrentState = ExoTexturePlayback.MEDIA_STATE.REACHED_END;
            // Set before the loop branch, so with play-once on, play(0) below does nothing and the
            // state stays REACHED_END.
            mHasPlayedOnce = true;
            //handle loop
            if (mShouldLoop && mParentActivity.getWindow().getDecorView().getRootView().isShown()) {
                play(0);
            }
            // Otherwise the player stops asking to play, so a later seek (a rewind, an application
            // pause) does not start the ended media again.
            else {
                mMediaPlayer.setPlayWhenReady(false);
            }
        }


        //forced play on ready state
        if (playWhenReady && playbackState == Player.STATE_READY && mParentActivity.getWindow().getDecorView().getRootView().isShown()) {
            // With mSeekPosition at -1 after load, this resumes without seeking and turns READY
            // into PLAYING. It runs on every READY report while play is requested, including the
            // one after a seek finishes.
            play(mSeekPosition);
        }
        else if (playWhenReady) //is buffering, ended
        {
            if (mParentActivity.getWindow().getDecorView().getRootView().isShown()) {
            } else {
            }
        }
    }



    @Override
    public void onRepeatModeChanged(int repeatMode) {
    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

    }

    @Override
    public void onPlayerError(PlaybackException error) {
        // Only source errors are handled here; other playback errors leave the state as the last
        // state callback set it.
        if(error instanceof ExoPlaybackException && ((ExoPlaybackException) error).type == ExoPlaybackException.TYPE_SOURCE)
        {
            Log.e("Bradavan AR Video", "Error whit the audio source. Unloading the media player");

            unload();

            // Set after unload, which stores UNLOADED, so getStatus reports ERROR afterwards.
            mCurrentState = ExoTexturePlayback.MEDIA_STATE.ERROR;
            BradavanManager.showLoadMediaError();
        }
    }

    @Override
    public void onPositionDiscontinuity(int reason) {

    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

    }

    public boolean isPlaying() {
        // A playing media still counts while a seek leaves the player buffering, as on 2.11.
        if(mMediaPlayer != null)
            return mMediaPlayer.isPlaying() || mCurrentState == ExoTexturePlayback.MEDIA_STATE.PLAYING;
        // Without a player nothing counts as playing, whatever the stored state says.
        return false;
    }
}
