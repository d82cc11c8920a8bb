/*
 * Adds scene handling on top of marker recognition. When a new marker or AR logo is found, it asks
 * the rendering data provider for the scene of that marker and pattern pair, and it tells the
 * native renderer through RenderingNativeWrapper. getSceneInfoCallback parses the scene JSON into
 * a SceneInfo, checks its engine version and notifies the listener. getMediaFilePath requests
 * media elements when first asked, and getMediaElementCallback caches them in _mediaElements; that
 * cache is cleared when the scene key changes. The other public methods pass native events on to
 * the listener, which must implement IRenderingListener.
 */
package com.bradavan.ar.rendering;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.bradavan.ar.recognition.IRecognitionListener;
import com.bradavan.ar.recognition.RecognitionManager;
import com.bradavan.ar.recognition.RecognitionOptions;
import com.bradavan.ar.recognition.data.models.Marker;
import com.bradavan.ar.rendering.data.IRenderingDataProviderListener;
import com.bradavan.ar.rendering.data.RenderingDataProvider;
import com.bradavan.ar.rendering.data.SceneInfo;
import com.bradavan.ar.rendering.data.models.MarkerScene;
import com.bradavan.ar.rendering.data.models.MediaElement;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class RenderingManager extends RecognitionManager implements IRenderingDataProviderListener {

    public enum ArEventType {Click, DoubleClick}

    /**
     * The last loaded scene; it is set back to null when a different marker or pattern is
     * requested.
     */
    private SceneInfo _sceneInfo;
    /**
     * Together with _scenePatternCode this is the key of the current scene. An empty string and -1
     * mean no scene; plain markers use pattern -1, and AR logos use their pattern code.
     */
    private String _sceneMarkerId = "";
    private int _scenePatternCode = -1;
    /**
     * Media of the current scene, keyed by media id; every access in this class locks on the map
     * itself.
     */
    private HashMap<String, MediaElement> _mediaElements = new HashMap<>();
    public static int SCENE_ENGINE_VERSION = 1;
    private static int _getSceneInfoEventMinIntervalMillisecs = 50;//ms

    //max RAM: no limit by default
    long maxRAM = Long.MAX_VALUE;
    private boolean useApiDomainForMediaElements = true;
    /**
     * Makes GetSceneInfo return null instead of starting a second request while one is being
     * issued or awaited.
     */
    private boolean _sceneInfoRequestRunning = false;
    public boolean UseApiDomainForMediaElements() {
        return useApiDomainForMediaElements;
    }

    public void setFreeRAM(long ramToFree) {
        RenderingNativeWrapper.SetFreeRAM(ramToFree);
    }

    public RenderingManager(Context context, Fragment fragment, AssetManager mngr) {
        super(context, fragment, mngr);

        // Starts with null cloud info; startRecognition replaces this provider with one built from
        // the options' cloud info.
        _dataProvider = new RenderingDataProvider(context, null, this, getDeviceId(context));
        MediaElement.checkMediaFileDirectory(context);
        RenderingNativeWrapper.SetRenderingManager(this);
        RenderingNativeWrapper.SetPointerToMainActivity((Activity)context);
        // The context must be an Activity. The manager and activity are registered with the native
        // layer before setup, which receives the minimum event interval, the app data path, the
        // RAM limit (Long.MAX_VALUE here) and the activity's class name.
        RenderingNativeWrapper.SetupRendering(_getSceneInfoEventMinIntervalMillisecs, getAppDataPath(context), maxRAM, mngr, ((Activity)context).getClass().getSimpleName());
    }

    @Override
    public void startRecognition(RecognitionOptions recognitionOptions, IRecognitionListener recognitionListener) {
        super.startRecognition(recognitionOptions, recognitionListener);
        _dataProvider = new RenderingDataProvider(_context, recognitionOptions.getCloudInfo(), this, _deviceId);
        // Resetting the scene key makes the next found marker issue a fresh request instead of
        // matching a stale scene.
        _sceneMarkerId = "";
        _scenePatternCode = -1;
    }

    @Override
    public void getMarkerCallback(Marker m) {
        if (m != null) {
            // Checked before super.getMarkerCallback so the test reflects the state before this
            // callback; only a first sighting requests a scene.
            boolean wasMarkerFound = _markerIds.contains(m.getMarkerId());
            super.getMarkerCallback(m);
            // Markers with the AR logo enabled are skipped here, because ARLogoFound requests
            // their scene with the real pattern code. For marker "abc" the native key is "abc_-1".
            if (!wasMarkerFound && !m.isArLogoEnabled()) {
                _sceneInfo = GetSceneInfo(m.getMarkerId(), -1);
                RenderingNativeWrapper.MarkerFound(m.getMarkerId() + "_" + Integer.toString(-1));
            }
        }
    }

    @Override
    public void ARLogoFound(String markerId, int patternCode, byte[] deepCode) {
        Log.i("BradavanARSdk", "ARLogo found: " + patternCode);
        // For marker "abc" and pattern 7, the key is "abc_7".
        String marker_info = markerId + "_" + Integer.toString(patternCode);
        super.ARLogoFound(markerId, patternCode, deepCode);
        _sceneInfo = GetSceneInfo(markerId, patternCode);
        RenderingNativeWrapper.MarkerFound(marker_info);
    }

    @Override
    public void findMarkerCallback(Marker m) {
        super.findMarkerCallback(m);
        if (m != null) {
            // The marker must be the rendering model subclass. Only the first scene is used, and
            // it is handed to getSceneInfoCallback with pattern -1 as if it were a scene-info
            // response.
            List<MarkerScene> scenes = ((com.bradavan.ar.rendering.data.models.Marker) m).getMarkerScenes();
            if (scenes.size() > 0) {
                getSceneInfoCallback(m.getMarkerId(), -1, scenes.get(0), RenderingDataProvider.sceneJSONFromMarkerScenes(scenes.get(0)));
            }
        }
    }

    /**
     * Returns the cached scene when the same marker and pattern pair is asked again and a scene is
     * loaded. Otherwise it records the pair, asks the provider for the scene and returns null, and
     * the scene is stored when getSceneInfoCallback runs. It also returns null without asking
     * while a request is running here or in the provider.
     */
    public SceneInfo GetSceneInfo(String markerId, int patternCode) {
        Log.d("RenderingManager", "GetSceneInfo(" + markerId + "," + patternCode + ")");
        if (_sceneInfoRequestRunning || ((RenderingDataProvider) _dataProvider).isGetSceneInfoRequestRunning())
            return null;
        _sceneInfoRequestRunning = true;
        if (!_sceneMarkerId.equals("")) {
            if (_sceneMarkerId.equals(markerId) && _scenePatternCode == patternCode && _sceneInfo != null) {
                _sceneInfoRequestRunning = false;
                return _sceneInfo;
            }
            // Moving to another key drops the old scene and its cached media, so media paths from
            // the previous scene are not served.
            if (!_sceneMarkerId.equals(markerId) || _scenePatternCode != patternCode) {
                _sceneInfo = null;
                synchronized (_mediaElements) {
                    _mediaElements.clear();
                }
            }
        }
        _sceneMarkerId = markerId;
        _scenePatternCode = patternCode;
        ((RenderingDataProvider) _dataProvider).executeSceneInfoRequest(markerId, patternCode, "");
        _sceneInfoRequestRunning = false;
        return null;
    }

    /**
     * Returns the local path only for a cached element. An unknown id triggers a provider request
     * and a null result, and every later call repeats the request until getMediaElementCallback
     * stores the element. An id mapped to null also gives null.
     */
    public String getMediaFilePath(String mediaElementId) {
        Log.d("RenderingManager", "getMediaFilePath(" + mediaElementId + ")");
        MediaElement mediaElem = null;
        synchronized (_mediaElements) {
            if (!_mediaElements.containsKey(mediaElementId)) {
                ((RenderingDataProvider) _dataProvider).executeGetMediaElement(mediaElementId, _sceneMarkerId, _sceneInfo, useApiDomainForMediaElements);
                return null;
            } else {
                mediaElem = _mediaElements.get(mediaElementId);
                if (mediaElem != null)
                    return mediaElem.getLocalFilePath(_context);
            }
        }
        return null;
    }


    @Override
    public void getMediaElementCallback(MediaElement mediaElement) {
        synchronized (_mediaElements) {
            // The first element stored for an id is kept, and later duplicates are ignored.
            if (mediaElement != null && !_mediaElements.containsKey(mediaElement.getMediaId())) {
                _mediaElements.put(mediaElement.getMediaId(), mediaElement);
            }
        }
    }

    @Override
    public void getSceneInfoCallback(String markerId, int patternCode, MarkerScene scene, JSONObject jSceneInfo) {
        //check if the marker is different from the one retrieved earlier
        if (!_markerIds.contains(_sceneMarkerId) && !_logoIds.contains(_scenePatternCode) && _sceneMarkerId.compareTo(markerId) != 0 && patternCode != _scenePatternCode)
            _sceneInfoRequestRunning = false;
        else {
            // Reached when the current key is still a known marker or logo, or when either the
            // marker id or the pattern code matches it. Otherwise the response is dropped and only
            // the running flag is cleared.
            SceneInfo temp = new SceneInfo();
            if (jSceneInfo == null) {
                // A null JSON yields a recognition-only scene at the current engine version, which
                // passes the version check below.
                temp = createEmptyScene();
            } else {
                temp.setSceneId(jSceneInfo.optString("id"));
                temp.setRecognitionOnly(jSceneInfo.optBoolean("noMediaElements"));
                // optInt gives 0 when the field is missing, so that scene fails the version check
                // and leads to sceneEngineToUpdate.
                temp.setEngineVersion(jSceneInfo.optInt("engineVersion"));
                temp.setSceneScriptContent(jSceneInfo.optString("scriptContent"));
                temp.setDownloadDate(scene.getDownloadDate());
                temp.setCacheEnabled(scene.isCacheEnabled());
                JSONObject linkedContent = null;
                try {
                    if (!jSceneInfo.isNull("linkedContent"))
                        linkedContent = jSceneInfo.getJSONObject("linkedContent");
                } catch (Exception ev) {
                    Log.e("getSceneInfoCallback", "Impossible fare il parse di linkedContent");
                }
                if (linkedContent != null) {
                    try {
                        temp.setRecognitionLinkedContentId(linkedContent.optInt("id"));
                        temp.setRecognitionLinkedContentTable(linkedContent.getString("tableName"));
                        // Codes 2, 3 and 4 map to GENERIC, BUSINESSCARD and ECARD; any other code
                        // leaves the type unset.
                        int code = linkedContent.optInt("typeCode");
                        if (code == 2)
                            temp.setRecognitionLinkedContentType(SceneInfo.SceneInfoLinkedContentType.GENERIC);
                        else if (code == 3)
                            temp.setRecognitionLinkedContentType(SceneInfo.SceneInfoLinkedContentType.BUSINESSCARD);
                        else if (code == 4)
                            temp.setRecognitionLinkedContentType(SceneInfo.SceneInfoLinkedContentType.ECARD);
                    } catch (Exception e) {
                    }
                }
            }
            // Only versions 1 through SCENE_ENGINE_VERSION are accepted. With the value 1, a scene
            // with version 2 is replaced by an empty scene and the listener is told to update.
            if (temp.getEngineVersion() <= 0 || temp.getEngineVersion() > SCENE_ENGINE_VERSION) {
                _sceneInfo = createEmptyScene();
                ((IRenderingListener) _recognitionListener).sceneEngineToUpdate();
            } else {
                _sceneInfo = temp;
                ((IRenderingListener) _recognitionListener).sceneInfoLoaded(markerId, _sceneInfo);
            }
            // Cleared on both branches, so a finished response never leaves GetSceneInfo blocked.
            _sceneInfoRequestRunning = false;
        }
    }

    /**
     * Builds a recognition-only scene with an empty id and caching enabled, dated now.
     */
    private SceneInfo createEmptyScene() {
        SceneInfo temp = new SceneInfo();
        temp.setSceneId("");
        temp.setRecognitionOnly(true);
        temp.setEngineVersion(SCENE_ENGINE_VERSION);
        temp.setCacheEnabled(true);
        temp.setDownloadDate(new Date());
        return temp;
    }

    @Override
    public void mediaElementFileReady(MediaElement mediaElement, String filePath) {
        // Only logs; the element's path is obtained later through getMediaFilePath.
        if (mediaElement != null) {
            Log.d("!mediaElementFileReady", "mediaElementId=" + mediaElement.getMediaId() + " filePath=" + filePath);
        } else {
            Log.e("!mediaElementFileReady", "mediaElement is null!");
        }
    }

    @Override
    public void downloadMediaElementFileError(MediaElement mediaElement, String errorMessage) {
        if (mediaElement != null) {
            Log.d("!!downloadFileError!!", "mediaElementId=" + mediaElement.getMediaId() + " errorMessage=" + errorMessage);
        } else {
            Log.e("downloadMediaElement", "downloadMediaElementFileError mediaElement is null!");
        }
    }

    /**
     * This method and the ones below pass native events on to the listener; each cast requires the
     * listener to implement IRenderingListener.
     */
    public void SceneRenderReady() {
        ((IRenderingListener) _recognitionListener).sceneRenderReady();
    }

    public void TooMuchRAM(String sceneName) {
        ((IRenderingListener) _recognitionListener).tooMuchRAM(sceneName);
    }

    public void arEventHandler(String objectName, ArEventType arEvent, String passedInfo) {
        ((IRenderingListener) _recognitionListener).arEventHandler(objectName, arEvent, passedInfo);
    }

    @Override
    public boolean isConnectionAvailable(final Context context) {
        return _recognitionListener.isConnectionAvailable(context);
    }

    public void DynamicTextActorCreated(String name , String text, int hashCode ){
        ((IRenderingListener) _recognitionListener).DynamicTextActorCreated(name,text,hashCode);
    }

    public void ExitingFloating(){
        ((IRenderingListener) _recognitionListener).ExitingFloating();
    }

    public void EnteringFloating(){
        ((IRenderingListener) _recognitionListener).EnteringFloating();
    }

}
