/*
 * Plays one audio item through an ExoPlayer, resolved from a local file under the app's media
 * folder or else from a source string, and mirrors the player's progress into a
 * TexturePlayback.MEDIA_STATE that callers poll. init must run first, because it creates the lock
 * that load, unload and the control methods take around player access. load builds and prepares
 * the player and registers this object as its listener. From then on, onPlayerStateChanged moves
 * the state through BUFFERING, READY and REACHED_END, and calls play once the player is ready with
 * play-when-ready set. unload or deinit release the player, after which load may run again.
 */
package com.bradavan.ar.rendering.audio;

import android.app.Activity;
import android.util.Log;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.bradavan.ar.recognition.RecognitionManager;
import com.bradavan.ar.rendering.video.TexturePlayback;

import java.io.File;
import java.util.concurrent.locks.ReentrantLock;

public class ExoPlayback implements Player.Listener {
    private Activity mParentActivity;

    /**
     * Only stored and returned here; load overwrites it with its playOnTextureImmediately
     * argument, so a value set before load is replaced.
     */
    private boolean mShouldPlayImmediately = true;
    private boolean mShouldLoop = false;
    /**
     * Together with mHasPlayedOnce, this makes play return early once the item has reached its end
     * one time.
     */
    private boolean mShouldPlayOnce = false;

    /**
     * Stays null until init, so every method that locks needs init first. Because it is reentrant,
     * a listener callback that calls play on the same thread while a locked call is running does
     * not deadlock.
     */
    private ReentrantLock mMediaPlayerLock = null;

    /**
     * Starting at NOT_READY, the guards in play, pause, stop, seekTo and the getters refuse to act
     * until the listener reports a later state.
     */
    private TexturePlayback.MEDIA_STATE mCurrentState = TexturePlayback.MEDIA_STATE.NOT_READY;

    private String mAudioName = "";
    private SimpleExoPlayer mMediaPlayer = null;

    /**
     * Passed to play from onPlayerStateChanged. load sets it to -1 and nothing here sets it
     * otherwise, so that call never asks for an explicit seek.
     */
    private long mSeekPosition = -1;
    /**
     * Set on STATE_ENDED and never cleared in this class.
     */
    private boolean mHasPlayedOnce = false;

    public void SetShouldPlayImmediately(boolean shouldPlayImmediately) {
        mShouldPlayImmediately = shouldPlayImmediately;
    }

    public boolean GetShouldPlayImmediately() {
        return mShouldPlayImmediately;
    }

    public void SetShouldPlayOnce(boolean shouldPlayOnce) {
        mShouldPlayOnce = shouldPlayOnce;
    }

    public boolean GetShouldPlayOnce() {
        return mShouldPlayOnce;
    }

    /**
     * Acts only when a player exists: before load it changes neither the player nor mShouldLoop,
     * so looping has to be set after load. REPEAT_MODE_ONE repeats the single item.
     */
    public void SetLooping(boolean looping) {
        if(mMediaPlayer!=null) {
            if(looping)
                mMediaPlayer.setRepeatMode(Player.REPEAT_MODE_ONE);
            else
                mMediaPlayer.setRepeatMode(Player.REPEAT_MODE_OFF);
            mShouldLoop = looping;
        }
    }

    public boolean GetLooping() {
        return mShouldLoop;
    }
    
    /**
     * Reads the player's repeat mode rather than the stored flag, and also counts REPEAT_MODE_ALL
     * as looping; with no player it returns false.
     */
    public boolean isLooping() {
        boolean looping = false;
        if(mMediaPlayer != null) {
            int repeatmode = mMediaPlayer.getRepeatMode();
            looping = (repeatmode == Player.REPEAT_MODE_ALL || repeatmode == Player.REPEAT_MODE_ONE);
        }
        
        return looping;
    }

    public boolean ReachedEnd() {
        boolean result = false;
        if(mCurrentState == TexturePlayback.MEDIA_STATE.REACHED_END)
            result = true;
        return result;
    }

    // Initialization of global objects and variables
    public boolean init(Activity activity) {
        mParentActivity = activity;
        mMediaPlayerLock = new ReentrantLock();

        return true;
    }

    /**
     * Releases the player but keeps the lock, so load can be called again without another init.
     */
    public boolean deinit() {
        unload();
        return true;
    }

    // Creates the player and prepares it with the local media file if present, otherwise with the (https) url
    public boolean load(String targetName, String source, boolean playOnTextureImmediately, long seekPosition) {
        boolean result = true;

        mMediaPlayerLock.lock();
        // Loads only when no player exists and the state is not READY; a second load without
        // unload logs and returns false.
        if ((mCurrentState != TexturePlayback.MEDIA_STATE.READY) && (mMediaPlayer == null)) {
            try {
                Log.d("Bradavan AR Video", "Loading video:" + targetName);

                AdaptiveTrackSelection.Factory adaptiveTrackSelectionFactory =
                        new AdaptiveTrackSelection.Factory();

                DefaultTrackSelector trackSelector =
                        new DefaultTrackSelector(mParentActivity, adaptiveTrackSelectionFactory);

                mMediaPlayer = new SimpleExoPlayer.Builder(mParentActivity).setTrackSelector(trackSelector).build();

                File mediaDir = new File(RecognitionManager.getAppDataPath(mParentActivity), "media");
                File mediaFile = new File(mediaDir, targetName);

                // A downloaded copy named after the target takes priority over the given source.
                if (mediaFile.exists()) {
                    mAudioName = mediaFile.getAbsolutePath();
                }
                else {
                    if (source.charAt(0) == 'h' &&
                            source.charAt(1) == 't' &&
                            source.charAt(2) == 't' &&
                            source.charAt(3) == 'p') {
                        if (source.charAt(4) == 's') {
                            mAudioName = source;
                        } else {
                            mAudioName = "https" + source.substring(4);
                        }
                    } else {
                        mAudioName = source;
                    }
                }

                DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(mParentActivity,
                        Util.getUserAgent(mParentActivity,mParentActivity.getPackageName()));

                ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory)
                        .createMediaSource(MediaItem.fromUri(mAudioName));

                // The seek follows prepare, and only a positive position seeks, so 0 or -1 start
                // at the beginning.
                mMediaPlayer.prepare(mediaSource);
                if (seekPosition > 0)
                    mMediaPlayer.seekTo(seekPosition);
                // From here on, state changes reach this object through onPlayerStateChanged;
                // nothing starts playback directly in load.
                mMediaPlayer.addListener(this);
                mShouldPlayImmediately = playOnTextureImmediately;

            } catch (Exception e) {
                Log.e("Bradavan AR Video", "Error while creating the MediaPlayer: " + e.toString());
                // unload sets UNLOADED, so ERROR must be assigned after it.
                unload();
                mCurrentState = TexturePlayback.MEDIA_STATE.ERROR;
                // Released here because this early return skips the unlock at the end of the
                // method.
                mMediaPlayerLock.unlock();
                e.printStackTrace();
                return false;
            }

            mSeekPosition = -1;
        } else {
            Log.w("Bradavan AR Video", "Already loaded");
            result = false;
        }
        mMediaPlayerLock.unlock();
        return result;
    }

    /**
     * A failing stop is only logged, so release still runs. The state becomes UNLOADED after the
     * lock is released; the error paths then overwrite it with ERROR.
     */
    public boolean unload() {
        mMediaPlayerLock.lock();

        if(mMediaPlayer != null) {

            try {
                mMediaPlayer.stop();
            } catch (Exception e) {
                Log.e("Bradavan AR Video", "Could not start playback");
            }

            mMediaPlayer.release();
            // Clearing the reference lets the guard in load pass on the next call.
            mMediaPlayer = null;
        }
        
        mMediaPlayerLock.unlock();

        mCurrentState = TexturePlayback.MEDIA_STATE.UNLOADED;

        return true;
    }


    public TexturePlayback.MEDIA_STATE getStatus() {
        try {
            // While the state says PLAYING but the position is still at most 1 ms, NOT_READY is
            // reported so callers wait until audio has actually advanced. For example, position 0
            // right after play gives NOT_READY, and 40 gives PLAYING. Any exception here falls
            // through to the stored state.
            if(mMediaPlayer != null && mCurrentState == TexturePlayback.MEDIA_STATE.PLAYING && mMediaPlayer.getCurrentPosition() <= 1) {
                return TexturePlayback.MEDIA_STATE.NOT_READY;
            }
        } catch (Exception e) {
        }
        return mCurrentState;
    }

    public long getLength() {
        long length = -1;
        // Returns -1 before the player is ready, after an error, or with no player; otherwise it
        // returns the player's duration.
        if(mCurrentState != TexturePlayback.MEDIA_STATE.NOT_READY && mCurrentState != TexturePlayback.MEDIA_STATE.ERROR) {
            mMediaPlayerLock.lock();
            
            if(mMediaPlayer != null)
                length = mMediaPlayer.getDuration();
            
            mMediaPlayerLock.unlock();
        }
        return length;
    }

    public boolean play(long seekPosition) {
        boolean result = true;

        if(mCurrentState != TexturePlayback.MEDIA_STATE.NOT_READY && mCurrentState != TexturePlayback.MEDIA_STATE.ERROR) {
            // Once played to its end in play-once mode, nothing starts or seeks it again.
            if(mHasPlayedOnce == true && mShouldPlayOnce == true)
                return true;

            mMediaPlayerLock.lock();

            // -1 means no explicit seek. In that case only a finished item with looping on is
            // rewound to 0; otherwise playback continues from the current position.
            if (seekPosition != -1) {
                try {
                    mMediaPlayer.seekTo(seekPosition);
                } catch (Exception e) {
                    Log.e("Bradavan AR Video", "Could not seek to position");
                }
            } else if(mCurrentState == TexturePlayback.MEDIA_STATE.REACHED_END && mShouldLoop == true) {
                try {
                    mMediaPlayer.seekTo(0);
                } catch (Exception e) {
                    Log.e("Bradavan AR Video", "Could not seek to position");
                }
            }
            
            try {
                mMediaPlayer.setPlayWhenReady(true);
            } catch (Exception e) {
                Log.e("Bradavan AR Video", "Could not start playback");
            }

            // PLAYING is set at once, without waiting for the player. When the listener later sees
            // READY, it first sets READY and then its play call restores PLAYING.
            mCurrentState = TexturePlayback.MEDIA_STATE.PLAYING;
            
            mMediaPlayerLock.unlock();
        } else {
            Log.e("Bradavan AR Video", "Cannot play this video if it is not ready");
            result = false;
        }

        return result;
    }


    public boolean pause() {
        boolean result = false;
        if(mCurrentState != TexturePlayback.MEDIA_STATE.NOT_READY && mCurrentState != TexturePlayback.MEDIA_STATE.ERROR) {
            mMediaPlayerLock.lock();
            // Pausing works only from PLAYING; in any other state the method returns false without
            // touching the player.
            if (mMediaPlayer != null && mCurrentState == TexturePlayback.MEDIA_STATE.PLAYING) {
                try {
                    mMediaPlayer.setPlayWhenReady(false);
                } catch (Exception e) {
                    // Unlocked before the early return, which would otherwise leave the lock held.
                    mMediaPlayerLock.unlock();
                    Log.e("Bradavan AR Video", "Could not pause playback");
                    return false;
                }

                mCurrentState = TexturePlayback.MEDIA_STATE.PAUSED;
                result = true;
            }
            mMediaPlayerLock.unlock();
        }

        return result;
    }


    public boolean stop() {
        boolean result = false;
        if(mCurrentState != TexturePlayback.MEDIA_STATE.NOT_READY && mCurrentState != TexturePlayback.MEDIA_STATE.ERROR) {
            mMediaPlayerLock.lock();
            if (mMediaPlayer != null) {
                // Set before calling stop, so the state reads STOPPED even if stop throws. The
                // method returns true whenever a player exists.
                mCurrentState = TexturePlayback.MEDIA_STATE.STOPPED;
                try {
                    mMediaPlayer.stop();
                } catch (Exception e) {
                    Log.e("Bradavan AR Video", "Could not stop playback");
                }

                result = true;
            }
            mMediaPlayerLock.unlock();
        }
        return result;
    }

    public boolean seekTo(long position) {
        boolean result = false;
        if(mCurrentState != TexturePlayback.MEDIA_STATE.NOT_READY && mCurrentState != TexturePlayback.MEDIA_STATE.ERROR) {
            mMediaPlayerLock.lock();
            if (mMediaPlayer != null) {
                try {
                    // 2.19 reports BUFFERING from inside seekTo; as on 2.11 the state before the
                    // seek stays until the player reports READY.
                    TexturePlayback.MEDIA_STATE state = mCurrentState;
                    mMediaPlayer.seekTo(position);
                    mCurrentState = state;
                } catch (Exception e) {
                    Log.e("Bradavan AR Video", "Could not seek to position");
                }

                // Returns true even when the seek threw, as long as a player exists.
                result = true;
            }
            mMediaPlayerLock.unlock();
        }
        return result;
    }

    public long getCurrentPosition() {
        long result = -1;
        if(mCurrentState != TexturePlayback.MEDIA_STATE.NOT_READY && mCurrentState != TexturePlayback.MEDIA_STATE.ERROR) {
            mMediaPlayerLock.lock();

            if (mMediaPlayer != null)
                result = mMediaPlayer.getContentPosition();

            mMediaPlayerLock.unlock();
        }
        return result;
    }

    public boolean setVolume(float value) {
        boolean result = false;
        if(mCurrentState != TexturePlayback.MEDIA_STATE.NOT_READY && mCurrentState != TexturePlayback.MEDIA_STATE.ERROR) {
            mMediaPlayerLock.lock();

            if (mMediaPlayer != null) {
                // The value goes to the player unchecked; ExoPlayer treats 0 as silent and 1 as
                // full volume.
                mMediaPlayer.setVolume(value);
                result = true;
            }

            mMediaPlayerLock.unlock();
        }
        return result;
    }

    private int mCurrentBufferingPercentage = 0;

    public int getCurrentBufferingPercentage() {
        return mCurrentBufferingPercentage;
    }


    /**
     * Left empty: only errors and playback-state changes affect this class.
     */
    @Override
    public void onLoadingChanged(boolean isLoading) {
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
    }

    @Override
    public void onPlayerError(PlaybackException playbackException) {
        ExoPlaybackException exception = (ExoPlaybackException) playbackException;
        // Only source errors unload the player. ERROR is set after unload, because unload sets
        // UNLOADED. Other error types leave the state unchanged.
        if (exception.type==ExoPlaybackException.TYPE_SOURCE){
            Log.e("Bradavan AR Video", "Error whit the audio source. Unloading the media player");
            unload();
            mCurrentState = TexturePlayback.MEDIA_STATE.ERROR;
        }
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // Maps ExoPlayer states onto MEDIA_STATE; IDLE returns the guards to NOT_READY, so control
        // calls are refused until the player is prepared again.
        if (playbackState == Player.STATE_READY) {
            mCurrentState = TexturePlayback.MEDIA_STATE.READY;
        } else if (playbackState == Player.STATE_BUFFERING) {
            mCurrentState = TexturePlayback.MEDIA_STATE.BUFFERING;
        } else if (playbackState == Player.STATE_IDLE) {
            mCurrentState = TexturePlayback.MEDIA_STATE.NOT_READY;
        } else if (playbackState == Player.STATE_ENDED) {
            mCurrentState = TexturePlayback.MEDIA_STATE.REACHED_END;
            // Marks the first completion, which play checks when play-once is enabled.
            mHasPlayedOnce = true;
        }

        // When the player becomes ready with play-when-ready set, play runs again through the
        // usual path, so the state ends as PLAYING rather than READY.
        if(playWhenReady == true && playbackState == Player.STATE_READY) {
            play(mSeekPosition);
        }
    }

    @Override
    public void onPositionDiscontinuity(int reason) {
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {
    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
    }

    @Override
    public void onTimelineChanged(Timeline timeline, int reason) {
    }

    @Override
    public void onTracksChanged(Tracks tracks) {
    }
}
