package TeldaLin;

import android.app.Activity;

import com.bradavan.ar.rendering.video.ExoTexturePlayback;

public class Audio
{
	private ExoPlayback mAudioPlayerHelper = null;
	/**
	 * -1 means no saved position; close() restores it.
	 */
	private long mSeekPosition = -1;
	public boolean mWasPlaying;
	public boolean mPlayOnStart;
	public String mMediaId = "";
	public String mMediaUrl = "";
	public String mMediaSource = "";
	public boolean mActive = false;
	public boolean isPlaying = false;
	public Activity mActivity = null;
	public boolean mLoadRequested = false;
	public String mAudioID = "";
	public String mSceneID = "";
	private boolean mLooping = false;
	private boolean mRestartOnDetection = true;

	public void ApplicationPause()
	{
		if (mAudioPlayerHelper != null)
		{
			if (mAudioPlayerHelper.getStatus() == ExoTexturePlayback.MEDIA_STATE.PLAYING || mAudioPlayerHelper.isPlaying())
			{
				mWasPlaying = true;
				mSeekPosition = 0;
				// Rewinds before pausing, so ApplicationResume() restarts from the beginning.
				mAudioPlayerHelper.seekTo(0);
				mAudioPlayerHelper.pause();
			}
			else {
				if(mAudioPlayerHelper.getStatus() == ExoTexturePlayback.MEDIA_STATE.BUFFERING || mAudioPlayerHelper.getStatus() == ExoTexturePlayback.MEDIA_STATE.READY){
				    //tried to initialize but not quite ready
					mWasPlaying = false;
					mSeekPosition = 0;
					mAudioPlayerHelper.seekTo(0);
					mAudioPlayerHelper.pause();
				}else{
					mWasPlaying = false;
					mSeekPosition = 0;
					mAudioPlayerHelper.seekTo(0);
					mAudioPlayerHelper.pause();
				}
			}
		}
	}

	public void ApplicationResume()
	{
		if (mWasPlaying)
		{ 
			mAudioPlayerHelper.seekTo(0);
			// Reapplies the looping flag before playing again.
			mAudioPlayerHelper.SetLooping(mLooping);
			play();
			mWasPlaying = false;
		}
	}

	public boolean isPlayingAudio(String src){
		return mMediaSource.compareTo(src)==0;
	}
    
	public void setData(int seekPosition,  boolean  wasPlaying)
	{
		mSeekPosition		= seekPosition;
		mWasPlaying		= wasPlaying;
		mPlayOnStart		= wasPlaying;
	}

	public void reset(String id,String src)
	{
		this.close();
		// close() cleared the play state, so setData() puts back the play-on-start flag and starts
		// from 0.
		this.init(id,src, mActivity);
		this.setData(0, mPlayOnStart);
	}
	
	/**
	 * Only creates the player and requests a load; the media is loaded later by
	 * createAudioSurface() or checkReload().
	 */
	public void init(String id,String src, Activity act)
	{
		mAudioPlayerHelper = new ExoPlayback();
		mAudioPlayerHelper.init(act);
        this.mActivity = act;
		mMediaId = id;
		mMediaUrl = src;
		mActive = true;
		mLoadRequested = true;
	}

	public void pause_activity(){
		if(isPlaying){
			mSeekPosition = mAudioPlayerHelper.getCurrentPosition();
			mWasPlaying = (mAudioPlayerHelper.getStatus() == ExoTexturePlayback.MEDIA_STATE.PLAYING);
            if(mAudioPlayerHelper!= null){
                mAudioPlayerHelper.unload();
				// The next createAudioSurface(), checkReload() or play() reloads from the saved
				// position and play state.
				mLoadRequested = true;
            }
			isPlaying = false;
		}
	}
	public void createAudioSurface(){
		if(mAudioPlayerHelper != null && mLoadRequested) {
            // Passes the saved play state and position so the reload resumes where it left off.
            mAudioPlayerHelper.load(mMediaId, mMediaUrl, mWasPlaying, mSeekPosition);
			mLoadRequested = false;
		}
	}
	public void checkReload(){
		//if media has been released, we need reload when res or audio actions trigger
        if(mAudioPlayerHelper != null && mLoadRequested) {
            mAudioPlayerHelper.load(mMediaId, mMediaUrl, mWasPlaying, mSeekPosition);
			// the player only keeps a looping flag once it exists, so the stored one is applied now
			mAudioPlayerHelper.SetLooping(mLooping);
			mLoadRequested = false;
		}
	}
	public void pause_audio()
	{
		if (mAudioPlayerHelper != null && (mAudioPlayerHelper.getStatus() == ExoTexturePlayback.MEDIA_STATE.PLAYING || mAudioPlayerHelper.getStatus() == ExoTexturePlayback.MEDIA_STATE.BUFFERING))
		{
			// Saves a point 100 before the current position so resuming repeats a little audio,
			// e.g. 5000 is stored as 4900.
			mSeekPosition = mAudioPlayerHelper.getCurrentPosition() - 100;
			mAudioPlayerHelper.pause();
		}
	}
	public boolean isAudioPlaying(){
		return mAudioPlayerHelper != null && mAudioPlayerHelper.getStatus() == ExoTexturePlayback.MEDIA_STATE.PLAYING;
	}
	public boolean isAudioPlayingorNotReady(){
		return mAudioPlayerHelper != null && (mAudioPlayerHelper.getStatus() == ExoTexturePlayback.MEDIA_STATE.PLAYING|| mAudioPlayerHelper.getStatus() == ExoTexturePlayback.MEDIA_STATE.NOT_READY);
	}
    
	public void play()
	{
		if (mAudioPlayerHelper != null)
		{
		  // Reloads only if a load was requested, as after stop() or pause_activity().
		  if(mAudioPlayerHelper.getStatus() == ExoTexturePlayback.MEDIA_STATE.UNLOADED){
			this.checkReload(); 
		  }
		  if(mAudioPlayerHelper.getStatus() == ExoTexturePlayback.MEDIA_STATE.PAUSED ||    //e.g. pause play
				mAudioPlayerHelper.getStatus() == ExoTexturePlayback.MEDIA_STATE.READY||  //e.g. set currentTime
				mAudioPlayerHelper.getStatus() == ExoTexturePlayback.MEDIA_STATE.STOPPED||  
				mAudioPlayerHelper.getStatus() == ExoTexturePlayback.MEDIA_STATE.REACHED_END)    //e.g. reached end play
		  {
			// With restart-on-detection on (the default), a paused or stopped clip starts again
			// from 0 instead of resuming.
			if(mAudioPlayerHelper.getStatus() == ExoTexturePlayback.MEDIA_STATE.REACHED_END || mRestartOnDetection)
				mSeekPosition = 0;

			mAudioPlayerHelper.play(mSeekPosition);
		  }else if(mAudioPlayerHelper.getStatus() == ExoTexturePlayback.MEDIA_STATE.PLAYING){
			//e.g. replay
			mSeekPosition = mAudioPlayerHelper.getCurrentPosition() - 100;
			// Calling play() while already playing pauses it, so play() acts as a toggle.
			mAudioPlayerHelper.pause();
		  }else if(mAudioPlayerHelper.getStatus() == ExoTexturePlayback.MEDIA_STATE.ERROR){
			//reload the player after an error
			mLoadRequested = true;
			this.checkReload();
		  }
		}
	}

	public boolean update()
	{
		if (mAudioPlayerHelper != null)
		{
			// Re-syncs the player's looping flag with the stored one while it plays.
			if(mAudioPlayerHelper.getStatus() == ExoTexturePlayback.MEDIA_STATE.PLAYING && ((mLooping && !mAudioPlayerHelper.isLooping()) || (!mLooping && mAudioPlayerHelper.isLooping())))
			{
				mAudioPlayerHelper.SetLooping(mLooping);
			}
			// True whenever a player exists, whatever its state.
			return true;
		}
		return false;
	}

	public ExoPlayback getAudio()
	{
		return mAudioPlayerHelper;
	}

	public void close()
	{
		if (mAudioPlayerHelper != null)
			mAudioPlayerHelper.deinit();
		mAudioPlayerHelper = null;

		mSeekPosition = -1;
		mWasPlaying			= false;
	}

	public void resume(int seekPosition,  boolean  wasPlaying)
	{
		mSeekPosition		= seekPosition;
		mWasPlaying		= wasPlaying;
	}

	public void pause()
	{
		if (mAudioPlayerHelper != null)
		{
			mWasPlaying		= (mAudioPlayerHelper.getStatus() == ExoTexturePlayback.MEDIA_STATE.PLAYING);
			mAudioPlayerHelper.pause();
			mSeekPosition		= mAudioPlayerHelper.getCurrentPosition();
			isPlaying			= false;
		}
	}
     public void stop()
	{
		if (mAudioPlayerHelper != null)
		{
			mWasPlaying		= (mAudioPlayerHelper.getStatus() == ExoTexturePlayback.MEDIA_STATE.PLAYING);
			mAudioPlayerHelper.stop();
			mSeekPosition		= mAudioPlayerHelper.getCurrentPosition();
			isPlaying			= false;
            mAudioPlayerHelper.unload();
			// Unloaded after reading the position, so the reload can use it.
			mLoadRequested = true;
		}
	}
	public boolean ReachedEnd(){
		return mAudioPlayerHelper.ReachedEnd();
	}

	public void SetLooping(boolean isLooping)
	{
		mLooping = isLooping;
		if(mAudioPlayerHelper != null)
			mAudioPlayerHelper.SetLooping(isLooping);
	}

	public void SetRestartOnDetection(boolean shouldRestart)
	{
		mRestartOnDetection = shouldRestart;
	}

	public boolean RestartOnDetection()
	{
		return mRestartOnDetection;
	}

	public void SetPlayOnlyOnce(boolean playOnlyOnce)
	{
		if(mAudioPlayerHelper != null)
			mAudioPlayerHelper.SetShouldPlayOnce(playOnlyOnce);
	}

	/**
	 * Needs a player, so call only between init() and close().
	 */
	public void SeekTo(long seek)
	{
		mAudioPlayerHelper.seekTo(seek);
		mSeekPosition = seek;
	}

	public int GetStatusNumericType()
	{
		return mAudioPlayerHelper.getStatus().getNumericType();
	}
}
