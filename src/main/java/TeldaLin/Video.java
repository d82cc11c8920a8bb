/*
 * Wraps one ExoTexturePlayback player as a single video, holding its media id, URL, GL texture id,
 * saved position and was-playing flag so playback can be restored after the player is unloaded.
 * init creates and initialises the player but only marks a load as pending; createVideoSurface or
 * checkReload then performs that load and clears mLoadRequested. pause, pause_activity and
 * fullstop save position and state, unload the player and mark a load pending again, so the next
 * reload resumes from the saved point. update_mainThread restarts a READY video that was playing
 * and syncs looping, while update_renderThread pushes frames to the texture during PLAYING. close
 * releases the player and clears the saved position and flag.
 */
package TeldaLin;

import android.app.Activity;

import com.bradavan.ar.rendering.video.ExoTexturePlayback;

public class Video {
    
    private ExoTexturePlayback mVideoPlayerHelper = null;
    /**
     * -1 means no stored position; play() maps -1 to 0 before starting texture playback.
     */
    private long mSeekPosition = -1;
    
    public boolean mWasPlaying = false;
    public String mMediaId = "";
    public String mMediaUrl = "";
    public String mMediaSource = "";
    public String mSceneID = "";
    private int glTexture = -1;
    /**
     * Set by createVideoSurface: texture-plus-fullscreen when the surface texture is set up,
     * FULLSCREEN otherwise, and passed to every load call.
     */
    public ExoTexturePlayback.MEDIA_TYPE mCanRequestType = ExoTexturePlayback.MEDIA_TYPE.ON_TEXTURE_FULLSCREEN;
    
    public boolean mActive = false;
    public boolean isPlaying = false;
    public boolean mPlayOnStart;
    public Activity mActivity = null;
            
    /**
     * Set after init, after each unload and on a load error; cleared by the load in
     * createVideoSurface or checkReload, so each request loads at most once.
     */
    public boolean mLoadRequested = false;

     /**
      * On a texture-playable video every branch seeks to 0 and pauses, and only the playing branch
      * sets mWasPlaying, so ApplicationResume restarts from the beginning; a fullscreen-only video
      * is just paused.
      */
     public void ApplicationPause()
     {
        if (mVideoPlayerHelper != null) {
            // If the activity is paused we need to pause playback
            // in ApplicationResume() we resume playback, if it was playing.
            if (mVideoPlayerHelper.isPlayableOnTexture()) {
                // Either the PLAYING status or the player's own isPlaying report counts as
                // playing.
                if ((mVideoPlayerHelper.getStatus() == ExoTexturePlayback.MEDIA_STATE.PLAYING) || mVideoPlayerHelper.isPlaying()) {
                    mWasPlaying = true;
                    mSeekPosition = 0;
                    mVideoPlayerHelper.seekTo(0);
                    mVideoPlayerHelper.pause();
                } else if ((mVideoPlayerHelper.getStatus() == ExoTexturePlayback.MEDIA_STATE.BUFFERING)
                    || (mVideoPlayerHelper.getStatus() == ExoTexturePlayback.MEDIA_STATE.READY)) {
                    mWasPlaying = false;
                    mSeekPosition = 0;
                    mVideoPlayerHelper.seekTo(0);
                    mVideoPlayerHelper.pause();
                } else {
                    mWasPlaying = false;
                    mSeekPosition = 0;
                    mVideoPlayerHelper.seekTo(0);
                    mVideoPlayerHelper.pause();
                }
            }
            else
            {
                mVideoPlayerHelper.pause();
            }
        }
    }
     
    /**
     * Requires a player whenever mWasPlaying is true, since it is used without a null check;
     * looping is reapplied before texture playback restarts.
     */
    public void ApplicationResume() {
        if (mWasPlaying) {
            mVideoPlayerHelper.seekTo(0);
            mVideoPlayerHelper.SetLooping(mLooping);
            play(false);
        }
    }

    public boolean isPlayableFullscreen() {
        return mVideoPlayerHelper.isPlayableFullscreen();
    }

    public boolean isPlayingMovie(String movieName) {
        // Matches against mMediaSource, not the media id or URL; compareTo returning 0 means the
        // strings are equal.
        return (mMediaSource.compareTo(movieName) == 0);
    }

    /**
     * Also copies wasPlaying into mPlayOnStart, which reset() reads to carry the play intent
     * across a reinit.
     */
    public void setData(int position, boolean wasPlaying)
    {
        mSeekPosition = position;
        mWasPlaying = wasPlaying;
        mPlayOnStart = wasPlaying;
    }

    /**
     * close and init both clear mWasPlaying, but mPlayOnStart survives them, so setData restores
     * the play intent at position 0 with the same activity and texture.
     */
    public void reset(String media_id, String media_url)
    {
        close();
        init(media_id, media_url, mActivity, glTexture);
        setData(0, mPlayOnStart);
    }

    /**
     * No media is loaded here; mLoadRequested defers that to createVideoSurface or checkReload.
     */
    public void init(String media_id, String media_url, Activity activity, int texture)
    {
        mVideoPlayerHelper = new ExoTexturePlayback();
        mVideoPlayerHelper.init(activity);
        mActivity = activity;
        glTexture = texture;
        mMediaId = media_id;
        mMediaUrl = media_url;
        mActive = true;
        mLoadRequested = true;
        mWasPlaying = false;
    }

    /**
     * glTexture changes only when the player accepts the new id, so after a refused update the old
     * id stays and a later call with the same id tries again; a player must exist.
     */
    public void setGLTexture(int newTexture)
    {
        if (this.glTexture != newTexture){
            if (mVideoPlayerHelper.updateSurfaceTextureID(newTexture))
                this.glTexture = newTexture;
        }
    }

    /**
     * Does nothing unless isPlaying is set, and only the fullscreen branch of play() sets it.
     */
    public void pause_activity()
    {
        if (isPlaying) {
            if (mVideoPlayerHelper != null && mVideoPlayerHelper.isPlayableOnTexture()) {
                // If the media is playable on texture
                // we retrieve current playback position
                // and state in order to restore it properly
                mSeekPosition = mVideoPlayerHelper.getCurrentPosition();
                mWasPlaying = (mVideoPlayerHelper.getStatus() == ExoTexturePlayback.MEDIA_STATE.PLAYING);
            }
            // The activity is pausing, so we free the media
            // player's resources; it is loaded again on the
            // next reload request
            if (mVideoPlayerHelper != null) {
                mVideoPlayerHelper.unload();
                mLoadRequested = true;
            }
            // Update current status
            isPlaying = false;
        }
    }

    public void createVideoSurface()
    {
        if (mVideoPlayerHelper != null) {
            // The result of the surface setup decides whether the next load may target the
            // texture.
            if ((mVideoPlayerHelper.setupSurfaceTexture(glTexture))) {
                mCanRequestType = ExoTexturePlayback.MEDIA_TYPE.ON_TEXTURE_FULLSCREEN;
            } else {
                mCanRequestType = ExoTexturePlayback.MEDIA_TYPE.FULLSCREEN;
            }

            // After pause(), for example, this reloads with the saved mSeekPosition and
            // mWasPlaying, then clears the flag.
            if (mLoadRequested) {
                mVideoPlayerHelper.load(mMediaId, mMediaUrl,
                        mCanRequestType,
                        mWasPlaying, mSeekPosition);
                mLoadRequested = false;
            }
        }
    }

    /**
     * Same deferred load as createVideoSurface, but reuses the existing surface and the request
     * type chosen earlier.
     */
    public void checkReload()
    {
        if (mVideoPlayerHelper != null) {
            if (mLoadRequested) {
                mVideoPlayerHelper.load(mMediaId, mMediaUrl,
                        mCanRequestType,
                        mWasPlaying, mSeekPosition);
                mLoadRequested = false;
            }
        }
    }

    public void pause_video()
    {
        if(mVideoPlayerHelper != null &&
            mVideoPlayerHelper.isPlayableOnTexture() &&
            ((mVideoPlayerHelper.getStatus() == ExoTexturePlayback.MEDIA_STATE.PLAYING) || mVideoPlayerHelper.isPlaying()))
        {
            // A position of 5000 is stored as 4900, so a later play starts 100 earlier; the player
            // stays loaded and no reload is requested.
            mSeekPosition = (mVideoPlayerHelper.getCurrentPosition()-100);
            mVideoPlayerHelper.pause();
        }
    }

    public boolean isVideoPlaying()
    {
        return (mVideoPlayerHelper != null && (mVideoPlayerHelper.getStatus() == ExoTexturePlayback.MEDIA_STATE.PLAYING));
    }

    /**
     * NOT_READY also counts, so a video that is still loading reports as busy.
     */
    public boolean isVideoPlayingorNotReady()
    {
        return (mVideoPlayerHelper != null && (
                mVideoPlayerHelper.getStatus() == ExoTexturePlayback.MEDIA_STATE.PLAYING ||
                mVideoPlayerHelper.getStatus() == ExoTexturePlayback.MEDIA_STATE.NOT_READY)
        );
    }
    
    /**
     * Only the fullscreen branch records its result in isPlaying; texture playback leaves
     * isPlaying unchanged.
     */
    public void play(boolean fullscreen) {
        if (mVideoPlayerHelper != null) {
            if (fullscreen) {
                if (mVideoPlayerHelper.isPlayableFullscreen()) {
                    isPlaying = mVideoPlayerHelper.play(true, -1);
                }
                // video playback on texture
            } else {
                // checkReload loads only if mLoadRequested is set, as it is after an unload.
                if (mVideoPlayerHelper.getStatus() == ExoTexturePlayback.MEDIA_STATE.UNLOADED) {
                    checkReload();
                }
                
                if (mVideoPlayerHelper.isPlayableOnTexture()) {
                    if ((mVideoPlayerHelper.getStatus() == ExoTexturePlayback.MEDIA_STATE.PAUSED)
                        || (mVideoPlayerHelper.getStatus() == ExoTexturePlayback.MEDIA_STATE.READY)
                        || (mVideoPlayerHelper.getStatus() == ExoTexturePlayback.MEDIA_STATE.STOPPED)
                        || (mVideoPlayerHelper.getStatus() == ExoTexturePlayback.MEDIA_STATE.REACHED_END)) {

                        // If the movie has reached the end of playback, should restart
                        // on detection, or has no stored position, we instruct the video
                        // player to start playing from the beginning.
                        if ((mVideoPlayerHelper.getStatus() == ExoTexturePlayback.MEDIA_STATE.REACHED_END) ||
                                mRestartOnDetection || mSeekPosition == -1) {
                            // A REACHED_END video with 4900 stored plays from 0; a stored -1 also
                            // becomes 0, so play never receives -1 on this path.
                            mSeekPosition = 0;
                        }
                        mVideoPlayerHelper.play(false, mSeekPosition);
                    }
                } else {
                    // This is the case of fullscreen only video:
                    // Request playing fullscreen video:
                    if (mVideoPlayerHelper.isPlayableFullscreen()) {
                        mVideoPlayerHelper.play(true, -1);
                    } else {
                        // If loading failed, retry loading the current video
                        if (mVideoPlayerHelper.getStatus() == ExoTexturePlayback.MEDIA_STATE.ERROR) {
                            // Forcing the flag makes checkReload retry even though the failed load
                            // already cleared it.
                            mLoadRequested = true;
                            checkReload();
                        }
                    }
                }
            }
        }
    }

    /**
     * Meant to be polled on the main thread; returns true only when a player exists and can play
     * on the texture.
     */
    public boolean update_mainThread()
    {
        if(mVideoPlayerHelper != null &&
                mVideoPlayerHelper.isPlayableOnTexture())
        {
            // While mWasPlaying stays true, each poll that finds READY calls play with the saved
            // position; this is how playback resumes after a reload.
            if ((mVideoPlayerHelper.getStatus() == ExoTexturePlayback.MEDIA_STATE.READY)
                    && (mWasPlaying)) {
                // Resume playback once the video is loaded, if it was playing before
                mVideoPlayerHelper.play(false, mSeekPosition);
            }

            // The two-part condition is true exactly when mLooping differs from the player's
            // looping, and the change is pushed only while PLAYING.
            if ((mVideoPlayerHelper.getStatus() == ExoTexturePlayback.MEDIA_STATE.PLAYING) &&
                ((mLooping && !mVideoPlayerHelper.isLooping()) ||
                (!mLooping && mVideoPlayerHelper.isLooping()))) {
                mVideoPlayerHelper.SetLooping(mLooping);
            }
            return true;
        }
        return false;
    }

    /**
     * Polled on the render thread; new video frames are copied only while PLAYING.
     */
    public boolean update_renderThread()
    {
        if(mVideoPlayerHelper != null &&
                mVideoPlayerHelper.isPlayableOnTexture())
        {
            if (mVideoPlayerHelper.getStatus() == ExoTexturePlayback.MEDIA_STATE.PLAYING) {
                mVideoPlayerHelper.updateVideoData();
            }
            return true;
        }
        return false;
    }

    public void SeekTo(long seek)
    {
        mVideoPlayerHelper.seekTo(seek);
        // Stored so that later texture plays and reloads start from this position.
        mSeekPosition = seek;
    }

    public void SetVolume(float volume)
    {
        mVideoPlayerHelper.setVolume(volume);
    }

    public boolean IsVideoNull()
    {
        return (mVideoPlayerHelper == null);
    }

    public int GetStatusNumericType()
    {
        // Requires a player; returns the numeric form of the current MEDIA_STATE.
        return mVideoPlayerHelper.getStatus().getNumericType();
    }

    public int GetVideoWidth()
    {
        return mVideoPlayerHelper.getVideoWidth();
    }

    public int GetVideoHeight()
    {
        return mVideoPlayerHelper.getVideoHeight();
    }

    /**
     * Works with no player; the -1 position makes the next play start from 0. The media id, URL,
     * texture, mActive and mLoadRequested keep their values.
     */
    public void close()
    {
        if (mVideoPlayerHelper != null)
            mVideoPlayerHelper.deinit();
        mVideoPlayerHelper = null;
        mSeekPosition = -1;
        mWasPlaying = false;
    }

    /**
     * Only records state; nothing is loaded or played until the next load or update_mainThread
     * poll uses it.
     */
    public void resume(int position, boolean wasPlaying)
    {
        mSeekPosition = position;
        mWasPlaying = wasPlaying;
    }

    /**
     * Pauses before reading position and status, then unloads and marks a reload pending, unlike
     * stop() which keeps the player loaded.
     */
    public void pause()
    {
        if (mVideoPlayerHelper != null) {
            mVideoPlayerHelper.pause();
            if(mVideoPlayerHelper.isPlayableOnTexture()) {
                // If the media is playable on texture
                // we retrieve current playback position
                // and state in order to restore it properly
                mSeekPosition = mVideoPlayerHelper.getCurrentPosition();
                mWasPlaying = (mVideoPlayerHelper.getStatus() == ExoTexturePlayback.MEDIA_STATE.PLAYING);
            }
            mVideoPlayerHelper.unload();
            mLoadRequested = true;
            isPlaying = false;
        }
    }
    
    /**
     * The player stays loaded and mLoadRequested is untouched, so no reload follows.
     */
    public void stop()
    {
        if (mVideoPlayerHelper != null) {
            mVideoPlayerHelper.stop();
            if(mVideoPlayerHelper.isPlayableOnTexture()) {
                // If the media is playable on texture
                // we retrieve current playback position
                // and state in order to restore it properly
                mSeekPosition = mVideoPlayerHelper.getCurrentPosition();
                mWasPlaying = (mVideoPlayerHelper.getStatus() == ExoTexturePlayback.MEDIA_STATE.PLAYING);
            }
            isPlaying = false;
        }
    }

    /**
     * Same as pause() but stops instead of pausing and sets glTexture to -1, so any valid id
     * passed to setGLTexture afterwards differs and is applied.
     */
    public void fullstop()
    {
        if (mVideoPlayerHelper != null) {
            mVideoPlayerHelper.stop();
            if(mVideoPlayerHelper.isPlayableOnTexture()) {
                // If the media is playable on texture
                // we retrieve current playback position
                // and state in order to restore it properly
                mSeekPosition = mVideoPlayerHelper.getCurrentPosition();
                mWasPlaying = (mVideoPlayerHelper.getStatus() == ExoTexturePlayback.MEDIA_STATE.PLAYING);
            }
            mVideoPlayerHelper.unload();
            mLoadRequested = true;
            isPlaying = false;
            glTexture = -1;
        }
    }

    public boolean ReachedEnd()
    {
        return mVideoPlayerHelper.ReachedEnd();
    }

    /**
     * Desired looping, kept here so ApplicationResume and update_mainThread can reapply it to a
     * player that was reloaded or drifted.
     */
    private boolean mLooping = false;
    public void SetLooping(boolean value)
    {
        mLooping = value;
        if (mVideoPlayerHelper != null) {
            mVideoPlayerHelper.SetLooping(value);
        }
    }
    
    /**
     * Read by play(): when true, texture playback always starts at position 0 instead of the saved
     * position.
     */
    private boolean mRestartOnDetection = false;
    public void SetRestartOnDetection(boolean value)
    {
        mRestartOnDetection = value;
    }
    
    public boolean RestartOnDetection()
    {
        return mRestartOnDetection;
    }

    private boolean mPlayOnlyOnce = false;
    public void SetPlayOnlyOnce(boolean value)
    {
        mPlayOnlyOnce = value;
    }

    public boolean PlayOnlyOnce()
    {
        return mPlayOnlyOnce;
    }
}
