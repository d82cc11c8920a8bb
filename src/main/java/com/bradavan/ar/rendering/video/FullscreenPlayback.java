package com.bradavan.ar.rendering.video;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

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
 * A tap pauses or resumes; the end of the movie or back closes it, handing the position back as
 * the result extra currentSeekPosition.
 */
public class FullscreenPlayback extends Activity implements Player.Listener {

    private ExoPlayer mMediaPlayer = null;
    private SurfaceView mSurfaceView = null;
    private FrameLayout mRootLayout = null;
    private boolean mWasPlaying = false;
    private VideoSize mVideoSize = VideoSize.UNKNOWN;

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
        if (packageName == null)
            packageName = getPackageName();

        // Same orientation as the activity the video comes from.
        setRequestedOrientation(intent.getIntExtra("requestedOrientation", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED));

        setContentView(R.layout.fullscreen_playback);
        mRootLayout = (FrameLayout) findViewById(R.id.fullscreen_playback_root);
        mSurfaceView = (SurfaceView) findViewById(R.id.fullscreen_playback_surface);
        mRootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mMediaPlayer != null)
                    mMediaPlayer.setPlayWhenReady(!mMediaPlayer.getPlayWhenReady());
            }
        });

        // A rotation handled without restart changes the room for the video.
        mRootLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop)
                    fitSurface();
            }
        });

        if (movieName == null || movieName.isEmpty()) {
            Log.e("Bradavan AR Video", "FullscreenPlayback started without a movie");
            Toast.makeText(this, R.string.fullscreen_playback_error, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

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
        Toast.makeText(this, R.string.fullscreen_playback_error, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onVideoSizeChanged(VideoSize videoSize) {
        mVideoSize = videoSize;
        fitSurface();
    }

    /**
     * Fits the surface to the video's aspect ratio inside the screen.
     */
    private void fitSurface() {
        VideoSize videoSize = mVideoSize;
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
