package com.bradavan.ar.rendering.video;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceView;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.bradavan.ar.R;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoSize;

/***
 * Full-screen player that ExoTexturePlayback starts (request code 1) for FULLSCREEN and
 * ON_TEXTURE_FULLSCREEN videos. Extras: movieName (local path or url), currentSeekPosition (ms),
 * shouldPlayImmediately, requestedOrientation (the parent's) and packagename (for the user agent).
 * The end of the movie, a player error or back closes it, handing the position back as the result
 * extra currentSeekPosition.
 */
public class FullscreenPlayback extends Activity implements Player.Listener {

    private ExoPlayer mMediaPlayer = null;
    private SurfaceView mSurfaceView = null;
    private FrameLayout mRootLayout = null;
    private boolean mWasPlaying = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Intent intent = getIntent();
        String movieName = intent.getStringExtra("movieName");
        long seekPosition = intent.getLongExtra("currentSeekPosition", 0);
        boolean shouldPlayImmediately = intent.getBooleanExtra("shouldPlayImmediately", true);
        String packageName = intent.getStringExtra("packagename");

        // Same orientation as the activity the video comes from.
        setRequestedOrientation(intent.getIntExtra("requestedOrientation", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED));

        setContentView(R.layout.fullscreen_playback);
        mRootLayout = findViewById(R.id.fullscreen_playback_root);
        mSurfaceView = findViewById(R.id.fullscreen_playback_surface);

        // Remote movies are fetched with the same user agent the texture player uses.
        DefaultDataSource.Factory dataSourceFactory = new DefaultDataSource.Factory(this,
                new DefaultHttpDataSource.Factory().setUserAgent(Util.getUserAgent(this, packageName)));
        mMediaPlayer = new ExoPlayer.Builder(this, new DefaultMediaSourceFactory(dataSourceFactory)).build();
        mMediaPlayer.addListener(this);
        mMediaPlayer.setVideoSurfaceView(mSurfaceView);
        mMediaPlayer.setMediaItem(MediaItem.fromUri(movieName));
        if (seekPosition > 0)
            mMediaPlayer.seekTo(seekPosition);
        mMediaPlayer.setPlayWhenReady(shouldPlayImmediately);
        mMediaPlayer.prepare();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mMediaPlayer != null) {
            mWasPlaying = mMediaPlayer.getPlayWhenReady();
            mMediaPlayer.setPlayWhenReady(false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only a pause of this activity is undone here; the first start follows shouldPlayImmediately.
        if (mMediaPlayer != null && mWasPlaying) {
            mMediaPlayer.setPlayWhenReady(true);
            mWasPlaying = false;
        }
    }

    @Override
    protected void onDestroy() {
        if (mMediaPlayer != null) {
            mMediaPlayer.removeListener(this);
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        super.onDestroy();
    }

    /**
     * Every way out hands the position reached back to ExoTexturePlayback's parent activity.
     */
    @Override
    public void finish() {
        if (mMediaPlayer != null) {
            Intent result = new Intent();
            result.putExtra("currentSeekPosition", mMediaPlayer.getCurrentPosition());
            setResult(RESULT_OK, result);
        }
        super.finish();
    }

    @Override
    public void onPlaybackStateChanged(int playbackState) {
        if (playbackState == Player.STATE_ENDED)
            finish();
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        Log.e("Bradavan AR Video", "Fullscreen playback error: " + error.getMessage());
        finish();
    }

    /**
     * Fits the surface to the video's aspect ratio inside the screen.
     */
    @Override
    public void onVideoSizeChanged(VideoSize videoSize) {
        int rootWidth = mRootLayout.getWidth();
        int rootHeight = mRootLayout.getHeight();
        if (videoSize.width <= 0 || videoSize.height <= 0 || rootWidth <= 0 || rootHeight <= 0)
            return;
        float videoRatio = videoSize.width * videoSize.pixelWidthHeightRatio / videoSize.height;
        int width = rootWidth;
        int height = (int) (rootWidth / videoRatio);
        if (height > rootHeight) {
            height = rootHeight;
            width = (int) (rootHeight * videoRatio);
        }
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mSurfaceView.getLayoutParams();
        params.width = width;
        params.height = height;
        mSurfaceView.setLayoutParams(params);
    }
}
