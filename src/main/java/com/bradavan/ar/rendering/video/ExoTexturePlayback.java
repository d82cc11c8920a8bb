package com.bradavan.ar.rendering.video;

import android.app.Activity;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.analytics.AnalyticsCollector;
import com.google.android.exoplayer2.analytics.DefaultAnalyticsCollector;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.util.Clock;
import com.google.android.exoplayer2.util.Util;
import com.bradavan.ar.recognition.RecognitionManager;
import com.bradavan.ar.rendering.video.TexturePlayback.MEDIA_STATE;
import com.bradavan.ar.rendering.video.TexturePlayback.MEDIA_TYPE;

import java.io.File;
import java.util.concurrent.locks.ReentrantLock;

/***
 * Video Playback wrapper class using SimpleExoPlayer, to play audio/videos on SurfaceTextures or Fullscreen.
 * Fullscreen playback is handed to the FullscreenPlayback activity.
 */
public class ExoTexturePlayback implements Player.Listener, TexturePlayback {
    /**
     * Means "keep the current position" in play and in mSeekPosition; any real seek position is 0
     * or more.
     */
    public static final int CURRENT_POSITION = -1;
    private SimpleExoPlayer mMediaPlayer = null;
    private MEDIA_TYPE mVideoType = MEDIA_TYPE.UNKNOWN;
    private SurfaceTexture mSurfaceTexture = null;
    private int mCurrentBufferingPercentage= 0;
    private String mMovieName = "";
    Intent mPlayerHelperActivityIntent = null;
    private Activity mParentActivity = null;
    private MEDIA_STATE mCurrentState = MEDIA_STATE.NOT_READY;
    private boolean mShouldPlayImmediately = false;
    private long mSeekPosition = CURRENT_POSITION;

    private ReentrantLock mMediaPlayerLock = null;
    private ReentrantLock mSurfaceTextureLock = null;

    private MEDIA_STATE mStateBeforeBuffering = MEDIA_STATE.PLAYING;

    /**
     * Kind of media source used to play the video
     */
    public enum MEDIA_STREAM_TYPE {
        NORMAL(0),      /**< Progressive video, local or remote*/
        DASH(1),
        SMOOTHSTREAM(2),
        HLS(3);
        private int type;
        MEDIA_STREAM_TYPE(int type) {
            this.type = type;
        }
        public int getNumericType() {
            return this.type;
        }
    };

    private MEDIA_STREAM_TYPE mMediaStreamType = MEDIA_STREAM_TYPE.NORMAL;
    private boolean mbLooping = false;
    private boolean mShouldLoop = false;
    private boolean mShouldPlayOnce = false;
    private boolean mHasPlayedOnce = false;

    public boolean ReachedEnd()
    {
        return mCurrentState == MEDIA_STATE.REACHED_END;
    }

    // Initializes the playback with its parent activity and creates the locks
    public boolean init(Activity parentActivity)
    {
        mParentActivity = parentActivity;

        // init must run before any other method that locks, since the locks are created only here.
        mMediaPlayerLock = new ReentrantLock();
        mSurfaceTextureLock = new ReentrantLock();

        return true;
    }

    // Deinit the video player and surface texture
    public boolean deinit()
    {
        boolean result = true;

        // Always try to unload anyway, then set state to unloaded
        unload();

        // We also remove the surface texture that lifecycle is handled in Java
        mSurfaceTextureLock.lock();
        mSurfaceTexture = null;
        mSurfaceTextureLock.unlock();

        return result;
    }


    private boolean firstFrameRendered = false;

    // Loads a video to be played on texture and/or fullscreen
    //
    // fileID - name of the locally stored media file
    // url - remote address used when no local file exists
    // requestedType - where the video should be playable
    // playOnTextureImmediately - if true, plays video on first texture rendering
    public boolean load(String fileID, String url, MEDIA_TYPE requestedType, boolean playOnTextureImmediately, long startSeekPosition)
    {
        boolean result = true;

        // Both locks are taken media player first, surface texture second, the same order as in
        // updateSurfaceTextureID. Keeping a single order stops two threads from each holding one
        // lock while waiting for the other.
        mMediaPlayerLock.lock();
        mSurfaceTextureLock.lock();

        // Loading proceeds only with no player and a state other than READY. A fullscreen-only
        // load sets READY without creating a player, so another load after it returns false until
        // unload() resets the state to UNLOADED.
        if(mCurrentState != MEDIA_STATE.READY && mMediaPlayer == null)
        {
            int onTextureRequested = 0;
            int fullscreenRequested = 0;
            // Let's check what gets requested
            if((requestedType == MEDIA_TYPE.ON_TEXTURE || requestedType == MEDIA_TYPE.ON_TEXTURE_FULLSCREEN) && Build.VERSION.SDK_INT >= 14)
            {
                // SurfaceTexture exists from API level 14, so older devices can only get
                // fullscreen playback.
                onTextureRequested = 1;
                // The surface texture must exist to load a on texture video
                if(mSurfaceTexture != null)
                {
                    try {

                        Log.d("Bradavan AR Video", "Loading video:" + fileID);

                        firstFrameRendered = false;

                        ExoTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory();
                        TrackSelector trackSelector = new DefaultTrackSelector(mParentActivity, videoTrackSelectionFactory);

                        RenderersFactory renderersFactory = new DefaultRenderersFactory(mParentActivity);

                        LoadControl loadControl = new DefaultLoadControl();

                        BandwidthMeter bandwidthMeter =  DefaultBandwidthMeter.getSingletonInstance(mParentActivity);

                        Looper looper = Util.getCurrentOrMainLooper();
                        AnalyticsCollector analyticsCollector = new DefaultAnalyticsCollector(Clock.DEFAULT);


                        mMediaPlayer = new SimpleExoPlayer.Builder(mParentActivity, renderersFactory,
                                trackSelector,
                                new DefaultMediaSourceFactory(mParentActivity),
                                loadControl,
                                bandwidthMeter,
                                analyticsCollector).setLooper(looper)
                                .setUseLazyPreparation(true)
                                .setClock(Clock.DEFAULT
                                ).build();

                        //construct local path
                        File mediaDir = new File(RecognitionManager.getAppDataPath(mParentActivity), "media");
                        File localPath = new File(mediaDir, fileID);


                        DataSource.Factory dataSourceFactory;
                        mMediaStreamType = MEDIA_STREAM_TYPE.NORMAL;

                        // A file named fileID under the app data "media" folder takes precedence;
                        // the url is then not read at all.
                        if(localPath.exists()) {
                            // It's a local file, the url is not used
                            mMovieName = localPath.getAbsolutePath();

                            dataSourceFactory = new DefaultDataSourceFactory(mParentActivity,
                                    Util.getUserAgent(mParentActivity, mParentActivity.getPackageName()));
                        }
                        else
                        {
                            // It's a network thing, the url is valid

                            char c0 = url.charAt(0);
                            // Together with the charAt(0) above, these reads need a url of at
                            // least five characters, and the suffix test below needs four. A
                            // shorter url throws, the catch sets ERROR and load returns false.
                            char c1 = url.charAt(1);
                            char c2 = url.charAt(2);
                            char c3 = url.charAt(3);
                            char c4 = url.charAt(4);

                            // Anything not starting with "http" is used as it is
                            if (c0 != 'h' || c1 != 't' || c2 != 't' || c3 != 'p') {
                                mMovieName = url;
                            } else {
                                // Check if it's http or https
                                if (c4 == 's') {
                                    // Accept the URL as it is
                                    mMovieName = url;
                                } else {
                                    // Upgrade plain http to https
                                    mMovieName = "http" + "s" + url.substring(4);
                                }
                            }


                            // Only network sources use the HTTP factory. Local files go through
                            // DefaultDataSourceFactory, which also reads file paths.
                            dataSourceFactory = new DefaultHttpDataSource.Factory().setUserAgent(Util.getUserAgent(mParentActivity, mParentActivity.getPackageName()));

                            // The stream type comes only from a case-sensitive ".mpd" suffix, so
                            // "a.MPD" stays NORMAL. No code in this class assigns SMOOTHSTREAM or
                            // HLS. Each load starts from NORMAL, so local files always play as
                            // progressive.
                            char cEnd1 = url.charAt(url.length() - 1);
                            char cEnd2 = url.charAt(url.length() - 2);
                            char cEnd3 = url.charAt(url.length() - 3);
                            char cEnd4 = url.charAt(url.length() - 4);

                            if(cEnd4 == '.' && cEnd3 == 'm' && cEnd2 == 'p' && cEnd1 == 'd'){ // ".mpd"
                                mMediaStreamType = MEDIA_STREAM_TYPE.DASH;
                            }
                        }

                        // All four enum values are covered below, so mediaSource is never null
                        // when prepare runs.
                        MediaSource mediaSource = null;
                        // Build the media source matching the stream type
                        if(mMediaStreamType == MEDIA_STREAM_TYPE.NORMAL)
                        {
                            mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory)
                                    .createMediaSource(MediaItem.fromUri(mMovieName));
                        }
                        else if(mMediaStreamType == MEDIA_STREAM_TYPE.DASH)
                        {
                            mediaSource = new DashMediaSource.Factory(dataSourceFactory)
                                    .createMediaSource(MediaItem.fromUri(mMovieName));
                        }
                        else if(mMediaStreamType == MEDIA_STREAM_TYPE.SMOOTHSTREAM)
                        {
                            mediaSource = new SsMediaSource.Factory(dataSourceFactory)
                                    .createMediaSource(MediaItem.fromUri(mMovieName));
                        }
                        else if(mMediaStreamType == MEDIA_STREAM_TYPE.HLS)
                        {
                            mediaSource = new HlsMediaSource.Factory(dataSourceFactory)
                                    .createMediaSource(MediaItem.fromUri(mMovieName));
                        }

                        mMediaPlayer.prepare(mediaSource);
                        if (startSeekPosition > 0)
                            mMediaPlayer.seekTo(startSeekPosition);

                        // The player draws into this Surface. Decoded frames reach the GL texture
                        // only when updateVideoData calls updateTexImage.
                        Surface surface = new Surface(mSurfaceTexture);

                        mMediaPlayer.setVideoSurface(surface);

                        // Registering this object routes state changes, errors and the first-frame
                        // signal into the handlers at the end of the class, which drive
                        // mCurrentState and firstFrameRendered.
                        mMediaPlayer.addListener(this);

                        mShouldPlayImmediately = playOnTextureImmediately;
                    }
                    catch (Exception e) {
                        Log.e("Bradavan AR Video", "Error while creating the MediaPlayer: " + e.toString());
                        // Both locks are released here because this early return skips the unlocks
                        // at the end of the method. unload sets UNLOADED, so ERROR comes after it.
                        unload();
                        mCurrentState = MEDIA_STATE.ERROR;
                        mMediaPlayerLock.unlock();
                        mSurfaceTextureLock.unlock();
                        e.printStackTrace();
                        return false;
                    }

                }
                else {
                    // Without a surface texture the on-texture part is dropped, so below
                    // ON_TEXTURE_FULLSCREEN becomes FULLSCREEN and ON_TEXTURE becomes UNKNOWN.
                    onTextureRequested = 0;
                    Log.e("Bradavan AR Video", "Can't load file to ON_TEXTURE because the Surface Texture is not ready");
                }
            }

            if(requestedType == MEDIA_TYPE.FULLSCREEN || requestedType == MEDIA_TYPE.ON_TEXTURE_FULLSCREEN)
            {
                fullscreenRequested = 1;

                // The intent is only built here; play(true, ...) fills in its extras and starts
                // the activity.
                mPlayerHelperActivityIntent = new Intent(mParentActivity, FullscreenPlayback.class);
                mPlayerHelperActivityIntent.setAction(Intent.ACTION_VIEW);
            }


            // Reset on every load. With CURRENT_POSITION (-1), the automatic play from
            // onPlayerStateChanged keeps the current position instead of seeking.
            mSeekPosition = CURRENT_POSITION;

            // Identify the requested video type
            if(fullscreenRequested != 0 && onTextureRequested != 0 )
            {
                mVideoType = MEDIA_TYPE.ON_TEXTURE_FULLSCREEN;

            }
            else if(fullscreenRequested != 0 && onTextureRequested == 0)
            {
                mVideoType = MEDIA_TYPE.FULLSCREEN;
                // No player exists for fullscreen-only, so nothing would report READY later and it
                // is set here directly. On-texture types keep their state until
                // onPlayerStateChanged reports STATE_READY.
                mCurrentState = MEDIA_STATE.READY;
            }
            else if(fullscreenRequested == 0 && onTextureRequested != 0)
            {
                mVideoType = MEDIA_TYPE.ON_TEXTURE;
            }
            else
            {
                // Every on-texture getter then returns -1 or false, and play refuses both modes.
                mVideoType = MEDIA_TYPE.UNKNOWN;
            }

        }
        else
        {
            Log.w("Bradavan AR Video", "Already loaded");
            result = false;
        }

        mSurfaceTextureLock.unlock();
        mMediaPlayerLock.unlock();

        return result;
    }


    // Unloads a video file
    public boolean unload()
    {
        boolean result = true;
        mMediaPlayerLock.lock();

        if (mMediaPlayer != null)
        {
            try {
                mMediaPlayer.stop();
            }
            catch(Exception e) {
                Log.e("Bradavan AR Video", "Could not start playback");
            }

	        mMediaPlayer.release();
            mMediaPlayer = null;
            firstFrameRendered = false;
        }

        mMediaPlayerLock.unlock();

        // The state is reset even when no player was loaded, which is what lets load run again
        // after a fullscreen-only load.
        mCurrentState = MEDIA_STATE.UNLOADED;
        mVideoType = MEDIA_TYPE.UNKNOWN;

        return result;
    }


    // Returns true if this video is playable on texture
    public boolean isPlayableOnTexture() {
        return (mVideoType == MEDIA_TYPE.ON_TEXTURE || mVideoType == MEDIA_TYPE.ON_TEXTURE_FULLSCREEN);
    }


    // Returns true if this video is playable fullscreen
    public boolean isPlayableFullscreen() {
        return (mVideoType == MEDIA_TYPE.FULLSCREEN || mVideoType == MEDIA_TYPE.ON_TEXTURE_FULLSCREEN);
    }


    // Returns the current status of this video
    public MEDIA_STATE getStatus() {
        // While playing, report not ready until the first frame has been rendered
        try {
            // firstFrameRendered is cleared on load, stop and unload and set by
            // onRenderedFirstFrame. After any of those, PLAYING is reported as NOT_READY until a
            // frame reaches the surface.
            if (mMediaPlayer != null &&
                    mCurrentState == MEDIA_STATE.PLAYING &&
                    !firstFrameRendered) {
                return MEDIA_STATE.NOT_READY;
            }
        }
        catch(Exception e)
        {
        }
	
        return mCurrentState;
    }


    // Gets the video width for a on texture video
    public int getVideoWidth()
    {
        if (!isPlayableOnTexture())
            return -1;

        int result = -1;
        // If video is invalid, return an error value
        if(mCurrentState == MEDIA_STATE.NOT_READY || mCurrentState == MEDIA_STATE.ERROR)
            return result;

        mMediaPlayerLock.lock();

        if(mMediaPlayer != null) {
            Format f = mMediaPlayer.getVideoFormat();
            if(f != null)
                result = f.width;
        }
        mMediaPlayerLock.unlock();

        return result;
    }


    // Gets the video height for a on texture video	
    public int getVideoHeight()
    {
        if (!isPlayableOnTexture())
            return -1;

        int result = -1;
        // If video is invalid, return an error value
        if(mCurrentState == MEDIA_STATE.NOT_READY || mCurrentState == MEDIA_STATE.ERROR)
            return result;

        mMediaPlayerLock.lock();

        if(mMediaPlayer != null) {
            Format f = mMediaPlayer.getVideoFormat();
            if(f != null)
                result = f.height;
        }

        mMediaPlayerLock.unlock();
        return result;
    }


	// Gets the video length in seconds
    public float getLength()
    {
        if (!isPlayableOnTexture())
            return -1;

        float result = -1;
        // If video is invalid, return an error value
        if(mCurrentState == MEDIA_STATE.NOT_READY || mCurrentState == MEDIA_STATE.ERROR)
            return result;

        mMediaPlayerLock.lock();

        if(mMediaPlayer != null)
            result = (float)(mMediaPlayer.getDuration() / 1000.0);

        mMediaPlayerLock.unlock();
        return result;
    }


    // Plays the video fullscreen or on texture.
    // seekPosition sets the starting time; CURRENT_POSITION keeps the
    // current one (or the start for fullscreen-only videos).
    public boolean play(boolean fullScreen, long seekPosition)
    {
        if (fullScreen) {
            // If we don't support fullscreen don't do anything
            if (!isPlayableFullscreen()) {
                Log.e("Bradavan AR Video", "Cannot play this video fullscreen, it was not requested on load");
                return false;
            }

            // If we support on texture too, we check if the video is paused, playing or stopped
            if (isPlayableOnTexture()) {
                mMediaPlayerLock.lock();

                if (mMediaPlayer == null) {
                    mMediaPlayerLock.unlock();
                    return false;
                }

                if (mMediaPlayer.isPlaying()) {
                    mPlayerHelperActivityIntent.putExtra("shouldPlayImmediately", true);
                } else {
                    mPlayerHelperActivityIntent.putExtra("shouldPlayImmediately", false);
                }

                try {
                    mMediaPlayer.setPlayWhenReady(false);
                } catch (Exception e) {
                    Log.e("Bradavan AR Video", "Could not pause playback");
                }

                // currentSeekPosition is in milliseconds: either the explicit position or where
                // the texture player is now, so fullscreen continues from the same point.
                if (seekPosition != CURRENT_POSITION)
                    mPlayerHelperActivityIntent.putExtra("currentSeekPosition", seekPosition);
                else
                    mPlayerHelperActivityIntent.putExtra("currentSeekPosition", mMediaPlayer.getCurrentPosition());

                mMediaPlayerLock.unlock();
            } else {
                // If it doesn't supports on texture, just play the video

                // We were requested to play only at start, so we put seek position at 0
                mPlayerHelperActivityIntent.putExtra("currentSeekPosition", 0L);
                mPlayerHelperActivityIntent.putExtra("shouldPlayImmediately", true);

                // A later putExtra with the same key replaces the 0 above, so an explicit
                // seekPosition still wins.
                if (seekPosition != CURRENT_POSITION)
                    mPlayerHelperActivityIntent.putExtra("currentSeekPosition", seekPosition);
                else
                    mPlayerHelperActivityIntent.putExtra("currentSeekPosition", 0L);
            }

            mPlayerHelperActivityIntent.putExtra("requestedOrientation", mParentActivity.getRequestedOrientation());
            mPlayerHelperActivityIntent.putExtra("movieName", mMovieName);
            mPlayerHelperActivityIntent.putExtra("packagename", mParentActivity.getPackageName());

            // With request code 1, the result comes back to the parent's onActivityResult with
            // requestCode 1.
            mParentActivity.startActivityForResult(mPlayerHelperActivityIntent, 1);

            return true;
        }
        else
        {
            // Fullscreen is not required

            // Play it only if I'm allowed to on texture
            if (!isPlayableOnTexture()) {
                Log.e("Bradavan AR Video", "Cannot play this video on texture, it was either not requested on load or is not supported on this plattform");
                return false;
            }

            // If video is not ready, just stop it here
            if (mCurrentState == MEDIA_STATE.NOT_READY || mCurrentState == MEDIA_STATE.ERROR) {
                Log.e("Bradavan AR Video", "Cannot play this video if it is not ready");
                return false;
            }

            mMediaPlayerLock.lock();

            // Allow to seek here
            if (seekPosition >= 0) {
                try {
                    Log.d("BradavanAR", "play seekto " + seekPosition);
                    mMediaPlayer.seekTo(seekPosition);
                }
                catch(Exception e) {
                    Log.e("Bradavan AR Video", "Could not seek to position");
                }
            }
            // If the video was reporting the end
            else if (mCurrentState == MEDIA_STATE.REACHED_END) {
                try {
                    mMediaPlayer.seekTo(0);
                }
                catch(Exception e) {
                    Log.e("Bradavan AR Video", "Could not seek to position");
                }
            }
            // The state becomes PLAYING before playback actually starts. updateVideoData only
            // latches frames in this state, and getStatus hides it until the first frame.
            mCurrentState = MEDIA_STATE.PLAYING;
            try {
                mMediaPlayer.setPlayWhenReady(true);
            }
            catch(Exception e) {
                Log.e("Bradavan AR Video", "Could not start playback");
            }
            mMediaPlayerLock.unlock();
            return true;
        }
    }


    // Pauses the video
    public boolean pause()
    {
        // Make sure this is video playable in here
        if (!isPlayableOnTexture())
            return false;

        boolean result = false;
        mMediaPlayerLock.lock();

        if (mMediaPlayer != null)
        {
            // Only a playing video is paused. An already paused or stopped one leaves the state
            // unchanged, and the call returns false.
            if (isPlaying())
            {
                result = true;
                // Pause the video

                try {
                    mMediaPlayer.setPlayWhenReady(false);
                }
                catch (Exception e)
                {
                    mMediaPlayerLock.unlock();
                    Log.e("Bradavan AR Video", "Could not pause playback");
                    return false;
                }

                mCurrentState = MEDIA_STATE.PAUSED;
            }
        } else {
            // video has not been loaded
            result = false;
        }

        mMediaPlayerLock.unlock();

        // If video is invalid, return an error value
        if(mCurrentState == MEDIA_STATE.NOT_READY || mCurrentState == MEDIA_STATE.ERROR)
            return false;

        return result;
    }


    // Stops the video
    public boolean stop()
    {
        // Make sure this is video playable in here
        if (!isPlayableOnTexture())
            return false;


        boolean result = false;

        // If video is invalid, return an error value
        if(mCurrentState == MEDIA_STATE.NOT_READY || mCurrentState == MEDIA_STATE.ERROR)
            return false;

        mMediaPlayerLock.lock();

        if (mMediaPlayer != null)
        {
            result = true;
            // Stop the video

            mCurrentState = MEDIA_STATE.STOPPED;

            try {
                mMediaPlayer.stop();
                firstFrameRendered = false;
            }
            catch(Exception e) {
                Log.e("Bradavan AR Video", "Could not stop playback");
            }
        }

        mMediaPlayerLock.unlock();
        return result;
    }


   // Updates the surface texture with the latest video data.
   public void updateVideoData()
   {
       // Make sure this is video playable in here
       if (!isPlayableOnTexture())
           return;


       mSurfaceTextureLock.lock();

       if (mSurfaceTexture != null)
       {
           if (mCurrentState == MEDIA_STATE.PLAYING)
           {
               // updateTexImage must run on the thread whose GL context owns the texture, so this
               // is called from the render thread. Frames are latched only while PLAYING; in
               // BUFFERING, READY or PAUSED the texture keeps its last image.
               mSurfaceTexture.updateTexImage();
           }
       }

       mSurfaceTextureLock.unlock();
   }


    // Seeks the current video to the given playback position
    public boolean seekTo(long position)
    {
        // Make sure this is video playable in here
        if (!isPlayableOnTexture())
            return false;


        boolean result = false;

        // If video is invalid, return an error value
        if(mCurrentState == MEDIA_STATE.NOT_READY || mCurrentState == MEDIA_STATE.ERROR)
            return result;

        mMediaPlayerLock.lock();

        if (mMediaPlayer != null)
        {
            result = true;

            // Set this seek position
            try {
                // 2.19 reports BUFFERING from inside seekTo; as on 2.11 the state before the seek
                // stays until the player reports READY.
                MEDIA_STATE state = mCurrentState;
                mMediaPlayer.seekTo(position);
                mCurrentState = state;
            }
            catch(Exception e)
            {
                Log.e("Bradavan AR Video", "Could not seek to position");
            }
        }

        mMediaPlayerLock.unlock();
        return result;
    }

    // Returns the current playback position of the video
    // or an negative value in case of errors
    public long getCurrentPosition()
    {
        // Make sure this is video playable in here
        if (!isPlayableOnTexture())
            return -1;

        long result = -1;

        // If video is invalid, return an error value
        if(mCurrentState == MEDIA_STATE.NOT_READY || mCurrentState == MEDIA_STATE.ERROR)
            return result;

        mMediaPlayerLock.lock();

        if (mMediaPlayer != null)
            result = mMediaPlayer.getCurrentPosition();

        mMediaPlayerLock.unlock();
        return result;
    }


    // Sets the volume of the video
    public boolean setVolume(float volume)
    {
        // Make sure this is video playable in here
        if (!isPlayableOnTexture())
            return false;


        boolean result = false;
        // If video is invalid, return an error value
        if(mCurrentState == MEDIA_STATE.NOT_READY || mCurrentState == MEDIA_STATE.ERROR)
            return result;

        mMediaPlayerLock.lock();

        if (mMediaPlayer != null)
        {
            result = true;
            // The player's volume runs from 0 (silent) to 1 (full).
            mMediaPlayer.setVolume(volume);
        }

        mMediaPlayerLock.unlock();
        return result;
    }


    // Returns the current buffering level (in percent)
    public int getCurrentBufferingPercentage()
    {
        return mCurrentBufferingPercentage;
    }


    // Setup Surface Texture
    public boolean setupSurfaceTexture(int nativeTextureID)
    {
        if (Build.VERSION.SDK_INT >= 14)
        {
            mSurfaceTextureLock.lock();
            // The id is an OpenGL ES texture name. It must be set before load for on-texture
            // videos, since load drops the on-texture part without it.
            mSurfaceTexture = new SurfaceTexture(nativeTextureID);
            mSurfaceTextureLock.unlock();
            return true;
        }
        return false;
    }

    public boolean updateSurfaceTextureID(int nativeTextureId)
    {
        // Nothing to update without a media player
        if(mMediaPlayer == null)
            return false;

        mMediaPlayerLock.lock();

        // Update the surface texture and the surface
        mSurfaceTextureLock.lock();
        // Replaces the texture and redirects the player's output to it, so from now on frames go
        // to the new GL texture.
        mSurfaceTexture = new SurfaceTexture(nativeTextureId);

        // Set the video surface to the new SurfaceTexture
        Surface surface = new Surface(mSurfaceTexture);
        mMediaPlayer.setVideoSurface(surface);
        mSurfaceTextureLock.unlock();

        mMediaPlayerLock.unlock();

        return true;
    }

    // Returns the surface texture transformation matrix
    public void getSurfaceTextureTransformMatrix(float[] mtx)
    {
        mSurfaceTextureLock.lock();
        // mtx needs at least 16 floats. It is left unchanged when no surface texture exists.
        if (mSurfaceTexture != null)
            mSurfaceTexture.getTransformMatrix(mtx);
        mSurfaceTextureLock.unlock();
    }


    /// From here on there's the implementation of the virtual listener class

    @Override
    public void onTimelineChanged(Timeline timeline, int reason) {

    }

    @Override
    public void onTracksChanged(Tracks tracks) {

    }

    @Override
    public void onLoadingChanged(boolean isLoading) {

    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        if(playbackState == Player.STATE_READY)
        {
            mCurrentState = MEDIA_STATE.READY;
        }
        else if (playbackState == Player.STATE_BUFFERING)
        {
            mCurrentState = MEDIA_STATE.BUFFERING;
        }
        else if (playbackState == Player.STATE_IDLE)
        {
            mCurrentState = MEDIA_STATE.NOT_READY;
        }
        else if (playbackState == Player.STATE_ENDED)
        {
            // With looping on, play(false, 0) seeks to 0 and sets PLAYING straight away, so
            // REACHED_END is visible only briefly.
            mCurrentState = MEDIA_STATE.REACHED_END;
            // Restart when looping
            if(mbLooping)
                this.play(false, 0);
        }


        // This runs after the mapping above, so every READY with playWhenReady set (first start,
        // end of buffering, after a seek) is turned back into PLAYING. The player starts with
        // playWhenReady false, so a fresh load stays READY until play is called.
        if (playWhenReady && playbackState == Player.STATE_READY) {
            play(false, mSeekPosition);
        }
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {

    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

    }

    @Override
    public void onPlayerError(PlaybackException playbackError) {
        // ExoPlayer reports its errors as ExoPlaybackException, which carries the type.
        ExoPlaybackException error = (ExoPlaybackException) playbackError;
        Log.e("Bradavan AR Video", "Error whit the video. Unloading the media player " + error.getMessage());

        if(error.type == ExoPlaybackException.TYPE_SOURCE)
        {
            Log.e("Bradavan AR Video", "Error whit the video source. Unloading the media player " + error.getMessage());
            unload();
            // Set after unload, which itself sets UNLOADED; in the reverse order the error would
            // be hidden. Other error types are only logged and leave the state alone.
            mCurrentState = MEDIA_STATE.ERROR;
        }
    }

    @Override
    public void onPositionDiscontinuity(int reason) {

    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

    }

    public void SetLooping(boolean bLooping)
    {
        mbLooping = bLooping;
    }

    public boolean isLooping()
    {
        return mbLooping;
    }

    public boolean isPlaying()
    {
        // A playing video still counts while a seek leaves the player buffering, as on 2.11.
        if(mMediaPlayer != null)
            return mMediaPlayer.isPlaying() || mCurrentState == MEDIA_STATE.PLAYING;

        return false;
    }


    @Override
    public void onRenderedFirstFrame() {
        Log.d("Bradavan Video", "onRenderedFirstFrame");
        firstFrameRendered = true;
    }
}
