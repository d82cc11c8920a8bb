/*
 * Fetches scene descriptions and media elements for recognized markers, preferring local copies
 * and calling the cloud service when a connection is available and the local copy is missing or
 * stale. Each request is a short-lived inner object whose execute method picks the local or cloud
 * path. Cloud replies come back through onRensponse, which stores the results locally and then
 * reports to the listener. Two provider flags record whether a scene request or a media request is
 * in flight, and the requests clear them as they finish. Static sync helpers build a provider with
 * a null listener and hand the work to the base class.
 */
package com.bradavan.ar.rendering.data;

import android.content.Context;
import android.util.Log;

import com.bradavan.ar.recognition.ARNativeWrapper;
import com.bradavan.ar.recognition.INetworkInfoProvider;
import com.bradavan.ar.recognition.RecognitionManager;
import com.bradavan.ar.recognition.data.CloudRecognitionInfo;
import com.bradavan.ar.recognition.data.IDownloadCallback;
import com.bradavan.ar.recognition.data.IMarkerProgressListener;
import com.bradavan.ar.recognition.data.ISyncDiscoverModelCallback;
import com.bradavan.ar.recognition.data.ISyncMarkersCallback;
import com.bradavan.ar.recognition.data.RecognitionDataProvider;
import com.bradavan.ar.recognition.data.models.CloudResponse;
import com.bradavan.ar.rendering.RenderingManager;
import com.bradavan.ar.rendering.data.models.MarkerScene;
import com.bradavan.ar.rendering.data.models.MediaElement;
import com.bradavan.net.DownloadManager;
import com.bradavan.net.DownloadRequestInfo;
import com.bradavan.net.DownloadResponseInfo;
import com.bradavan.net.IDownloadManagerCallback;

import java.io.File;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Main class managing the access to rendering tasks.
 * Linked cloud and local services implement different rendering requests.
 */
public class RenderingDataProvider extends RecognitionDataProvider {

    /**
     * Set by the SceneInfoRequest constructor and cleared when that request reports or gives up.
     * Callers read it through isGetSceneInfoRequestRunning.
     */
    boolean _getSceneInfoRequestRunning = false;
    /**
     * Lets only one media chain run at a time; a chain is the lookup plus a possible download.
     * GetMediaElement or DownloadMediaElement clears it when the chain ends.
     */
    private boolean _executeGetMediaElementRequestRunning = false;

    /**
     * The inner requests cast these services to CloudRenderingService and LocalRenderingService,
     * so both must keep those types. The listener is null when a static sync helper creates the
     * provider.
     */
    public RenderingDataProvider(Context context, CloudRecognitionInfo authInfo, IRenderingDataProviderListener renderingDataProviderListener, String deviceId)
    {
        _context = context;
        _dataProviderListener = renderingDataProviderListener;
        _authInfo = authInfo;
        _cloudRecognitionService = new CloudRenderingService(authInfo,deviceId,_context);
        _localRecognitionService = new LocalRenderingService(context);
        _deviceId = deviceId;
        _cachedMarker = null;
    }

    public boolean isGetSceneInfoRequestRunning() { return _getSceneInfoRequestRunning; }
    /**
     * Does not check the running flag, so callers that must avoid overlapping scene requests have
     * to check isGetSceneInfoRequestRunning first.
     */
    public void executeSceneInfoRequest(String markerId, int patternCode, String sceneId) {
        new SceneInfoRequest(markerId, patternCode, sceneId).execute();
    }

    /**
     * Returns null for a null scene, a null or empty JSON string, or text that fails to parse; a
     * parse failure is also logged. Only a well-formed JSON object string yields a result.
     */
    public static JSONObject sceneJSONFromMarkerScenes(MarkerScene markerScene) {
            if (markerScene != null) {
                String sceneJSON = markerScene.getSceneJSON();
                if (sceneJSON != null && !sceneJSON.isEmpty()) {
                try {
                    return new JSONObject(sceneJSON);
                } catch (Exception e) {
                    Log.e("findMarkerCallback", "Imposslbile parsare il sceneJSON");
                    return null;
                }
                }
            }
        return null;
    }

    /**
     * One scene lookup. execute tries the local store first and goes to the cloud only when
     * needed; the cloud answer arrives later in onRensponse.
     */
    private class SceneInfoRequest implements IDownloadCallback {

        private String markerId;
        private String sceneId;
        private int patternCode;

        SceneInfoRequest(String markerId, int patternCode,  String sceneId) {
            RenderingDataProvider.this._getSceneInfoRequestRunning = true;
            this.markerId = markerId;
            this.sceneId = sceneId;
            this.patternCode = patternCode;
        }

        @Override
        public void onRensponse(CloudResponse response) {
            List<MarkerScene> markerScenes = null;

            // On success the scene list is stored locally under markerId before the listener hears
            // of it, so a later offline request can find it.
            if(response.isSuccess()) {
                markerScenes = (List<MarkerScene>) response.getDataObject();
                ((LocalRenderingService) _localRecognitionService).saveMarkerScenes(markerScenes, markerId);
            }
            else{
                Log.e("SceneInfoRequest", "response error: "+ response.getErrorMessage());
            }

            //inviamo la marker scene e il codice JSON scena nella callback
            if(markerScenes == null) markerScenes = new ArrayList<MarkerScene>();

            // Only the first scene is reported. A failed response or an empty list produces no
            // callback at all, and the listener only sees the running flag drop.
            if(markerScenes != null && markerScenes.size() > 0)
                ((IRenderingDataProviderListener) _dataProviderListener).getSceneInfoCallback(markerId,patternCode,markerScenes.get(0),sceneJSONFromMarkerScenes(markerScenes.get(0)));

            RenderingDataProvider.this._getSceneInfoRequestRunning = false;
        }

        public void execute() {
            // The local lookup runs before the connectivity check, because the offline branch also
            // uses its result.
            List<MarkerScene> markerscenes = ((LocalRenderingService) _localRecognitionService).getMarkerScenes(this.markerId, this.patternCode, this.sceneId);
            //execute localy the find marker scene operation
            if (_dataProviderListener.isConnectionAvailable(_context)) {
                // The cloud is asked when nothing is cached or the first cached scene is obsolete.
                // That call returns at once, and the flag stays set until onRensponse runs.
                if (markerscenes == null || markerscenes.size() <= 0 || markerscenes.get(0).isObsolete()) {
                    try {
                        ((CloudRenderingService) _cloudRecognitionService).getMarkerScenes(this.markerId, patternCode, this.sceneId, this);
                    } catch (Exception ex) {
                        // If the cloud call throws, the listener gets no callback; only the flag
                        // is cleared.
                        Log.e("getSceneInfoRequest", "error: " + ex.getMessage());
                        RenderingDataProvider.this._getSceneInfoRequestRunning = false;
                    }
                } else {
                    ((IRenderingDataProviderListener) _dataProviderListener).getSceneInfoCallback(this.markerId, patternCode, markerscenes.get(0), sceneJSONFromMarkerScenes(markerscenes.get(0)));
                    RenderingDataProvider.this._getSceneInfoRequestRunning = false;
                }
            }
            else {
                // Offline, a cached scene is served even when it is obsolete. With no cache the
                // request ends silently.
                if(markerscenes != null && markerscenes.size()>0)
                    ((IRenderingDataProviderListener) _dataProviderListener).getSceneInfoCallback(this.markerId, patternCode, markerscenes.get(0), sceneJSONFromMarkerScenes(markerscenes.get(0)));
                RenderingDataProvider.this._getSceneInfoRequestRunning = false;
            }
        }
    }

    public void executeGetMediaElement(String mediaId, String sceneMarkerId, SceneInfo sceneInfo, boolean useApiDomainForMediaElements) {

        // A call made while another media chain is running is dropped without any callback.
        if(_executeGetMediaElementRequestRunning) return;

        _executeGetMediaElementRequestRunning = true;
        new GetMediaElement(mediaId,sceneMarkerId, sceneInfo, useApiDomainForMediaElements).execute();
    }

    /**
     * One media lookup. It takes the local record if the scene info is fresh, asks the cloud
     * otherwise, and starts a file download when the stored file is missing or out of date.
     */
    private class GetMediaElement implements IDownloadCallback
    {

        private String _mediaId;
        private String _sceneMarkerId;
        private SceneInfo _sceneInfo;
        /**
         * Starts true and is cleared in every case where the existing file can be reused or there
         * is nothing to fetch.
         */
        private boolean downloadMediaFile = true;
        private boolean _useApiDomainForMediaElements = false;

        GetMediaElement(String mediaId, String sceneMarkerId, SceneInfo sceneInfo, boolean useApiDomainForMediaElements)
        {
            _mediaId = mediaId;
            _sceneMarkerId = sceneMarkerId;
            _sceneInfo = sceneInfo;

            _useApiDomainForMediaElements = useApiDomainForMediaElements;

        }

        @Override
        public void onRensponse(CloudResponse responseInfo) {
            MediaElement localMediaElement = ((LocalRenderingService) _localRecognitionService).getMediaElement(_mediaId);
            MediaElement mediaElement = null;
            if (responseInfo.isSuccess()) {
                mediaElement = (MediaElement) responseInfo.getDataObject();
                if (mediaElement != null) {
                    // The download is skipped only when the local record has the same file hash
                    // and its file is still on disk. The metadata is saved either way, and the
                    // second argument tells whether a local record already existed.
                    if (localMediaElement != null && localMediaElement.getFileHash().equals(mediaElement.getFileHash()) && localMediaElement.localFileExists(_context))
                        downloadMediaFile = false;
                    ((LocalRenderingService) _localRecognitionService).saveMediaElement(mediaElement, (localMediaElement != null));
                } else {
                    // A successful response with no element removes the local record, and the
                    // listener then receives null.
                    if (localMediaElement != null) {
                        ((LocalRenderingService) _localRecognitionService).deleteMediaElement(localMediaElement.getMediaId());
                    }
                    downloadMediaFile = false;
                }
            } else {
                // A failed response falls back to the local record, which may be null, and never
                // downloads.
                mediaElement = localMediaElement;
                downloadMediaFile = false;
            }

            // On the download path the running flag stays set, and DownloadMediaElement clears it
            // when the file finishes or fails.
            if (downloadMediaFile && mediaElement!=null) {
                DownloadMediaElement downloadMediaElement = new DownloadMediaElement(mediaElement, _useApiDomainForMediaElements);
                downloadMediaElement.execute();
            } else {
                ((IRenderingDataProviderListener) _dataProviderListener).getMediaElementCallback(mediaElement);
                _executeGetMediaElementRequestRunning = false;
            }
        }




         public void execute() {

             // Creates the media directory up front so later file checks and downloads have a
             // place to write.
             String mediaDirFullPath = RenderingManager.getAppDataPath(_context) + "media/";
             File mediaDir = new File(mediaDirFullPath);
             if (!mediaDir.exists()) {
                 mediaDir.mkdirs();
             }

             MediaElement localMediaElement = ((LocalRenderingService) _localRecognitionService).getMediaElement(_mediaId);
             if (_dataProviderListener.isConnectionAvailable(_context)) {
                 // Online, a local record is reused without a server call only while the scene
                 // info exists and is not obsolete. A null or obsolete scene info sends the
                 // request to the cloud.
                 if(localMediaElement != null && _sceneInfo !=null && !_sceneInfo.isObsolete()) {
                         ((IRenderingDataProviderListener) _dataProviderListener).getMediaElementCallback(localMediaElement);
                         _executeGetMediaElementRequestRunning = false;
                         return;
                 }

                 ((CloudRenderingService) _cloudRecognitionService).getMediaElement(_mediaId,this);
             }
             else {
                 // Offline, a file found at media/<mediaId> with no record gets a placeholder
                 // record with empty fields and the current time as both dates. That record is
                 // saved so the file can be reported. If neither exists, the listener receives
                 // null.
                 if(new File(RenderingManager.getAppDataPath(_context) + "media/" + _mediaId).exists() && localMediaElement == null ){
                     localMediaElement = new MediaElement(_mediaId,"","",new Date(),new Date());
                     ((LocalRenderingService) _localRecognitionService).saveMediaElement(localMediaElement,false);
                 }
                 ((IRenderingDataProviderListener) _dataProviderListener).getMediaElementCallback(localMediaElement);
                 _executeGetMediaElementRequestRunning = false;
             }

         }
    }

    /**
     * Downloads one media element's file to the path the element gives, then reports the result to
     * the listener and clears the media running flag.
     */
    private class DownloadMediaElement implements IDownloadManagerCallback
    {
        MediaElement _localMedia;
        boolean _useApiDomainForMediaElements = false;

        public DownloadMediaElement(MediaElement currentMedia, boolean useApiDomainForMediaElements)
        {
            _localMedia = currentMedia;
            _useApiDomainForMediaElements = useApiDomainForMediaElements;

        }

        /**
         * Keeps the path, query and fragment of fileUrl, lower-cases its scheme, and takes the
         * authority (host and port) from cloudUrl. Any parse error returns fileUrl unchanged, and
         * so does a missing scheme, whose null causes an exception inside the try.
         */
        public String substituteAuthority(String fileUrl, String cloudUrl)
        {
            try {
                URI apiUri = new URI(cloudUrl);
                URI fileUri = new URI(fileUrl);
                URI newUriFileUrl = new URI(fileUri.getScheme().toLowerCase(Locale.US), apiUri.getAuthority(), fileUri.getPath(), fileUri.getQuery(), fileUri.getFragment());
                return newUriFileUrl.toString();
            }
            catch (Exception ex){
                return fileUrl;
            }

        }

        @Override
        public void onSuccess(DownloadResponseInfo responseInfo) {
            // A response that reports failure removes the partly written file before the error is
            // reported. A null response is treated as success.
            if(responseInfo != null && !responseInfo.isSuccess()){
                //delete the corrupted file
                File f = new File(_localMedia.getLocalFilePath(_context));
                if(f.exists()){
                    f.delete();
                }
                ((IRenderingDataProviderListener) _dataProviderListener).downloadMediaElementFileError(_localMedia,responseInfo.getInnerException().getMessage());
            }
            else
                ((IRenderingDataProviderListener) _dataProviderListener).mediaElementFileReady(_localMedia, _localMedia.getLocalFilePath(_context));
            ((IRenderingDataProviderListener) _dataProviderListener).getMediaElementCallback(_localMedia);
            _executeGetMediaElementRequestRunning = false;
        }

        @Override
        public void onProgress(int percentage) {

        }

        @Override
        public void onError(Exception ex) {
            Log.e("downloadMediaFile","download error:"+ex.getMessage());
            //cancella il file corrotto
            File mediaFile = new File(_localMedia.getLocalFilePath(_context));
            if(mediaFile.exists()) mediaFile.delete();
            ((IRenderingDataProviderListener) _dataProviderListener).downloadMediaElementFileError(_localMedia,ex.getMessage());
            _executeGetMediaElementRequestRunning = false;
        }

        public void execute() {
            URL url = null;
            String fileUrl = _localMedia.getFileUrl();
            if(_useApiDomainForMediaElements) {
                // The authority is rewritten before parsing, so a bad rewrite surfaces as a URL error
                // below.
                fileUrl = substituteAuthority(fileUrl, _cloudRecognitionService.GetCloudRecognitionInfo().getWebApiUrl());
            }
            try
            {
                url = new URL(fileUrl);
            }
            catch(Exception e)
            {
                Log.e("downloadMediaFile","url error: "+_localMedia.getFileUrl() + " error:" + e.getMessage());
                ((IRenderingDataProviderListener) _dataProviderListener).downloadMediaElementFileError(_localMedia,e.getMessage());
                // The listener has already been told about the bad URL before this object drops
                // its element.
                _localMedia = null;
                RenderingDataProvider.this._executeGetMediaElementRequestRunning = false;
                return;
            }

            DownloadManager dm = new DownloadManager(_context);
            // The file is downloaded to the element's own local path, so a later GetMediaElement
            // can find it with localFileExists.
            DownloadRequestInfo downloadInfo = new DownloadRequestInfo(url, null, DownloadRequestInfo.DownloadFileMode.WriteTempFile, _localMedia.getLocalFilePath(_context));
            // Only URLs that carry gettype=download get the request headers that
            // CloudRenderingService builds for a GET.
            if(url.toString().contains("gettype=download")) {
                downloadInfo.setHeaders(CloudRenderingService.getRequestHeaders(url, "GET", ""));
            }
            try{
                // Completion arrives later through onSuccess or onError; only an exception thrown
                // while starting is handled here.
                dm.download_volley_file(downloadInfo,this);
            }
            catch(Exception ex)
            {
                Log.e("downloadMediaFile","download error:"+ex.getMessage());
                //cancella il file corrotto
                File mediaFile = new File(_localMedia.getLocalFilePath(_context));
                if(mediaFile.exists()) mediaFile.delete();
                ((IRenderingDataProviderListener) _dataProviderListener).downloadMediaElementFileError(_localMedia,ex.getMessage());
                RenderingDataProvider.this._executeGetMediaElementRequestRunning = false;
                return;
            }

        }
    }


    public static void SyncMarkers(Context context, String[] markerlist, String[] markers_to_delete, IMarkerProgressListener progress_listener) throws Exception
    {
        // Without credentials the provider is given a cloud info with an empty URL list.
        String[] tempUrls = {};
        CloudRecognitionInfo cloudInfo = new CloudRecognitionInfo(tempUrls);
        SyncMarkers(context, markerlist, markers_to_delete, cloudInfo, progress_listener);
    }

    /**
     * The license check runs before any local marker is deleted. The listed deletions happen
     * first, then every marker in markerlist is processed from index 0 by the base class, always
     * with different_markerset false.
     */
    public static void SyncMarkers(Context context, String[] markerlist, String[] markers_to_delete, CloudRecognitionInfo authInfo, IMarkerProgressListener progress_listener) throws Exception
    {
        boolean different_markerset = false;
        int markers_count_to_process = 0;

        RenderingDataProvider dataProvider = new RenderingDataProvider(context, authInfo, null, RecognitionManager.getDeviceId(context));
        ARNativeWrapper.CheckLicense(context.getAssets());

        dataProvider._localRecognitionService.deleteMarkers(context, markers_to_delete, different_markerset);

        markers_count_to_process = markerlist.length;

        List<String> markerFileList = new ArrayList<String>();
        for (String markerString :  markerlist) {
            markerFileList.add(markerString);
        }

        RecognitionDataProvider.SyncMarkersProcessMarkers processMarkers = new RecognitionDataProvider.SyncMarkersProcessMarkers(different_markerset, progress_listener, markerFileList, 0,markers_count_to_process,dataProvider);
        processMarkers.execute();
    }

    public static void SyncMarkers(Context context, CloudRecognitionInfo authInfo, ISyncMarkersCallback progress_listener, INetworkInfoProvider recognition_listener) throws Exception
    {

        RenderingDataProvider dataProvider = new RenderingDataProvider(context, authInfo, null, RecognitionManager.getDeviceId(context));
        context.getAssets();

        // Passes false as the first argument and leaves the network and progress reporting to the
        // base class.
        dataProvider.executeSyncMarkers(false, progress_listener, recognition_listener);

    }

    public static void SyncDiscoverModel(Context context, CloudRecognitionInfo authInfo, ISyncDiscoverModelCallback progress_listener, INetworkInfoProvider recognition_listener, String model_unique_id, boolean download) {

        RenderingDataProvider dataProvider = new RenderingDataProvider(context, authInfo, null, RecognitionManager.getDeviceId(context));
        // Fetches one discover model by its unique id; download is passed through to the base
        // class unchanged.
        dataProvider.executeGetDiscoverModel(model_unique_id,progress_listener, recognition_listener,download);

    }

    public static void SyncDiscoverModels(Context context, CloudRecognitionInfo authInfo, ISyncDiscoverModelCallback progress_listener, INetworkInfoProvider recognition_listener) {

        RenderingDataProvider dataProvider = new RenderingDataProvider(context, authInfo, null, RecognitionManager.getDeviceId(context));
        // Fetches the full set of discover models through the base class.
        dataProvider.executeGetDiscoverModels(progress_listener, recognition_listener);

    }

}
