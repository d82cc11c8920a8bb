/*
 * Bridges native rendering code and in-page JavaScript to Android media playback and UI, using
 * only static state. Video and Audio objects sit in maps keyed by their URL. Requests to create,
 * play, pause, loop, rewind, reload and stop them look the objects up there, mostly inside tasks
 * posted to the UI thread through the stored activity, and lock the map while touching it. Loop
 * settings live in separate maps that outlive the media, so a setting requested before creation is
 * still applied. JSCommand decodes JSON commands into status updates, scene requests, toasts, and
 * dial, email or browser actions.
 */
package TeldaLin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabsIntent;

import com.android.teldalin.playground.PlaygroundActivity;
import com.google.gson.Gson;

import java.net.URI;
import java.util.HashMap;
import java.util.Locale;

import models.DataCommand;
import models.MediaActionCommand;
import models.SceneStatusUpdateCommand;

/**
 * Holds no instances; every member is static, so the fields below are shared by the whole process.
 */
public class BradavanManager {

    /**
     * Set by SetPointerToMainActivity and dereferenced without a null check by nearly every method
     * below, so it must be set before any of them run; statusUpdate and sceneStatusUpdate also
     * cast it to PlaygroundActivity.
     */
    private static Activity _pointerToMainActivity;

    /**
     * Gives the app's directory on external storage, always ending in a slash so callers can
     * append file names.
     */
    public static String getAppDataPath(Context context) {

        // Above API 19 the app-specific external directory is used; an empty type argument to
        // getExternalFilesDir names its root. Older versions build the same Android/data/<package>
        // layout by hand under the shared storage root.
        if (Build.VERSION.SDK_INT > 19) {
            return context.getExternalFilesDir("").getAbsolutePath() + "/";
        } else {
            return Environment.getExternalStorageDirectory().toString() + "/Android/data/" + context.getPackageName() + "/";
        }
    }

    public static void SetPointerToMainActivity(Activity pointerToMainActivity) {
        _pointerToMainActivity = pointerToMainActivity;
    }

    // <editor-fold defaultstate="collapsed" desc="Videos and Audios">
    public static String substituteAuthority(String initialStr, String substituteAuthorityUrl) {
        //// parsing apiDomain
        try {
            // Keeps the scheme (lower-cased), path, query and fragment of initialStr and takes
            // only the authority (user info, host and port) of substituteAuthorityUrl. Example: a
            // media URL with scheme HTTP, host A and path /v.mp4?q=1, with a substitute whose
            // authority is B:8080, gives scheme http, authority B:8080 and the same path and
            // query. A parse failure, or a media URL with no scheme (getScheme returns null),
            // lands in the catch and the input is returned unchanged.
            URI substituteAuthorityUri = new URI(substituteAuthorityUrl);
            //// substituting authority
            URI mediaUri = new URI(initialStr);
            return new URI(mediaUri.getScheme().toLowerCase(Locale.US), substituteAuthorityUri.getAuthority(), mediaUri.getPath(), mediaUri.getQuery(), mediaUri.getFragment()).toString();
        } catch (Exception ignored ) {
        }
        return initialStr;
    }

    /**
     * Registered media keyed by the URL given to VideoCreated or AudioCreated; each map is also
     * the lock object guarding itself.
     */
    public static HashMap<String, Video> VideoAssets = new HashMap<String, Video>();
    public static HashMap<String, Audio> AudioAssets = new HashMap<String, Audio>();
    /**
     * Last loop flag requested per URL. Entries are kept when no media exists yet and after the
     * media is stopped or cleared, so VideoCreated and AudioCreated can reapply them.
     */
    public static HashMap<String, Boolean> VideoLoopingParameters = new HashMap<String, Boolean>();
    public static HashMap<String, Boolean> AudioLoopingParameters = new HashMap<String, Boolean>();

    /**
     * A zero texture handle is ignored. Otherwise the texture is attached and the main-thread
     * update is handed to the UI thread, while the render-thread update runs straight away on the
     * caller's thread. The UI task is not awaited, so unless the caller is itself the UI thread
     * the two halves may run in either order.
     */
    public static void UpdateVideo(final String url, final int texture_handle) {
        if (texture_handle == 0) return;

        _pointerToMainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Video requestedVideo = VideoAssets.get(url);
                if (requestedVideo != null) {
                    requestedVideo.setGLTexture(texture_handle);
                    requestedVideo.update_mainThread();
                }
            }
        });
        // Taking the map lock keeps UI-thread stop and clear tasks, which also lock it, from
        // changing the map during this lookup.
        synchronized (VideoAssets) {
            Video requestedVideo = VideoAssets.get(url);
            if (requestedVideo != null) {
                requestedVideo.update_renderThread();
            }
        }
    }

    /**
     * The pause flag is read when the task runs, not when it is posted, so a play request queued
     * just before ApplicationPause is dropped.
     */
    public static void PlayVideo(final String f_url) {
        _pointerToMainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (VideoAssets) {
                    Video requestedVideo = VideoAssets.get(f_url);
                    if ((requestedVideo != null) && (!applicationPauseRequested)) {
                        requestedVideo.play(false);
                    }
                }
            }
        });
    }

    /**
     * Pausing is not gated by applicationPauseRequested; an unknown URL does nothing.
     */
    public static void PauseVideo(final String f_url) {
        _pointerToMainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (VideoAssets) {
                    Video requestedVideo = VideoAssets.get(f_url);
                    if ((requestedVideo != null)) {
                        requestedVideo.pause_video();
                    }
                }
            }
        });
    }

    /**
     * Audio counterpart of PlayVideo, including the run-time check of applicationPauseRequested.
     */
    public static void PlayAudio(final String f_url) {
        _pointerToMainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (AudioAssets) {
                    Audio requestedAudio = AudioAssets.get(f_url);
                    if ((requestedAudio != null) && (!applicationPauseRequested)) {
                        requestedAudio.play();
                    }
                }
            }
        });
    }

    public static void PauseAudio(final String f_url) {
        _pointerToMainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (AudioAssets) {
                    Audio requestedAudio = AudioAssets.get(f_url);
                    if (requestedAudio != null) {
                        requestedAudio.pause_audio();
                    }
                }
            }
        });
    }

    /**
     *  This function is Setting up the parameter of one video instance
     */
    public static void SetVideoLoop(final String f_url, final boolean f_toggle) {
        // The flag is stored even when the URL has no video yet, which is what lets VideoCreated
        // pick it up later. Wherever both locks are held, the media map is taken before the loop
        // map.
        _pointerToMainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (VideoAssets) {
                    Video requestedVideo = VideoAssets.get(f_url);
                    if (requestedVideo != null) {
                        requestedVideo.SetLooping(f_toggle);
                    }
                    synchronized (VideoLoopingParameters) {
                        VideoLoopingParameters.put(f_url, f_toggle);
                    }
                }
            }
        });
    }

    /**
     *  This function is Setting up the parameter of one audio instance
     */
    public static void SetAudioLoop(final String f_url, final boolean f_toggle) {
        // Audio counterpart of SetVideoLoop, with the same lock order.
        _pointerToMainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (AudioAssets) {
                    Audio requestedAudio = AudioAssets.get(f_url);
                    if (requestedAudio != null) {
                        requestedAudio.SetLooping(f_toggle);
                    }
                    synchronized (AudioLoopingParameters) {
                        AudioLoopingParameters.put(f_url, f_toggle);
                    }
                }
            }
        });
    }

    /**
     * This function gives flexibility to get the right value of the video status: see Video class
     */
    public static int GetVideoStatus(String url) {
        // Returns -1 for a URL with no registered video; other values come from
        // Video.GetStatusNumericType. Runs on the caller's thread.
        Video requestedVideo = VideoAssets.get(url);
        if (requestedVideo != null) {
            return requestedVideo.GetStatusNumericType();
        } else {
            return -1;
        }
    }

    /*
     * this function is creating one instance of video with the given parameters
     */
    public static void VideoCreated(final String f_url, final int f_index_data, final boolean f_hqmedia) {
        // The video is built and registered on the caller's thread, so lookups see it at once; a
        // second call with the same URL replaces the map entry.
        final Video video = new Video();
        // The URL is passed as both first and second argument, as in AudioCreated where the two
        // are named title and URL.
        video.init(f_url, f_url, _pointerToMainActivity, f_index_data);
        video.setData(0, f_hqmedia);

        synchronized (VideoAssets) {
            VideoAssets.put(f_url, video);
        }

        // reapply the looping status requested before creation
        synchronized (VideoLoopingParameters) {
            // SetVideoLoop only posts a UI task, so holding this lock here does not nest with
            // VideoAssets. runOnUiThread runs a task at once on the UI thread and queues tasks in
            // order elsewhere, so either way the loop task is handled before the surface task
            // posted below.
            if (VideoLoopingParameters.size() != 0 && VideoLoopingParameters.containsKey(f_url)){
                Boolean looping = VideoLoopingParameters.get(f_url);
                SetVideoLoop(f_url, looping);
            }
        }

        _pointerToMainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (VideoAssets) {
                    // Surface creation and the reload check run on the UI thread while the map is
                    // locked.
                    video.createVideoSurface();
                    video.checkReload();

                }
            }
        });
    }

    /*
     * this function is creating one instance of audio with the given parameters
     */
    public static void AudioCreated(final String f_url) {
        // getting title and url
        final String mediaTitle = f_url;
        final String mediaUrl = f_url;

        // Same registration steps as VideoCreated, with the URL used as both title and media URL.
        final Audio audio = new Audio();
        audio.init(mediaTitle, mediaUrl, _pointerToMainActivity);
        audio.setData(0, false);

        synchronized (AudioAssets) {
            AudioAssets.put(f_url, audio);
        }

        // reapply the looping status requested before creation
        synchronized (AudioLoopingParameters) {
            if (AudioLoopingParameters.size() != 0 && AudioLoopingParameters.containsKey(f_url)){
                Boolean looping = AudioLoopingParameters.get(f_url);
                SetAudioLoop(f_url, looping);
            }
        }
        // Audio needs no surface, so only the reload check is posted, and without taking the map
        // lock.
        _pointerToMainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                audio.checkReload();
            }
        });
    }

    /**
     * Calls pause on every registered medium, without rewinding and without changing either map.
     */
    public static synchronized void FullPauseAllAudioVideos() {
        _pointerToMainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (VideoAssets) {
                    for (Video vid : VideoAssets.values()) {
                        vid.pause();
                    }
                }
                synchronized (AudioAssets) {
                    for (Audio aud : AudioAssets.values()) {
                        aud.pause();
                    }
                }
            }
        });
    }

    /**
     * Media whose scene ID differs from f_scene_id are fully stopped. Media of that scene are
     * started only when neither playing nor at their end, so finished clips are not replayed.
     * Example: with items of scenes A and B registered and f_scene_id A, the B items stop and
     * paused, unfinished A items play. Unlike PlayVideo and PlayAudio, this does not consult
     * applicationPauseRequested.
     */
    public static synchronized void PauseAllAudioVideosExcept(final String f_scene_id) {
        _pointerToMainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (VideoAssets) {
                    for (Video vid : VideoAssets.values()) {
                        if (vid.mSceneID.compareTo(f_scene_id) != 0) {
                            vid.fullstop();
                        }
                        else {
                            if ((!vid.isVideoPlaying()) && (!vid.ReachedEnd())) {
                                vid.play(false);
                            }
                        }
                    }
                }
                synchronized (AudioAssets) {
                    for (Audio aud : AudioAssets.values()) {
                        if (aud.mSceneID.compareTo(f_scene_id) != 0) {
                            aud.stop();
                        } else {
                            if ((!aud.isAudioPlaying()) && (!aud.ReachedEnd())) {
                                aud.play();
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Items flagged RestartOnDetection are sent back to zero so they start over when next played;
     * videos are rewound before pausing, audios after.
     */
    public static synchronized void PauseAllAudioVideos() {
        _pointerToMainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (VideoAssets) {
                    for (Video vid : VideoAssets.values()) {
                        if (vid.RestartOnDetection() == true) {
                            vid.SeekTo(0);
                        }
                        vid.pause_video();
                    }
                }
                synchronized (AudioAssets) {
                    for (Audio aud : AudioAssets.values()) {
                        aud.pause_audio();
                        if (aud.RestartOnDetection() == true) {
                            aud.SeekTo(0);
                        }
                    }
                }
            }
        });
    }

    /**
     * Pauses, closes and then unregisters everything, so later calls by URL do nothing and status
     * queries return -1 until the media are created again. Both loop maps are kept.
     */
    public static synchronized void StopAllAudioVideos2() {
        _pointerToMainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (VideoAssets) {
                    for (Video v : VideoAssets.values()) {
                        v.pause_video();
                        v.close();
                    }
                    VideoAssets.clear();
                }
                synchronized (AudioAssets) {
                    for (Audio v : AudioAssets.values()) {
                        v.pause_audio();
                        v.close();
                    }
                    AudioAssets.clear();
                }
            }
        });
    }

    /**
     * This function will check if all videos and audios are completed.
     *
     * @return true if no video or audio is still playing or not ready, otherwise false
     */
    public static boolean HasSceneAnimationEnded(int i) {

        // Runs on the caller's thread and returns false at the first medium still playing or not
        // ready; with nothing registered it returns true.
        synchronized (VideoAssets) {
            for (Video vid : VideoAssets.values()) {
                if (vid.isVideoPlayingorNotReady())
                    return false;
            }
        }

        synchronized (AudioAssets) {
            for (Audio aud : AudioAssets.values()) {
                if (aud.isAudioPlayingorNotReady())
                    return false;
            }
        }
        return true;
    }

    /**
     * Each medium is reset with its own id and URL and flagged for loading; videos then rebuild
     * their surface, while audios run their reload check. Media closed by StopAllAudioVideos
     * remain in the maps and so are reached here.
     */
    public static synchronized void ReloadAllAudioVideos() {
        _pointerToMainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (VideoAssets) {
                    for (Video vid : VideoAssets.values()) {
                        vid.reset(vid.mMediaId, vid.mMediaUrl);
                        vid.mLoadRequested = true;
                        vid.createVideoSurface();
                    }
                }
                synchronized (AudioAssets) {
                    for (Audio aud : AudioAssets.values()) {
                        aud.reset(aud.mMediaId, aud.mMediaUrl);
                        aud.mLoadRequested = true;
                        aud.checkReload();
                    }
                }
            }
        });
    }

    /**
     * Pauses and closes every video and audio, keeping them registered.
     */
    public static synchronized void StopAllAudioVideos() {

        // Entries closed here stay registered for ReloadAllAudioVideos, whereas
        // StopAllAudioVideos2 also clears the maps.
        _pointerToMainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (VideoAssets) {
                    for (Video vid : VideoAssets.values()) {
                        vid.pause_video();
                        vid.close();
                    }
                }
                synchronized (AudioAssets) {
                    for (Audio aud : AudioAssets.values()) {
                        aud.pause_audio();
                        aud.close();
                    }
                }
            }
        });
    }

    /**
     * this function is destroying references and related objects: requires a URL per parameter.
     */
    public static synchronized void StopVideo(final String f_url) {
        // Videos get fullstop and audios stop before close. The entry is removed so the URL can be
        // created afresh, while its loop flag stays in the loop map.
        _pointerToMainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (VideoAssets) {
                    Video requestedVideo = VideoAssets.get(f_url);
                    if (requestedVideo != null) {
                        requestedVideo.fullstop();
                        requestedVideo.close();
                        VideoAssets.remove(f_url);
                    }
                }
            }
        });
    }

    /**
     * this function is destroying references and related objects: requires a URL per parameter.
     */
    public static synchronized void StopAudio(final String f_url) {
        // Audio counterpart of StopVideo.
        _pointerToMainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (AudioAssets) {
                    Audio requestedAudio = AudioAssets.get(f_url);
                    if (requestedAudio != null) {
                        requestedAudio.stop();
                        requestedAudio.close();
                        AudioAssets.remove(f_url);
                    }
                }
            }
        });
    }

    /**
     * Set by ApplicationPause and cleared by ApplciationResume on the caller's thread before their
     * UI tasks are posted; PlayVideo and PlayAudio read it inside their UI tasks.
     */
    public static boolean applicationPauseRequested = false;

    /**
     * Items flagged RestartOnDetection are rewound here and again on resume, so they start from
     * zero when the app comes back.
     */
    public static void ApplicationPause() {


        applicationPauseRequested = true;
        _pointerToMainActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                synchronized (VideoAssets) {
                    for (Video vid : VideoAssets.values()) {
                        if (vid.RestartOnDetection() == true) {
                            vid.SeekTo(0);
                        }
                        vid.ApplicationPause();
                    }
                }
                synchronized (AudioAssets) {
                    for (Audio aud : AudioAssets.values()) {
                        if (aud.RestartOnDetection() == true) {
                            aud.SeekTo(0);
                        }
                        aud.ApplicationPause();
                    }
                }
            }
        });
    }

    /**
     * Clears the flag first, so play tasks that run from now on are no longer dropped.
     */
    public static void ApplciationResume() {
        applicationPauseRequested = false;

        _pointerToMainActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                synchronized (VideoAssets) {
                    for (Video vid : VideoAssets.values()) {
                        if (vid.RestartOnDetection() == true) {
                            vid.SeekTo(0);
                        }
                        vid.ApplicationResume();
                    }
                }
                synchronized (AudioAssets) {
                    for (Audio aud : AudioAssets.values()) {
                        if (aud.RestartOnDetection() == true) {
                            aud.SeekTo(0);
                        }
                        aud.ApplicationResume();
                    }
                }
            }
        });
    }

    /**
     * this function will rewind the video to its time zero.
     *
     * @param f_url url of the video to rewind
     */
    public static synchronized void RewindVideo(final String f_url) {
        // Only seeks; the playing state is left as it is, and an unknown URL is ignored.
        _pointerToMainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (VideoAssets) {
                    Video requestedVideo = VideoAssets.get(f_url);
                    if (requestedVideo != null) {
                        requestedVideo.SeekTo(0);
                    }
                }
            }
        });
    }

    /**
     * Audio counterpart of RewindVideo.
     */
    public static synchronized void RewindAudio(final String f_url) {
        _pointerToMainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (AudioAssets) {
                    Audio requestedAudio = AudioAssets.get(f_url);
                    if (requestedAudio != null) {
                        requestedAudio.SeekTo(0);
                    }
                }
            }
        });
    }

    /**
     * This function gives flexibility to get the right value of the audio status: see Audio class
     */
    public static int GetAudioStatus(String url) {
        // Returns -1 for an unregistered URL, as GetVideoStatus does.
        Audio requestedAudio = AudioAssets.get(url);
        if (requestedAudio != null) {
            return requestedAudio.GetStatusNumericType();
        } else {
            return -1;
        }
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Javascript Commands">
    public static void JSCommand(String commandType, String commandData) {

        // Dispatches on commandType, parsing commandData as JSON into the model each case needs;
        // unrecognised types do nothing. Only the toast cases post to the UI thread; the other
        // cases, including activity launches, run on the caller's thread.
        Log.d("JSCommand", "commandType " + commandType);

        Gson gson = new Gson();

        switch (commandType) {
            case "STATUS_UPDATE":
                Log.d("STATUS_UPDATE", "STATUS_UPDATE " + commandData);
                DataCommand dataCommand =  gson.fromJson(commandData, DataCommand.class);
                statusUpdate(dataCommand);
                break;
            case "MEDIA_ACTION":
                MediaActionCommand mediaActionCommand = gson.fromJson(commandData, MediaActionCommand.class);
                mediaActionHit(mediaActionCommand);
                break;
            case "SHOW_MESSAGE":
                DataCommand toastCommand = gson.fromJson(commandData, DataCommand.class);
                // Toasts need a looper thread, hence the post; toastCommand is effectively final
                // and so can be captured by the task.
                _pointerToMainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(_pointerToMainActivity, toastCommand.getData(), Toast.LENGTH_SHORT).show();
                    }
                });
                break;
            case "SCENE_LOAD_STATUS_UPDATE":
                Log.d("SCENE_LOAD_STATUS_UPDATE", "SCENE_LOAD_STATUS_UPDATE " + commandData);
                SceneStatusUpdateCommand sceneStatusUpdateCommand = gson.fromJson(commandData, SceneStatusUpdateCommand.class);
                sceneStatusUpdate(sceneStatusUpdateCommand);
                break;
            // EXIT_XR and the two error cases below do not read commandData.
            case "EXIT_XR":
                Log.e("PKPK", "JSCommand EXIT_XR");
                Wrapper.ExitActivity();
                break;
            case "SHOW_LOAD_SCENE_ERROR":
                showLoadSceneError();
                break;
            case "SHOW_LOAD_MEDIA_ERROR":
                showLoadMediaError();
                break;
        }
    }

    /**
     * Both must be non-empty before an INITIALIZED status arrives, or no scene is requested.
     */
    public static String apiDomain = "";
    public static String sceneContentId = "";
    /**
     * Texts shown by showLoadSceneError and showLoadMediaError; they start empty.
     */
    public static String sceneLoadErrorMessage = "";
    public static String mediaLoadErrorMessage = "";

    public static void showLoadSceneError() {
        _pointerToMainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(_pointerToMainActivity, sceneLoadErrorMessage, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void showLoadMediaError() {
        _pointerToMainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(_pointerToMainActivity, mediaLoadErrorMessage, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The three scene states are forwarded verbatim to the activity, INITIALIZED triggers the
     * scene request, and any other value is ignored.
     */
    private static void statusUpdate(DataCommand dataCommand) {
        switch (dataCommand.getData()) {
            case "SCENE_PLANE_FOUND":
            case "SCENE_PLACED":
            case "SCENE_SEARCHING":
                ((PlaygroundActivity) _pointerToMainActivity).statusUpdate(dataCommand.getData());
                break;
            case "INITIALIZED":
                // Both values are checked for null and empty; if either is missing, an error is
                // logged and no request is sent.
                if (sceneContentId == null || sceneContentId.equals("") || apiDomain == null || apiDomain.equals("")) {
                    Log.e("StatusUpdate", "no scene to load or no domain defined");
                    break;
                }
                Log.d("StatusUpdate", "loading scene " + sceneContentId);
                // Values are inserted without escaping, so they must not contain quotes or
                // backslashes. For apiDomain D and sceneContentId S this gives {"apiDomain":"D",
                // "sceneContentId":"S"}.
                String json = "{\"apiDomain\":\"" + apiDomain + "\", \"sceneContentId\":\"" + sceneContentId + "\"}";
                Log.d("OnSelectScene", json);
                Wrapper.OnSelectScene(json);
                break;
            default:
                break;
        }
    }

    /**
     * Hands the loaded and to-load values straight to the activity's sceneLoadingUpdate, on the
     * caller's thread.
     */
    public static void sceneStatusUpdate(SceneStatusUpdateCommand sceneStatusUpdateCommand) {
        ((PlaygroundActivity) _pointerToMainActivity).sceneLoadingUpdate(sceneStatusUpdateCommand.getLoaded(), sceneStatusUpdateCommand.getToLoad());
    }

    /**
     * Action type 1 dials, 2 opens email and 3 opens a browser tab, with the parameter read as a
     * number, an address or a URL; any other type is ignored.
     */
    private static void mediaActionHit(MediaActionCommand mediaActionCommand) {
        switch (mediaActionCommand.getActionType()) {
            case 1:
                openCallDialer(mediaActionCommand.getActionParameter());
                break;
            case 2:
                openEmailClient(mediaActionCommand.getActionParameter());
                break;
            case 3:
                openWebView(mediaActionCommand.getActionParameter());
                break;
            default:
                break;
        }
    }

    private static void openEmailClient(String actionParameter) {
        Log.d("openEmailClient", "openEmailClient " + actionParameter);
        // ACTION_SENDTO with a bare mailto: URI limits matching apps to email clients; the
        // recipient goes in EXTRA_EMAIL instead of the URI.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:"));
        // EXTRA_EMAIL expects an array of recipients
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{actionParameter});

        // Starting only when some activity resolves avoids ActivityNotFoundException on devices
        // without an email app.
        if (emailIntent.resolveActivity(_pointerToMainActivity.getPackageManager()) != null) {
            _pointerToMainActivity.startActivity(emailIntent);
        }
    }

    private static void openWebView(String actionParameter) {
        // A scheme is added first, since a bare host would otherwise parse as a relative URI with
        // no scheme for the Custom Tab to open.
        String url = formatValidUrl(actionParameter);
        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();

        customTabsIntent.launchUrl(_pointerToMainActivity, Uri.parse(url));
    }

    public static String formatValidUrl(String actionParameter) {
        if (!actionParameter.startsWith("http://") && !actionParameter.startsWith("https://")) {
            return "https://" + actionParameter;
        }
        return actionParameter;
    }

    private static void openCallDialer(String actionParameter) {
        // ACTION_DIAL only fills in the dialer and needs no call permission; if a
        // SecurityException still occurs it is swallowed and the request does nothing.
        Uri number = Uri.parse("tel:" + actionParameter);
        final Intent dialCall = new Intent(Intent.ACTION_DIAL, number);
        try {
            _pointerToMainActivity.startActivity(dialCall);
        } catch (SecurityException callPermissionNotGiven) {
            // call permission is not given; the dial request is ignored
        }
    }
    // </editor-fold>
}
