/*
 * Keeps markers, deep models and discover models in step between a cloud recognition service, a
 * local store and files under the app data path. Each public execute method checks and sets its
 * own busy flag, then builds a small request object whose execute() calls the cloud service with
 * itself as callback. The request's onRensponse or download callbacks store the result, notify a
 * listener and clear the flag when they finish. Batch syncs fetch one item per request object, and
 * each callback creates the next object with the index advanced. Static helpers build a throwaway
 * provider with no data-provider listener.
 */
package com.bradavan.ar.recognition.data;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.bradavan.ar.recognition.ARNativeWrapper;
import com.bradavan.ar.recognition.INetworkInfoProvider;
import com.bradavan.ar.recognition.RecognitionManager;
import com.bradavan.ar.recognition.data.models.CloudResponse;
import com.bradavan.ar.recognition.data.models.DeepModel;
import com.bradavan.ar.recognition.data.models.DiscoverModel;
import com.bradavan.ar.recognition.data.models.Marker;
import com.bradavan.ar.recognition.data.models.MarkerSyncRequestData;
import com.bradavan.ar.recognition.data.models.MarkerSyncResponse;
import com.bradavan.ar.recognition.data.models.MarkerUpdateInfo;
import com.bradavan.net.DownloadRequestInfo;
import com.bradavan.net.DownloadResponseInfo;
import com.bradavan.net.DownloadTask;
import com.bradavan.net.IDownloadManagerCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance holds both services, the busy flags and single-entry caches of the last marker,
 * deep model and discover model. The inner request classes read and write these fields directly
 * through RecognitionDataProvider.this.
 */
public class RecognitionDataProvider {

    /**
     * Used for asset access, for resolving the app data path and for connectivity checks.
     */
    protected Context _context;
    /**
     * The static helpers pass null here. The operations they start check connectivity through a
     * separate INetworkInfoProvider, so only instances built with a real listener may use the
     * methods that call this one.
     */
    protected IRecognitionDataProviderListener _dataProviderListener;
    protected CloudRecognitionService _cloudRecognitionService;
    protected LocalRecognitionService _localRecognitionService;
    /**
     * Base for the discover-model download URLs; set only by the public constructor.
     */
    protected CloudRecognitionInfo _authInfo;
    /**
     * Each busy flag guards one operation. The execute method sets it to true before starting the
     * request, and the request class sets it back to false. While a flag is true, further calls to
     * that execute method return at once and no callback is made for them.
     */
    private boolean _findMarkerRequestRunning = false;
    private boolean _findSimilarMarkerRequestRunning = false;
    private boolean _executeGetMarkerRequestRunning = false;
    private boolean _executeSyncLocalMarkersRunning = false;
    private boolean _executeGetCameraParamFromServer = false;
    private boolean _executeGetDeepModelRequestRunning = false;
    /**
     * Last marker handed to getMarkerCallback; GetMarker answers straight from it when a repeated
     * request passes its identity check.
     */
    protected Marker _cachedMarker;
    protected String _deviceId;
    /**
     * Filled at the end of GetDeepModel.onRensponse with the model it settled on, or null when the
     * cloud reported none.
     */
    protected DeepModel _cachedDeepModel = null;
    private boolean _executeDownloadDeepModelRequestRunning = false;
    private boolean _executeSyncMarkersRunning = false;
    private boolean _executeGetDiscoverModelRequestRunning = false;
    private boolean _executeDownloadDiscoverModelRequestRunning = false;
    private boolean _executeSyncDiscoverModelRequestRunning = false;
    /**
     * Read by GetDiscoverModel to list the marker ids linked to the current model, both when
     * syncing those markers and when deleting them.
     */
    protected DiscoverModel _cachedDiscoverModel = null;
    /**
     * Leaves every reference null; only subclasses can reach it, and they must set the services
     * themselves before any method uses them.
     */
    protected RecognitionDataProvider()
    {

    }

    /**
     * Builds both services immediately. The device id is passed to the cloud service and also
     * kept, so SetCloudRecognitionInfo can rebuild the service later.
     */
    public RecognitionDataProvider(Context context, CloudRecognitionInfo cloudAuthInfo, IRecognitionDataProviderListener dataProviderListener, String deviceId)
    {
        this._context = context;
        this._dataProviderListener = dataProviderListener;
        this._authInfo = cloudAuthInfo;
        this._cloudRecognitionService = new CloudRecognitionService(cloudAuthInfo, deviceId, this._context);
        this._localRecognitionService = new LocalRecognitionService(context);
        this._cachedMarker = null;
        this._deviceId = deviceId;
    }

    /**
     * Only the cloud service receives the new info. _authInfo keeps the value given to the
     * constructor, and DownloadDiscoverModel and SyncDiscoverModelsDownloadModels still build
     * their URLs from it.
     */
    public void SetCloudRecognitionInfo(CloudRecognitionInfo cloudAuthInfo)
    {
        if (this._cloudRecognitionService != null)
            this._cloudRecognitionService.SetCloudRecognitionInfo(cloudAuthInfo);
        else
            this._cloudRecognitionService = new CloudRecognitionService(cloudAuthInfo, this._deviceId, this._context);
    }

    public CloudRecognitionService getCloudRecognitionService()
    {
        return this._cloudRecognitionService;
    }
    //findMarker
    public boolean isFindMarkerRequestRunning() {
        return this._findMarkerRequestRunning;
    }

    /**
     * A call made while a find request is in flight is dropped without a callback. The result
     * arrives later through findMarkerCallback.
     */
    public void executeFindMarkerRequest(StringBuilder imageBase64)
    {
        if (this._findMarkerRequestRunning)
            return;
        this._findMarkerRequestRunning = true;
        (new FindMarkerRequest(imageBase64)).execute();
    }

    //findSimilarMarker
    public boolean isFindSimilarMarkerRequestRunning() {
        return this._findSimilarMarkerRequestRunning;
    }

    /**
     * Same drop-while-running rule as findMarker, but with its own flag, so the two kinds of
     * request can be in flight together.
     */
    public void executeFindSimilarMarkerRequest(StringBuilder imageBase64)
    {
        if (this._findSimilarMarkerRequestRunning)
            return;
        this._findSimilarMarkerRequestRunning = true;
        (new FindSimilarMarkersRequest(imageBase64)).execute();
    }

    //executeGetMarkerRequestRunning
    public void executeGetMarker(String markerId, boolean getDescriptor)
    {
        // A second request is ignored while one runs, even for a different marker id, and the
        // dropped id never gets a callback.
        if (this._executeGetMarkerRequestRunning)
            return;
        this._executeGetMarkerRequestRunning = true;
        (new GetMarker(markerId, getDescriptor)).execute();
    }

    /**
     * Writes a raw descriptor to <appData>markers/<id>.dat. The directory is created on first use,
     * and an existing file is deleted before the new bytes are written.
     */
    public static void saveLocalMarkerFile(Context context, String markerID, byte[] markerDescriptor)
    {
        String filename = markerID + ".dat";
        String destinationDir = RecognitionManager.getAppDataPath(context) + "markers";
        File dir = new File(destinationDir);
        if (!dir.exists())
            dir.mkdirs();
        File secondaryStorageFile = new File(destinationDir + "/" + filename);
        if (secondaryStorageFile.exists())
            secondaryStorageFile.delete();
        // Write failures are only printed, so the caller cannot tell a saved descriptor from a
        // missing one. The existence checks elsewhere then simply see no .dat file.
        try {
            FileOutputStream fos = new FileOutputStream(secondaryStorageFile, false);
            fos.write(markerDescriptor);
            fos.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Stores one marker's descriptor and its metadata. forceOverwrite false keeps an already
     * present .dat file and skips both the descriptor and the metadata save.
     */
    public void saveLocalMarker(final Marker marker, boolean _isRecognitionManagerRunning, boolean forceOverwrite)
    {
        String destinationDir = RecognitionManager.getAppDataPath(this._context) + "markers";
        // The check looks only at the .dat file, even when the descriptor would go through the
        // native wrapper instead.
        if(!forceOverwrite && (new File(destinationDir + "/" + marker.getMarkerId() + ".dat")).exists())
            return;

        // While recognition runs, the Base64 descriptor string goes to the native side. Otherwise
        // it is decoded with NO_WRAP and written as raw bytes through saveLocalMarkerFile.
        if (_isRecognitionManagerRunning)
            ARNativeWrapper.SaveLocalMarker(marker.getMarkerId(), marker.getMarkerDescriptor());
        else
        {
            saveLocalMarkerFile(this._context,marker.getMarkerId(), Base64.decode(marker.getMarkerDescriptor(), Base64.NO_WRAP));
        }
        // run() is called directly, so the metadata save and the folder sync happen on the calling
        // thread before saveLocalMarker returns.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // The replace flag is true when the store already holds a record for this id, so
                // an existing row is updated rather than added again.
                _localRecognitionService.saveMarker(marker, _localRecognitionService.getMarker(marker.getMarkerId()) != null ? true : false);
                ARNativeWrapper.SyncMarkersWithFolder();
            }
        };
        runnable.run();
    }

    /**
     * Seeds local markers from JSON assets under "markers". Each asset is parsed into a Marker by
     * the cloud service's JSON reader and saved without overwriting.
     */
    public void loadLocalMarkersOnStartup( boolean _isRecognitionManagerRunning)
    {
        AssetManager manager = _context.getAssets();
        File markersDirectory = new File(RecognitionManager.getAppDataPath(this._context),"markers");
        // Makes sure the markers directory exists even when the asset folder turns out empty.
        markersDirectory.mkdirs();

        // One try wraps the whole loop, so the first failing asset stops the rest, while the
        // markers saved before it stay on disk.
        try {
            String[] list = manager.list("markers");
            for (String fileName: list) {
                InputStream markerStream = manager.open("markers/"+fileName);
                ByteArrayOutputStream result = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int length;
                // Reads the asset in 1024-byte chunks until read returns -1, then holds the whole
                // content in memory.
                while ((length = markerStream.read(buffer)) != -1) {
                    result.write(buffer, 0, length);
                }
                markerStream.close();
                // ByteArrayOutputStream.toString decodes with the platform default charset before
                // the JSON parse.
                JSONObject markerObj = new JSONObject(result.toString());
                Marker marker = this._cloudRecognitionService.getMarkerFromJSON(markerObj);
                // forceOverwrite false: a marker whose .dat file is already on disk is left as it
                // is, so later cloud updates are not replaced on each startup.
                saveLocalMarker(marker,_isRecognitionManagerRunning,false);
            }
        }catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Copies every asset under "markers3D" byte for byte into the app data folder of the same
     * name, replacing existing files. The recognition-running argument is not read.
     */
    public void loadLocalMarkers3DOnStartup(boolean _isRecognitionManagerRunning)
    {
        AssetManager manager = _context.getAssets();
        File markersDirectory = new File(RecognitionManager.getAppDataPath(this._context),"markers3D");
        markersDirectory.mkdirs();
        // Listing or reading failures end the whole copy, but a failure to write one file is
        // caught inside the loop and the remaining files are still copied.
        try {
        String[] list = manager.list("markers3D");
        for (String fileName: list) {
            InputStream markerStream = manager.open("markers3D/"+fileName);
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int length;
            while ((length = markerStream.read(buffer)) != -1) {
                result.write(buffer, 0, length);
            }
            markerStream.close();
            // Any existing copy is deleted first, so the asset version always replaces a file of
            // the same name.
            File secondaryStorageFile = new File(markersDirectory + "/" + fileName);
            if (secondaryStorageFile.exists())
                secondaryStorageFile.delete();
            try
            {
                FileOutputStream fos = new FileOutputStream(secondaryStorageFile, false);
                fos.write(result.toByteArray());
                fos.close();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
        }catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Same copy-and-replace procedure as the 3D markers, applied to the "markers_dataset" asset
     * folder and its matching app data directory.
     */
    public void loadLocalMarkerDatabaseOnStartup(boolean _isRecognitionManagerRunning)
    {
        AssetManager manager = _context.getAssets();
        File markersDirectory = new File(RecognitionManager.getAppDataPath(this._context),"markers_dataset");
        markersDirectory.mkdirs();
        try {
            String[] list = manager.list("markers_dataset");
            for (String fileName: list) {
                InputStream markerStream = manager.open("markers_dataset/"+fileName);
                ByteArrayOutputStream result = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int length;
                while ((length = markerStream.read(buffer)) != -1) {
                    result.write(buffer, 0, length);
                }
                markerStream.close();
            File secondaryStorageFile = new File(markersDirectory + "/" + fileName);
            if (secondaryStorageFile.exists())
                secondaryStorageFile.delete();
            try
            {
                FileOutputStream fos = new FileOutputStream(secondaryStorageFile, false);
                fos.write(result.toByteArray());
                fos.close();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
            }
        }catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    //executeSyncLocalMarkersRunning
    public void executeSyncLocalMarkers(boolean _isRecognitionManagerRunning, IMarkerProgressListener callback)
    {
        // The listener gets onComplete for each early stop and at the end; a call made while a
        // sync runs gets nothing.
        if (this._executeSyncLocalMarkersRunning)
            return;
        this._executeSyncLocalMarkersRunning = true;
        (new SyncLocalMarkers(_isRecognitionManagerRunning, callback)).execute();
    }

    /**
     * Trims the store to RecognitionManager.MarkerCacheSize. With 120 local markers and a cache
     * size of 100, it asks for the 20 oldest to be deleted; with 80 markers it asks for 0. The
     * markerId is passed through to deleteOldestMarkers.
     */
    public void checkLocalMarkerCache(String markerId, boolean _isRecognitionManagerRunning, Context context)
    {
        this._localRecognitionService.deleteOldestMarkers(Math.max(this._localRecognitionService.getLocalMarkersCount() - RecognitionManager.MarkerCacheSize, 0), markerId, _isRecognitionManagerRunning, context);
    }

    /**
     * Convenience overload that syncs with a CloudRecognitionInfo built from an empty string
     * array.
     */
    public static void SyncMarkers(Context context, String[] marker_ids, String[] markers_to_delete, IMarkerProgressListener callback) throws Exception {
        SyncMarkers(context, marker_ids, markers_to_delete, new CloudRecognitionInfo(new String[0]), callback);
    }

    /**
     * Deletes the listed markers, then downloads each id in turn with its descriptor. A fresh
     * provider with a null listener does the work, and descriptors are written as files.
     */
    public static void SyncMarkers(Context context, String[] marker_ids, String[] markers_to_delete, CloudRecognitionInfo authInfo, IMarkerProgressListener callback) throws Exception {
        RecognitionDataProvider dataProvider = new RecognitionDataProvider(context, authInfo, null, RecognitionManager.getDeviceId(context));
        // The license check runs before anything is deleted, and its return value is not used
        // here.
        ARNativeWrapper.CheckLicense(context.getAssets());
        // A null delete list skips deletion; the download step still runs.
        if (markers_to_delete != null)
        {
            dataProvider._localRecognitionService.deleteMarkers(context, markers_to_delete, false);
        }
        // marker_ids must be non-null and hold at least one id, because the first step reads index
        // 0 without a size check.
        int operationCount = marker_ids.length;
        List<String> args = new ArrayList<>();
        for (String marker_id : marker_ids) {
            args.add(marker_id);
        }
        (new SyncMarkersProcessMarkers(false, callback, args, 0, operationCount, dataProvider)).execute();

    }


    /**
     * Has no busy flag, so overlapping calls each run their own request and each callback gets its
     * own result.
     */
    public void executeSyncMarker(String markerId, ISyncMarkerCallback callback)
    {
        (new SyncMarker(markerId, callback)).execute();
    }

    public void executeGetCameraParamFromServer()
    {
        // The flag is cleared in onRensponse just before getCameraParamCallback fires.
        if (this._executeGetCameraParamFromServer)
            return;
        this._executeGetCameraParamFromServer = true;
        (new GetCameraParamFromServer()).execute();
    }

    public void executeGetDeepModel(String modelCode, IProgressListener modelLoadingCallback)
    {
        // Always asks for the model file to be downloaded when it is out of date; the
        // metadata-only path of GetDeepModel is not reachable from here.
        if (this._executeGetDeepModelRequestRunning)
            return;
        this._executeGetDeepModelRequestRunning = true;
        (new GetDeepModel(this._context, modelCode, true, modelLoadingCallback)).execute();
    }

    public void executeDownloadDeepModel(Context context, DeepModel cloudModel, boolean replace, String url, int modelId, String modelCode, String serverHash, IProgressListener modelLoadingCallback)
    {
        // Reached from GetDeepModel as well as from outside. If a download is already running, a
        // call from GetDeepModel is dropped and its listener hears nothing more.
        if (this._executeDownloadDeepModelRequestRunning)
            return;
        this._executeDownloadDeepModelRequestRunning = true;
        (new DownloadDeepModel(context, cloudModel, replace, url, modelId, modelCode, serverHash, modelLoadingCallback)).execute();
    }

    /**
     * Reads the locally stored record only; no network call and no busy flag.
     */
    public DeepModel getDeepRecognitionModelData(String code)
    {
        return this._localRecognitionService.getDeepModel(code);
    }


    public void executeSyncMarkers(boolean _isRecognitionManagerRunning, ISyncMarkersCallback callback, INetworkInfoProvider recognitionListener, int userId, int placeId, double placeLatitude, double placeLongitude)
    {
        // This overload sends user, place and coordinates to the cloud update query.
        if (this._executeSyncMarkersRunning)
            return;
        this._executeSyncMarkersRunning = true;
        (new SyncMarkers(_isRecognitionManagerRunning, callback, recognitionListener, userId, placeId, placeLatitude, placeLongitude)).execute();
    }

    public void executeSyncMarkers(boolean _isRecognitionManagerRunning, ISyncMarkersCallback callback, INetworkInfoProvider recognitionListener)
    {
        // This overload leaves those values at their -1 sentinels, so the shorter cloud query is
        // used.
        if (this._executeSyncMarkersRunning)
            return;
        this._executeSyncMarkersRunning = true;
        (new SyncMarkers(_isRecognitionManagerRunning, callback, recognitionListener)).execute();
    }

    /**
     * Runs a full marker sync on a provider built just for this call. Connectivity is checked
     * through recognitionListener because the provider's own listener is null.
     */
    public static void SyncMarkers(Context context, CloudRecognitionInfo authInfo, ISyncMarkersCallback callback, INetworkInfoProvider recognitionListener) throws Exception {
        RecognitionDataProvider dataProvider = new RecognitionDataProvider(context, authInfo, null, RecognitionManager.getDeviceId(context));
        dataProvider.executeSyncMarkers(false, callback, recognitionListener);
    }

    //executeGetDiscoverModelRequestRunning

    public void executeGetDiscoverModel(String modelUniqId, ISyncDiscoverModelCallback callback, INetworkInfoProvider recognitionListener, boolean syncMarkers)
    {
        // syncMarkers makes the request also download the markers linked to the model once the
        // model is ready.
        if (this._executeGetDiscoverModelRequestRunning)
            return;
        this._executeGetDiscoverModelRequestRunning = true;
        (new GetDiscoverModel(this._context, modelUniqId, true, callback, recognitionListener, syncMarkers, this)).execute();
    }

    public void executeGetDiscoverModels(ISyncDiscoverModelCallback callback, INetworkInfoProvider recognitionListener)
    {
        // Guarded by _executeSyncDiscoverModelRequestRunning, which
        // SyncDiscoverModelsDownloadModels clears when it runs past the last model.
        if (this._executeSyncDiscoverModelRequestRunning)
            return;
        this._executeSyncDiscoverModelRequestRunning = true;
        (new GetDiscoverModels(this._context, callback, recognitionListener)).execute();
    }

    public void executeDownloadDiscoverModel(Context context, DiscoverModel cloudModel, boolean replace, String modelUniqId, String serverHash, ISyncDiscoverModelCallback callback)
    {
        // Reached from GetDiscoverModel, which passes itself as the callback so it can continue
        // with the linked markers after a successful download.
        if (this._executeDownloadDiscoverModelRequestRunning)
            return;
        this._executeDownloadDiscoverModelRequestRunning = true;
        (new DownloadDiscoverModel(context, cloudModel, replace, modelUniqId, serverHash, callback)).execute();
    }

    public DiscoverModel getDiscoverModelData(String unique_id)
    {
        // Local lookup by unique id, with no network call.
        return this._localRecognitionService.getDiscoverModel(unique_id);
    }

    /**
     * Static entry for one discover model; a fresh provider passes itself to GetDiscoverModel as
     * the data provider.
     */
    public static void SyncDiscoverModel(Context context, CloudRecognitionInfo authInfo, ISyncDiscoverModelCallback callback, INetworkInfoProvider networkListener, String unique_id, boolean syncMarkers) {
        RecognitionDataProvider dataProvider = new RecognitionDataProvider(context, authInfo, null, RecognitionManager.getDeviceId(context));
        dataProvider.executeGetDiscoverModel(unique_id, callback, networkListener, syncMarkers);
    }

    /**
     * Static entry for syncing the whole discover-model list on a fresh provider.
     */
    public static void SyncDiscoverModels(Context context, CloudRecognitionInfo authInfo, ISyncDiscoverModelCallback callback, INetworkInfoProvider networkListener) {
        RecognitionDataProvider dataProvider = new RecognitionDataProvider(context, authInfo, null, RecognitionManager.getDeviceId(context));
        dataProvider.executeGetDiscoverModels(callback, networkListener);
    }

    /**
     * Resolves one deep model by code. It uses the local copy when offline, and otherwise compares
     * the cloud metadata hash with the local one and downloads on mismatch.
     */
    private class GetDeepModel implements IDownloadCallback
    {
        private String _modelCode;
        private IProgressListener _modelDownloadProgressListener;
        private boolean _download_file;
        private Context _context;

        GetDeepModel(Context context,String modelCode, boolean download_file, IProgressListener modelDownloadProgressListener)
        {
            this._modelCode = modelCode;
            this._download_file = download_file;
            this._modelDownloadProgressListener = modelDownloadProgressListener;
            this._context = context;
        }

        public void execute()
        {
            // The cache shortcut fires only when the cached code passes the == check against the
            // requested one. It reports completion without touching disk or network.
            if (_cachedDeepModel != null && _cachedDeepModel.getCode() == this._modelCode)
            {
                this._modelDownloadProgressListener.onDownloadComplete(_cachedDeepModel.getId(), _cachedDeepModel.getCode());
                RecognitionDataProvider.this._executeGetDeepModelRequestRunning = false;
                return;
            }
            DeepModel deepModel = _localRecognitionService.getDeepModel(this._modelCode);
            String destinationDir = RecognitionManager.getAppDataPath(this._context) + "deepModels/";
            String destinationFile = destinationDir + this._modelCode + ".tflite";
            // A model counts as usable offline only when both the store record and
            // <appData>deepModels/<code>.tflite exist.
            boolean attached = (new File(destinationFile)).exists();
            if (!RecognitionDataProvider.this._dataProviderListener.isConnectionAvailable(this._context))
            {
                // Offline with either the record or the file missing is an error with model id 0.
                if (!attached || deepModel == null)
                {
                    RecognitionDataProvider.this._executeGetDeepModelRequestRunning = false;
                    this._modelDownloadProgressListener.onError(0, this._modelCode,"Connection NOT available");
                    return;
                }
                RecognitionDataProvider.this._executeGetDeepModelRequestRunning = false;
                this._modelDownloadProgressListener.onDownloadComplete(deepModel.getId(), deepModel.getCode());

            }
            else
            {
                // When online, the cloud is always asked, even if a matching local copy exists, so
                // a stale hash can be detected.
                RecognitionDataProvider.this._cloudRecognitionService.getDeepModel(this._modelCode, this);
            }
        }

        /**
         * File and record presence are read again here because they may have changed between
         * execute and the response.
         */
        @Override
        public void onRensponse(CloudResponse cloudResponse) {
            DeepModel deepModel = _localRecognitionService.getDeepModel(this._modelCode);
            String destinationDir = RecognitionManager.getAppDataPath(this._context) + "deepModels/";
            String destinationFile = destinationDir + this._modelCode + ".tflite";
            boolean attached = (new File(destinationFile)).exists();
            if (cloudResponse.isSuccess())
            {
                DeepModel cloudDeepModel = (DeepModel) cloudResponse.getDataObject();
                if (cloudDeepModel != null)
                {
                    // A download is needed when there is no local record, the server hash differs
                    // from the stored local hash, or the .tflite file is missing. For example,
                    // record hash "a1" with server hash "b2" downloads; equal hashes with the file
                    // present only report completion.
                    if (deepModel == null || cloudDeepModel.getServerHash().compareTo(deepModel.getLocalHash()) != 0 || !attached)
                    {
                        if (this._download_file)
                        {
                            // replace is true when a record already exists, so the record is
                            // updated once the file arrives.
                            RecognitionDataProvider.this.executeDownloadDeepModel(this._context, cloudDeepModel, deepModel != null,  cloudDeepModel.getUrl(), cloudDeepModel.getId(), cloudDeepModel.getCode(), cloudDeepModel.getServerHash(), this._modelDownloadProgressListener);
                        }
                        else
                        {
                            // Metadata-only path: the record is saved, but no file is fetched and
                            // no completion callback is made.
                            _localRecognitionService.saveDeepModel(cloudDeepModel, deepModel == null ? false : true);
                        }
                        // The cache gets the cloud metadata right away, before any download
                        // finishes; the local hash is set only when the download succeeds.
                        deepModel = cloudDeepModel;
                    }
                    else
                    {
                        this._modelDownloadProgressListener.onDownloadComplete(deepModel.getId(),deepModel.getCode());
                    }

                }
                else if (deepModel != null)
                {
                    // A successful response with no model means the cloud no longer has it, so the
                    // local model is removed and the cache becomes null.
                    _localRecognitionService.deleteModel(this._context, deepModel.getCode());
                    deepModel = null;
                }
            }
            else
            {
                // Cloud failure keeps the local model, and it is still cached below.
                this._modelDownloadProgressListener.onError(0, this._modelCode, cloudResponse.getErrorMessage());
            }
            // The get flag is cleared here even when a download was just started; that download
            // has its own flag.
            RecognitionDataProvider.this._executeGetDeepModelRequestRunning = false;
            _cachedDeepModel = deepModel;
        }
    }

    /**
     * Downloads one .tflite file to <appData>deepModels/<code>.tflite and records its metadata
     * once the download succeeds.
     */
    private class DownloadDeepModel implements IDownloadManagerCallback
    {
        private int _model_id;
        private String _model_code;
        private String _url;
        private IProgressListener _modelDownloadProgressListener;
        private DeepModel _cloudModel;
        private boolean _replace;
        private Context _context;
        private String _server_hash;
        DownloadDeepModel(Context context,DeepModel cloudModel, boolean replace, String url, int model_id, String model_code, String server_hash, IProgressListener modelDownloadProgressListener)
        {
            this._url = url;
            this._model_id = model_id;
            this._model_code = model_code;
            this._server_hash = server_hash;
            this._modelDownloadProgressListener = modelDownloadProgressListener;
            this._cloudModel = cloudModel;
            this._replace = replace;
            this._context = context;
        }

        public void execute()
        {
            String destinationDir = RecognitionManager.getAppDataPath(this._context) + "deepModels/";
            File dir = new File(destinationDir);
            if (!dir.exists())
                dir.mkdirs();
            // A malformed URL reports onError with the model id and clears the flag before any
            // file is touched.
            URL url = null;
            try {
                url = new URL(this._url);
            } catch (Exception ex) {
                Log.e("downloadMediaFile","url error: " + this._url + " error:" + ex.getMessage());
                this._modelDownloadProgressListener.onError(this._model_id, this._model_code, ex.getMessage());
                RecognitionDataProvider.this._executeDownloadDeepModelRequestRunning = false;
                return;
            }
            String destinationFile = destinationDir + this._model_code + ".tflite";
            DownloadRequestInfo requestInfo = new DownloadRequestInfo(url, null, DownloadRequestInfo.DownloadFileMode.WriteTempFile, destinationFile);
            // Request headers from CloudRecognitionService are added only for URLs containing
            // "gettype=download"; other URLs are fetched without them.
            if(url.toString().contains("gettype=download"))
            {
                requestInfo.setHeaders(CloudRecognitionService.getRequestHeaders(url,"GET",""));
            }
            DownloadTask task;
            try {
                // DownloadTask reports back through onSuccess, onError and onProgress on this
                // object.
                task = new DownloadTask(this._context, destinationFile, requestInfo, this);
                task.execute();
            } catch (Exception ex) {
                // If the task cannot be created or started, any partial file is deleted so that
                // later existence checks do not take it for a downloaded model.
                Log.e("downloadMediaFile","download error:" + ex.getMessage());
                File file = new File(destinationFile);
                if (file.exists())
                    file.delete();
                this._modelDownloadProgressListener.onError(this._model_id, this._model_code, ex.getMessage());
                RecognitionDataProvider.this._executeDownloadDeepModelRequestRunning = false;
                return;
            }

        }

        /**
         * Only a non-null response that reports failure counts as an error; a null responseInfo
         * goes down the success branch.
         */
        @Override
        public void onSuccess(DownloadResponseInfo responseInfo) {
            if (responseInfo != null && !responseInfo.isSuccess())
            {
                String destinationDir = RecognitionManager.getAppDataPath(this._context) + "deepModels/";
                String destinationFile = destinationDir + this._model_code + ".tflite";
                File file = new File(destinationFile);
                if (file.exists())
                    file.delete();
                RecognitionDataProvider.this._executeDownloadDeepModelRequestRunning = false;
                // The partial file is removed before the error is reported, for the same
                // existence-check reason as in execute.
                this._modelDownloadProgressListener.onError(this._model_id, this._model_code, responseInfo.getInnerException().getMessage());
            }
            else
            {
                // The listener is told first, so a listener that reads the local store inside
                // onDownloadComplete still sees the previous record.
                this._modelDownloadProgressListener.onDownloadComplete(this._model_id, this._model_code);
                RecognitionDataProvider.this._executeDownloadDeepModelRequestRunning = false;
                _cloudModel.setDownloadDate(new Date());
                // Copying the server hash into the local hash marks the file on disk as current,
                // so the next GetDeepModel comparison finds them equal.
                _cloudModel.setLocalHash(_cloudModel.getServerHash());
                _localRecognitionService.saveDeepModel(_cloudModel, this._replace);
            }
        }

        /**
         * A transport error also deletes the partial file and clears the download flag.
         */
        @Override
        public void onError(Exception e) {
            String destinationDir = RecognitionManager.getAppDataPath(this._context) + "deepModels/";
            String destinationFile = destinationDir + this._model_code + ".tflite";
            Log.e("downloadMediaFile","download error:" + e.getMessage());
            File file = new File(destinationFile);
            if (file.exists())
                file.delete();
            this._modelDownloadProgressListener.onError(this._model_id, this._model_code, e.getMessage());
            RecognitionDataProvider.this._executeDownloadDeepModelRequestRunning = false;
        }

        @Override
        public void onProgress(int progress) {
            // Forwards the task's progress value unchanged, together with the model id and code.
            this._modelDownloadProgressListener.onProgressUpdate(progress, this._model_id, this._model_code);
        }
    }

    /**
     * Returns a marker by id. It prefers the cache, then the local store, and asks the cloud only
     * when online and the local copy is missing or flagged for sync.
     */
    private class GetMarker implements IDownloadCallback{
        private String _markerId;
        private boolean _getDescriptor;

        GetMarker(String markerId, boolean getDescriptor){
            this._markerId = markerId;
            this._getDescriptor = getDescriptor;
        }

        public void execute()
        {
            // The cache is used only when its id passes the == check against the requested id.
            if(_cachedMarker != null && _cachedMarker.getMarkerId() == this._markerId){
                RecognitionDataProvider.this._dataProviderListener.getMarkerCallback(_cachedMarker);
                RecognitionDataProvider.this._executeGetMarkerRequestRunning = false;
                return;
            }
            Marker marker = _localRecognitionService.getMarker(this._markerId);
            // Offline, or when the local copy does not need a sync, the local marker is returned
            // as is; it may be null.
            if (RecognitionDataProvider.this._dataProviderListener.isConnectionAvailable(_context) &&
                    (marker == null || marker.needToSync())) {
                RecognitionDataProvider.this._cloudRecognitionService.getMarker(this._markerId, this._getDescriptor, this);
            }
            else {
                _cachedMarker = marker;
                RecognitionDataProvider.this._dataProviderListener.getMarkerCallback(_cachedMarker);
                RecognitionDataProvider.this._executeGetMarkerRequestRunning = false;
            }
        }

        /**
         * On a cloud failure the local marker, possibly null, is returned unchanged.
         */
        @Override
        public void onRensponse(CloudResponse cloudResponse) {
            Marker localMarker = _localRecognitionService.getMarker(this._markerId);
            if(cloudResponse.isSuccess()){
                Marker m = (Marker) cloudResponse.getDataObject();
                // Only published markers are kept. An unpublished or missing marker in a
                // successful response removes the local copy.
                if (m != null && m.isPublished())
                {
                    // With a descriptor, the full save overwrites the .dat file through the native
                    // path; without one, only the metadata record is written.
                    if (this._getDescriptor)
                        saveLocalMarker(m, true, true);
                    else
                        _localRecognitionService.saveMarker(m, localMarker != null ? true : false);
                    localMarker = m;
                }
                else if (localMarker != null)
                {
                    //delete local marker
                    _localRecognitionService.deleteMarker(_context, localMarker.getMarkerId());
                    localMarker = null;
                }
            }
            // The cache, the callback and the flag reset happen on every response path, including
            // failure.
            _cachedMarker = localMarker;
            RecognitionDataProvider.this._dataProviderListener.getMarkerCallback(_cachedMarker);
            RecognitionDataProvider.this._executeGetMarkerRequestRunning = false;
        }
    }


    /**
     * Asks the cloud for markers similar to an image. The listener is called only for a successful
     * response that carries an id array.
     */
    private class FindSimilarMarkersRequest implements IDownloadCallback{
        private String _imageBase64;


        FindSimilarMarkersRequest(StringBuilder imageBase64){
            // Copies the builder's text at construction, so later changes to the caller's
            // StringBuilder do not reach the request.
            this._imageBase64 = imageBase64.toString();
        }

        public void execute()
        {
            RecognitionDataProvider.this._cloudRecognitionService.findSimilarMarker(this._imageBase64, this);
        }
        /**
         * A failed or empty response produces no callback, but the flag is still cleared.
         */
        public void onRensponse(CloudResponse cloudResponse){
            if(cloudResponse.isSuccess()){
                String[] m = (String[]) cloudResponse.getDataObject();
                if(m != null)
                    RecognitionDataProvider.this._dataProviderListener.findSimilarMarkerCallback(m);
            }
            RecognitionDataProvider.this._findSimilarMarkerRequestRunning = false;
        }
    }

    /**
     * Finds one marker for an image; a found marker is saved locally with its descriptor
     * overwritten.
     */
    private class FindMarkerRequest implements IDownloadCallback{
        /**
         * Keeps the caller's builder and converts it to text only in execute.
         */
        private StringBuilder _imageBase64;
        FindMarkerRequest(StringBuilder imageBase64){
            this._imageBase64 = imageBase64;
        }

        public void execute()
        {
            RecognitionDataProvider.this._cloudRecognitionService.findMarker(this._imageBase64.toString(), this);
        }
        public void onRensponse(CloudResponse cloudResponse){
            Marker m = null;
            // A null response is accepted; the listener then receives a null marker.
            if(cloudResponse != null && cloudResponse.isSuccess()){
                m = (Marker) cloudResponse.getDataObject();
                if(m != null)
                    saveLocalMarker(m, true, true);
            }
            // findMarkerCallback is called on every response, with null when nothing was found or
            // the request failed.
            RecognitionDataProvider.this._dataProviderListener.findMarkerCallback(m);
            RecognitionDataProvider.this._findMarkerRequestRunning = false;
        }
    }

    /**
     * Brings the local marker store up to date with the cloud list. Stale markers are deleted,
     * then updated and new markers are downloaded one by one.
     */
    private class SyncLocalMarkers implements IDownloadCallback
    {
        private IMarkerProgressListener _listener;
        private boolean _isRecognitionManagerRunning;

        SyncLocalMarkers(boolean _isRecognitionManagerRunning, IMarkerProgressListener listener)
        {
            this._isRecognitionManagerRunning = _isRecognitionManagerRunning;
            _listener = listener;
        }

        public void execute()
        {
            try {
                // Obsolete local data is cleared before the connection check, so it runs even when
                // the sync then stops offline.
                LocalRecognitionService.deleteObsoleteLocalData(_context,true,false);
                if (!RecognitionDataProvider.this._dataProviderListener.isConnectionAvailable(_context))
                {
                    if (this._listener != null)
                        this._listener.onComplete(false,"SyncLocalMarkers: Connection not available!");
                    RecognitionDataProvider.this._executeSyncLocalMarkersRunning = false;
                    return;
                }

                HashMap<String, MarkerSyncRequestData> localMarkers = _localRecognitionService.getMarkersSyncRequestData();
                // The download budget is MarkerCacheSize plus the number of markers in the sync
                // request, minus the current local count. With a cache of 100, 30 request entries
                // and 40 local markers, up to 90 may be fetched.
                int maxMarkers = Math.max((RecognitionManager.MarkerCacheSize + localMarkers.size()) - _localRecognitionService.getLocalMarkersCount(), 0);
                // A budget of 0 ends the sync with a failure instead of asking the cloud.
                if (maxMarkers == 0) {
                    if (this._listener != null)
                        this._listener.onComplete(false,"SyncLocalMarkers: Too many markers to sync!");
                    RecognitionDataProvider.this._executeSyncLocalMarkersRunning = false;
                    return;
                }
                RecognitionDataProvider.this._cloudRecognitionService.getMarkersToSync(localMarkers,maxMarkers, this);
            } catch (Exception ex) {
                // The error text sent to the listener is the exception message followed by its
                // full stack trace.
                StringWriter sw = new StringWriter();
                ex.printStackTrace(new PrintWriter(sw));
                String stacktrace = ex.getMessage() + sw.toString();
                if (this._listener != null)
                    this._listener.onComplete(false,stacktrace);
                RecognitionDataProvider.this._executeSyncLocalMarkersRunning = false;
            }
        }

        /**
         * A failed response reports onComplete(false) with the cloud error and clears the flag.
         */
        public void onRensponse(CloudResponse cloudResponse){
            if(cloudResponse.isSuccess()){
                MarkerSyncResponse response = (MarkerSyncResponse) cloudResponse.getDataObject();
                // The progress total counts updates plus downloads; deletions are not part of it.
                int operationCount = response.getMarkersToDownload().length + response.getMarkersToUpdate().length;
                //delete markers
                RecognitionDataProvider.this._localRecognitionService.deleteMarkers(_context, response.getMarkersToDelete(), this._isRecognitionManagerRunning);
                //then download and save markers
                List<String> args = new ArrayList<String>();
                // Updates are queued before new downloads, so existing markers are refreshed
                // first.
                if (response.getMarkersToUpdate() != null)
                {
                    for (int i = 0; i < response.getMarkersToUpdate().length; i++)
                    {
                        args.add(response.getMarkersToUpdate()[i]);
                    }
                }
                if (response.getMarkersToDownload() != null)
                {
                    for (int i = 0; i < response.getMarkersToDownload().length; i++)
                    {
                        args.add(response.getMarkersToDownload()[i]);
                    }
                }
                // With nothing to fetch, the sync completes successfully right after the
                // deletions.
                if (args.size() > 0)
                    (new SyncLocalMarkersProcessMarkers(this._isRecognitionManagerRunning, this._listener, args, 0, operationCount)).execute();
                else
                {
                    if (this._listener != null)
                        this._listener.onComplete(true,null);
                    RecognitionDataProvider.this._executeSyncLocalMarkersRunning = false;
                }
            }
            else {
                if (this._listener != null)
                    this._listener.onComplete(false,cloudResponse.getErrorMessage());
                RecognitionDataProvider.this._executeSyncLocalMarkersRunning = false;
            }
        }
    }

    /**
     * Downloads one queued marker per instance; each response creates the next instance with the
     * index advanced until the list is done.
     */
    private class SyncLocalMarkersProcessMarkers implements IDownloadCallback
    {
        private IMarkerProgressListener _listener;
        private int _operationsCount;
        private List<String> _markersIds;
        private int _operationIndex;
        private boolean _isRecognitionManagerRunning;
        SyncLocalMarkersProcessMarkers(boolean _isRecognitionManagerRunning, IMarkerProgressListener listener, List<String> markersIds, int operationIndex, int operationsCount)
        {
            this._isRecognitionManagerRunning = _isRecognitionManagerRunning;
            _listener = listener;
            this._operationsCount = operationsCount;
            this._markersIds = markersIds;
            this._operationIndex = operationIndex;
        }
        public void execute()
        {
            // The index must be inside the list, because get is called without a bounds check.
            RecognitionDataProvider.this._cloudRecognitionService.getMarker(this._markersIds.get(this._operationIndex), true, this);
        }
        public void onRensponse(CloudResponse cloudResponse)
        {
            Marker marker = null;
            if (cloudResponse.isSuccess()) {
                marker = (Marker) cloudResponse.getDataObject();
                saveLocalMarker(marker, this._isRecognitionManagerRunning, true);
            }
            else {
                // The listener can cancel the sync by setting the Ref to true. The Ref starts
                // false, so without a listener a failed marker is skipped and the sync goes on.
                IMarkerProgressListener.Ref<Boolean> reference = new IMarkerProgressListener.Ref<Boolean>(false);
                if (this._listener != null)
                    this._listener.onProgressError(cloudResponse.getErrorMessage(), reference);
                // A cancel ends the sync with onComplete(false) and clears the flag; the markers
                // saved before it stay.
                if (reference.Value.booleanValue())
                {
                    if(this._listener != null)
                        this._listener.onComplete(false,"[syncLocalMarkers] downloadMarkerError: cancelled execution of download task!");
                    RecognitionDataProvider.this._executeSyncLocalMarkersRunning = false;
                    return;
                }
            }
            // Progress is measured before the index moves on. With 4 operations the callbacks
            // report 0, 25, 50 and 75, and onComplete(true) follows the last one. A failed item
            // reports a null marker.
            double progress = ((double)_operationIndex / (double)_operationsCount) * 100.0;
            if (this._listener != null)
                this._listener.onProgressChange(progress, marker);
            _operationIndex++;
            // The chain stops at the list size, not at the operation count, although both come
            // from the same response.
            if (_operationIndex < _markersIds.size())
                (new SyncLocalMarkersProcessMarkers(this._isRecognitionManagerRunning, this._listener,_markersIds, _operationIndex, _operationsCount)).execute();
            else
            {
                if (this._listener != null)
                    this._listener.onComplete(true,null);
                RecognitionDataProvider.this._executeSyncLocalMarkersRunning = false;
            }
        }
    }

    /**
     * Works like SyncLocalMarkersProcessMarkers but is static and uses the provider it is given.
     * It sets and clears no busy flag, which suits the throwaway providers of the static
     * SyncMarkers.
     */
    public static class SyncMarkersProcessMarkers implements IDownloadCallback
    {
        private IMarkerProgressListener _listener;
        private int _operationsCount;
        private List<String> _markersIds;
        private int _operationIndex;
        private boolean _isRecognitionManagerRunning;
        private RecognitionDataProvider _dataProvider;
        public SyncMarkersProcessMarkers(boolean _isRecognitionManagerRunning, IMarkerProgressListener listener, List<String> markersIds, int operationIndex, int operationsCount, RecognitionDataProvider dataProvider)
        {
            this._isRecognitionManagerRunning = _isRecognitionManagerRunning;
            _listener = listener;
            this._operationsCount = operationsCount;
            this._markersIds = markersIds;
            this._operationIndex = operationIndex;
            this._dataProvider = dataProvider;
        }
        public void execute()
        {
            // Each step needs a valid index, as in the instance version.
            _dataProvider.getCloudRecognitionService().getMarker(this._markersIds.get(this._operationIndex), true, this);
        }
        public void onRensponse(CloudResponse cloudResponse)
        {
            Marker marker = null;
            if (cloudResponse.isSuccess()) {
                marker = (Marker) cloudResponse.getDataObject();
                _dataProvider.saveLocalMarker(marker, this._isRecognitionManagerRunning, true);
            }
            else {
                IMarkerProgressListener.Ref<Boolean> reference = new IMarkerProgressListener.Ref<Boolean>(false);
                if (this._listener != null)
                    this._listener.onProgressError(cloudResponse.getErrorMessage(), reference);
                // On cancel there is no flag to reset; the chain simply stops after
                // onComplete(false).
                if (reference.Value.booleanValue())
                {
                    if(this._listener != null)
                        this._listener.onComplete(false,"[syncLocalMarkers] downloadMarkerError: cancelled execution of download task!");
                    return;
                }
            }
            double progress = ((double)_operationIndex / (double)_operationsCount) * 100.0;
            if (this._listener != null)
                this._listener.onProgressChange(progress, marker);
            _operationIndex++;
            // Each step passes the same list and provider on, so every download in the chain uses
            // one cloud service.
            if (_operationIndex < _markersIds.size())
                (new SyncMarkersProcessMarkers(this._isRecognitionManagerRunning, this._listener,_markersIds, _operationIndex, _operationsCount, _dataProvider)).execute();
            else
            {
                if (this._listener != null)
                    this._listener.onComplete(true,null);
            }
        }
    }

    /**
     * Downloads and saves one marker with its descriptor, reporting success or an error message to
     * the callback.
     */
    private class SyncMarker implements IDownloadCallback
    {
        private String _markerId;
        private ISyncMarkerCallback _syncMarkerCallback;
        SyncMarker(String markerId, ISyncMarkerCallback syncMarkerCallback)
        {
            this._markerId = markerId;
            this._syncMarkerCallback = syncMarkerCallback;
        }
        public void execute()
        {
            // The offline error is reported at once, with no cloud call.
            if (RecognitionDataProvider.this._dataProviderListener.isConnectionAvailable(RecognitionDataProvider.this._context))
                RecognitionDataProvider.this._cloudRecognitionService.getMarker(this._markerId, true, this);
            else {
                _syncMarkerCallback.onSyncMarkerError("SyncMarker Error: Connection not available!");
            }
        }
        public void onRensponse(CloudResponse cloudResponse)
        {
            if (cloudResponse.isSuccess()) {
                Marker marker = (Marker) cloudResponse.getDataObject();
                if (marker != null) {
                    // RecognitionManager.NativeWrapperInitialized picks the write path: the native
                    // save when initialized, otherwise the decoded .dat file.
                    saveLocalMarker(marker, RecognitionManager.NativeWrapperInitialized, true);
                    _syncMarkerCallback.onSyncMarkerSuccess(marker);
                }
                else
                {
                    _syncMarkerCallback.onSyncMarkerError("SyncMarker Error: Response dont't have a marker!");
                }
            }
            else
            {
                _syncMarkerCallback.onSyncMarkerError("SyncMarker Error: " + cloudResponse.getErrorMessage());
            }
        }
    }

    /**
     * Full marker sync against the cloud's update list. It downloads missing, newer or file-less
     * markers and deletes local markers the cloud no longer lists.
     */
    private class SyncMarkers implements IDownloadCallback
    {
        private ISyncMarkersCallback _listener;
        private boolean _isRecognitionManagerRunning;
        private INetworkInfoProvider _networkListener;
        private int _userId;
        private int _placeId;
        private double _latitude;
        private double _longitude;

        SyncMarkers(boolean isRecognitionManagerRunning, ISyncMarkersCallback listener, INetworkInfoProvider networkListener)
        {
            this._isRecognitionManagerRunning = isRecognitionManagerRunning;
            _listener = listener;
            this._networkListener = networkListener;
            // -1 is the sentinel that makes execute use the getMarkerUpdateInfo overload without
            // user and place.
            this._userId = -1;
            this._placeId = -1;
            this._latitude = -1.0;
            this._longitude = -1.0;
        }

        SyncMarkers(boolean isRecognitionManagerRunning, ISyncMarkersCallback listener, INetworkInfoProvider networkListener, int userId, int placeId, double latitude, double longitude)
        {
            this._isRecognitionManagerRunning = isRecognitionManagerRunning;
            _listener = listener;
            this._networkListener = networkListener;
            this._userId = userId;
            this._placeId = placeId;
            this._latitude = latitude;
            this._longitude = longitude;
        }

        public void execute()
        {
            try {
                // An invalid license stops the sync before any network use.
                if(!ARNativeWrapper.CheckLicense(RecognitionDataProvider.this._context.getAssets()))
                {
                    if (this._listener != null)
                        this._listener.onSyncMarkersError("SyncLocalMarkers: licence not valid!");
                    RecognitionDataProvider.this._executeSyncMarkersRunning = false;
                    return;
                }
                // Connectivity is checked through the given network listener rather than the
                // provider's listener, which lets the static entry points run with a null
                // data-provider listener.
                if (!this._networkListener.isConnectionAvailable(RecognitionDataProvider.this._context))
                {
                    if (this._listener != null)
                        this._listener.onSyncMarkersError("SyncLocalMarkers: Connection not available!");
                    RecognitionDataProvider.this._executeSyncMarkersRunning = false;
                    return;
                }
                if (_userId == -1)
                    RecognitionDataProvider.this._cloudRecognitionService.getMarkerUpdateInfo(this);
                else
                    RecognitionDataProvider.this._cloudRecognitionService.getMarkerUpdateInfo(this, this._userId,this._placeId, this._latitude, this._longitude);
            } catch (Exception ex) {
                StringWriter sw = new StringWriter();
                ex.printStackTrace(new PrintWriter(sw));
                String stacktrace = ex.getMessage() + sw.toString();
                if (this._listener != null)
                    this._listener.onSyncMarkersError(stacktrace);
                RecognitionDataProvider.this._executeSyncMarkersRunning = false;
            }
        }
        /**
         * Each failure path reports through onSyncMarkersError and clears the flag.
         */
        public void onRensponse(CloudResponse cloudResponse)
        {
            if (cloudResponse == null)
            {
                if (_listener != null)
                    _listener.onSyncMarkersError("getMarkerUpdateInfo error cloudResponse is null");
                RecognitionDataProvider.this._executeSyncMarkersRunning = false;
            }
            else if (cloudResponse.isSuccess()) {
                MarkerUpdateInfo[] updateMarkers = (MarkerUpdateInfo[]) cloudResponse.getDataObject();
                // Obsolete local data is cleared before the comparison, so records removed by it
                // are downloaded again if the cloud still lists them.
                LocalRecognitionService.deleteObsoleteLocalData(_context,true,this._isRecognitionManagerRunning);
                List<String> markersToDownload = new ArrayList();
                // A marker is queued when the store lacks it, when its local update date is before
                // the cloud one, or when its .dat file is missing. For example, a local marker
                // updated earlier than the cloud copy is queued, and an equally dated one with its
                // file present is skipped.
                for (int i = 0; i < updateMarkers.length; i++)
                {
                    Marker m = _localRecognitionService.getMarker(updateMarkers[i].getMarkerId());
                    if (m != null)
                    {
                        if (m.getUpdateDate().before(updateMarkers[i].getUpdateDate()))
                        {
                            markersToDownload.add(updateMarkers[i].getMarkerId());
                        }
                        else
                        {
                            boolean attached = (new File(RecognitionManager.getAppDataPath(RecognitionDataProvider.this._context) + "markers/" + updateMarkers[i].getMarkerId() + ".dat")).exists();
                            if (!attached)
                            {
                                markersToDownload.add(updateMarkers[i].getMarkerId());
                            }
                        }
                    }
                    else
                    {
                        markersToDownload.add(updateMarkers[i].getMarkerId());
                    }
                }
                //second pass delete local markers
                List<String> localMarkers = _localRecognitionService.getLocalMarkers();
                // Second pass: each local marker whose id is not in the update list is deleted.
                // The lists are compared pairwise, so cost grows with local count times update
                // count.
                for (int i = 0; i < localMarkers.size(); i++) {
                    boolean exists = false;
                    for (int j = 0; j < updateMarkers.length; j++) {
                        if (updateMarkers[j].getMarkerId().compareTo(localMarkers.get(i)) == 0)
                            exists = true;
                    }
                    if(!exists){
                        _localRecognitionService.deleteMarker(_context, localMarkers.get(i));
                    }
                }
                // With nothing to download, success is reported right after the deletions.
                if (markersToDownload.size() > 0) {
                    (new SyncMarkersDownloadMarkers(this._isRecognitionManagerRunning, this._listener, markersToDownload, 0, markersToDownload.size())).execute();
                }
                else {
                    if (this._listener != null)
                        this._listener.onSyncMarkersSuccess();
                    RecognitionDataProvider.this._executeSyncMarkersRunning = false;
                }
            }
            else {
                if (this._listener != null)
                    this._listener.onSyncMarkersError("getMarkerUpdateInfo error " + cloudResponse.getErrorMessage());
                RecognitionDataProvider.this._executeSyncMarkersRunning = false;
            }
        }
    }

    /**
     * Downloads queued markers one per instance for the ISyncMarkersCallback flows. Failed items
     * are reported and skipped, and the chain always runs to the end.
     */
    private class SyncMarkersDownloadMarkers implements IDownloadCallback
    {
        private ISyncMarkersCallback _listener;
        private int _operationsCount;
        private List<String> _markersIds;
        private int _operationIndex;
        private boolean _isRecognitionManagerRunning;

        SyncMarkersDownloadMarkers(boolean isRecognitionManagerRunning, ISyncMarkersCallback listener, List<String> markersIds, int operationIndex, int operationsCount)
        {
            this._isRecognitionManagerRunning = isRecognitionManagerRunning;
            _listener = listener;
            this._operationsCount = operationsCount;
            this._markersIds = markersIds;
            this._operationIndex = operationIndex;
        }

        public void execute()
        {
            RecognitionDataProvider.this._cloudRecognitionService.getMarker(this._markersIds.get(this._operationIndex), true, this);
        }

        public void onRensponse(CloudResponse markerResponse){
            // A successful response is saved with overwrite forced, using the recognition-running
            // mode the chain was started with.
            if (markerResponse.isSuccess()) {
                Marker marker = (Marker) markerResponse.getDataObject();
                saveLocalMarker(marker, this._isRecognitionManagerRunning, true);
            }
             else {
                 // Failures go to onSyncMarkerDownloadError with the marker id, and the chain
                 // continues.
                 if (this._listener != null)
                     this._listener.onSyncMarkerDownloadError(this._markersIds.get(this._operationIndex), markerResponse.getErrorMessage());
             }
            // Progress is a percentage taken before the index advances. With 5 markers the reports
            // are 0, 20, 40, 60 and 80, followed by onSyncMarkersSuccess.
            float progress = ((float)_operationIndex / (float)_operationsCount) * 100.0f;
            if (this._listener != null)
                this._listener.onSyncMarkersProgress(progress);
            _operationIndex++;
            if (_operationIndex < _markersIds.size())
                (new SyncMarkersDownloadMarkers(this._isRecognitionManagerRunning, this._listener,_markersIds, _operationIndex, _operationsCount)).execute();
            else
            {
                // The marker-sync flag is cleared before the success callback, so the listener may
                // start a new sync from inside it. When GetDiscoverModel is the listener, this
                // flag is cleared as well.
                RecognitionDataProvider.this._executeSyncMarkersRunning = false;
                if (this._listener != null)
                    this._listener.onSyncMarkersSuccess();
            }
        }
    }

    /**
     * Fetches calibration values for this device model and always ends with
     * getCameraParamCallback, with -1 placeholders when none are available.
     */
    private class GetCameraParamFromServer implements IDownloadCallback
    {

        GetCameraParamFromServer()
        {
        }

        public void execute()
        {
            // Build.MODEL, the device's model name, is the lookup key sent to the cloud.
            RecognitionDataProvider.this._cloudRecognitionService.getCalibrationData(Build.MODEL, this);
        }

        @Override
        public void onRensponse(CloudResponse cloudResponse) {

            // These -1 values and camIndex -1 are what the callback receives when the request
            // fails, the JSON is malformed or the payload has the wrong size.
            double[] params = new double[] { -1.0, -1.0, -1.0, -1.0 };
            int camIndex = -1;
            if (cloudResponse.isSuccess()) {
                JSONObject json = (JSONObject)cloudResponse.getDataObject();
                try {
                    JSONObject data = json.getJSONObject("data");
                    String paramBase64 = data.getString("params");
                    // A missing camIndex keeps -1 instead of throwing.
                    camIndex = data.optInt("camIndex",-1);

                    byte[] decoded = Base64.decode(paramBase64, Base64.NO_WRAP);
                    // Only a decoded payload of exactly 20 bytes is handed to the native
                    // decryption, which fills four floats that are then widened to doubles.
                    if (decoded.length == 20)
                    {
                        float [] fparams = new float[4];
                        ARNativeWrapper.DecryptCalibParams(decoded, fparams);
                        params[0] = fparams[0];
                        params[1] = fparams[1];
                        params[2] = fparams[2];
                        params[3] = fparams[3];
                    }
                } catch (JSONException ex) {
                    // JSON errors are logged and the defaults are kept, so a bad response still
                    // leads to the callback below.
                    Log.e("GetCameraParams", "exception: " + ex.getStackTrace().toString());
                }
            }
            else {
                Log.e("GetCameraParams", "device not calibrated");
            }
            // The flag is cleared before the callback, so the listener can request parameters
            // again from inside it.
            RecognitionDataProvider.this._executeGetCameraParamFromServer = false;
            RecognitionDataProvider.this._dataProviderListener.getCameraParamCallback(params, camIndex);
        }
    }

    /**
     * Resolves one discover model and can then sync the markers linked to it. It stands between
     * the caller and the model download and marker download callbacks, scaling their progress so
     * the model covers 0 to 50 and the markers 50 to 100.
     */
    private class GetDiscoverModel implements IDownloadCallback, ISyncDiscoverModelCallback, ISyncMarkersCallback
    {
        public String _modelUniqueId = "";
        private ISyncDiscoverModelCallback _modelDownloadProgressListener;
        private boolean _download_file;
        private Context _context;
        private INetworkInfoProvider _networkListener;
        private boolean _downloadMarkersToo;
        /**
         * Provider whose local store is used for marker deletions; executeGetDiscoverModel passes
         * the outer instance, so both refer to the same store.
         */
        private RecognitionDataProvider _dataProvider;


        GetDiscoverModel(Context context, String modelUniqueId, boolean download_file, ISyncDiscoverModelCallback modelDownloadProgressListener, INetworkInfoProvider networkListener, boolean downloadMarkersToo, RecognitionDataProvider dataProvider)
        {
            this._modelUniqueId = modelUniqueId;
            this._download_file = download_file;
            this._modelDownloadProgressListener = modelDownloadProgressListener;
            this._context = context;
            this._networkListener = networkListener;
            this._downloadMarkersToo = downloadMarkersToo;
            this._dataProvider = dataProvider;
        }

        /**
         * Marker-sync success is the end of the whole flow, so it becomes discover-model success
         * for the caller.
         */
        @Override
        public void onSyncMarkersSuccess() {
            this._modelDownloadProgressListener.onSyncDiscoverModelSuccess();
        }

        @Override
        public void onSyncMarkersError(String message) {
            this._modelDownloadProgressListener.onSyncDiscoverModelError(message);
        }

        /**
         * Marker download errors are reported under the model's unique id, not the marker id.
         */
        @Override
        public void onSyncMarkerDownloadError(String markerId, String message) {
            this._modelDownloadProgressListener.onSyncDiscoverModelDownloadError(this._modelUniqueId, message);
        }

        @Override
        public void onSyncMarkersProgress(float progress) {
            // Maps marker progress 0 to 100 onto 50 to 100; a marker progress of 40 is reported as
            // 70.
            this._modelDownloadProgressListener.onSyncDiscoverModelProgress(50.0f + 0.5f * progress);
        }

        /**
         * Called after the model is ready, whether downloaded, already current or taken offline.
         * With linked-marker sync off it only forwards success.
         */
        @Override
        public void onSyncDiscoverModelSuccess() {
            if (this._downloadMarkersToo)
            {
                //sync markers
                //first of all delete all obsolete markers
                LocalRecognitionService.deleteObsoleteLocalData(_context,true,false);
                //sync markers
                List<String> markersToSync = new ArrayList<>();
                // The linked marker ids come from the cached model, so _cachedDiscoverModel must
                // already hold the resolved model when this runs.
                HashMap<Integer, String> markerKeyPoints = RecognitionDataProvider.this._cachedDiscoverModel.getMarkerKeyPoints();
                // A model without linked markers ends the flow here with success, and no local
                // markers are deleted.
                if(markerKeyPoints.size() == 0) {
                    this._modelDownloadProgressListener.onSyncDiscoverModelSuccess();
                    return;
                }
                for (Map.Entry<Integer, String> entry: markerKeyPoints.entrySet())
                {
                    markersToSync.add(entry.getValue());
                }
                //delete local markers
                List<String> localMarkers = _localRecognitionService.getLocalMarkers();
                // Local markers not linked to this model are deleted, so after the sync the store
                // holds only this model's markers.
                for(int i = 0; i < localMarkers.size(); i++)
                {
                    boolean exist = false;
                    for(int j = 0; j < markersToSync.size(); j++)
                    {
                        if(markersToSync.get(j).compareTo(localMarkers.get(i)) == 0){
                            exist = true;
                        }
                    }
                    if(!exist){
                        _dataProvider._localRecognitionService.deleteMarker(_context, localMarkers.get(i));
                    }
                }

                // Downloads every linked marker, including ones already on disk, with this object
                // as listener. false makes descriptors go to .dat files rather than the native
                // side.
                int operationsCount = markersToSync.size();
                (new SyncMarkersDownloadMarkers(false, this, markersToSync, 0, operationsCount)).execute();

            }
            else
            {
                this._modelDownloadProgressListener.onSyncDiscoverModelSuccess();
            }

        }

        @Override
        public void onSyncDiscoverModelError(String message) {
            this._modelDownloadProgressListener.onSyncDiscoverModelError(message);
        }

        @Override
        public void onSyncDiscoverModelDownloadError(String modelId, String message) {
            this._modelDownloadProgressListener.onSyncDiscoverModelDownloadError(modelId, message);
        }

        @Override
        public void onSyncDiscoverModelProgress(float progress) {
            // Model download progress is halved into the first half of the range; a download
            // progress of 60 is reported as 30.
            this._modelDownloadProgressListener.onSyncDiscoverModelProgress(progress * 0.5f);
        }

        /**
         * Deletes every marker linked to the cached model; with nothing cached it does nothing.
         */
        public void deleteLinkedMarkers()
        {
            if(RecognitionDataProvider.this._cachedDiscoverModel == null)
                return;

            HashMap<Integer, String> markerKeyPoints = RecognitionDataProvider.this._cachedDiscoverModel.getMarkerKeyPoints();
            String[] markers_to_delete = new String[markerKeyPoints.size()];
            int counter = 0;
            for (Map.Entry<Integer, String> entry: markerKeyPoints.entrySet())
            {
                markers_to_delete[counter] = entry.getValue();
                counter++;
            }
            _dataProvider._localRecognitionService.deleteMarkers(_context, markers_to_delete, false);
        }

        public void execute()
        {
            // A cached model passing the == check on its unique id ends the request at once with
            // success; linked markers are not synced again.
            if (RecognitionDataProvider.this._cachedDiscoverModel != null && RecognitionDataProvider.this._cachedDiscoverModel.getUniqueId() == this._modelUniqueId)
            {
                if (this._modelDownloadProgressListener != null)
                    this._modelDownloadProgressListener.onSyncDiscoverModelSuccess();
                RecognitionDataProvider.this._executeGetDiscoverModelRequestRunning = false;
                return;
            }
            // An invalid license ends the request before any local or network access.
            if (!ARNativeWrapper.CheckLicense(_context.getAssets())) {
                //error license not valid!
                this._modelDownloadProgressListener.onSyncDiscoverModelError("SyncLocalMarkers: Invalid license!");
                RecognitionDataProvider.this._executeGetDiscoverModelRequestRunning = false;
                return;
            }

            DiscoverModel discoverModel = _localRecognitionService.getDiscoverModel(this._modelUniqueId);
            String destinationDir = RecognitionManager.getAppDataPath(this._context) + "markers3D/";
            String destinationFile = destinationDir + this._modelUniqueId + ".dr";
            // Offline use needs both the stored record and <appData>markers3D/<id>.dr.
            boolean attached = (new File(destinationFile)).exists();

            // When online the cloud is always asked, so a changed server hash can trigger a new
            // download.
            if (_networkListener.isConnectionAvailable(_context))
            {
                RecognitionDataProvider.this._cloudRecognitionService.getDiscoverModel(this._modelUniqueId, this);
            }
            else if (attached && discoverModel != null)
            {
                //use local
                RecognitionDataProvider.this._executeGetDiscoverModelRequestRunning = false;
                // The cache is set before onSyncDiscoverModelSuccess because that method reads the
                // linked markers from it.
                RecognitionDataProvider.this._cachedDiscoverModel = discoverModel;
                this.onSyncDiscoverModelSuccess();

            }
            else
            {
                //error no recc data available
                RecognitionDataProvider.this._executeGetDiscoverModelRequestRunning = false;
                this._modelDownloadProgressListener.onSyncDiscoverModelError("Connection NOT available");
            }
        }
        /**
         * Presence of the record and the file is checked again, as they may have changed since
         * execute.
         */
        @Override
        public void onRensponse(CloudResponse cloudResponse) {
            DiscoverModel discoverModel = _localRecognitionService.getDiscoverModel(this._modelUniqueId);
            String destinationDir = RecognitionManager.getAppDataPath(this._context) + "markers3D/";
            String destinationFile = destinationDir + this._modelUniqueId + ".dr";
            boolean attached = (new File(destinationFile)).exists();

            if(cloudResponse.isSuccess())
            {
                DiscoverModel m = (DiscoverModel) cloudResponse.getDataObject();
                if (m != null)
                {
                    // A download is needed when there is no record, the server hash differs from
                    // the local hash, or the .dr file is missing.
                    if (discoverModel == null || m.getServerHash().compareTo(discoverModel.getLocalHash()) != 0 || !attached)
                    {
                        if (this._download_file)
                        {
                            // The download reports back to this object, so success there continues
                            // with the linked-marker sync.
                            RecognitionDataProvider.this.executeDownloadDiscoverModel(this._context, m, discoverModel != null, m.getUniqueId(), m.getServerHash(), this);
                        }
                        else
                        {
                            // Without a file download only the record is saved; the cache is set
                            // before continuing, for the same reason as in the offline path.
                            _localRecognitionService.saveDiscoverModel(m, discoverModel == null ? false : true);
                            RecognitionDataProvider.this._cachedDiscoverModel = m;
                            onSyncDiscoverModelSuccess();
                        }
                        discoverModel = m;
                    }
                    else
                    {
                        // Already current: the cloud metadata becomes the cache and the flow
                        // continues straight to the marker step.
                        RecognitionDataProvider.this._cachedDiscoverModel = m;
                        onSyncDiscoverModelSuccess();
                        discoverModel = m;
                    }

                }
                else if (discoverModel != null)
                {
                    // A successful response without a model removes the local model, then its
                    // linked markers. The cache still holds the previous model at that point,
                    // which deleteLinkedMarkers relies on.
                    _localRecognitionService.deleteDiscoverModel(this._context, discoverModel.getId(), discoverModel.getUniqueId());
                    deleteLinkedMarkers();
                    discoverModel = null;
                }
                else
                {
                    // Neither cloud nor store has the model: the cache becomes null and success is
                    // reported.
                    RecognitionDataProvider.this._cachedDiscoverModel = m;
                    onSyncDiscoverModelSuccess();
                }


            }
            else
            {
                this._modelDownloadProgressListener.onSyncDiscoverModelError(cloudResponse.getErrorMessage());
            }
            // The last assignment leaves the cache with the model this response settled on: the
            // cloud model, or null after a deletion, or the unchanged local one after a failure.
            RecognitionDataProvider.this._executeGetDiscoverModelRequestRunning = false;
            RecognitionDataProvider.this._cachedDiscoverModel = discoverModel;
        }
    }

    /**
     * Syncs the whole discover-model list: it downloads models whose file is missing or whose hash
     * differs, and deletes local models the cloud no longer lists.
     */
    private class GetDiscoverModels implements IDownloadCallback
    {
        private ISyncDiscoverModelCallback _modelDownloadProgressListener;
        private INetworkInfoProvider _networkListener;
        private Context _context;

        GetDiscoverModels(Context context, ISyncDiscoverModelCallback modelDownloadProgressListener, INetworkInfoProvider networkListener)
        {
            this._modelDownloadProgressListener = modelDownloadProgressListener;
            this._context = context;
            this._networkListener = networkListener;
        }

        public void execute()
        {
            try {
                // The license and connectivity checks and the call itself share one catch, which
                // reports the message plus stack trace and clears the flag.
                if(!ARNativeWrapper.CheckLicense(this._context.getAssets()))
                {
                    if (this._modelDownloadProgressListener != null)
                        this._modelDownloadProgressListener.onSyncDiscoverModelError("SyncLocalMarkers: licence not valid!");
                    RecognitionDataProvider.this._executeSyncDiscoverModelRequestRunning = false;
                    return;
                }
                if (!this._networkListener.isConnectionAvailable(_context))
                {
                    if (this._modelDownloadProgressListener != null)
                        this._modelDownloadProgressListener.onSyncDiscoverModelError("SyncLocalMarkers: Connection not available!");
                    RecognitionDataProvider.this._executeSyncDiscoverModelRequestRunning = false;
                    return;
                }
                RecognitionDataProvider.this._cloudRecognitionService.getDiscoverModels(this);
            } catch (Exception ex) {
                StringWriter sw = new StringWriter();
                ex.printStackTrace(new PrintWriter(sw));
                String stacktrace = ex.getMessage() + sw.toString();
                if (this._modelDownloadProgressListener != null)
                    this._modelDownloadProgressListener.onSyncDiscoverModelError(stacktrace);
                RecognitionDataProvider.this._executeSyncDiscoverModelRequestRunning = false;
            }
        }
        @Override
        public void onRensponse(CloudResponse cloudResponse) {
            // Null and failed responses both end with an error and a cleared flag.
            if(cloudResponse == null)
            {
                if(this._modelDownloadProgressListener != null)
                    this._modelDownloadProgressListener.onSyncDiscoverModelError("getMarkerUpdateInfo error cloudResponse is null");
                RecognitionDataProvider.this._executeSyncDiscoverModelRequestRunning = false;
            }
            else if(cloudResponse.isSuccess())
            {
                // The data object is taken to be a list of DiscoverModel; the cast is unchecked.
                List<DiscoverModel> discoverModels = (List<DiscoverModel>)cloudResponse.getDataObject();
                if(discoverModels != null) {
                    List<DiscoverModel> modelsToDownload = new ArrayList<DiscoverModel>();
                    for(int i = 0; i < discoverModels.size(); i++)
                    {
                        DiscoverModel cloudModel = discoverModels.get(i);
                        DiscoverModel localModel = _localRecognitionService.getDiscoverModel(cloudModel.getUniqueId());
                        String destinationDir = RecognitionManager.getAppDataPath(this._context) + "markers3D/";
                        String destinationFile = destinationDir + cloudModel.getUniqueId() + ".dr";
                        boolean attached = (new File(destinationFile)).exists();
                        // A model is skipped only when a local record exists, its local hash
                        // equals the server hash, and its .dr file is present; otherwise it is
                        // queued.
                        if(cloudModel == null || (localModel != null && (cloudModel.getServerHash().compareTo(localModel.getLocalHash()) == 0 && attached)))
                            continue;
                        modelsToDownload.add(cloudModel);
                    }
                    //second pass delete local models
                    List<Integer> localDiscoverModels = _localRecognitionService.getLocalDiscoverModels();
                    // Second pass compares numeric ids; a local model id missing from the cloud
                    // list is deleted by id and unique id, provided its record can still be
                    // loaded.
                    for(int i = 0; i < localDiscoverModels.size(); i++)
                    {
                        boolean exist = false;
                        for(int j = 0; j < discoverModels.size(); j++)
                        {
                            if(discoverModels.get(j).getId() == localDiscoverModels.get(i).intValue())
                            {
                                exist = true;
                            }
                        }
                        if(!exist){
                            DiscoverModel discoverModel = _localRecognitionService.getDiscoverModelInt(localDiscoverModels.get(i).intValue());
                            if(discoverModel != null)
                                _localRecognitionService.deleteDiscoverModel(this._context, localDiscoverModels.get(i).intValue(), discoverModel.getUniqueId());
                        }
                    }
                    // Queued models are fetched one after another; with none queued, success is
                    // reported right away.
                    if(modelsToDownload.size() > 0)
                    {
                        (new SyncDiscoverModelsDownloadModels(this._context, this._modelDownloadProgressListener, modelsToDownload, 0, modelsToDownload.size())).execute();
                    }
                    else
                    {
                        if(this._modelDownloadProgressListener != null)
                            this._modelDownloadProgressListener.onSyncDiscoverModelSuccess();
                        RecognitionDataProvider.this._executeSyncDiscoverModelRequestRunning = false;
                    }
                }
            }
            else
            {
                if(this._modelDownloadProgressListener != null)
                    this._modelDownloadProgressListener.onSyncDiscoverModelError("getMarkerUpdateInfo error " + cloudResponse.getErrorMessage());
                RecognitionDataProvider.this._executeSyncDiscoverModelRequestRunning = false;
            }
        }
    }

    /**
     * Downloads one discover model file to <appData>markers3D/<id>.dr and saves its record when
     * the download succeeds.
     */
    private class DownloadDiscoverModel implements IDownloadManagerCallback
    {
        private String _model_unique_id;
        private ISyncDiscoverModelCallback _modelDownloadProgressListener;
        private DiscoverModel _cloudModel;
        private boolean _replace;
        private Context _context;
        private String _server_hash;
        /**
         * Set in execute from the auth info's web API URL, not passed in.
         */
        private String _url;
        DownloadDiscoverModel(Context context,DiscoverModel cloudModel, boolean replace, String model_unique_id, String server_hash, ISyncDiscoverModelCallback modelDownloadProgressListener)
        {
            this._model_unique_id = model_unique_id;
            this._server_hash = server_hash;
            this._modelDownloadProgressListener = modelDownloadProgressListener;
            this._cloudModel = cloudModel;
            this._replace = replace;
            this._context = context;
        }

        public void execute()
        {
            String destinationDir = RecognitionManager.getAppDataPath(this._context) + "markers3D/";
            File dir = new File(destinationDir);
            if (!dir.exists())
                dir.mkdirs();
            URL url = null;


            // The URL takes the form <webApiUrl>/api/discover/models/<uniqueId>?download.
            this._url =  _authInfo.getWebApiUrl() + "/api/discover/models/" + this._model_unique_id + "?download";
            try {
                url = new URL(this._url);
            } catch (Exception ex) {
                Log.e("downloadMediaFile","url error: " + this._url + " error:" + ex.getMessage());
                this._modelDownloadProgressListener.onSyncDiscoverModelDownloadError(this._model_unique_id, ex.getMessage());
                RecognitionDataProvider.this._executeDownloadDiscoverModelRequestRunning = false;
                return;
            }
            String destinationFile = destinationDir + this._model_unique_id + ".dr";
            DownloadRequestInfo requestInfo = new DownloadRequestInfo(url, null, DownloadRequestInfo.DownloadFileMode.WriteTempFile, destinationFile);
            // The built URL always contains "?download", so the cloud request headers are always
            // attached here.
            if(url.toString().contains("gettype=download") || url.toString().contains("?download"))
            {
                requestInfo.setHeaders(CloudRecognitionService.getRequestHeaders(url,"GET",""));
            }
            DownloadTask task;
            try {
                task = new DownloadTask(this._context, destinationFile, requestInfo, this);
                task.execute();
            } catch (Exception ex) {
                // A failure to start the task deletes any partial file, so the next check does not
                // see the model as attached.
                Log.e("downloadDiscoverFile","download error:" + ex.getMessage());
                File file = new File(destinationFile);
                if (file.exists())
                    file.delete();
                this._modelDownloadProgressListener.onSyncDiscoverModelDownloadError(this._model_unique_id, ex.getMessage());
                RecognitionDataProvider.this._executeDownloadDiscoverModelRequestRunning = false;
                return;
            }

        }

        @Override
        public void onSuccess(DownloadResponseInfo responseInfo) {
            // As with deep models, a null responseInfo is handled as success.
            if (responseInfo != null && !responseInfo.isSuccess())
            {
                String destinationDir = RecognitionManager.getAppDataPath(this._context) + "markers3D/";
                String destinationFile = destinationDir + this._model_unique_id + ".dr";
                File file = new File(destinationFile);
                if (file.exists())
                    file.delete();
                RecognitionDataProvider.this._executeDownloadDiscoverModelRequestRunning = false;
                this._modelDownloadProgressListener.onSyncDiscoverModelDownloadError(this._model_unique_id, responseInfo.getInnerException().getMessage());
            }
            else
            {
                // The caller is notified before the record is saved. When that caller is
                // GetDiscoverModel, the marker sync starts while the store still holds the old
                // record and hash.
                this._modelDownloadProgressListener.onSyncDiscoverModelSuccess();
                RecognitionDataProvider.this._executeDownloadDiscoverModelRequestRunning = false;
                // Setting the local hash to the server hash marks the downloaded file as current
                // for later hash comparisons.
                _cloudModel.setLocalHash(_cloudModel.getServerHash());
                _localRecognitionService.saveDiscoverModel(_cloudModel, this._replace);
            }
        }

        @Override
        public void onError(Exception e) {
            String destinationDir = RecognitionManager.getAppDataPath(this._context) + "markers3D/";
            String destinationFile = destinationDir + this._model_unique_id + ".dr";
            Log.e("downloadDiscoverFile","download error:" + e.getMessage());
            File file = new File(destinationFile);
            if (file.exists())
                file.delete();
            this._modelDownloadProgressListener.onSyncDiscoverModelDownloadError(this._model_unique_id, e.getMessage());
            RecognitionDataProvider.this._executeDownloadDiscoverModelRequestRunning = false;
        }

        @Override
        public void onProgress(int progress) {
            // The task's progress value is passed on unchanged; GetDiscoverModel halves it when it
            // is the callback.
            this._modelDownloadProgressListener.onSyncDiscoverModelProgress(progress);
        }
    }

    /**
     * Downloads a list of discover models one per instance. Each step ends, after success or
     * failure, by creating the next instance through doNext until the index reaches the size.
     */
    private class SyncDiscoverModelsDownloadModels implements IDownloadManagerCallback
    {
        private ISyncDiscoverModelCallback _modelDownloadProgressListener;
        private List<DiscoverModel> _modelIds;
        private String _url;
        private Context _context;
        private int _index;
        private int _size;
        SyncDiscoverModelsDownloadModels(Context context, ISyncDiscoverModelCallback modelDownloadProgressListener, List<DiscoverModel> modelIds, int index, int size)
        {
            this._modelIds = modelIds;
            this._modelDownloadProgressListener = modelDownloadProgressListener;
            this._context = context;
            this._index = index;
            this._size = size;
        }

        public void execute()
        {
            // Running past the end is how the chain finishes: success is reported and the
            // list-sync flag is cleared.
            if (this._index >= this._size)
            {
                this._modelDownloadProgressListener.onSyncDiscoverModelSuccess();
                RecognitionDataProvider.this._executeSyncDiscoverModelRequestRunning = false;
                return;
            }
            String destinationDir = RecognitionManager.getAppDataPath(this._context) + "markers3D/";
            File dir = new File(destinationDir);
            if (!dir.exists())
                dir.mkdirs();
            URL url = null;
            String webUrl = RecognitionDataProvider.this._authInfo.getWebApiUrl();
            // Same URL form as DownloadDiscoverModel, built for the model at the current index.
            this._url = webUrl + "/api/discover/models/" + this._modelIds.get(this._index).getUniqueId() + "?download";

            try {
                url = new URL(this._url);
            } catch (Exception ex) {
                Log.e("downloadMediaFile","url error: " + this._url + " error:" + ex.getMessage());
                this._modelDownloadProgressListener.onSyncDiscoverModelDownloadError(this._modelIds.get(this._index).getUniqueId(), ex.getMessage());
                // A malformed URL reports an error for this model and returns without calling
                // doNext.
                return;
            }
            String destinationFile = destinationDir + this._modelIds.get(this._index).getUniqueId() + ".dr";
            DownloadRequestInfo requestInfo = new DownloadRequestInfo(url, null, DownloadRequestInfo.DownloadFileMode.WriteTempFile, destinationFile);
            if(url.toString().contains("gettype=download") || url.toString().contains("?download"))
            {
                requestInfo.setHeaders(CloudRecognitionService.getRequestHeaders(url,"GET",""));
            }
            DownloadTask task;
            try {
                task = new DownloadTask(this._context, destinationFile, requestInfo, this);
                task.execute();
            } catch (Exception ex) {
                Log.e("downloadDiscoverFile","download error:" + ex.getMessage());
                File file = new File(destinationFile);
                if (file.exists())
                    file.delete();
                this._modelDownloadProgressListener.onSyncDiscoverModelDownloadError(this._modelIds.get(this._index).getUniqueId(), ex.getMessage());
                // A failure to start the task moves on to the next model, so one bad model does
                // not stop the list.
                doNext();
                return;
            }

        }

        @Override
        public void onSuccess(DownloadResponseInfo responseInfo) {
            if (responseInfo != null && !responseInfo.isSuccess())
            {
                String destinationDir = RecognitionManager.getAppDataPath(this._context) + "markers3D/";
                String destinationFile = destinationDir + this._modelIds.get(this._index).getUniqueId() + ".dr";
                File file = new File(destinationFile);
                if (file.exists())
                    file.delete();
                this._modelDownloadProgressListener.onSyncDiscoverModelDownloadError(this._modelIds.get(this._index).getUniqueId(), responseInfo.getInnerException().getMessage());
            }
            // Progress here is a fraction, not a percentage. With 4 models, the second completed
            // download reports 2 / 4 = 0.5.
            float progress = ((float)(this._index + 1) / (float)_size);
            this._modelDownloadProgressListener.onSyncDiscoverModelProgress(progress);
            RecognitionDataProvider.this._executeDownloadDiscoverModelRequestRunning = false;

            // The record is stored with its local hash set to the server hash and replace true, so
            // an existing row is updated.
            _modelIds.get(this._index).setLocalHash(_modelIds.get(this._index).getServerHash());
            _localRecognitionService.saveDiscoverModel(_modelIds.get(this._index), true);
            this.doNext();
        }

        @Override
        public void onError(Exception e) {
            String destinationDir = RecognitionManager.getAppDataPath(this._context) + "markers3D/";
            String destinationFile = destinationDir + this._modelIds.get(this._index).getUniqueId() + ".dr";
            Log.e("downloadDiscoverFile","download error:" + e.getMessage());
            File file = new File(destinationFile);
            if (file.exists())
                file.delete();
            // A transport error deletes the partial file and reports it, then the chain continues
            // with the next model.
            this._modelDownloadProgressListener.onSyncDiscoverModelDownloadError(this._modelIds.get(this._index).getUniqueId(), e.getMessage());
            this.doNext();
        }

        /**
         * Creates a fresh instance for the next index instead of changing this one, keeping each
         * download's callbacks tied to its own model.
         */
        private void doNext()
        {
            (new SyncDiscoverModelsDownloadModels(this._context, this._modelDownloadProgressListener, this._modelIds, this._index + 1, this._size)).execute();
        }

        /**
         * Progress within a single file is not forwarded; the caller sees only the per-model
         * fraction from onSuccess.
         */
        @Override
        public void onProgress(int progress) {
        }
    }
}
