/*
 * Wraps one ExoTexturePlayback helper and keeps what is needed to resume it: a saved seek
 * position, whether it was playing, the GL texture id and a pending-load flag. init creates the
 * helper and raises mLoadRequested, and createVideoSurface or checkReload then call load with the
 * saved state and clear the flag, so init must come first. pause, pause_activity and fullstop save
 * the position, unload the helper and raise the flag again, so the next createVideoSurface or
 * checkReload resumes from there. Several methods call the helper with no null check, so they need
 * init to have run and close not to have run since.
 */
package com.bradavan.ar.rendering.video;

import android.app.Activity;

@SuppressWarnings("WeakerAccess")
public class Video {

    private ExoTexturePlayback mVideoPlayerHelper = null;
    /**
     * -1 is the value close and SeekTo reset it to; it is passed unchanged to load and play.
     */
    private long mSeekPosition = -1;
    public boolean mWasPlaying;
    public boolean mPlayOnStart;
    public String mMediaId = "";
    public String mMediaUrl = "";
    public String mMediaSource = "";
    /**
     * Stays -1 until init; fullstop puts it back to -1, so a later setGLTexture with any real id
     * differs and is applied.
     */
    private int glTexture = -1;

    /**
     * Set by createVideoSurface and passed to every load: FULLSCREEN when surface setup fails,
     * otherwise ON_TEXTURE_FULLSCREEN.
     */
    public TexturePlayback.MEDIA_TYPE mCanRequestType = TexturePlayback.MEDIA_TYPE.ON_TEXTURE_FULLSCREEN;
    public boolean mActive = false;
    public boolean isPlaying = false;
    public Activity mActivity = null;
    /**
     * Raised whenever the helper must load again; only createVideoSurface and checkReload clear
     * it, right after calling load.
     */
    public boolean mLoadRequested = false;
    public String mVideoID = "";
    public String mSceneID = "";
    private boolean mLooping = false;
    private boolean mRestartOnDetection = false;
    private boolean mPlayOnlyOnce = false;

    public boolean isPlayableFullscreen()
    {
        return mVideoPlayerHelper.isPlayableFullscreen();
    }
    public boolean isPlayingMovie(String moviename)
    {
        // True only on an exact, case-sensitive match with mMediaSource, not mMediaId; a null
        // moviename throws NullPointerException.
        if (mMediaSource.compareTo(moviename) == 0)
        {
            return true;
        }
        return false;
    }
    public void setData(int seekPosition, boolean wasplaying)
    {
        mSeekPosition = seekPosition;
        mWasPlaying = wasplaying;
        // The play-on-start choice is kept apart from mWasPlaying because close clears
        // mWasPlaying, and reset restores it from here.
        mPlayOnStart = wasplaying;
    }
    public void reset(String id, String url)
    {
        // close clears the saved position and playing flag, init reuses the same activity and
        // texture, and setData then restarts from 0 with the remembered play-on-start choice.
        close();
        init(id, url, mActivity, glTexture);
        setData(0, mPlayOnStart);
    }
    public void init(String movie_id,String url, Activity act, int textureId)
    {
        mVideoPlayerHelper = new ExoTexturePlayback();
        mVideoPlayerHelper.init(act);
        mActivity = act;
        glTexture = textureId;
        mMediaId = movie_id;
        mMediaUrl=url;
        mActive = true;
        // Makes the first createVideoSurface or checkReload load the media.
        mLoadRequested = true;
    }
    public void setGLTexture(int tex)
    {
        if(glTexture != tex)
        {
            // glTexture changes only if the helper accepts the new id, so a rejected id is tried
            // again on the next call.
            if(mVideoPlayerHelper.updateSurfaceTextureID(tex))
                glTexture = tex;
        }
    }
    public void pause_activity() {

        // isPlaying becomes true only in the full-screen branch of play, from its result, so this
        // acts only after a successful full-screen start.
        if(isPlaying) {
            if(mVideoPlayerHelper!=null && mVideoPlayerHelper.isPlayableOnTexture()) {
                // Position and state are saved before unload so the later reload resumes at the
                // same point.
                mSeekPosition = mVideoPlayerHelper.getCurrentPosition();
                mWasPlaying = (mVideoPlayerHelper.getStatus() == TexturePlayback.MEDIA_STATE.PLAYING);
            }
            if(mVideoPlayerHelper!=null) {
                mVideoPlayerHelper.unload();
                mLoadRequested = true;
            }

            isPlaying = false;
        }
    }
    public void createVideoSurface()
    {
        if(mVideoPlayerHelper!=null) {
            if (!mVideoPlayerHelper.setupSurfaceTexture(glTexture))
                mCanRequestType = TexturePlayback.MEDIA_TYPE.FULLSCREEN;
            else
                mCanRequestType = TexturePlayback.MEDIA_TYPE.ON_TEXTURE_FULLSCREEN;
            // Loads once per request; repeated calls without a new request do not reload.
            if (mLoadRequested) {
                mVideoPlayerHelper.load(mMediaId, mMediaUrl, mCanRequestType, mWasPlaying, mSeekPosition);
                mLoadRequested = false;
            }
        }
    }
    public void checkReload()
    {
        if(mVideoPlayerHelper!=null) {
            if (mLoadRequested) {
                mVideoPlayerHelper.load(mMediaId, mMediaUrl, mCanRequestType, mWasPlaying, mSeekPosition);
                mLoadRequested = false;
            }
        }
    }

    public void pause_video()
    {
        if(mVideoPlayerHelper!=null) {
            if(mVideoPlayerHelper.isPlayableOnTexture()&&(mVideoPlayerHelper.getStatus()== TexturePlayback.MEDIA_STATE.PLAYING || mVideoPlayerHelper.isPlaying())){

                // Saves 100 units before the current position, so resuming repeats a little:
                // paused at 5000, play resumes at 4900.
                mSeekPosition = mVideoPlayerHelper.getCurrentPosition()-100;
                mVideoPlayerHelper.pause();
            }
        }

    }
    public boolean isVideoPlaying()
    {
        if(mVideoPlayerHelper!=null) {
            return (mVideoPlayerHelper.getStatus() == TexturePlayback.MEDIA_STATE.PLAYING);
        }
        return false;
    }
    public boolean isVideoPlayingorNotReady()
    {
        if(mVideoPlayerHelper!=null) {
            return (mVideoPlayerHelper.getStatus() == TexturePlayback.MEDIA_STATE.PLAYING||
                    mVideoPlayerHelper.getStatus() == TexturePlayback.MEDIA_STATE.NOT_READY);
        }
        return false;
    }

    public void play(boolean fullScreen) {
        if(mVideoPlayerHelper != null) {

            if (fullScreen) {
                if (mVideoPlayerHelper.isPlayableFullscreen()) {
                    isPlaying = mVideoPlayerHelper.play(true, -1);
                }
            } else {
                // An unloaded helper, e.g. after pause, is reloaded first; checkReload does this
                // only if mLoadRequested is set.
                if (mVideoPlayerHelper.getStatus() == TexturePlayback.MEDIA_STATE.UNLOADED) {
                    checkReload();
                }
                if(mVideoPlayerHelper.isPlayableOnTexture()) {
                    // Acts as a toggle: from PAUSED, READY, STOPPED or REACHED_END it plays, and
                    // from PLAYING it pauses.
                    if ((mVideoPlayerHelper.getStatus() == TexturePlayback.MEDIA_STATE.PAUSED )||
                            ((mVideoPlayerHelper.getStatus() == TexturePlayback.MEDIA_STATE.READY))||
                            ((mVideoPlayerHelper.getStatus() == TexturePlayback.MEDIA_STATE.STOPPED)||
                            (mVideoPlayerHelper.getStatus() == TexturePlayback.MEDIA_STATE.REACHED_END))) {
                        // Starts over at 0 after the end or when restart-on-detection is on;
                        // otherwise it resumes at the saved position.
                        if ((mVideoPlayerHelper.getStatus() == TexturePlayback.MEDIA_STATE.REACHED_END)||
                                mRestartOnDetection) {
                            mSeekPosition = 0;
                        }
                        mVideoPlayerHelper.play(false, mSeekPosition);
                    }
                    else if(mVideoPlayerHelper.getStatus() == TexturePlayback.MEDIA_STATE.PLAYING) {
                        mSeekPosition = mVideoPlayerHelper.getCurrentPosition() - 100;
                        mVideoPlayerHelper.pause();
                    }
                }
                else if (mVideoPlayerHelper.isPlayableFullscreen()) {

                    // Unlike the full-screen branch above, the result is not stored in isPlaying.
                    mVideoPlayerHelper.play(true, -1);
                }
                else if(mVideoPlayerHelper.getStatus()== TexturePlayback.MEDIA_STATE.ERROR) {

                    // An ERROR state forces a fresh load request instead of trying to play.
                    mLoadRequested = true;
                    checkReload();
                }
            }
        }
    }
    public boolean update()
    {
        if(mVideoPlayerHelper!=null) {
            // Returns true whenever texture playback is possible, whatever the state; the frame is
            // refreshed only while PLAYING.
            if(mVideoPlayerHelper.isPlayableOnTexture()) {
                if ((mVideoPlayerHelper.getStatus() == TexturePlayback.MEDIA_STATE.PLAYING)) {
                    // True when mLooping and the helper's looping differ, so a setting made while
                    // no helper existed is applied once playback runs.
                    if ((mLooping && !mVideoPlayerHelper.isLooping()) ||
                            (!mLooping && mVideoPlayerHelper.isLooping()))
                        mVideoPlayerHelper.SetLooping(mLooping);
                    mVideoPlayerHelper.updateVideoData();
                }
                return true;
            }
        }
        return false;
    }

    public void SeekTo(long seek){
        mVideoPlayerHelper.seekTo(seek);
        // An explicit seek discards the saved resume position, so play continues from the seek.
        mSeekPosition = -1;
    }
    public void SetVolume(float vol){
        mVideoPlayerHelper.setVolume(vol);
    }
    public boolean IsVideoNull()
    {
        return (mVideoPlayerHelper == null);
    }

    public int GetStatusNumericType() {
        return mVideoPlayerHelper.getStatus().getNumericType();
    }
    public int GetVideoWidth() {
        return mVideoPlayerHelper.getVideoWidth();
    }
    public int GetVideoHeight() {
        return mVideoPlayerHelper.getVideoHeight();
    }
    /**
     * Only the helper and the resume state are dropped; media id, URL, texture and mLoadRequested
     * stay for a later init or reset.
     */
    public void close() {
        if(mVideoPlayerHelper != null) mVideoPlayerHelper.deinit();
        mVideoPlayerHelper = null;
        mSeekPosition = -1;
        mWasPlaying = false;
    }
    public void resume(int movieSeekPos, boolean movieWasPlaying) {
        mSeekPosition = movieSeekPos;
        mWasPlaying = movieWasPlaying;
    }
    /**
     * Unlike pause_video, this also unloads the helper and requests a reload, and the position is
     * read after the helper is paused.
     */
    public void pause() {
        if(mVideoPlayerHelper != null) {
            mVideoPlayerHelper.pause();
            if(mVideoPlayerHelper.isPlayableOnTexture()) {
                mSeekPosition = mVideoPlayerHelper.getCurrentPosition();
                mWasPlaying = (mVideoPlayerHelper.getStatus() == TexturePlayback.MEDIA_STATE.PLAYING);
            }
            mVideoPlayerHelper.unload();
            mLoadRequested = true;
            isPlaying = false;
        }
    }
    /**
     * Stops without unloading or raising mLoadRequested, so the helper stays loaded for the next
     * play.
     */
    public void stop() {
        if(mVideoPlayerHelper != null) {
            mVideoPlayerHelper.stop();
            if(mVideoPlayerHelper.isPlayableOnTexture()) {
                mSeekPosition = mVideoPlayerHelper.getCurrentPosition();
                mWasPlaying = (mVideoPlayerHelper.getStatus() == TexturePlayback.MEDIA_STATE.PLAYING);
            }
            isPlaying = false;
        }
    }
    /**
     * Like pause but with stop, and it also forgets the texture id so any id given to setGLTexture
     * afterwards is applied.
     */
    public void fullstop() {
        if(mVideoPlayerHelper != null) {
            mVideoPlayerHelper.stop();
            if(mVideoPlayerHelper.isPlayableOnTexture()) {
                mSeekPosition = mVideoPlayerHelper.getCurrentPosition();
                mWasPlaying = (mVideoPlayerHelper.getStatus() == TexturePlayback.MEDIA_STATE.PLAYING);
            }
            mVideoPlayerHelper.unload();
            mLoadRequested = true;
            isPlaying = false;
            glTexture = -1;

        }
    }
    public boolean ReachedEnd(){
        return mVideoPlayerHelper.ReachedEnd();
    }

    public void SetLooping(boolean looping){
        // Stored even with no helper; update reapplies it to the helper while playing.
        mLooping = looping;
        if(mVideoPlayerHelper != null)
            mVideoPlayerHelper.SetLooping(looping);
    }
    public void SetRestartOnDetection(boolean mode){
        mRestartOnDetection = mode;
    }
    public boolean RestartOnDetection(){
        return mRestartOnDetection;
    }
    public void SetPlayOnlyOnce(boolean mode){
        mPlayOnlyOnce = mode;
    }
    public boolean PlayOnlyOnce(){
        return mPlayOnlyOnce;
    }
}
