/*
 * Keeps the settings and saved position for one audio clip and drives an ExoPlayback helper with
 * them. init creates the helper and raises mLoadRequested. createAudioSurface or checkReload then
 * pass the id, url, play flag and seek position to the helper's load and clear that flag.
 * pause_activity, stop and the error branch of play raise the flag again, so the next check
 * reloads the clip. play toggles on the helper's MEDIA_STATE, while pause, stop and pause_activity
 * record the position and playing flag that the next load or play uses; close tears the helper
 * down, and reset runs close and then init with the stored activity.
 */
package com.bradavan.ar.rendering.audio;

import android.app.Activity;

import com.bradavan.ar.rendering.video.TexturePlayback;

public class Audio {
    /**
     * Null before init and after close. While it is null the guarded methods skip their helper
     * calls, and update and the isAudio checks return false.
     */
    private ExoPlayback mAudioPlayerHelper = null;
    /**
     * Position handed to load and play. It is -1 until a position is recorded and again after
     * close, and 0 after reset.
     */
    private long mSeekPosition = -1;
    public boolean mWasPlaying;
    public String mMediaId = "";
    public String mMediaUrl = "";
    public String mMediaSource = "";

    public boolean mActive = false;
    public boolean isPlaying = false;

    public Activity mActivity = null;
    /**
     * Raised by init, pause_activity, stop and the error branch of play. createAudioSurface and
     * checkReload load once and clear it, so repeated calls do not reload a helper that is already
     * loaded.
     */
    public boolean mLoadRequested = false;
    public String mAudioID = "";
    public String mSceneID = "";
    private boolean mLooping = false;
    /**
     * Defaults to true, so play normally restarts from 0 rather than from the saved position.
     */
    private boolean mRestartOnDetection = true;
    /**
     * Lets play start a helper that is READY. setData sets it together with mWasPlaying, and reset
     * keeps it.
     */
    public boolean mPlayOnStart;
    private boolean mPlayAtLeastOnce = false;

    /**
     * Exact, case-sensitive equality with mMediaSource. A null audioname throws from compareTo.
     */
    public boolean isPlayingAudio(String audioname) {
        if (mMediaSource.compareTo(audioname) == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Stores the resume position and copies wasplaying into both the flag passed to load and the
     * flag play checks in READY.
     */
    public void setData(int seekPosition,boolean wasplaying) {
        this.mSeekPosition = seekPosition;
        this.mWasPlaying = wasplaying;
        this.mPlayOnStart = wasplaying;
    }

    /**
     * close clears mWasPlaying, so setData restores it from mPlayOnStart. For example, with
     * mPlayOnStart true the new helper is loaded at position 0 and asked to play. mActivity must
     * already be set by an earlier init.
     */
    public void reset(String id,String url)
    {
        close();
        init(id,url,mActivity);
        setData(0,mPlayOnStart);
    }

    /**
     * Replaces any existing helper without closing it, so call close first when reinitialising, as
     * reset does. The actual load waits for createAudioSurface or checkReload.
     */
    public void init(String id, String url, Activity act)
    {
        mAudioPlayerHelper = new ExoPlayback();
        mAudioPlayerHelper.init(act);
        mActivity = act;
        mMediaId = id;
        mMediaUrl = url;
        mActive = true;
        mLoadRequested = true;
    }

    /**
     * Does nothing unless isPlaying is set. It saves the position and whether the helper was
     * PLAYING, so the reload triggered by mLoadRequested resumes from the same place.
     */
    public void pause_activity()
    {
        if (isPlaying) {
            mSeekPosition = mAudioPlayerHelper.getCurrentPosition();
            mWasPlaying = (mAudioPlayerHelper.getStatus() == TexturePlayback.MEDIA_STATE.PLAYING);
            if (mAudioPlayerHelper != null) {
                mAudioPlayerHelper.unload();
                mLoadRequested = true;
            }
            isPlaying = false;
        }
    }

    public void createAudioSurface() {
        if (mAudioPlayerHelper != null && mLoadRequested) {
            mAudioPlayerHelper.load(mMediaId, mMediaUrl,
                            mWasPlaying,
                            mSeekPosition);
            mLoadRequested = false;
        }
    }

    /**
     * play uses this for the UNLOADED and ERROR states; it loads only while a load is pending.
     */
    public void checkReload() {
        if (mAudioPlayerHelper != null && mLoadRequested) {
            mAudioPlayerHelper.load(mMediaId, mMediaUrl,
                            mWasPlaying,
                            mSeekPosition);
            mLoadRequested = false;
        }
    }

    public void pause_audio()
    {
        // Acts only while PLAYING or BUFFERING. The position is saved before pausing so a later
        // play can resume from it.
        if (mAudioPlayerHelper != null && ((mAudioPlayerHelper.getStatus() == TexturePlayback.MEDIA_STATE.PLAYING) ||
                (mAudioPlayerHelper.getStatus() == TexturePlayback.MEDIA_STATE.BUFFERING) ))
        {
            mSeekPosition = mAudioPlayerHelper.getCurrentPosition();
            mAudioPlayerHelper.pause();
        }
    }

    public boolean isAudioPlaying()
    {
        if ((mAudioPlayerHelper != null) && (mAudioPlayerHelper.getStatus() == TexturePlayback.MEDIA_STATE.PLAYING))
            return true;
        else
            return false;
    }

    public boolean isAudioPlayingorNotReady()
    {
        // Treats NOT_READY like PLAYING, so a clip that is not ready yet is reported the same as
        // one that is playing.
        if ((mAudioPlayerHelper != null) && ((mAudioPlayerHelper.getStatus() == TexturePlayback.MEDIA_STATE.PLAYING) || (mAudioPlayerHelper.getStatus() == TexturePlayback.MEDIA_STATE.NOT_READY)))
            return true;
        else
            return false;
    }

    /**
     * Works as a toggle. It starts or resumes from PAUSED, STOPPED, REACHED_END, or READY with
     * mPlayOnStart; it pauses when PLAYING; it reloads on ERROR. The status is read again after
     * the UNLOADED reload, so the later branches see the state that load leaves.
     */
    public void play() {
        if (mAudioPlayerHelper != null) {
            if (mAudioPlayerHelper.getStatus() == TexturePlayback.MEDIA_STATE.UNLOADED) {
                checkReload();
            }
            if (mAudioPlayerHelper.getStatus() == TexturePlayback.MEDIA_STATE.PAUSED ||
                    (mAudioPlayerHelper.getStatus() == TexturePlayback.MEDIA_STATE.READY && mPlayOnStart) ||
                    mAudioPlayerHelper.getStatus() == TexturePlayback.MEDIA_STATE.STOPPED ||
                    mAudioPlayerHelper.getStatus() == TexturePlayback.MEDIA_STATE.REACHED_END) {
                // Example: with mRestartOnDetection false and the helper PAUSED at 12000 ms, play
                // resumes at 12000. From REACHED_END it always restarts at 0.
                if (mAudioPlayerHelper.getStatus() == TexturePlayback.MEDIA_STATE.REACHED_END || mRestartOnDetection)
                    mSeekPosition = 0;
                mAudioPlayerHelper.play(mSeekPosition);
            } else if (mAudioPlayerHelper.getStatus() == TexturePlayback.MEDIA_STATE.PLAYING) {
                mSeekPosition = mAudioPlayerHelper.getCurrentPosition();
                mAudioPlayerHelper.pause();
            } else if (mAudioPlayerHelper.getStatus() == TexturePlayback.MEDIA_STATE.ERROR) {
                // Forces a pending load so that checkReload really calls load on the failed
                // helper.
                mLoadRequested = true;
                checkReload();
            }
        }
    }

    /**
     * Reapplies mLooping to the helper while it plays, because SetLooping before a helper exists
     * only stores the flag. Returns whether a helper exists.
     */
    public boolean update() {
        if (mAudioPlayerHelper != null) {
            if (mAudioPlayerHelper.getStatus() == TexturePlayback.MEDIA_STATE.PLAYING && ((mLooping && !mAudioPlayerHelper.isLooping()) || (!mLooping && mAudioPlayerHelper.isLooping()))) {
                mAudioPlayerHelper.SetLooping(mLooping);
            }
            return true;
        } else
            return false;
    }

    public ExoPlayback getAudio() {
        return mAudioPlayerHelper;
    }

    /**
     * Resets the position and flag so a later init starts fresh. mLoadRequested, mActive and
     * mPlayOnStart are left as they are.
     */
    public void close() {
        if (mAudioPlayerHelper != null)
            mAudioPlayerHelper.deinit();
        mAudioPlayerHelper = null;
        mSeekPosition = -1;
        mWasPlaying = false;
    }

    /**
     * Only stores the values for the next load; it does not start playback.
     */
    public void resume(int seekPosition, boolean wasPlaying) {
        mSeekPosition = seekPosition;
        mWasPlaying = wasPlaying;
    }

    public void pause() {
        if (mAudioPlayerHelper != null) {
            // Unlike pause_audio, this pauses first and then reads the position and status from
            // the helper.
            mAudioPlayerHelper.pause();
            mSeekPosition = mAudioPlayerHelper.getCurrentPosition();
            mWasPlaying = (mAudioPlayerHelper.getStatus() == TexturePlayback.MEDIA_STATE.PLAYING);
            isPlaying = false;
        }
    }

    public void stop() {
        if (mAudioPlayerHelper != null) {
            mAudioPlayerHelper.stop();
            mSeekPosition = mAudioPlayerHelper.getCurrentPosition();
            mWasPlaying = (mAudioPlayerHelper.getStatus() == TexturePlayback.MEDIA_STATE.PLAYING);
            isPlaying = false;
            // Unloads after the position and status are recorded, and raises mLoadRequested so the
            // next checkReload or createAudioSurface loads the clip again.
            mAudioPlayerHelper.unload();
            mLoadRequested = true;
        }
    }

    public boolean ReachedEnd()
    {
        return mAudioPlayerHelper.ReachedEnd();
    }

    public void SetLooping(boolean flag)
    {
        // Kept in mLooping so update can reapply it to a helper created later.
        mLooping = flag;
        if (mAudioPlayerHelper != null)
            mAudioPlayerHelper.SetLooping(flag);
    }

    public void SetRestartOnDetection(boolean flag)
    {
        mRestartOnDetection = flag;
    }

    public boolean RestartOnDetection()
    {
        return mRestartOnDetection;
    }

    public void SetPlayOnlyOnce(boolean flag)
    {
        // Forwarded only to an existing helper. The flag is not stored, so it must be set again
        // after init or reset.
        if (mAudioPlayerHelper != null)
            mAudioPlayerHelper.SetShouldPlayOnce(flag);
    }

    public void SeekTo(long millisec)
    {
        mAudioPlayerHelper.seekTo(millisec);
    }
};
