/*
 * Runs an Android AR recognition session on top of the native engine in ARNativeWrapper. The
 * constructor initialises the engine once per process, registers its callbacks and points them at
 * this instance; startRecognition and changeRecognitionOptions then translate the chosen storage
 * kind into a native recognition mode. Native events come back through localMarkerFound,
 * localMarkerNotFound, markerTrackingLost, ARLogoFound and the deep-detection methods. For
 * non-local storage, a miss copies the native server buffer into a shared descriptor and sends it
 * through RecognitionDataProvider, whose callbacks finish the lookup and report to the
 * IRecognitionListener. A listener must be set by startRecognition before native events arrive,
 * because several handlers call it without a null check.
 */
package com.bradavan.ar.recognition;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.location.Location;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Size;
import android.view.WindowManager;

import com.bradavan.ar.R;
import com.bradavan.ar.recognition.data.IProgressListener;
import com.bradavan.ar.recognition.data.IRecognitionDataProviderListener;
import com.bradavan.ar.recognition.data.ISyncMarkersCallback;
import com.bradavan.ar.recognition.data.RecognitionDataProvider;
import com.bradavan.ar.recognition.data.models.DeepModel;
import com.bradavan.ar.recognition.data.models.Marker;
import com.bradavan.ar.recognition.items.MarkerDatabase;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Keeps two separate run flags: _recognitionRunning follows start/stop of a session, and
 * _recognitionEnabled follows Enable/DisableRecognition.
 */
public class RecognitionManager extends CameraManager implements IRecognitionDataProviderListener {

    /**
     * After scheduleTimers, this timer stops recognition and reports markerNotFound after 15 s
     * whatever the storage kind, unless stopTimers cancels it first.
     */
    private static final int SERVER_RESPONSE_INTERVAL = 15000;

    private boolean _recognitionRunning;
    protected RecognitionOptions _currentRecognitionOptions;
    protected IRecognitionListener _recognitionListener;

    /**
     * Ids whose server metadata has already been merged by getMarkerCallback, so later sightings
     * go straight to the listener. Cleared on every startRecognition; one id is removed when its
     * tracking is lost.
     */
    protected HashSet<String> _markerIds = new HashSet<String>();
    /**
     * Pattern codes reported by ARLogoFound; cleared on startRecognition and on any marker
     * tracking loss.
     */
    protected HashSet<Integer> _logoIds = new HashSet<Integer>();

    protected RecognitionDataProvider _dataProvider;

    protected Context _context;


    private static final int LocalMarkerNotFoundEventMinIntervalMillisecs = 1000;

    /**
     * After 10 s the main timer ends the scan only for LOCAL storage, or once the cloud has
     * answered "not found" at least once.
     */
    private static final int MAIN_INTERVAL = 10000;
    private Timer _mainTimer = new Timer();
    private Timer _serverResponseTimer = new Timer();
    /**
     * Counts null results from findMarkerCallback; stopTimers resets it to 0, so each scan starts
     * counting afresh.
     */
    private int _cloudMarkerNotFoundCount = 0;
    protected String _deviceId;

    /**
     * Static, so it is shared by all instances; it becomes true only after native init returns a
     * positive result.
     */
    public static boolean NativeWrapperInitialized = false;
    public static int MarkerCacheSize = 9999;

	// shared buffers for the descriptor sent to the cloud recognition server
	private static ByteBuffer CLoudRecognitionFrame;
	private static StringBuilder ImageDescriptor;

    /**
     * Set from the native init result; startRecognition finishes the activity instead of starting
     * while this is false.
     */
    private static boolean LicenceChecked = false;

    private boolean _recognitionEnabled = true;

    private MyLocationManager _locationManager = null;

    protected IDeepDetectionListener _deepDetectionListener = null;

    /**
     * Above API 19 this uses the app-specific external files directory; otherwise it builds
     * <external root>/Android/data/<package>/. The trailing slash lets callers append "markers" or
     * "log" directly.
     */
    public static String getAppDataPath(Context context){
        if (Build.VERSION.SDK_INT > 19){
            return context.getExternalFilesDir("").getAbsolutePath() + "/";
        } else {
            return Environment.getExternalStorageDirectory().toString() + "/Android/data/" + context.getPackageName() + "/";
        }
    }
    public static String getDeviceId(Context context){
        // ANDROID_ID is the id handed to RecognitionDataProvider.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
    public static float getScreenInches(Context context){
       DisplayMetrics dm = new DisplayMetrics();
       WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
       wm.getDefaultDisplay().getMetrics(dm);
       // Pixels divided by dpi give inches per axis, and Pythagoras gives the diagonal. Example:
       // 1080 px / 432 dpi = 2.5 in and 1920 px / 432 dpi ≈ 4.44 in, so sqrt(6.25 + 19.75) ≈ 5.1
       // in.
       return (float)Math.sqrt(Math.pow(dm.widthPixels / dm.xdpi, 2.0) + Math.pow(dm.heightPixels / dm.ydpi, 2.0));
    }

   /**
    * Same computation as the static overload, using the stored context.
    */
   public float getScreenInches(){
      DisplayMetrics dm = new DisplayMetrics();
      WindowManager wm = (WindowManager) _context.getSystemService(Context.WINDOW_SERVICE);
      wm.getDefaultDisplay().getMetrics(dm);
      return (float)Math.sqrt(Math.pow(dm.widthPixels / dm.xdpi, 2.0) + Math.pow(dm.heightPixels / dm.ydpi, 2.0));
   }


   /**
    * Pixel size of the default display, not the camera or processing size.
    */
   public Size getScreenSize()
   {
       DisplayMetrics dm = new DisplayMetrics();
       WindowManager wm = (WindowManager) _context.getSystemService(Context.WINDOW_SERVICE);
       wm.getDefaultDisplay().getMetrics(dm);
       return new Size(dm.widthPixels, dm.heightPixels);
   }

   public Size getProcessingSize()
   {
      return new Size(ARNativeWrapper.ProcessWidth(),ARNativeWrapper.ProcessHeight());
   }

   public Size getCameraSize()
   {
      return new Size(ARNativeWrapper.CameraFrameWidth(),ARNativeWrapper.CameraFrameHeight());
   }


    /**
     * The load_markers flag comes from the three-argument constructor, which always passes true.
     */
    public RecognitionManager(Context activity, Fragment fragment,AssetManager amngr, boolean load_markers) {
        super(fragment);
        _context = activity;
        _recognitionRunning = false;
        _locationManager = new MyLocationManager(_context);
        _deviceId = getDeviceId(activity);
        // Native init runs once per process, guarded by the static flag. Later instances resync
        // the marker folder with the native side and take over the native callbacks.
        if (!NativeWrapperInitialized)
        {
            // Passes the asset manager, the data path, the native camera frame size, the screen
            // diagonal and the processing size. Only a positive result counts as a passed licence
            // check.
            int insightGeo_res = ARNativeWrapper.InitRecognition(amngr,getAppDataPath(_context),ARNativeWrapper.CameraFrameWidth(),ARNativeWrapper.CameraFrameHeight(),getScreenInches(activity),ARNativeWrapper.ProcessWidth(),ARNativeWrapper.ProcessHeight(),1);
            // The callbacks are registered before the result is checked, so they exist even when
            // init fails.
            ARNativeWrapper.SetMarkerNotFoundCallback();
            ARNativeWrapper.SetMarkerFoundCallback();
            ARNativeWrapper.SetMarkerLostCallback();
            ARNativeWrapper.SetMarkerEngineToUpdateCallback();
            ARNativeWrapper.SetMarkerARLogoFoundCallback();
            ARNativeWrapper.SetDownloadMarkerCallback();
            ARNativeWrapper.SetOnDeepDetectionCallback();
            ARNativeWrapper.SetOnDeepDetectionLostCallback();

            if (insightGeo_res > 0)
                LicenceChecked = true;
            else
                LicenceChecked = false;

            if (!LicenceChecked)
            {
                // Returning here leaves NativeWrapperInitialized false and _dataProvider null, so
                // the next instance tries native init again.
                close();
                return;
            }

            NativeWrapperInitialized = true;

            // mkdir creates only the last path element and leaves an existing folder as it is, so
            // repeated starts do no harm.
            File markerFolder = new File(getAppDataPath(_context) + "markers");
            markerFolder.mkdir();
            File logFolder = new File(getAppDataPath(_context) + "log");
            logFolder.mkdir();

			// allocate a 2 bytes per pixels all constantly in memory.
			CLoudRecognitionFrame = ARNativeWrapper.GetServerBuffer();
			// The capacity is sized from the processing frame; localMarkerNotFound later sets the
			// length to the byte count the native side reports.
			ImageDescriptor = new StringBuilder(ARNativeWrapper.ProcessWidth() * ARNativeWrapper.ProcessHeight()*2);

            ARNativeWrapper.SetRecognitionManager(this);
        }
        else
        {
            // A later instance reuses the already initialised engine, rescans the marker folder
            // and redirects the native callbacks to itself.
            ARNativeWrapper.SyncMarkersWithFolder();
            ARNativeWrapper.SetRecognitionManager(this);
        }


        // The provider starts without cloud info; startRecognition supplies it through
        // SetCloudRecognitionInfo.
        if (_dataProvider == null)
        {
            _dataProvider = new RecognitionDataProvider(activity,null,this,getDeviceId(activity));
        }

    }

    public RecognitionOptions GetRecognitionOptions()
    {
        return _currentRecognitionOptions;
    }

    public void SetDeepDetectionListener(IDeepDetectionListener deepdetectionListener)
    {
        _deepDetectionListener = deepdetectionListener;
    }

    public void StartGeolocation()
    {
        if (_locationManager != null)
        {
            _locationManager.Start();
        }
    }

    public void StopGeolocation()
    {
        if (_locationManager != null)
        {
            _locationManager.Stop();
        }
    }

    public void SetGeolocationParams(long minTime, float minDistance)
    {
        if (_locationManager != null)
        {
            _locationManager.SetParameters(minTime, minDistance);
        }
    }

    public Location GetUserLocation()
    {
        if (_locationManager != null)
        {
            return _locationManager.requestUserCurrentLocation();
        }
        else
        {
            return null;
        }
    }

    /**
     * Only the native engine and _recognitionEnabled change here; the timers and
     * _recognitionRunning are left untouched.
     */
    public void DisableRecognition()
    {
        ARNativeWrapper.StopRecognition();
        _recognitionEnabled = false;
    }

    public void EnableRecognition()
    {
        ARNativeWrapper.StartRecognition();
        _recognitionEnabled = true;
    }

    public boolean IsRecognitionEnabled()
    {
        return _recognitionEnabled;
    }

    public RecognitionManager(Context activity, Fragment fragment,AssetManager amngr) {
        this(activity,fragment,amngr,true);
    }

    /**
     * A cancelled java.util.Timer cannot be scheduled again, so each call replaces both timers
     * with new ones. This also restarts the 10 s and 15 s countdowns.
     */
    public void scheduleTimers() {
        _mainTimer.cancel();
        _mainTimer = new Timer();
        _mainTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Cloud scans keep running after the main interval until the cloud has returned at
                // least one null result.
                if (_currentRecognitionOptions.getStorage() == RecognitionOptions.RecognitionStorage.LOCAL
                        || _cloudMarkerNotFoundCount > 0) {
                    stopRecognition();
                    _recognitionListener.markerNotFound();
                }
            }
        }, MAIN_INTERVAL);


        _serverResponseTimer.cancel();
        _serverResponseTimer = new Timer();
        _serverResponseTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                stopRecognition();
                _recognitionListener.markerNotFound();
            }
        }, SERVER_RESPONSE_INTERVAL);

   }


   /**
    * Called on every stop and on each local marker hit, so a hit cancels a pending markerNotFound.
    */
   public void stopTimers() {
        _mainTimer.cancel();
        _serverResponseTimer.cancel();
        _cloudMarkerNotFoundCount = 0;
    }

    /**
     * Returns true only when all four values were stored by getCameraParamCallback. In that case
     * the projection matrix is built from them without a server call.
     */
    private boolean getCameraParamsFromSharedPref(){
      SharedPreferences sharedPref = _context.getSharedPreferences(_context.getPackageName()+"camera_pref", Context.MODE_PRIVATE);
      if (sharedPref.contains("camParam1") && sharedPref.contains("camParam2") && sharedPref.contains("camParam3") && sharedPref.contains("camParam4")){
         float xFocal = sharedPref.getFloat("camParam1",-1);
         float yFocal = sharedPref.getFloat("camParam2",-1);
         float centerX = sharedPref.getFloat("camParam3",-1);
         float centerY = sharedPref.getFloat("camParam4",-1);
         ARNativeWrapper.InitProjectionMatrix(xFocal,yFocal,centerX,centerY);
         return true;
      }
      else{
         return false;
      }
   }

   /**
    * Order matters: options and listener are stored first, then the provider gets the cloud info,
    * then the native mode is set and recognition started, and the timers are scheduled last.
    */
   public void startRecognition(RecognitionOptions recognitionOptions, final IRecognitionListener recognitionListener) {


        if (!LicenceChecked)
        {
            close();
            return;
        }

        // Calling start on a running session stops it first, which also cancels its timers and
        // resets the cloud miss count.
        if (_recognitionRunning) {
            stopRecognition();
        }
        _recognitionRunning = true;
        _currentRecognitionOptions = recognitionOptions;
        _recognitionListener = recognitionListener;

      if (_dataProvider == null)
      {
        _dataProvider = new RecognitionDataProvider(_context,recognitionOptions.getCloudInfo(),this,_deviceId);
      }
      else
      {
        _dataProvider.SetCloudRecognitionInfo(recognitionOptions.getCloudInfo());
      }



      // When no cached values exist, they are fetched from the server; getCameraParamCallback
      // stores them, so later starts use the cache.
      if (!getCameraParamsFromSharedPref()) {
         _dataProvider.executeGetCameraParamFromServer();
      }

      // Each storage kind maps to a native mode code, a flag and a limit, all passed unchanged to
      // the engine. changeRecognitionOptions repeats this table, so both places must be edited
      // together. A storage kind missing here makes no call, and the engine keeps its previous
      // mode.
      if (recognitionOptions.getStorage() == RecognitionOptions.RecognitionStorage.LOCAL)
      {
          ARNativeWrapper.SetRecognitionMode(0, true,1000000);
      }
      else if (recognitionOptions.getStorage() == RecognitionOptions.RecognitionStorage.GLOBAL)
      {
          ARNativeWrapper.SetRecognitionMode(1, true,1000);
      }
      else if (recognitionOptions.getStorage() == RecognitionOptions.RecognitionStorage.DATABASE)
      {
          ARNativeWrapper.SetRecognitionMode(2, true,1000000);
      }
      else if (recognitionOptions.getStorage() == RecognitionOptions.RecognitionStorage.PUREDATABASE)
      {
          ARNativeWrapper.SetRecognitionMode(3, true,1000000);
      }
      else if (recognitionOptions.getStorage() == RecognitionOptions.RecognitionStorage.DISCOVER)
      {
          ARNativeWrapper.SetRecognitionMode(4, false,1000000);
      }
      else if (recognitionOptions.getStorage() == RecognitionOptions.RecognitionStorage.DEEPRECOGNITION)
      {
          ARNativeWrapper.SetRecognitionMode(99, false,1000000);
      }
      else if (recognitionOptions.getStorage() == RecognitionOptions.RecognitionStorage.CALIBRATION)
      {
          ARNativeWrapper.SetRecognitionMode(6, false,10000000);
      }
      else if (recognitionOptions.getStorage() == RecognitionOptions.RecognitionStorage.DEEPDETECTION)
      {
          ARNativeWrapper.SetRecognitionMode(9, false,10000000);
      }
      else if (recognitionOptions.getStorage() == RecognitionOptions.RecognitionStorage.LOCAL_W_DEEPARLOGO)
      {
          ARNativeWrapper.SetRecognitionMode(7, true,10000000);
      }
      else if (recognitionOptions.getStorage() == RecognitionOptions.RecognitionStorage.GLOBAL_W_DEEPARLOGO)
      {
          ARNativeWrapper.SetRecognitionMode(8, true,10000000);
      }
      else if (recognitionOptions.getStorage() == RecognitionOptions.RecognitionStorage.NOMARKER_DEEPARLOGO)
      {
          ARNativeWrapper.SetRecognitionMode(10, false,10000000);
      }
      else if (recognitionOptions.getStorage() == RecognitionOptions.RecognitionStorage.DISCOVERMARKERSWITCHER)
      {
          ARNativeWrapper.SetRecognitionMode(11, false,10000000);
      }

      ARNativeWrapper.StartRecognition();
      // Clearing after the start means every marker's metadata is fetched again in the new
      // session.
      _markerIds.clear();
      _logoIds.clear();


        // Timers are scheduled only for tap-to-scan with GLOBAL storage; every other combination
        // scans until stopped.
        if (_currentRecognitionOptions.getMode() == RecognitionOptions.RecognitionMode.TAP_TO_SCAN) {
            if (_currentRecognitionOptions.getStorage() == RecognitionOptions.RecognitionStorage.GLOBAL) {
                scheduleTimers();
            }
        }
        if (_recognitionListener!=null) {
            // Only the call is made here; its boolean result is not used.
            _recognitionListener.isConnectionAvailable(_context);
        }
    }


   public void forceMarkerSearch(String marker_name)
   {
       // Switches to LOCAL continuous scanning with no cloud info. Because the mode changes from
       // tap-to-scan, changeRecognitionOptions stops the timers.
       changeRecognitionOptions(new RecognitionOptions(RecognitionOptions.RecognitionStorage.LOCAL, RecognitionOptions.RecognitionMode.CONTINUOUS_SCAN,null));
       ARNativeWrapper.ForceMarkerSearchName(marker_name);
   }

    /**
     * When no session is running, the options are only stored. When one is running, the engine
     * restarts only if the storage kind changes, and the timers follow the mode change. Entering
     * tap-to-scan here schedules the timers for any storage kind, unlike startRecognition.
     */
    public void changeRecognitionOptions(RecognitionOptions recognitionOptions) {

        if (_recognitionRunning) {
            if (_currentRecognitionOptions.getStorage() != recognitionOptions.getStorage())
            {
                ARNativeWrapper.StopRecognition();
                if (recognitionOptions.getStorage() == RecognitionOptions.RecognitionStorage.LOCAL)
                {
                    ARNativeWrapper.SetRecognitionMode(0, true,1000000);
                }
                else if (recognitionOptions.getStorage() == RecognitionOptions.RecognitionStorage.GLOBAL)
                {
                    ARNativeWrapper.SetRecognitionMode(1, true,1000);
                }
                else if (recognitionOptions.getStorage() == RecognitionOptions.RecognitionStorage.DATABASE)
                {
                    ARNativeWrapper.SetRecognitionMode(2, true,1000000);
                }
                else if (recognitionOptions.getStorage() == RecognitionOptions.RecognitionStorage.PUREDATABASE)
                {
                    ARNativeWrapper.SetRecognitionMode(3, true,1000000);
                }
                else if (recognitionOptions.getStorage() == RecognitionOptions.RecognitionStorage.DISCOVER)
                {
                    ARNativeWrapper.SetRecognitionMode(4, false,1000000);
                }
                else if (recognitionOptions.getStorage() == RecognitionOptions.RecognitionStorage.DEEPRECOGNITION)
                {
                    ARNativeWrapper.SetRecognitionMode(99, false,1000000);
                }
                else if (recognitionOptions.getStorage() == RecognitionOptions.RecognitionStorage.CALIBRATION)
                {
                    ARNativeWrapper.SetRecognitionMode(6, false,10000000);
                }
                else if (recognitionOptions.getStorage() == RecognitionOptions.RecognitionStorage.DEEPDETECTION)
                {
                    ARNativeWrapper.SetRecognitionMode(9, false,10000000);
                }
                else if (recognitionOptions.getStorage() == RecognitionOptions.RecognitionStorage.LOCAL_W_DEEPARLOGO)
                {
                    ARNativeWrapper.SetRecognitionMode(7, true,10000000);
                }
                else if (recognitionOptions.getStorage() == RecognitionOptions.RecognitionStorage.GLOBAL_W_DEEPARLOGO)
                {
                    ARNativeWrapper.SetRecognitionMode(8, true,10000000);
                }
                else if (recognitionOptions.getStorage() == RecognitionOptions.RecognitionStorage.NOMARKER_DEEPARLOGO)
                {
                    ARNativeWrapper.SetRecognitionMode(10, false,10000000);
                }
                else if (recognitionOptions.getStorage() == RecognitionOptions.RecognitionStorage.DISCOVERMARKERSWITCHER)
                {
                    ARNativeWrapper.SetRecognitionMode(11, false,10000000);
                }
                ARNativeWrapper.StartRecognition();
            }

            if (_currentRecognitionOptions.getMode() != recognitionOptions.getMode()) {
                if (recognitionOptions.getMode() != RecognitionOptions.RecognitionMode.TAP_TO_SCAN) {
                    stopTimers();
                } else {
                    scheduleTimers();
                }
            }

        }
        _currentRecognitionOptions = recognitionOptions;
        if (_recognitionListener!=null) {
            _recognitionListener.isConnectionAvailable(_context);
        }
    }


    /**
     * Timers are cancelled first, so neither of them can fire after the engine stops.
     */
    public void stopRecognition() {
        stopTimers();
        ARNativeWrapper.StopRecognition();
        _recognitionRunning = false;
    }

    @Override
    public boolean isRecognitionRunning(){
        return _recognitionRunning;
    }


    /**
     * On the first sighting in a session, this requests the marker's metadata with flag false.
     * getMarkerCallback then records the id and notifies the listener. In tap-to-scan mode,
     * forceMarkerSearch switches to local continuous scanning focused on this marker. For a known
     * id, the native marker goes to the listener directly.
     */
    public void localMarkerFound(String markerId) {
        stopTimers();

        if (_markerIds != null &&
                !_markerIds.contains(markerId)) {

            if (_dataProvider!=null)
                _dataProvider.executeGetMarker(markerId,false);

            if (_currentRecognitionOptions !=null) {
                if (_currentRecognitionOptions.getMode() == RecognitionOptions.RecognitionMode.TAP_TO_SCAN) {
                    forceMarkerSearch(markerId);
                }
            }
        }
        else {
            if (_recognitionListener != null) {
                _recognitionListener.markerFound(ARNativeWrapper.GetMarkerByDatabaseId(markerId));
            }

        }

        // With PUREDATABASE storage the marker is reported here as well, so a known id reaches
        // markerFound from both this block and the one above.
        if (_currentRecognitionOptions !=null) {
            if (_currentRecognitionOptions.getStorage() == RecognitionOptions.RecognitionStorage.PUREDATABASE) {
                if (_recognitionListener != null) {
                    _recognitionListener.markerFound(ARNativeWrapper.GetMarkerByDatabaseId(markerId));
                }
            }
        }


        Log.d("Bradavan", "Local marker found "+markerId);
    }

    /**
     * Local storage kinds never go to the cloud. For the others, a missing connection reports
     * internetConnectionNeeded. Otherwise a new descriptor is sent only when no find request is in
     * flight and a session is running.
     */
    public void localMarkerNotFound() {
        if (_currentRecognitionOptions!=null) {
            if (_currentRecognitionOptions.getStorage() != RecognitionOptions.RecognitionStorage.LOCAL &&
                _currentRecognitionOptions.getStorage() != RecognitionOptions.RecognitionStorage.LOCAL_W_DEEPARLOGO &&
                _currentRecognitionOptions.getStorage() != RecognitionOptions.RecognitionStorage.NOMARKER_DEEPARLOGO) {

                if (!isConnectionAvailable(_context)) {
                    if (_recognitionListener != null) {
                        _recognitionListener.internetConnectionNeeded();
                    }
                } else {

                    int buffer_size = 0;

                    if (_dataProvider != null && !_dataProvider.isFindMarkerRequestRunning() && _recognitionRunning) {
                        // Returns the number of bytes the native side wrote into the shared
                        // buffer; 0 means there is no descriptor to send.
                        buffer_size = ARNativeWrapper.UpdateServerBuffer();
                        if (buffer_size == 0)

                            // no descriptor to send
                            return;

                        ImageDescriptor.setLength(buffer_size);
                        // Each signed byte is cast to a char, so bytes 0x80–0xFF become chars
                        // 0xFF80–0xFFFF.
                        for (int i = 0; i < buffer_size; i++) {
                            char pixel = (char) CLoudRecognitionFrame.get();
                            ImageDescriptor.setCharAt(i, pixel);
                        }
                        // The relative get() calls advanced the buffer by buffer_size, so the
                        // position is reset for the next copy.
                        CLoudRecognitionFrame.position(0);

                        // The descriptor builder is shared and static, and the in-flight check
                        // above stops it from being overwritten while a request uses it.
                        _dataProvider.executeFindMarkerRequest(ImageDescriptor);
                        _recognitionListener.executingCloudSearch();

                    }
                }
            }
        }



    }

    /**
     * Dropping the id makes the next sighting fetch metadata again, and all logo codes are cleared
     * whichever marker was lost.
     */
    public void markerTrackingLost(String markerId) {
        _recognitionListener.markerTrackingLost(markerId);

        _markerIds.remove(markerId);
        _logoIds.clear();
    }

    public void markerEngineToUpdate(String markerId) {
        _recognitionListener.markerEngineToUpdate(markerId);
    }

    /**
     * The listener is told before the pattern code is recorded.
     */
    public void ARLogoFound(String markerId, int patternCode, byte[] deepCode) {
        if (_recognitionListener != null) {
            _recognitionListener.ARLogoFound(markerId, patternCode, deepCode);
        }
        _logoIds.add(patternCode);
    }



    @Override
    public void getMarkerCallback(Marker marker) {
        if (marker!= null) {
            com.bradavan.ar.recognition.items.Marker local_marker = ARNativeWrapper.GetMarkerByDatabaseId(marker.getMarkerId());

            local_marker.setCustomData(marker.getCustomData());
            local_marker.setDatabase(new MarkerDatabase(marker.getDatabase().getCode(), marker.getDatabase().getCustomData()));
            local_marker.setArLogoEnabled(marker.isArLogoEnabled());
            _markerIds.add(marker.getMarkerId());

            _recognitionListener.markerFound(local_marker);
        }
    }

    @Override
    public void getCameraParamCallback(double[] params,int camIndex)
    {
       if (params[0]!=-1) {

            if (camIndex != -1)
            {
                SelectCamera(camIndex);
            }

            ARNativeWrapper.InitProjectionMatrix((float)params[0], (float)params[1],(float) params[2], (float)params[3]);

            Log.d("CAMERAMATRIX","CAMERAMATRIX: "+params[0]+","+params[1]+","+params[2]+","+params[3]);
          SharedPreferences sharedPref = _context.getSharedPreferences(_context.getPackageName()+"camera_pref", Context.MODE_PRIVATE);
          SharedPreferences.Editor editor = sharedPref.edit();
          editor.putFloat("camParam1",(float)params[0]);
          editor.putFloat("camParam2",(float)params[1]);
          editor.putFloat("camParam3",(float)params[2]);
          editor.putFloat("camParam4",(float)params[3]);
          editor.commit();
        }

    }

    @Override
    public void findSimilarMarkerCallback(String[] markerIdArray) {
    }

    @Override
    public void findMarkerCallback(Marker marker) {
        if (marker == null) {
            _cloudMarkerNotFoundCount++;
            _recognitionListener.cloudMarkerNotFound();
        } else {
            _dataProvider.checkLocalMarkerCache(marker.getMarkerId(), true, _context);
        }
    }

    @Override
    public boolean isConnectionAvailable(Context activity) {
        return _recognitionListener.isConnectionAvailable(activity);
    }


    /**
     * Loads the marker, 3D and database data through the provider with the same flag; this needs
     * the provider created in the constructor.
     */
    public void loadLocalMarkersOnStartup(boolean flag) {


        _dataProvider.loadLocalMarkersOnStartup(flag);
        _dataProvider.loadLocalMarkers3DOnStartup(flag);
        _dataProvider.loadLocalMarkerDatabaseOnStartup(flag);


    }

    public static void syncMarkersWithFolder(){
        ARNativeWrapper.SyncMarkersWithFolder();
    }

    /**
     * Casts the context to Activity, so the manager must be built with an Activity.
     */
    public void close() {
        ((android.app.Activity)_context).finish();
    }

    /**
     * Shows the invalid-licence dialog, and the activity finishes only when the user taps Ok.
     */
    public void closeWithAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(_context);
        builder.setTitle(R.string.invalid_licence_title);
        builder.setMessage(R.string.invalid_licence_message);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                ((android.app.Activity)_context).finish();
            }
        });
        builder.show();
    }

    public boolean loadMarkerDatabase(String database_name)
    {

        // The ".dat" extension is appended, so callers pass the bare dataset name.
        return ARNativeWrapper.LoadGlobalDataset(database_name+".dat");


    }

    /**
     * Skips ids already merged this session and otherwise fetches with flag true, whereas
     * localMarkerFound uses false.
     */
    public void getMarkerFromCloud(String marker_id){


        if (_markerIds!=null) {
            if (!_markerIds.contains(marker_id)) {
                if (_dataProvider != null) {

                    Log.d("Bradavan","Get Marker From Cloud "+marker_id);
                    _dataProvider.executeGetMarker(marker_id, true);
                }
            }
        }
    }

    public void getDeepRecognitionModelFromCloud(String code,IProgressListener downloadListener)
    {

       if (_dataProvider!=null)
       {
           _dataProvider.executeGetDeepModel(code,downloadListener);
       }
    }


   /**
    * Returns null when no provider exists.
    */
   public DeepModel getDeepRecognitionModelData(String code)
   {

      if (_dataProvider!=null)
      {
         return _dataProvider.getDeepRecognitionModelData(code);
      }

      return null;
   }

   /**
    * Forwards the native detection id unchanged; events are dropped when no deep-detection
    * listener is set.
    */
   public void OnDeepDetection(int detection_internal_id)
   {
       if (_deepDetectionListener != null){
           _deepDetectionListener.OnDeepDetection(detection_internal_id);
       }
   }
   public void OnDeepDetectionLost(int detection_internal_id)
   {
       if (_deepDetectionListener != null){
           _deepDetectionListener.OnDeepDetectionLost(detection_internal_id);
       }
   }

    /**
     * The current recognition listener is passed along with the callback, so it may be null before
     * startRecognition.
     */
    public void SyncMarkers(ISyncMarkersCallback callback){


        this._dataProvider.executeSyncMarkers(true,callback,_recognitionListener);

    }




}
