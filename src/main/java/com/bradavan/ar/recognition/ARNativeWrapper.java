/*
 * Bridges Java to a native AR recognition engine: static native methods set the engine up, feed it
 * camera images, and read marker poses, projection data and deep-detection results. The native
 * Set...Callback methods sit next to plain static Java methods that serve as event callbacks.
 * Those callbacks keep a map of markers keyed by internal id, remember the last found marker, and
 * forward each event to a RecognitionManager. All state is static and shared across the process:
 * the marker map, the last marker's name and internal id, a modelview matrix refreshed from the
 * native pose, and a projection matrix filled by InitProjectionMatrix. SetRecognitionManager must
 * be called before the events arrive, because DownloadMarker is the only callback that checks the
 * manager for null.
 */
package com.bradavan.ar.recognition;

import android.content.res.AssetManager;

import com.bradavan.ar.recognition.data.ICameraCalibratorCallback;
import com.bradavan.ar.recognition.items.Marker;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Every member is static, so one recognition state is shared by the whole process and needs no
 * instance.
 */
public class ARNativeWrapper {

    static {
        // Loaded before bradavan_ar so the shared C++ runtime it links against is already present.
        System.loadLibrary("c++_shared");
        System.loadLibrary("bradavan_ar");
    }

    /**
     * The processing size defaults to 640x480 and, having no setters here, only changes through
     * code in this class.
     */
    private static int _processWidth = 640;
    public static int ProcessWidth()  { return _processWidth; }
    private static int _processHeight = 480;
    public static int ProcessHeight() { return _processHeight; }
    /**
     * The camera frame size defaults to 1024x768 and can be changed through the two setters below.
     */
    private static int _cameraFrameWidth = 1024;
    public static int CameraFrameWidth()  { return _cameraFrameWidth; }
    private static int _cameraFrameHeight = 768;
    public static int CameraFrameHeight() { return _cameraFrameHeight; }
    public static void SetCameraFrameWidth(int width) { _cameraFrameWidth = width; }
    public static void SetCameraFrameHeight(int height) { _cameraFrameHeight = height; }
    /**
     * Name and internal id of the most recently found marker; MarkerTrackingLost resets them to
     * null and -1 when that marker is lost.
     */
    private static String lastMarker;
    /**
     * Guards writes to lastMarkerModelview in UpdateModelViewMatrix; readers of ModelViewMatrix
     * share the same array and can hold this lock to read a whole matrix.
     */
    protected static final Object _marker_mutex = new Object();
    private static int lastMarker_internalid;
    /**
     * Starts as identity and stays so until one of the InitProjectionMatrix overloads copies the
     * native matrix into this same array.
     */
    protected static float[] _projectionMatrix = eye4x4();
    /**
     * Keyed by native internal id. Entries are only added, by LocalMarkerFound; losing a marker
     * just flags it as not tracking.
     */
    private static HashMap<Integer, Marker> activeMarkers = new HashMap<>();
    private static float[] lastMarkerModelview = new float[16];
    private static RecognitionManager _recognitionManager;

    /**
     * Pushes the fields of view to the engine, then reads the result back into the existing array
     * in place, so references already taken from ProjectionMatrix see the update.
     */
    public static synchronized void InitProjectionMatrix(float hfov, float vfov){
        SetProjectionMatrixFOVs(hfov, vfov);
        GetProjectionMatrix(_projectionMatrix);
    }

    /**
     * Same two-step flow as the FOV overload, but driven by focal lengths and the principal point.
     */
    public static synchronized void InitProjectionMatrix(float x_focal, float y_focal, float center_x, float center_y){
        SetProjectionMatrixFocals(x_focal, y_focal, center_x, center_y);
        GetProjectionMatrix(_projectionMatrix);
    }

    public static void SetRecognitionManager(RecognitionManager recognitionManager) {
        _recognitionManager = recognitionManager;
    }

    //setup the native recognition engine
    public static native int InitRecognition(AssetManager am, String activityName, int processWidth, int processHeight, float fov, int mode,  int processingImageFps, int recognitionFeatures);
    //change recognition runtime params
    public static native void SetRecognitionMode(int mode, boolean logoFoundFirst, int processingImageFps);
    public static native ByteBuffer GetServerBuffer();
    public static native void CopyByteBuffer(ByteBuffer src, int pixelSize, long timeStamp, ByteBuffer dst);
    public static native int UpdateServerBuffer();
    public static native boolean CheckLicense(AssetManager am);
    public static native String CreateServerSignature(String date, String signedHeaders, String accessKey, String secretAccessKey);
    // local marker utilities
    public static native boolean LoadGlobalDataset(String asset_datasetname);
    public static native boolean SaveLocalMarker(String marker_database_Id, String initial_marker_folder);
    public static native boolean DeleteLocalMarker(String marker_database_Id);
    public static native void SyncMarkersWithFolder();
    public static native void SyncMarkersWithName(String package_name);

    public static native boolean RecognitionRunning();

    public static native int GetNumberOfTrackedMarkers();

    public static native int[] GetTrackedMarkersInternalIDs();

    public static native int GetMarkerInternalIdFromName(String marker_database_id);

    public static native String GetMarkerNameFromInternalIDs(int marker_internal_id);

    /**
     * Returns the width of the specified marker in internal ids
     * @param marker_internal_id of the marker to query
     */
    public static native float GetMarkerWidthInternalID(int marker_internal_id);

    /**
     * Returns the width of the specified marker in database ids
     * @param marker_database_id of the marker to query
     */
    public static native float GetMarkerWidthName(String marker_database_id);

    public static native float GetMarkerHeightInternalID(int marker_internal_id);

    public static native float GetMarkerHeightName(String marker_database_id);

    public static native boolean IsTrackingMarkerInternalID(int marker_internal_id);

    public static native boolean IsTrackingMarkerName(String marker_database_id);

    /**
     * Writes the pose into rmat; UpdateModelViewMatrix passes its 16-float modelview array here.
     */
    public static native int GetMarkerPoseInternalID(int marker_internal_id, float [] rmat);

    public static native int GetMarkerPoseName(String marker_database_id, float [] rmat);

    public static native int GetMarkerPoseWithPredictionInternalID(int marker_internal_id,int prediction,float [] rmat);

    public static native int GetMarkerPoseWithPredictionName(String marker_database_id,int prediction,float [] rmat);

    /**
     * Fills pmat; the InitProjectionMatrix overloads pass the 16-element _projectionMatrix.
     */
    public static native int GetProjectionMatrix(float[] pmat);

    public static native int LatestFoundARLogoForMarkerInternalId(int marker_internal_id);

    public static native int LatestFoundARLogoForMarkerName(String marker_database_id);

    public static native void ForceMarkerSearchName(String marker_database_id);

    public static native void ForceMarkerSearchInternalId(int marker_internal_id);

    public static native void ForceInitCameraGL(int tex,int format);

    public static native void GetCameraImageRGBAtoGL(int tex);

    public static native void RenderCameraGL(int tex, int orientation, int verticesOffset);

    public static native int GetCameraImageRGBAtoBuffer(ByteBuffer output);

    public static native void UpdateProcessImage(ByteBuffer rawImage, int width, int height, int bpp, boolean needFlip, boolean needGreyscale);

    /**
     * Neither InitProjectionMatrix overload calls this, so _projectionMatrix is not refreshed
     * after it unless GetProjectionMatrix is called again.
     */
    public static native void SetProjectionMatrixVals(float fx, float fy, float ccx, float ccy,
													  float k1, float k2, float p1, float p2, float k3);

    public static native void SetProjectionMatrixFOVs(float xFOV, float yFOV);

    public static native void SetProjectionMatrixFocals(float fx, float fy, float ccx, float ccy);

    public static native void SetCameraOriginalSize(int width, int height);

    // native x activity callbacks
    public static native void SetMarkerLostCallback();

    /**
     * Flags the map entry as not tracking and clears its pattern code. The lookup by database id
     * throws NullPointerException when no active marker has that id, which happens before the
     * manager is notified. The last-marker fields are cleared only when the lost marker is the
     * current one, so losing some other marker keeps the current pose source.
     */
    public static void MarkerTrackingLost(int marker_internal_id, String marker_database_Id) {
        if (activeMarkers.containsKey(marker_internal_id)) {
            activeMarkers.get(marker_internal_id).setTracking(false);
            activeMarkers.get(marker_internal_id).setPatternCode(-1);
        }
        Objects.requireNonNull(GetMarkerByDatabaseId(marker_database_Id)).setPatternCode(-1);
        _recognitionManager.markerTrackingLost(marker_database_Id);
        if (marker_database_Id.equals(lastMarker)) {
            lastMarker = null;
            lastMarker_internalid = -1;
        }
    }

    public static native void SetMarkerFoundCallback();

    /**
     * Linear scan over the map that returns the first marker with a matching id. A null id matches
     * nothing, so CurrentMarker returns null when no marker is current.
     */
    public static Marker GetMarkerByDatabaseId(String marker_database_id){
        for (Map.Entry<Integer, Marker> entry : activeMarkers.entrySet()) {
            if (entry.getValue().getId().equals(marker_database_id))   {
                return entry.getValue();
            }
        }
        return null;
    }
	
	/**
	 * Builds a Marker only the first time an internal id is seen, sizing it from the native width
	 * and height, so repeated found events reuse the same object. The last-marker fields must be
	 * set before UpdateModelViewMatrix, which reads them to fetch the pose.
	 */
	public static void LocalMarkerFound(int marker_internal_id, String marker_database_Id) {
		if (!activeMarkers.containsKey(marker_internal_id)) {
			activeMarkers.put(marker_internal_id, new Marker(marker_database_Id, marker_internal_id,null, null, GetMarkerWidthInternalID(marker_internal_id), GetMarkerHeightInternalID(marker_internal_id)));
		}
        activeMarkers.get(marker_internal_id).setTracking(true);
        _recognitionManager.localMarkerFound(marker_database_Id);
		lastMarker = marker_database_Id;
		lastMarker_internalid = marker_internal_id;
		UpdateModelViewMatrix();
	}

    public static native void SetMarkerNotFoundCallback();

    /**
     * Forwards directly to the manager, which must already be set.
     */
    public static void LocalMarkerNotFound() {
        _recognitionManager.localMarkerNotFound();
    }

    public static native void SetDownloadMarkerCallback();

    /**
     * Unlike the other callbacks, this one quietly does nothing when no manager is set.
     */
    public static void DownloadMarker(String marker_database_id) {
        if (_recognitionManager != null)
            _recognitionManager.getMarkerFromCloud(marker_database_id);
    }
	
	
	public static native void SetMarkerEngineToUpdateCallback();
	
	/**
	 * Forwards only the database id; the internal id is not passed on.
	 */
	public static void MarkerEngineToUpdate(int marker_internal_id, String marker_database_Id) {
        _recognitionManager.markerEngineToUpdate(marker_database_Id);
    }
	
	public static native void SetMarkerARLogoFoundCallback();
	
	/**
	 * Stores the pattern code only when the internal id is not -1. If no active marker matches the
	 * database id, the NullPointerException is swallowed, so the manager still gets the logo
	 * event.
	 */
	public static void ARLogoFound(int marker_internal_id, String marker_database_Id, int marker_pattern_code, byte[] marker_deep_code) {
        if (marker_internal_id != -1) {
            try {
                Objects.requireNonNull(GetMarkerByDatabaseId(marker_database_Id)).setPatternCode(marker_pattern_code);
            }catch (NullPointerException e) {
            }
        }
        _recognitionManager.ARLogoFound(marker_database_Id, marker_pattern_code, marker_deep_code);
    }

    public static native void SetInterestPointFoundCallback();

    public static native void SetInterestPointLostCallback();

    public static native boolean EffectEnabled();

    public static native void StartEffect();

    public static native void StopEffect();

    /**
     * Allocates a fresh 4x4 identity; indices 0, 5, 10 and 15 are the diagonal of a 16-float
     * matrix.
     */
    protected static float[] eye4x4() {
        float [] m = new float[16];
        m[0] = 1;
        m[5] = 1;
        m[10] = 1;
        m[15] = 1;
        return m;
    }

    /**
     * Resets the matrix to identity first. While the last marker is not tracked, the modelview is
     * identity instead of a stale pose; otherwise the native pose overwrites it.
     */
    public static void UpdateModelViewMatrix() {
        synchronized (_marker_mutex) {
            eye4x4(lastMarkerModelview);
            if (lastMarker != null && IsTrackingMarkerInternalID(lastMarker_internalid))
                GetMarkerPoseInternalID(lastMarker_internalid, lastMarkerModelview);
        }
    }
	
	/**
	 * In-place overload that writes all 16 entries, because the reused array may still hold a
	 * previous pose.
	 */
	private static void eye4x4(float[] mat) {
        mat[0]=1;
        mat[1]=0;
        mat[2]=0;
        mat[3]=0;

        mat[4]=0;
        mat[5]=1;
        mat[6]=0;
        mat[7] = 0;

        mat[8]=0;
        mat[9]=0;
        mat[10]=1;
        mat[11]=0;

        mat[12]=0;
        mat[13]=0;
        mat[14]=0;
        mat[15]=1;
    }

    /**
     * Asks the native side on each call. A null lastMarker short-circuits, so the initial internal
     * id of 0 is never queried.
     */
    public static boolean IsTracking() {
        return lastMarker != null && IsTrackingMarkerInternalID(lastMarker_internalid);
    }
	
	
	public static Marker CurrentMarker() {
		return GetMarkerByDatabaseId(lastMarker);
    }
	
	/**
	 * Returns the live shared array, not a copy; InitProjectionMatrix rewrites it in place.
	 */
	public static float[] ProjectionMatrix() {
        return _projectionMatrix;
    }

    /**
     * Returns the live array that UpdateModelViewMatrix overwrites under _marker_mutex.
     */
    public static float[] ModelViewMatrix() {
        return lastMarkerModelview;
    }

    /**
     * Null means calibration results are dropped by the two forwarding methods below.
     */
    public static ICameraCalibratorCallback _cameraCalibratorCallback = null;

    /**
     * Register a callback for the camera calibration
     *
     * @param cameraCalibratorCallback an {@link ICameraCalibratorCallback}-implementing object to receive the callback
     */
    public static void SetCameraCalibratorCallback(ICameraCalibratorCallback cameraCalibratorCallback) {
        _cameraCalibratorCallback = cameraCalibratorCallback;
    }

    /**
     * Copies the field to a local first, so a concurrent change to null between the check and the
     * call cannot cause a NullPointerException.
     */
    public static void CameraCalibratorFailed(int reason)
    {
        ICameraCalibratorCallback callback = _cameraCalibratorCallback;
        if(callback != null){
            callback.CameraCalibratorFailed(reason);
        }
    }

    /**
     * Same local-copy pattern as CameraCalibratorFailed; all eleven values are forwarded
     * unchanged.
     */
    public static void CameraCalibratorSuccess(double fx, double fy, double cx, double cy, double avgReprojError, double x1, double y1, double z1, double x2, double y2, double z2)
    {
        ICameraCalibratorCallback callback = _cameraCalibratorCallback;
        if(callback != null){
            callback.CameraCalibratorSuccess(fx, fy, cx, cy, avgReprojError, x1, y1, z1, x2, y2, z2);
        }
    }

    public static native void StartRecognition();

    public static native void StopRecognition();

    public static native int Process();

    // Camera calibration native methods
    /*******************************************************************
     * CameraCalibratorReset
     * Initialize calibration and reset all values
     *******************************************************************/
    public static native void CameraCalibratorReset();

    /*******************************************************************
     *  CameraCalibratorAddImage
     *  Adds an image for the calibrator to use
     *
     *******************************************************************/
    public static native void CameraCalibratorAddImage();

    /*******************************************************************
     * CameraCalibratorCalibrate
     * Starts calibration with the current values
     *******************************************************************/
    public static native void CameraCalibratorCalibrate(int patternSize);

    public static native void SetOnDeepDetectionCallback();

    /**
     * Forwards the detection id to the manager with no null check.
     */
    public static void OnDeepDetection(int deep_detection_internal_id) {
        _recognitionManager.OnDeepDetection(deep_detection_internal_id);
    }

    public static native void SetOnDeepDetectionLostCallback();

    /**
     * Mirrors OnDeepDetection for the lost event and also needs the manager set.
     */
    public static void OnDeepDetectionLost(int deep_detection_internal_id) {
        _recognitionManager.OnDeepDetectionLost(deep_detection_internal_id);
    }

    public static native boolean IsDeepDetectionActive(int deep_detection_internal_id);

    public static native void PrepareImageForDeep(ByteBuffer src, int srcWidth, int srcHeight, int srcStride, int orientation, boolean mirrored, boolean center_crop, float webcam_aspect_deepcam, ByteBuffer dst, int outWidth, int outHeight, boolean dbg_flipH, boolean dbg_flipV, float dbg_rgbScale, float dbg_orientationAdd);

    public static native String GetDeepClassificationClass(int deep_detection_internal_id);

    public static native float GetDeepClassificationScore(int deep_detection_internal_id);

    /**
     * Fills the caller's boundingboxes array for the given detection and returns an int from the
     * engine.
     */
    public static native int GetDeepDetectionPositionalData(int deep_detection_internal_id,float[] boundingboxes);

    public static native float GetDeepDetectionScore(int deep_detection_internal_id);

    // DECRYPTION
    public static native void DecryptCalibParams(byte[] encrypted, float[] decrypted);
}
