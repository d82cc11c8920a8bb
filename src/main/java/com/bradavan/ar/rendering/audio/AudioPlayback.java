/*
 * Wraps an android.media.MediaPlayer for one audio clip and tracks its own MEDIA_STATE alongside
 * it. load builds the player from a file in the app data media folder, or from a matching URL, and
 * prepares it asynchronously. onPrepared then marks the player READY three seconds later and can
 * start playback at the seek position given to load. play, pause, stop, seekTo and the query
 * methods act only outside NOT_READY and ERROR. The buffering, completion and error callbacks move
 * the state to BUFFERING, REACHED_END or ERROR, and mMediaPlayerLock serialises most player access
 * between callers and these callbacks; init must run first because it creates that lock.
 */
package com.bradavan.ar.rendering.audio;

import android.app.Activity;
import android.media.AudioManager;
import android.os.Handler;
import android.util.Log;

import com.bradavan.ar.recognition.RecognitionManager;
import com.bradavan.ar.rendering.video.TexturePlayback.MEDIA_STATE;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AudioPlayback implements android.media.MediaPlayer.OnPreparedListener, android.media.MediaPlayer.OnBufferingUpdateListener,
        android.media.MediaPlayer.OnCompletionListener, android.media.MediaPlayer.OnErrorListener {

    /**
     * Non-null only between a successful load and the next unload; load refuses to run while it is
     * set.
     */
    private android.media.MediaPlayer mMediaPlayer = null;
    /**
     * Last value from onBufferingUpdate, 0 until the first report.
     */
    private int mCurrentBufferingPercentage = 0;
    private String mAudioName = "";

    private Activity mParentActivity = null;
    private MEDIA_STATE mCurrentState = MEDIA_STATE.NOT_READY;

    /**
     * Read by the delayed task in onPrepared. It is set from the playOnTextureImmediately argument
     * of load or from SetShouldPlayImmediately.
     */
    private boolean mShouldPlayImmediately = false;
    /**
     * Used only by play, to rewind from REACHED_END when no explicit seek position is given.
     */
    private boolean mShouldLoop = false;
    private boolean mShouldPlayOnce = false;
    /**
     * Set by onCompletion and never cleared here, not even by unload, so play-once suppression
     * carries over to later loads.
     */
    private boolean mHasPlayedOnce = false;
    /**
     * Handed from load to the delayed task in onPrepared, which resets it to 0 after use.
     */
    private int mSeekPosition = CURRENT_POSITION;
    /**
     * Created by init. Every lock and unlock call dereferences it, so any method that locks fails
     * if init has not run.
     */
    private java.util.concurrent.locks.ReentrantLock mMediaPlayerLock = null;
    /**
     * State to restore once buffering reaches 100 percent. It is READY if no other state was saved
     * first.
     */
    private MEDIA_STATE mStateBeforeBuffering = MEDIA_STATE.READY;

    public void SetShouldPlayImmediately(boolean playImmediately)
    {
        mShouldPlayImmediately = playImmediately;
    }

    public void SetShouldPlayOnce(boolean playOnce)
    {
        mShouldPlayOnce = playOnce;
    }

    public void SetLooping(boolean value)
    {
        // Applies to the current player and also records the flag for the end-of-clip rewind check
        // in play.
        mMediaPlayer.setLooping(value);
        mShouldLoop = value;
    }

    public boolean isLooping() {
        return mMediaPlayer.isLooping();
    }

    public boolean ReachedEnd()
    {
        if (mCurrentState == MEDIA_STATE.REACHED_END)
            return true;
        else
            return false;
    }

    // seek position you can pass to play() to keep the current position
    public static final int CURRENT_POSITION = -1;

    // stores the parent activity and creates the player lock.
    // returns true
    public boolean init(Activity parent) {
        mParentActivity = parent;
        mMediaPlayerLock = new java.util.concurrent.locks.ReentrantLock();
        return true;
    }

    // deinitialize all MediaPlayers
    public boolean deinit() {
        unload();
        return true;
    }

    // load media file from the app data folder, or from the given URL if it
    // is not there. If playOnTextureImmediately is set, playback starts once
    // the player is prepared.
    // returns true if request to load file has been sent successfully, false
    // otherwise
    public boolean load(String mediaId, String filename, boolean playOnTextureImmediately,
                        int seekPosition) {
        // Held through the checks and the player setup; each early return unlocks first.
        mMediaPlayerLock.lock();
        // check if the player is already loaded
        if (mCurrentState == MEDIA_STATE.READY) {
            mMediaPlayerLock.unlock();
            Log.w("Bradavan AR Video", "Already loaded");
            return false;
        }
        // A player left from an earlier load, even one still preparing, also blocks a new load
        // until unload runs.
        if (mMediaPlayer != null) {
            mMediaPlayerLock.unlock();
            Log.w("Bradavan AR Video", "Already loaded");
            return false;
        }

        try {
            Log.d("Bradavan AR Video", "Loading video:" + mediaId);
            mMediaPlayer = new android.media.MediaPlayer();
            // A local copy is preferred, looked up as media/mediaId under the path returned by
            // RecognitionManager.getAppDataPath.
            File mediaPath = new File(RecognitionManager.getAppDataPath(mParentActivity),"media");
            File mediaFile = new File(mediaPath, mediaId);
            if(mediaFile.exists()){
                mAudioName = mediaFile.getAbsolutePath();
                mMediaPlayer.setDataSource(mediaFile.getAbsolutePath());
            } else {
                // check if it's a valid URL
                Pattern urlPattern = Pattern
                        .compile("^((https?|ftp)://|(www|ftp)\\.)[a-z0-9-]+(\\.[a-z0-9-]+)+((:[0-9]+)|)+([/?].*)?$");
                Matcher m = urlPattern.matcher(filename);
                if (m.find()) {
                    mAudioName = filename;
                    mMediaPlayer.setDataSource(mAudioName);
                }
            }
            // If neither the file nor the URL matched, no data source has been set. Any exception
            // from here on goes to the catch below.
            mMediaPlayer.prepareAsync();
            mMediaPlayer.setOnPreparedListener(this);
            mMediaPlayer.setOnBufferingUpdateListener(this);
            mMediaPlayer.setOnCompletionListener(this);
            mMediaPlayer.setOnErrorListener(this);
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mShouldPlayImmediately = playOnTextureImmediately;
        } catch (Exception e) {
            // Leaves no player and the ERROR state. unload takes the lock again while it is still
            // held, which works because the lock is reentrant.
            Log.e("Bradavan AR Video", "Error while creating the MediaPlayer: "
                    + e.toString());
            unload();
            mCurrentState = MEDIA_STATE.ERROR;
            mMediaPlayerLock.unlock();
            e.printStackTrace();
            return false;
        }

        // Stored only on success, for onPrepared to use.
        mSeekPosition = seekPosition;
        mMediaPlayerLock.unlock();

        return true;
    }

    // unloads currently loaded media file. It stops the player and releases all
    // resources.
    // always returns true
    public boolean unload() {
        mMediaPlayerLock.lock();
        if (mMediaPlayer != null) {
            try {
                // Any exception from stop is logged and ignored, so release still frees the
                // player.
                mMediaPlayer.stop();
            } catch (Exception exception) {
                Log.e("Bradavan AR Video", "Could not start playback");
            }

            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        mMediaPlayerLock.unlock();
        // NOT_READY is set even when there was no player; this is the state that play, pause and
        // the other guards check.
        mCurrentState = MEDIA_STATE.NOT_READY;

        return true;
    }

    // returns the current state of the player for the selected video as
    // MEDIA_STATE enum
    public MEDIA_STATE getStatus() {
        try {
            // A PLAYING player still at 0 or 1 ms is reported as NOT_READY. An exception from
            // getCurrentPosition is ignored and the stored state is returned instead. This read
            // does not take the lock.
            if (mMediaPlayer != null && mCurrentState == MEDIA_STATE.PLAYING &&
                    mMediaPlayer.getCurrentPosition() <= 1) {
                return MEDIA_STATE.NOT_READY;
            }
        }catch(Exception e){

        }
        return mCurrentState;
    }

    // returns length of movie in seconds
    // returns -1 if media player is not loaded, or if movie is not ready to
    // play back
    public float getLength() {
        if (mCurrentState == MEDIA_STATE.NOT_READY
                || mCurrentState == MEDIA_STATE.ERROR)
            return -1;
        float result = -1;

        mMediaPlayerLock.lock();
        if (mMediaPlayer != null) {
            // Integer division happens before the float conversion, so 2500 ms gives 2.0, not 2.5.
            result = mMediaPlayer.getDuration() / 1000;
        }
        mMediaPlayerLock.unlock();

        return result;
    }

    // returns false if operation cannot be performed, media file is not loaded.
    public boolean play(int seekPosition) {

        // Only NOT_READY and ERROR are refused.
        if (mCurrentState == MEDIA_STATE.NOT_READY
                || mCurrentState == MEDIA_STATE.ERROR) {
            Log.e("Bradavan AR Video","Cannot play this video if it is not ready");
            return false;
        }

        mMediaPlayerLock.lock();

        // Example: play(5000) seeks to 5000 ms before starting. play(CURRENT_POSITION) keeps the
        // position, except that a looping clip at REACHED_END is rewound to 0.
        if (seekPosition != CURRENT_POSITION) {
            try {
                mMediaPlayer.seekTo(seekPosition);
            } catch (Exception exception) {
                Log.e("Bradavan AR Video", "Could not seek to position");
            }
        } else if (mCurrentState == MEDIA_STATE.REACHED_END && mShouldLoop) {
            try {
                mMediaPlayer.seekTo(0);
            } catch (Exception exception) {
                Log.e("Bradavan AR Video", "Could not seek to position");
            }

            }

        // In play-once mode, once played to its end, this returns true without starting and leaves
        // the state unchanged.
        if (mHasPlayedOnce && mShouldPlayOnce) {
            mMediaPlayerLock.unlock();
            return true;
        }

        try {
            // A failed start is only logged; the state still becomes PLAYING below.
            mMediaPlayer.start();
        } catch (Exception exception) {
            Log.e("Bradavan AR Video", "Could not start playback");
        }

        mCurrentState = MEDIA_STATE.PLAYING;
        mMediaPlayerLock.unlock();
        return true;
    }

    // returns false if operation cannot be performed, media file is not loaded
    // or not playing.
    public boolean pause() {
        boolean result = false;

        if (mCurrentState != MEDIA_STATE.NOT_READY
                && mCurrentState != MEDIA_STATE.ERROR) {
            mMediaPlayerLock.lock();
            // Only a player that reports isPlaying is paused. Otherwise the result stays false and
            // the state is untouched.
            if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {

                try {
                    mMediaPlayer.pause();
                } catch (Exception exception) {
                    // Unlocks before the early return so the lock is not left held.
                    mMediaPlayerLock.unlock();
                    Log.e("Bradavan AR Video", "Could not pause playback");
                    return false;
                }

                mCurrentState = MEDIA_STATE.PAUSED;
                result = true;
            }
            mMediaPlayerLock.unlock();
        }

        return result;
    }

    // returns false if operation cannot be performed, media file is not loaaded.
    public boolean stop() {
        boolean result = false;

        if (mCurrentState != MEDIA_STATE.NOT_READY
                && mCurrentState != MEDIA_STATE.ERROR) {
            mMediaPlayerLock.lock();
            if (mMediaPlayer != null) {
                // STOPPED is recorded before stop is called, and the result is true even if stop
                // throws.
                mCurrentState = MEDIA_STATE.STOPPED;

                try {
                    mMediaPlayer.stop();
                } catch (Exception exception) {
                    Log.e("Bradavan AR Video", "Could not stop playback");
                }

                result = true;
            }
            mMediaPlayerLock.unlock();
        }

        return result;
    }

    // returns false if operation cannot be performed, media file is not loaaded.
    public boolean seekTo(int position) {
        boolean result = false;

        if (mCurrentState != MEDIA_STATE.NOT_READY
                && mCurrentState != MEDIA_STATE.ERROR) {
            mMediaPlayerLock.lock();
            if (mMediaPlayer != null) {
                // True whenever a player exists, even if the seek itself throws.
                result = true;

                try {
                    mMediaPlayer.seekTo(position);
                } catch (Exception exception) {
                    Log.e("Bradavan AR Video", "Could not seek to position");
                }
            }
            mMediaPlayerLock.unlock();
        }

        return result;
    }

    // return the current playback position in milliseconds, or -1 if media file
    // is not loaded, or if an error occurred
    public int getCurrentPosition() {
        // The -1 fallback equals CURRENT_POSITION, so passing it to play keeps the player's
        // current position.
        int result = -1;

        if (mCurrentState != MEDIA_STATE.NOT_READY
                && mCurrentState != MEDIA_STATE.ERROR) {
            mMediaPlayerLock.lock();
            if (mMediaPlayer != null) {
                result = mMediaPlayer.getCurrentPosition();
            }
            mMediaPlayerLock.unlock();
        }

        return result;
    }

    public boolean setVolume(float value) {
        boolean result = false;

        if (mCurrentState != MEDIA_STATE.NOT_READY
                && mCurrentState != MEDIA_STATE.ERROR) {

            mMediaPlayerLock.lock();
            if (mMediaPlayer != null) {
                // The same value goes to the left and right channels; MediaPlayer expects a scalar
                // from 0.0 to 1.0.
                mMediaPlayer.setVolume(value,value);
                result = true;
            }
            mMediaPlayerLock.unlock();
        }

        return result;
    }


    // returns the last buffering percentage reported by the player
    public int getCurrentBufferingPercentage() {
        return mCurrentBufferingPercentage;
    }

    // OnBufferingUpdateListener methods

    @Override
    public void onBufferingUpdate(android.media.MediaPlayer mp, int percent) {
        Log.d("BradavanARSDK", "onBufferingUpdate " + percent);
        mMediaPlayerLock.lock();
        // Reports from a player that has since been replaced or released are ignored.
        if (mMediaPlayer != null && mp == mMediaPlayer) {
            mCurrentBufferingPercentage = percent;

            // Example: while PLAYING, reports of 40 and 70 percent give BUFFERING and save PLAYING
            // once; a report of 100 restores PLAYING.
            if (percent < 100) {
                if (mCurrentState != MEDIA_STATE.BUFFERING) {
                    mStateBeforeBuffering = mCurrentState;
                }

                mCurrentState = MEDIA_STATE.BUFFERING;
            } else {
                mCurrentState = mStateBeforeBuffering;
            }
        }
        mMediaPlayerLock.unlock();
    }

    /**
     * Runs without the lock, and isLooping reads the live player. mHasPlayedOnce is set on every
     * completion, which is what play-once mode checks.
     */
    @Override
    public void onCompletion(android.media.MediaPlayer mp) {
        if (!isLooping()) {
            mCurrentState = MEDIA_STATE.REACHED_END;
        }
        mHasPlayedOnce = true;
    }

    /**
     * Handles only the current player: it is unloaded, the state becomes ERROR, and returning true
     * tells MediaPlayer the error was handled so it does not also call onCompletion. Errors from
     * any other player return false.
     */
    @Override
    public boolean onError(android.media.MediaPlayer mp, int what, int extra) {
        if (mp == mMediaPlayer)
        {
            // Codes without a case below are logged by their number.
            String what_string = "Unknown error " + what;
            switch(what)
            {
                case android.media.MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                    what_string = "The video is streamed and its container is not valid for progressive playback";
                    break;
                case android.media.MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                    what_string = "Media server died";
                    break;
                case android.media.MediaPlayer.MEDIA_ERROR_UNKNOWN:
                    what_string = "Unspecified media player error";
                    break;
            }


            Log.e("Bradavan AR Video", "Error while opening the file. Unloading the media player ("
                    + what_string + ", " + extra + ")");

            unload();

            // unload sets NOT_READY, so ERROR has to be set after it.
            mCurrentState = MEDIA_STATE.ERROR;
            return true;
        }


        return false;
    }

    /**
     * The Handler is bound to the Looper of the thread that delivers onPrepared. After 3000 ms the
     * task marks the player READY, starts playback at the seek position from load when that was
     * requested, and then resets that position to 0.
     */
    @Override
    public void onPrepared(android.media.MediaPlayer mp) {

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // A player unloaded or replaced meanwhile is left alone.
                if (mp != mMediaPlayer)
                    return;
                mCurrentState = MEDIA_STATE.READY;
                if(mShouldPlayImmediately)
                    play(mSeekPosition);
                mSeekPosition = 0;
            }
        },3000);
    }

}
