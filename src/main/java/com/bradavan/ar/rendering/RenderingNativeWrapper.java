/*
 * Connects a native rendering library to the Java media layer. Native code calls the static
 * methods here when scenes, media elements, videos and audio clips are created, and Java code
 * drives each frame through RenderFrameW. Videos and audio clips live in two static maps keyed by
 * actor ID. Playback settings that arrive before their media exists are parked in parameter maps
 * and applied when VideoCreated or AudioCreated registers the object. Most media work is posted to
 * the main activity's UI thread and locks the relevant map, so SetRenderingManager and
 * SetPointerToMainActivity must run before any callback. RenderFrameW reports media status to
 * native code, moves a shared animation state machine between tracking and floating states, and
 * picks the marker scene that RenderFrame draws.
 */
package com.bradavan.ar.rendering;

import android.app.Activity;
import android.content.res.AssetManager;
import android.util.Log;

import com.bradavan.ar.recognition.ARNativeWrapper;
import com.bradavan.ar.recognition.items.Marker;
import com.bradavan.ar.rendering.audio.Audio;
import com.bradavan.ar.rendering.data.SceneInfo;
import com.bradavan.ar.rendering.video.TexturePlayback;
import com.bradavan.ar.rendering.video.Video;

import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Every member is static, so all callers, Java or native, share one set of maps, flags and state
 * machine.
 */
public class RenderingNativeWrapper extends ARNativeWrapper {

    /**
     * Supplies scene info, media paths and floating or scene callbacks. It is null until
     * SetRenderingManager runs, and only VideoCreated and AudioCreated test it for null before
     * use.
     */
    private static RenderingManager _renderingManager;
    /**
     * The UI thread of this activity runs all posted media work, and the activity is also handed
     * to Video.init and Audio.init.
     */
    private static Activity _pointerToMainActivity;
    /**
     * Keyed by the native actor ID stored in mVideoID. Readers and writers lock on this map object
     * itself, including the runnables that run on the UI thread.
     */
    public static HashMap<String, Video> VideoAssets = new HashMap<>();
    /**
     * Keyed by mAudioID and locked the same way as VideoAssets.
     */
    public static HashMap<String, Audio> AudioAssets = new HashMap<>();

    //these are saved to be re-applied
    public static HashMap<String, String> VideoLoopingParameters = new HashMap<>();
    /**
     * Each map holds the raw string value per actor ID. When it is applied later, exactly "true"
     * enables the flag and any other string disables it. Entries are not removed after being
     * applied.
     */
    public static HashMap<String, String> VideoRestartOnDetectionParameters = new HashMap<>();
    public static HashMap<String, String> VideoPlayOnlyOnceParameters = new HashMap<>();

    public static HashMap<String, String> AudioLoopingParameters = new HashMap<>();
    public static HashMap<String, String> AudioRestartOnDetectionParameters = new HashMap<>();
    public static HashMap<String, String> AudioPlayOnlyOnceParameters = new HashMap<>();

    private static int _lastCameraHeight = 0;

    /**
     * Set by EnableFloatingVideo. When true, losing tracking can keep drawing the last marker's
     * scene as a floating view instead of drawing nothing.
     */
    private static boolean floating_video_enabled = false;
    /**
     * When true, the floating view is sized from the native scene extent and is only used if the
     * marker's scene owner has at most one counted media element. When false, a unit square
     * centred at 0.5, 0.5 is used.
     */
    private static boolean floating_only_video_in_scene = false;
    /**
     * Screen rotation in degrees, from UpdateRenderingW or forceVideoAngle. RenderFrameW maps 90
     * and 270 to PORTRAIT and every other value to LANDSCAPE.
     */
    private static int latest_angle = 0;
    private static String latest_active_marker_original_id = "";
    /**
     * Built as marker id, underscore, pattern code; for example id "abc" with pattern 3 gives
     * "abc_3". It survives loss of tracking so floating mode can keep drawing that scene, and is
     * cleared only by CloseActiveScene in the floating state.
     */
    public static String latest_active_marker = "";
    /**
     * Set by PauseAllAudioVideosExcept when a visible video of the requested scene is found, and
     * cleared by the pause and stop methods. In floating mode RenderFrameW also clears it once
     * that scene's video stops playing.
     */
    private static boolean latest_marker_has_video = false;
    public static String latest_marker_video = "";
    /**
     * Counts GetMediaFile calls per scene owner. The count grows before the request is validated,
     * so rejected requests count too. RenderFrameW refuses video-only floating when the count
     * exceeds 1.
     */
    private static HashMap<String, Integer> scene_elements_number = new HashMap<>();
    /**
     * Maps the data ID given to GetSceneInfo to its scene ID. Only scenes with non-empty script
     * content are added.
     */
    private static HashMap<String, String> marker_scene = new HashMap<>();
    /**
     * One instance for the whole run. It keeps marker size, floating rectangle, screen angle and
     * the last tracked model-view matrix across frames, and yields the m_current_mv that
     * RenderFrame receives.
     */
    private static VideoAnimStateMachine latest_videoanimstatemachine = new VideoAnimStateMachine();
    /**
     * Read as two bound pairs: indices 0 and 1 give the width and horizontal centre, indices 2 and
     * 3 give the height and vertical centre. For example {0.2, 0.8, 0.1, 0.5} gives width 0.6,
     * height 0.4 and centre 0.5, 0.3.
     */
    private static float[] scene_extent = null;

    private static int TRACKINGSTATE = 0;
    private static int FLOATINSTATE = 1;
    /**
     * RenderFrameW calls EnteringFloating or ExitingFloating on the manager only when this value
     * changes, not on every frame.
     */
    private static int rendering_state = TRACKINGSTATE;

    /**
     * Runs once when the class initializes. The shared C++ runtime is loaded before the rendering
     * library, and every native method below needs both loads to succeed.
     */
    static
    {
        System.loadLibrary("c++_shared");
        System.loadLibrary("bradavan_rendering");
    }

    /**
     * Must run before native callbacks arrive, because most methods here dereference the manager
     * without a null check.
     */
    public static void SetRenderingManager(RenderingManager rm)
    {
        _renderingManager = rm;
    }

    /**
     * Every method that posts to the UI thread dereferences this activity, so it must be set
     * first.
     */
    public static void SetPointerToMainActivity(Activity activ)
    {
        _pointerToMainActivity = activ;
    }

    /**
     * Posts one UI-thread pass that calls checkReload on every registered video and then on every
     * audio clip, locking each map in turn.
     */
    public static void CheckAVReload()
    {
        _pointerToMainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                synchronized(VideoAssets)
                {
                    for (Video video : VideoAssets.values()) {
                        video.checkReload();
                    }
                }
                synchronized(AudioAssets)
                {
                    for (Audio audio : AudioAssets.values()) {
                        audio.checkReload();
                    }
                }
            }

        });
    }

    /**
     * Runs synchronously on the caller's thread, since RenderFrameW calls it at the start of each
     * frame. Each video first gets its GL texture refreshed from the native ID and is updated,
     * then every object's state is sent to native code as a little-endian byte blob.
     */
    public static void UpdateAVStatus()
    {
        synchronized (VideoAssets) {
            for (Video video : VideoAssets.values()) {
                video.setGLTexture(GetExternTextureID(video.mVideoID));
                video.update();

                // The video blob is three 4-byte ints: state code, width and height. A playing
                // 1280x720 video sends its state, 1280 and 720; a video without a player sends
                // NOT_READY, 0 and 0.
                ByteBuffer bb = ByteBuffer.allocate(4 * 3);
                bb.order(ByteOrder.LITTLE_ENDIAN);
                if (video.IsVideoNull()) {
                    bb.putInt(TexturePlayback.MEDIA_STATE.NOT_READY.getNumericType());
                    bb.putInt(0);
                    bb.putInt(0);
                    SetAudioVideoStatus(video.mVideoID, bb.array());
                } else {
                    bb.putInt(video.GetStatusNumericType());
                    bb.putInt(video.GetVideoWidth());
                    bb.putInt(video.GetVideoHeight());
                    SetAudioVideoStatus(video.mVideoID, bb.array());
                }
            }
        }
        synchronized(AudioAssets)
        {
            for (Audio audio : AudioAssets.values()) {
                audio.update();
                // The audio blob is a single 4-byte int holding only the state code, with
                // NOT_READY when no player exists yet.
                ByteBuffer bb = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
                if (audio.getAudio() == null) {
                    bb.putInt(TexturePlayback.MEDIA_STATE.NOT_READY.getNumericType());
                    SetAudioVideoStatus(audio.mAudioID, bb.array());
                } else {
                    bb.putInt(audio.getAudio().getStatus().getNumericType());
                    SetAudioVideoStatus(audio.mAudioID, bb.array());
                }
            }
        }
    }

    /**
     * Resolves the scene for target and patternCode on the UI thread, then plays every video whose
     * scene ID equals it. If the manager returns no scene info, nothing happens.
     */
    public static void PlayVideo(final String target, final int patternCode)
    {
        _pointerToMainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SceneInfo scene_info = _renderingManager.GetSceneInfo(target, patternCode);
                if (scene_info != null) {
                    String scene_id = scene_info.getSceneId();
                    synchronized (VideoAssets) {
                        for (Video video : VideoAssets.values()) {
                            if (video.mSceneID.compareTo(scene_id) == 0)
                                video.play(false);
                        }
                    }
                }
            }
        });
    }

    /**
     * Same lookup as PlayVideo, but it plays every audio clip of the resolved scene.
     */
    public static void PlayAudio(final String target, final int patternCode)
    {
        _pointerToMainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SceneInfo scene_info = _renderingManager.GetSceneInfo(target, patternCode);
                if (scene_info != null) {
                    String scene_id = scene_info.getSceneId();
                    synchronized (AudioAssets) {
                        for (Audio audio : AudioAssets.values()) {
                            if (audio.mSceneID.compareTo(scene_id) == 0)
                                audio.play();
                        }
                    }
                }
            }
        });
    }

    /**
     * IsTracking is checked when the runnable runs, not when the request is posted. A pause that
     * reaches the UI thread while a marker is tracked does nothing.
     */
    public static void PauseVideo(final String target, final int patternCode)
    {
        _pointerToMainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SceneInfo scene_info = _renderingManager.GetSceneInfo(target, patternCode);
                if (scene_info != null) {
                    if (!ARNativeWrapper.IsTracking()) {
                        String scene_id = scene_info.getSceneId();
                        synchronized (VideoAssets) {
                            for (Video video : VideoAssets.values()) {
                                if (video.mSceneID.compareTo(scene_id) == 0)
                                    video.pause_video();
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Uses the same deferred IsTracking check as PauseVideo, applied to the scene's audio clips.
     */
    public static void PauseAudio(final String target, final int patternCode)
    {
        _pointerToMainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SceneInfo scene_info = _renderingManager.GetSceneInfo(target, patternCode);
                if (scene_info != null) {
                    if (!ARNativeWrapper.IsTracking()) {
                        String scene_id = scene_info.getSceneId();
                        synchronized (AudioAssets) {
                            for (Audio audio : AudioAssets.values()) {
                                if (audio.mSceneID.compareTo(scene_id) == 0)
                                    audio.pause_audio();
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * If the video is registered, the flag is set now. Otherwise the string is parked so
     * VideoCreated can apply it once the video exists. The comparison is exact, so "TRUE" or "1"
     * disable looping.
     */
    public static void SetVideoLoop(String object_name,String value)
    {
        synchronized (VideoAssets) {
            boolean applied=false;
            Video video = VideoAssets.get(object_name);
            if (video != null) {
                applied=true;
                if (value.compareTo("true")==0)
                    video.SetLooping(true);
                else
                    video.SetLooping(false);
            }
            if (!applied)
                VideoLoopingParameters.put(object_name,value);
        }
    }

    /**
     * Applies now or parks for VideoCreated, following the same rules as SetVideoLoop.
     */
    public static void SetVideoRestartOnDetection(String object_name, String value)
    {
        synchronized (VideoAssets) {
            boolean applied=false;
            Video video = VideoAssets.get(object_name);
            if (video != null) {
                applied=true;
                if (value.compareTo("true")==0)
                    video.SetRestartOnDetection(true);
                else
                    video.SetRestartOnDetection(false);
            }
            if (!applied)
                VideoRestartOnDetectionParameters.put(object_name,value);
        }
    }

    /**
     * Applies now or parks for VideoCreated. Only the exact string "true" enables play-once.
     */
    public static void SetVideoPlayOnlyOnce(String object_name, String value)
    {
        synchronized (VideoAssets) {
            boolean applied=false;
            Video video = VideoAssets.get(object_name);
            if (video != null) {
                applied=true;
                if (value.compareTo("true")==0)
                    video.SetPlayOnlyOnce(true);
                else
                    video.SetPlayOnlyOnce(false);
            }
            if (!applied)
                VideoPlayOnlyOnceParameters.put(object_name,value);
        }
    }

    /**
     * Applies now or parks for AudioCreated, following the same rules as the video setters.
     */
    public static void SetAudioRestartOnDetection(String object_name, String value)
    {
        synchronized (AudioAssets) {
            boolean applied=false;
            Audio audio = AudioAssets.get(object_name);
            if (audio != null) {
                applied=true;
                if (value.compareTo("true")==0)
                    audio.SetRestartOnDetection(true);
                else
                    audio.SetRestartOnDetection(false);
            }
            if (!applied)
                AudioRestartOnDetectionParameters.put(object_name,value);
        }
    }

    /**
     * Unlike the other setters, this one does its lookup and parking on the UI thread, so neither
     * happens until the posted runnable runs.
     */
    public static void SetAudioLoop(final String objectName,final String value)
    {
        _pointerToMainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                synchronized (AudioAssets) {
                    boolean applied=false;
                    Audio audio = AudioAssets.get(objectName);
                    if (audio != null) {
                        applied=true;
                        if (value.compareTo("true")==0)
                            audio.SetLooping(true);
                        else
                            audio.SetLooping(false);
                    }
                    if (!applied)
                        AudioLoopingParameters.put(objectName,value);

                }
            }

        });
    }

    /**
     * Applies now or parks for AudioCreated. Only the exact string "true" enables play-once.
     */
    public static void SetAudioPlayOnlyOnce(String object_name, String value)
    {
        synchronized (AudioAssets) {
            boolean applied=false;
            Audio audio = AudioAssets.get(object_name);
            if (audio != null) {
                applied=true;
                if (value.compareTo("true")==0)
                    audio.SetPlayOnlyOnce(true);
                else
                    audio.SetPlayOnlyOnce(false);
            }
            if (!applied)
                AudioPlayOnlyOnceParameters.put(object_name,value);
        }
    }

    /**
     * Property names must match exactly ("onlyonce", "loop" or "restartondetection"). Any other
     * name is silently ignored.
     */
    public static void SetAudioProperty(String object_name, String property, String value)
    {
        if (property.compareTo("onlyonce")==0)
            SetAudioPlayOnlyOnce(object_name,value);
        else if (property.compareTo("loop")==0)
            SetAudioLoop(object_name,value);
        else if (property.compareTo("restartondetection")==0)
            SetAudioRestartOnDetection(object_name,value);
    }

    /**
     * The authority (host, port and any user info) is taken from new_authority. The scheme
     * (lowercased), path, query and fragment come from url. Any failure, including a url without
     * a scheme, returns url unchanged.
     */
    public static String substituteAuthority(String url, String new_authority)
    {
        // Starts as the input so that any exception, such as a malformed URI or a null scheme,
        // leaves the url unchanged.
        String new_url = url;
        try {
            URI api_uri = new URI(new_authority);

            URI uri = new URI(url);
            // The five-argument constructor quotes illegal characters in the decoded path, query
            // and fragment it is given. The scheme is lowercased with Locale.US so locale-specific
            // case rules cannot change it.
            URI new_uri = new URI(uri.getScheme().toLowerCase(Locale.US), api_uri.getAuthority(), uri.getPath(), uri.getQuery(), uri.getFragment());

            new_url = new_uri.toString();
        } catch (Exception e) {
            //keep default url value
        }
        return new_url;
    }

    /**
     * Native callback. It optionally moves the url onto the web API authority, builds a Video
     * bound to the native external texture, registers it, replays parked settings, and finally
     * creates the video surface on the UI thread.
     */
    public static void VideoCreated(String sceneId, String ID, String url, String mediaId, boolean play)
    {
        Log.d("BradavanAR", "Video Created sceneId = " + sceneId + ", id = " + ID + ", url = " + url + ", mediaId = "+ mediaId);
        if (_renderingManager != null && _renderingManager.UseApiDomainForMediaElements()) {
            url = substituteAuthority(url, _renderingManager.GetRecognitionOptions().getCloudInfo().getWebApiUrl());
        }
        // The native texture ID is fetched first because Video.init receives it.
        int textureId = GetExternTextureID(ID);
        final Video video = new Video();
        video.init(mediaId, url, _pointerToMainActivity, textureId);
        video.setData(0, play);
        video.mVideoID = ID;
        video.mSceneID = sceneId;
        // Registration must come before the replays below. The setters only apply to videos found
        // in VideoAssets, so replaying earlier would just park the value again.
        synchronized (VideoAssets) {
            VideoAssets.put(video.mVideoID, video);
        }

        // The parameter map is locked while the setter locks VideoAssets. Both here and in the
        // setter the lock order is parameter map, then VideoAssets.
        synchronized (VideoLoopingParameters) {
            if (VideoLoopingParameters.size()!=0) {
                if (VideoLoopingParameters.containsKey(ID)) {
                    SetVideoLoop(ID,VideoLoopingParameters.get(ID));
                }
            }
        }

        synchronized (VideoRestartOnDetectionParameters) {
            if (VideoRestartOnDetectionParameters.size()!=0) {
                if (VideoRestartOnDetectionParameters.containsKey(ID)) {
                    SetVideoRestartOnDetection(ID,VideoRestartOnDetectionParameters.get(ID));
                }
            }
        }

        synchronized (VideoPlayOnlyOnceParameters) {
            if (VideoPlayOnlyOnceParameters.size()!=0) {
                if (VideoPlayOnlyOnceParameters.containsKey(ID)) {
                    SetVideoPlayOnlyOnce(ID,VideoPlayOnlyOnceParameters.get(ID));
                }
            }
        }

        // Surface creation is deferred to the UI thread and holds the VideoAssets lock so it
        // cannot interleave with other media passes.
        _pointerToMainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                synchronized (VideoAssets) {
                    video.createVideoSurface();
                }
            }
        });
    }

    /**
     * Mirrors VideoCreated, but there is no texture. setData always receives true and the caller's
     * play flag goes into mPlayOnStart instead.
     */
    public static void AudioCreated(String sceneId, String ID, String url, String mediaId, boolean play)
    {
        Log.d("BradavanAR", "Audio Created sceneId = " + sceneId + ", id = " + ID + ", url = " + url + ", mediaId = "+ mediaId);
        if (_renderingManager != null && _renderingManager.UseApiDomainForMediaElements()) {
            url = substituteAuthority(url, _renderingManager.GetRecognitionOptions().getCloudInfo().getWebApiUrl());
        }
        final Audio audio = new Audio();
        audio.init(mediaId, url, _pointerToMainActivity);
        audio.setData(0,true);
        audio.mAudioID = ID;
        audio.mSceneID = sceneId;
        audio.mPlayOnStart = play;
        synchronized (AudioAssets) {
            AudioAssets.put(audio.mAudioID, audio);
        }

        // SetAudioLoop posts to the UI thread, so a replayed loop setting takes effect after this
        // method returns, unlike the other two replays.
        synchronized (AudioLoopingParameters) {
            if (AudioLoopingParameters.size()!=0) {
                if (AudioLoopingParameters.containsKey(ID)) {
                    SetAudioLoop(ID,AudioLoopingParameters.get(ID));
                }
            }
        }

        synchronized (AudioRestartOnDetectionParameters) {
            if (AudioRestartOnDetectionParameters.size()!=0) {
                if (AudioRestartOnDetectionParameters.containsKey(ID)) {
                    SetAudioRestartOnDetection(ID,AudioRestartOnDetectionParameters.get(ID));
                }
            }
        }

        synchronized (AudioPlayOnlyOnceParameters) {
            if (AudioPlayOnlyOnceParameters.size()!=0) {
                if (AudioPlayOnlyOnceParameters.containsKey(ID)) {
                    SetAudioPlayOnlyOnce(ID,AudioPlayOnlyOnceParameters.get(ID));
                }
            }
        }

        // checkReload is deferred to the UI thread, like the surface creation for videos.
        _pointerToMainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                audio.checkReload();
            }
        });
    }

    /**
     * Pauses every registered video and audio clip regardless of scene. The class-level lock only
     * covers posting the runnable, not the pause itself.
     */
    public synchronized static void FullPauseAllAudioVideos()
    {
        _pointerToMainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (VideoAssets) {
                    for (Video video : VideoAssets.values()) {
                        video.pause();
                    }
                }
                synchronized (AudioAssets) {
                    for (Audio audio : AudioAssets.values()) {
                        audio.pause();
                    }
                }
            }
        });
    }

    /**
     * For the given scene, any media that native code reports visible is played if tracking is
     * active and it is neither playing nor finished. Everything else is fully stopped, including
     * media of that scene that is not visible.
     */
    public static synchronized void PauseAllAudioVideosExcept(final String sceneId)
    {
        _pointerToMainActivity.runOnUiThread( new Runnable() {
            @Override
            public void run() {
                synchronized (VideoAssets) {
                    for (Video video : VideoAssets.values()) {
                        if (video.mSceneID.compareTo(sceneId)==0 && IsActorVisible(video.mVideoID))
                        {
                            // The ReachedEnd check stops finished media from restarting on each
                            // later call while the marker stays tracked.
                            if (ARNativeWrapper.IsTracking() && (!video.isVideoPlaying() && !video.ReachedEnd()))
                                video.play(false);
                            // Records the scene as the latest marker video, which RenderFrameW
                            // checks in floating mode.
                            latest_marker_has_video = true;
                            latest_marker_video = sceneId;
                        }
                        else
                            video.fullstop();
                    }
                }
                synchronized (AudioAssets) {
                    for (Audio audio : AudioAssets.values()) {
                        if (audio.mSceneID.compareTo(sceneId)==0 && IsActorVisible(audio.mAudioID))
                        {
                            if (ARNativeWrapper.IsTracking() && (!audio.isAudioPlaying() && !audio.ReachedEnd()))
                                audio.play();
                            //from here we continue to play
                        }
                        else
                            audio.stop();
                    }
                }
            }
        });
    }

    /**
     * Matches audio clips by scene ID against object_name, not by URL. Each match gets
     * mPlayOnStart set and is played on the UI thread.
     */
    public static synchronized void PlaySound(final String object_name, String audio_url)
    {
        _pointerToMainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (AudioAssets) {
                    for (Audio audio : AudioAssets.values()) {
                        if (audio.mSceneID.compareTo(object_name) == 0) {
                            audio.mPlayOnStart = true;
                            audio.play();
                        }
                    }
                }
            }
        });
    }


    /**
     * Returns the position of the first loaded matching clip in HashMap iteration order, or 0 when
     * none matches. With several clips in one scene, which one is used is not defined.
     */
    public static synchronized long GetSoundTimestamp(final String object_name, String audio_url)
    {
        long timestamp=0;
        synchronized (AudioAssets) {
            for (Audio audio : AudioAssets.values()) {
                if (audio.mSceneID.compareTo(object_name) == 0 && audio.getAudio() != null) {
                    return audio.getAudio().getCurrentPosition();
                }
            }
        }
        return timestamp;
    }

    /**
     * Uses the same first-match rule as GetSoundTimestamp and returns 0 when no loaded clip
     * matches.
     */
    public static synchronized long GetSoundLength(final String object_name, String audio_url)
    {
        long length=0;
        synchronized (AudioAssets) {
            for (Audio audio : AudioAssets.values()) {
                if (audio.mSceneID.compareTo(object_name) == 0 && audio.getAudio() != null) {
                    return audio.getAudio().getLength();
                }
            }
        }
        return length;
    }

    /**
     * Clears the latest-marker video flags at once on the caller's thread, then on the UI thread
     * pauses everything. Media marked restart-on-detection is rewound to 0: videos before pausing,
     * audio after.
     */
    public static synchronized void PauseAllAudioVideos()
    {
        latest_marker_has_video = false;
        latest_marker_video = "";
        _pointerToMainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (VideoAssets) {
                    for (Video video : VideoAssets.values()) {
                        if (video.RestartOnDetection())
                            video.SeekTo(0);
                        video.pause_video();
                    }
                }
                synchronized (AudioAssets) {
                    for (Audio audio : AudioAssets.values()) {
                        audio.pause_audio();
                        if (audio.RestartOnDetection())
                            audio.SeekTo(0);
                    }
                }
            }
        });
    }

    /**
     * Clears the latest-marker flags, then fully stops every video and stops every audio clip on
     * the UI thread. Nothing is rewound selectively here.
     */
    public static synchronized void StopAllAudioVideos2()
    {
        latest_marker_has_video = false;
        latest_marker_video = "";
        _pointerToMainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (VideoAssets) {
                    for (Video video : VideoAssets.values()) {
                        video.fullstop();
                    }
                }
                synchronized (AudioAssets) {
                    for (Audio audio : AudioAssets.values()) {
                        audio.stop();
                    }
                }
            }
        });
    }

    /**
     * Returns false as soon as any registered video or audio clip is playing or not ready, in any
     * scene. Empty maps give true.
     */
    public static boolean HasSceneAnimationEnded(int ignoreElement)
    {
        synchronized (VideoAssets) {
            for (Video video : VideoAssets.values()) {
                if (video.isVideoPlayingorNotReady())
                    return false;
            }
        }

        synchronized (AudioAssets) {
            for (Audio audio : AudioAssets.values()) {
                if (audio.isAudioPlayingorNotReady())
                    return false;
            }
        }

        return true;
    }

    /**
     * Each video gets a fresh native texture ID before reset, is marked as load-requested, and
     * gets a new surface. Each audio clip is reset and reloaded through checkReload. All of it
     * runs on the UI thread.
     */
    public static synchronized void ReloadAllAudioVideos()
    {
        _pointerToMainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (VideoAssets) {
                    for (Video video : VideoAssets.values()) {
                        //restart all videos
                        video.setGLTexture(RenderingNativeWrapper.GetExternTextureID(video.mVideoID));
                        video.reset(video.mMediaId, video.mMediaUrl);
                        video.mLoadRequested = true;
                        video.createVideoSurface();
                    }
                }
                synchronized (AudioAssets) {
                    for (Audio audio : AudioAssets.values()) {
                        //restart all audios
                        audio.reset(audio.mMediaId, audio.mMediaUrl);
                        audio.mLoadRequested = true;
                        audio.checkReload();
                    }
                }
            }
        });
    }

    /**
     * Pauses and closes every object, but the objects stay in VideoAssets and AudioAssets
     * afterwards.
     */
    public static synchronized void StopAllAudioVideos()
    {
        latest_marker_has_video = false;
        latest_marker_video = "";
        _pointerToMainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (VideoAssets) {
                    for (Video video : VideoAssets.values()) {
                        video.pause_video();
                        video.close();
                    }
                }
                synchronized (AudioAssets) {
                    for (Audio audio : AudioAssets.values()) {
                        audio.pause_audio();
                        audio.close();
                    }
                }
            }
        });
    }

    /**
     * Acts only in the floating state. Clearing latest_active_marker sends the next RenderFrameW
     * into its no-target branch, and all media is paused with restart-on-detection rewinds.
     */
    public static void CloseActiveScene()
    {
        if (rendering_state == FLOATINSTATE) {
            latest_active_marker = "";
            PauseAllAudioVideos();
        }
    }

    /**
     * Hands the inherited ProjectionMatrix() result to native initialization.
     */
    public static void InitRenderingW()
    {
        InitRendering(ProjectionMatrix());
    }

    /**
     * Stores the angle for RenderFrameW and derives mul_factor from the screen aspect ratio before
     * updating native rendering. geo_angle is not passed on.
     */
    public static void UpdateRenderingW(int cameraWidth, int cameraHeight, int screenWidth, int screenHeight,
                                        int viewportWidth, int viewportHeight, int angle, int geo_angle)
    {
        latest_angle = angle;

        //get mul_factor
        float rec_ratio=(float)(screenHeight>screenWidth ? screenHeight : screenWidth) / (float)(screenHeight>screenWidth ? screenWidth : screenHeight);
        float mul_factor = rec_ratio-1.7f+1.95f;
        latest_videoanimstatemachine.set_mul_factor(mul_factor);

        UpdateRendering(cameraWidth, cameraHeight, screenWidth, screenHeight, viewportWidth, viewportHeight, angle);
    }

    /**
     * Sets native field-of-view angles, reads the result back into the inherited _projectionMatrix
     * array, and pushes it to the renderer. Both overloads are synchronized on the class, so they
     * cannot interleave writes to that shared array.
     */
    public static synchronized void InitProjectionMatrix(float frustumHorizontalAngle, float frustumVerticalAngle)
    {
        SetProjectionMatrixFOVs(frustumHorizontalAngle,frustumVerticalAngle);
        GetProjectionMatrix(_projectionMatrix);
        UpdateProjectionMatrix(_projectionMatrix);
        UpdateRendering2();
    }

    /**
     * Works like the field-of-view overload, but from focal lengths and principal point.
     */
    public static synchronized void InitProjectionMatrix(float fx, float fy, float x0, float y0)
    {
        SetProjectionMatrixFocals(fx,fy,x0,y0);
        GetProjectionMatrix(_projectionMatrix);
        UpdateProjectionMatrix(_projectionMatrix);
        UpdateRendering2();
    }

    /**
     * Sets both floating flags together. The second flag only matters when the first is true.
     */
    public static void EnableFloatingVideo(boolean enable_floating, boolean scenes_with_video_only)
    {
        floating_video_enabled=enable_floating;
        floating_only_video_in_scene=scenes_with_video_only;
    }

    /**
     * Overrides the angle that RenderFrameW hands to the state machine. The next UpdateRenderingW
     * replaces it.
     */
    public static void forceVideoAngle(int angle) {
        latest_angle = angle;
    }

    /**
     * Per-frame entry point. It pushes media status, reads tracking, updates the state machine,
     * chooses tracking, floating or no-target rendering, and calls native RenderFrame once.
     */
    public static void RenderFrameW()
    {
        // Runs before any rendering decision so that native code sees this frame's media states.
        UpdateAVStatus();

        String current_marker = "";
        boolean tracked;
        float w,h;

        tracked = IsTracking();

        latest_videoanimstatemachine.m_screen_angle = latest_angle;

        if (tracked) {
            //ModelViewMatrix from tracking

            UpdateModelViewMatrix();

            // A tracked state without a current marker is treated as not tracked.
            Marker tracked_marker = CurrentMarker();
            if (tracked_marker != null) {
                w = tracked_marker.getWidth();
                h = tracked_marker.getHeight();
                String rec_marker_id = tracked_marker.getId();
                // For example marker id "abc" with pattern code 3 gives "abc_3". This is the key
                // used for marker_scene and for RenderFrame.
                current_marker = rec_marker_id+"_"+Integer.toString(tracked_marker.getPatternCode());

                latest_active_marker_original_id = tracked_marker.getId();
                latest_active_marker = current_marker;
                latest_videoanimstatemachine.m_marker_w=w;
                latest_videoanimstatemachine.m_marker_h=h;

                latest_videoanimstatemachine.m_latest_tracked_mv = ModelViewMatrix();

                // A null model-view matrix falls back to identity and marks the frame untracked.
                // The state machine still enters TRACKING below.
                if (latest_videoanimstatemachine.m_latest_tracked_mv==null) {
                    latest_videoanimstatemachine.m_latest_tracked_mv=eye4x4();
                    tracked=false;
                }
                else
                    tracked=true;

                latest_videoanimstatemachine.gotoState(VideoAnimStateMachine.TRACKING);
            } else tracked = false;
        }
        else {
            //tracked == false. Could be that marker is floating or target was lost
            if (floating_video_enabled) {
                // With floating enabled and tracking lost, the floating rectangle is set and the
                // orientation state is chosen from latest_angle.
                if (!floating_only_video_in_scene) {
                    latest_videoanimstatemachine.m_scene_w=1.0f;
                    latest_videoanimstatemachine.m_scene_h=1.0f;
                    latest_videoanimstatemachine.m_scene_cx=0.5f;
                    latest_videoanimstatemachine.m_scene_cy=0.5f;
                }
                else {
                    //size and center the floating view on the scene extent
                    scene_extent = GetSceneExtent();
                    // Width and height are bound differences and the centre is their mean, using
                    // the native extent fetched fresh on this frame.
                    latest_videoanimstatemachine.m_scene_w=scene_extent[1]-scene_extent[0];
                    latest_videoanimstatemachine.m_scene_h=scene_extent[3]-scene_extent[2];
                    latest_videoanimstatemachine.m_scene_cx=(scene_extent[1]+scene_extent[0])/2.0f;
                    latest_videoanimstatemachine.m_scene_cy=(scene_extent[3]+scene_extent[2])/2.0f;

                }

                // 90 and 270 degrees select PORTRAIT. 0, 180 and any other value select LANDSCAPE.
                if (latest_angle==90)
                    latest_videoanimstatemachine.gotoState(VideoAnimStateMachine.PORTRAIT);
                else if (latest_angle==180)
                    latest_videoanimstatemachine.gotoState(VideoAnimStateMachine.LANDSCAPE);
                else if (latest_angle==270)
                    latest_videoanimstatemachine.gotoState(VideoAnimStateMachine.PORTRAIT);
                else
                    latest_videoanimstatemachine.gotoState(VideoAnimStateMachine.LANDSCAPE);

                // Once the remembered scene's video is no longer playing, the flag drops so later
                // frames skip this scan.
                if(latest_marker_has_video && !latest_marker_video.isEmpty())
                {
                    synchronized (VideoAssets) {
                        for (Video video : VideoAssets.values()) {
                            if(video.mSceneID.compareTo(latest_marker_video)==0) {
                                if(!video.isVideoPlaying())
                                    latest_marker_has_video=false;
                            }
                        }
                    }
                }

            }
        }

        // Advances the state machine by a fixed 0.03 step per frame, whatever the real frame time
        // is.
        latest_videoanimstatemachine.update(0.03f);

        boolean only_one_video = true;
        // In video-only floating mode with no tracking, floating is refused when the last marker's
        // scene owner has more than one media element. For example, if "abc_3" maps to a scene
        // owner with a count of 2, only_one_video becomes false and the no-target branch runs.
        if (floating_only_video_in_scene && !tracked) {      //target lost

            //only for floating mode, when video only floating, we check only one video fullscreen. we do not check user created overlay
            String MarkerOwner = "";

            if (marker_scene.containsKey(latest_active_marker)) {
                MarkerOwner = marker_scene.get(latest_active_marker);
                if (scene_elements_number.containsKey(MarkerOwner))
                    if (scene_elements_number.get(MarkerOwner) > 1) only_one_video = false;
            }
        }

        // tracked is false here if the marker was missing or its matrix was null, even when
        // IsTracking returned true.
        if (tracked) {      //some target
            if (rendering_state==FLOATINSTATE)
                _renderingManager.ExitingFloating();
            rendering_state = TRACKINGSTATE;
            RenderFrame(true, current_marker, latest_videoanimstatemachine.m_marker_w, latest_videoanimstatemachine.m_marker_h, latest_videoanimstatemachine.m_current_mv);
        }
        else if (floating_video_enabled && !latest_active_marker.isEmpty() && only_one_video) {  //there is some target near enough to do floating rendering
            // Floating reuses the last marker key and the marker size kept in the state machine,
            // with the state machine's current matrix.
            if (rendering_state==TRACKINGSTATE)
                _renderingManager.EnteringFloating();
            rendering_state = FLOATINSTATE;
            RenderFrame(true, latest_active_marker, latest_videoanimstatemachine.m_marker_w, latest_videoanimstatemachine.m_marker_h, latest_videoanimstatemachine.m_current_mv);
        }
        else {  //no target
            // No target is signalled by recognized false, an empty ID and sizes of -1.
            RenderFrame(false, "", -1.0f, -1.0f, latest_videoanimstatemachine.m_current_mv);
        }

    }

    /**
     * Looks up the scene info for the given marker data id and passes it to the native layer.
     *
     * @param sSceneDataID  the data id of the scene
     */
    public static void GetSceneInfo(String sSceneDataID)
    {
        // Defaults to the whole ID with pattern code -1 when the ID splits into exactly two parts.
        // Otherwise the first two parts form the scene ID and the third goes through
        // Integer.decode. For example "abc_def_12" gives scene "abc_def" and code 12, while
        // "abc_def_012" gives 10, because a leading zero is read as octal.
        String scene_id=sSceneDataID;
        int pattern_code=-1;
        String parts[] = sSceneDataID.split("_");
        if (parts.length != 2) {
            scene_id = parts[0] + "_" + parts[1];
            pattern_code= Integer.decode(parts[2]);
        }

        SceneInfo scene_info = _renderingManager.GetSceneInfo(scene_id, pattern_code);
        // Only scenes with non-empty script content reach native code and marker_scene. Any other
        // result is dropped without notice.
        if (scene_info != null && !(scene_info.getSceneScriptContent().isEmpty()))
        {
            RenderingNativeWrapper.AddSceneInfo(sSceneDataID, scene_info.getSceneId(), scene_info.getSceneScriptContent(),scene_info.getRecognitionLinkedContentId(),scene_info.getRecognitionLinkedContentTable(),scene_info.isRecognitionOnly());
            marker_scene.put(sSceneDataID,scene_info.getSceneId());
        }
    }

    /**
     * Native callback for a media element. It counts the element for its owner, resolves the local
     * file path through the manager, and asks native code to create the 3D object if every
     * argument and the path are present.
     */
    public static void GetMediaFile(String sSceneDataID, String sMediaElementId, String sSceneOwner)
    {
        // Counting happens before validation, so the count reflects requests, not created objects.
        if (!scene_elements_number.containsKey(sSceneOwner))
            scene_elements_number.put(sSceneOwner,1);
        else {
            Integer count = scene_elements_number.get(sSceneOwner);
            scene_elements_number.put(sSceneOwner,++count);
        }

        String media_element_url = _renderingManager.getMediaFilePath(sMediaElementId);

        if (media_element_url == null || sSceneDataID == null ||
                sSceneDataID.isEmpty() || sMediaElementId == null || sMediaElementId.isEmpty() ||
                sSceneOwner == null || sSceneOwner.isEmpty()) {
            return;
        }

        Log.d("Create3DObject", "call native Create3DObject");
        Create3DObject(sSceneDataID, media_element_url, sSceneOwner);
    }

    /**
     * Notifies the manager on the UI thread, while the scene extent is cached right away on the
     * calling thread.
     */
    public static void SceneLoaded()
    {
        _pointerToMainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _renderingManager.SceneRenderReady();
            }
        });

        scene_extent = GetSceneExtent();

    }

    /**
     * Forwards the scene ID to the manager on the calling thread.
     */
    public static void TooMuchRAM(String sceneId)
    {
        _renderingManager.TooMuchRAM(sceneId);
    }

	/**
	 * Every native scene command is forwarded as a Click event with the title attached.
	 */
	public static void SceneCommand(String command, String title)
    {
        _renderingManager.arEventHandler(command, RenderingManager.ArEventType.Click, title);
    }

    /**
     * Native code returns a string split on a literal bar. Field 0 must be exactly "true", and the
     * remaining fields are media IDs. For example "true|m1" is ready unless a video or audio clip
     * with mMediaId m1 is playing or not ready. Pattern.quote is needed because split takes a
     * regex and a bare bar means alternation.
     */
    public static boolean IsSceneReady(String scene_id, int pattern_code)
    {
        String will_render = IsRenderingMarkerScene(scene_id+"_"+Integer.toString(pattern_code));
        String fields[]=will_render.split(Pattern.quote("|"));
        boolean is_ready = (fields[0].compareTo("true")==0);
        for (int i=1;i<fields.length;i++)
        {
            //check audio and videos

            synchronized(VideoAssets) {
                for (Map.Entry<String, Video> videoEntry : VideoAssets.entrySet()) {
                    Video video = videoEntry.getValue();
                    if (video != null && video.mMediaId.compareTo(fields[i]) == 0 && video.isVideoPlayingorNotReady())
                        is_ready = false;
                    // A null map entry marks the scene as not ready, whatever its media ID.
                    if (video == null)
                        is_ready = false;
                }
            }
            synchronized(AudioAssets) {
                for (Map.Entry<String, Audio> audioEntry : AudioAssets.entrySet()) {
                    Audio audio = audioEntry.getValue();
                    if (audio != null && audio.mMediaId.compareTo(fields[i]) == 0 && audio.isAudioPlayingorNotReady())
                        is_ready = false;
                    if (audio==null)
                        is_ready=false;
                }
            }
        }

        return is_ready;
    }

    /**
     * Forwards the new text actor's scene, name and integer ID to the manager.
     */
    public static void DynamicTextActorCreated(String SceneId, String objName, int sceneTextObjectIntId) {
        _renderingManager.DynamicTextActorCreated(SceneId, objName, sceneTextObjectIntId);
    }

    /**
     * Has the same effect as CloseActiveScene, so it too only acts in the floating state.
     */
    public static void CloseFloatingScene()
    {
        CloseActiveScene();
    }

    /**
     * These native methods are implemented by the library loaded in the static block. Calling them
     * before it loads throws UnsatisfiedLinkError.
     */
    public static native int GetOpenGlEsVersionNative();
    public static native void InitRendering(float[] projectionMatrix);
    public static native void UpdateProjectionMatrix(float[] projectionMatrix);
    public static native void UpdateRendering(int cameraWidth, int cameraHeight, int screenWidth,
                                              int screenHeight, int viewportWidth, int viewportHeight, int screen_rotation);
    public static native void UpdateRendering2();
    public static native void ResetRendering();
    public static native void ResetAssetsRendering();
    public static native void ClearRAM();

    public static native void SetFreeRAM(long freeRAM);
    public static native float[] GetSceneExtent();

    /**
     * RenderFrameW passes either a marker key with its size, or an empty ID with sizes of -1 when
     * recognized is false.
     */
    public static native void RenderFrame(boolean recognized, String _DataID, float target_w, float target_h, float[] model_view_mat);

    public static native void SetTextActorText(int textActorObjectId, String text, boolean updateExpression,
                                        int actorWidth, int actorHeight, int actorX, int actorY,
                                        int actorDepth);

    public static native void SetTextActorTextWithTitle(int textActorObjectId,String TextIn, String TitleIn, boolean titleBottom,
                                                 boolean fillBackground, int actorWidth, int actorHeight, int actorX, int actorY,
                                                 int actorDepth);
    public static native void SetupRendering(int sceneInfoEventMinIntervalMillisecs, String pathToCache, long maxRAM, AssetManager asset_manager, String deep_ar_license);
    public static native void AddSceneInfo(String sceneDataID, String sSceneId, String sSceneScriptContent, int linkedContentId, String linkedContentTable, boolean recognitionOnly);
    public static native void EndFrameRendering();
    public static native void BeginFrameRendering();
    public static native int GetExternTextureID(String VideoID);
    /**
     * Receives the little-endian blobs built in UpdateAVStatus: 12 bytes for videos and 4 bytes
     * for audio.
     */
    public static native void SetAudioVideoStatus(String movieID, byte[] status);
    public static native void Create3DObject(String Id, String mediaElementUrl, String owner);
    public static native boolean IsActorVisible(String id);
    public static native void RenderExternCamera(int _gl_tex_id, int orientation);
    public static native void InitRenderExternCamera();
    public static native void UpdateRenderExternCamera(FloatBuffer tex_mat, FloatBuffer model_view_mat);
    /**
     * Returns the bar-separated readiness string that IsSceneReady parses.
     */
    public static native String IsRenderingMarkerScene(String scene_id);
    public static native String GetVideoId(String video_id);
    public static native int GetRenderExternCameraGLID();
    public static native void MarkerFound(String scene_id);
    public static native String ProcessTouchEvent(String start_end_move, float[] touch_vec3);
    public static native boolean SetDeepARLogoBaseImage(String filePath);
}
