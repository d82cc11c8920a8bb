/*
 * The hub of the geo part, driven by GeoFragment. init builds, inside the fragment's view, the
 * map (GoogleMapManager's MapView), the camera overlay (AugmentedView) and its ArrowView, and
 * hands them the geo elements. While resumed it listens to the location providers and hands each
 * fix to the map, the camera overlay and the listener; it listens to the accelerometer, the
 * magnetometer and the gyroscope, feeds them to the engine (GeoNativeWrapper) and keeps the
 * user's orientation that AugmentedMarker projects through. Selections on the map and on the
 * camera are kept in step, and the listener is told of clicks and of the map becoming ready.
 * With both views enabled, the camera overlay shows while the user looks ahead and the map while
 * the engine reports the user looking down.
 */
package com.bradavan.ar.geo;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GeoLocationManager implements IArMapListener, LocationListener, SensorEventListener {

    private static final String TAG = "BradavanGeo";

    /**
     * Size in dp of the default marker icons, on the camera and on the map.
     */
    private static final int DEFAULT_MARKER_SIZE_DP = 40;

    /**
     * The engine's id of the user's point of view.
     */
    private static final String USER_VIEWPOINT_ID = "user";

    /**
     * True while the camera overlay is shown and resumed; AugmentedView updates and paints its
     * markers only then.
     */
    public static boolean _GeoLocAugmentationActive = false;

    /**
     * The user's orientation: the 3x3 rotation matrix (row major) from the screen's coordinates
     * to the world's (east, north, up). Shared with AugmentedMarker, which projects through it.
     */
    private static final float[] _userOrientation = new float[9];
    private static boolean _userOrientationKnown = false;

    private IArGeoListener _geoListener = null;
    private Activity _activity = null;
    private ViewGroup _container = null;

    private MarkerViewAdapter _augmentedMarkerViewAdapter = null;
    private MarkerViewAdapter _mapMarkerViewAdapter = null;

    private AugmentedView _augmentedView = null;
    private ArrowView _arrowView = null;
    private GoogleMapManager _googleMapManager = null;
    private MapView _mapView = null;
    /**
     * False until the current map manager got its first set of elements through setGeoElements;
     * later sets go through updateUI.
     */
    private boolean _mapGeoElementsSet = false;
    private View _cameraView = null;

    /**
     * The list given to setGeoElements, kept by reference so refreshGeoElements sees the caller's
     * changes.
     */
    private List<GeoElement> _geoElements = null;

    private LocationManager _locationManager = null;
    private SensorManager _sensorManager = null;
    private long _minTime = 0L;
    private float _minDistance = 0;
    private Location _lastLocation = null;

    private final float[] _gravity = new float[3];
    private final float[] _geomagnetic = new float[3];
    private boolean _gravityKnown = false;
    private boolean _geomagneticKnown = false;
    private final float[] _rotationMatrix = new float[9];
    private final float[] _remappedMatrix = new float[9];

    private boolean _geoAREnabled = true;
    private boolean _geoMapEnabled = true;
    private boolean _lookingDown = false;
    private boolean _autoZoomOnUser = false;
    private boolean _resumed = false;

    public GeoLocationManager() {
    }

    /**
     * The user's orientation (see _userOrientation), or null while no sensor has given one.
     */
    static float[] getUserOrientation() {
        return _userOrientationKnown ? _userOrientation : null;
    }

    public void setGeoListener(IArGeoListener geoListener) {
        _geoListener = geoListener;
    }

    public void setGeoElements(List<GeoElement> geoElements) {
        _geoElements = geoElements;
        applyGeoElements();
    }

    /**
     * The adapters are used by the next init; when the views already exist with other adapters,
     * they are built again with these.
     */
    public void setMarkerViewAdapters(MarkerViewAdapter augmentedMarkerViewAdapter, MarkerViewAdapter mapMarkerViewAdapter) {
        boolean changed = augmentedMarkerViewAdapter != _augmentedMarkerViewAdapter || mapMarkerViewAdapter != _mapMarkerViewAdapter;
        _augmentedMarkerViewAdapter = augmentedMarkerViewAdapter;
        _mapMarkerViewAdapter = mapMarkerViewAdapter;
        if (changed && _container != null && _activity != null
                && augmentedMarkerViewAdapter != null && mapMarkerViewAdapter != null) {
            buildViews(_container);
        }
    }

    public void setLocationUpdateParameters(long minTime, float minDistance) {
        _minTime = minTime;
        _minDistance = minDistance;
        if (_googleMapManager != null) {
            _googleMapManager.setLocationUpdatesParameters(minTime, minDistance);
        }
        // Registered again so the providers use the new values.
        if (_resumed) {
            stopLocationUpdates();
            startLocationUpdates();
        }
    }

    /**
     * The view showing the camera picture; it is shown only while the camera overlay is.
     */
    public void SetCameraTextureView(View cameraView) {
        _cameraView = cameraView;
        updateViews();
    }

    /**
     * Builds the views with the given adapters, unless they were already built in container with
     * the same adapters.
     */
    public void init(Activity activity, MarkerViewAdapter augmentedMarkerViewAdapter, MarkerViewAdapter mapMarkerViewAdapter, ViewGroup container) {
        _activity = activity;
        boolean built = _augmentedView != null && _container == container
                && augmentedMarkerViewAdapter == _augmentedMarkerViewAdapter && mapMarkerViewAdapter == _mapMarkerViewAdapter;
        _augmentedMarkerViewAdapter = augmentedMarkerViewAdapter;
        _mapMarkerViewAdapter = mapMarkerViewAdapter;
        if (!built) {
            buildViews(container);
        }
    }

    /**
     * Builds the views with default marker adapters (red markers, blue when selected), unless they
     * were already built in container.
     */
    public void init(Activity activity, ViewGroup container) {
        _activity = activity;
        if (_augmentedView != null && _container == container)
            return;
        _augmentedMarkerViewAdapter = new MarkerViewAdapter(activity, DEFAULT_MARKER_SIZE_DP, DEFAULT_MARKER_SIZE_DP);
        _mapMarkerViewAdapter = new MarkerViewAdapter(activity, DEFAULT_MARKER_SIZE_DP, DEFAULT_MARKER_SIZE_DP);
        buildViews(container);
    }

    /**
     * Adds to container, bottom to top, the map, the camera overlay and the arrows, replacing the
     * views built before, and gives them the elements and the last position.
     */
    private void buildViews(ViewGroup container) {
        destroyViews();
        _container = container;

        _googleMapManager = new GoogleMapManager(_activity, _mapMarkerViewAdapter, this);
        _googleMapManager.setLocationUpdatesParameters(_minTime, _minDistance);
        _googleMapManager.setAutomaticZoomOnUser(_autoZoomOnUser);
        _mapGeoElementsSet = false;
        _mapView = _googleMapManager.createMap();
        container.addView(_mapView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        _arrowView = new ArrowView(_activity);
        _augmentedView = new AugmentedView(_activity, _augmentedMarkerViewAdapter, _arrowView, this);
        container.addView(_augmentedView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        container.addView(_arrowView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        if (_lastLocation != null) {
            _augmentedView.onLocationChanged(_lastLocation);
            _googleMapManager.onLocationChanged(_lastLocation);
        }
        applyGeoElements();
        if (_resumed) {
            _googleMapManager.onResume();
        }
        updateViews();
    }

    /**
     * Destroys the views built by buildViews and takes them out of their container.
     */
    private void destroyViews() {
        if (_augmentedView != null) {
            _augmentedView.onDestroy();
            if (_container != null) {
                _container.removeView(_augmentedView);
                _container.removeView(_arrowView);
            }
            _augmentedView = null;
            _arrowView = null;
        }
        if (_googleMapManager != null) {
            if (_resumed) {
                _googleMapManager.onPause();
            }
            _googleMapManager.onDestroy();
            if (_container != null && _mapView != null) {
                _container.removeView(_mapView);
            }
            _googleMapManager = null;
            _mapView = null;
        }
    }

    /**
     * Hands the elements to the camera overlay (all of them; it hides those not shown in
     * augmented reality) and to the map (only those shown on the map). Each gets its own set, as
     * both keep and finally clear the set they are given.
     */
    private void applyGeoElements() {
        if (_geoElements == null)
            return;
        if (_augmentedView != null) {
            _augmentedView.updateUI(new HashSet<>(_geoElements));
            _augmentedView.invalidate();
        }
        if (_googleMapManager != null) {
            Set<GeoElement> mapElements = new HashSet<>();
            for (GeoElement geoElement : _geoElements) {
                if (geoElement.getVisibilityParam() == GeoElementVisibility.ON_ALL
                        || geoElement.getVisibilityParam() == GeoElementVisibility.ON_MAP) {
                    mapElements.add(geoElement);
                }
            }
            if (!_mapGeoElementsSet) {
                _googleMapManager.setGeoElements(mapElements);
                _mapGeoElementsSet = true;
            } else {
                _googleMapManager.updateUI(mapElements);
                _googleMapManager.resetSelected();
            }
        }
    }

    /**
     * Takes again the elements of the list given to setGeoElements, which the caller may have
     * changed: new ones get markers, removed ones lose them, and every icon is rebuilt.
     */
    public void refreshGeoElements() {
        applyGeoElements();
    }

    public void deselectMarkers() {
        if (_augmentedView != null) {
            _augmentedView.deselectMarker();
            _augmentedView.invalidate();
        }
        if (_googleMapManager != null) {
            _googleMapManager.deselectMarker();
        }
    }

    public void onResume() {
        _resumed = true;
        startLocationUpdates();
        startSensors();
        if (_googleMapManager != null) {
            _googleMapManager.onResume();
        }
        // Above whatever was added to the container meanwhile (e.g. the camera view).
        if (_googleMapManager != null) {
            _googleMapManager.bringToFront();
        }
        if (_augmentedView != null) {
            _augmentedView.bringToFront();
            _arrowView.bringToFront();
        }
        updateViews();
    }

    public void onPause() {
        _resumed = false;
        stopLocationUpdates();
        stopSensors();
        if (_googleMapManager != null) {
            _googleMapManager.onPause();
        }
        updateViews();
    }

    public void onDestroy() {
        if (_resumed) {
            onPause();
        }
        destroyViews();
        _container = null;
        _cameraView = null;
        _activity = null;
        _geoListener = null;
        _GeoLocAugmentationActive = false;
    }

    public void EnableGeoAR() {
        _geoAREnabled = true;
        updateViews();
    }

    public void DisableGeoAR() {
        _geoAREnabled = false;
        updateViews();
    }

    public boolean IsGeoAREnabled() {
        return _geoAREnabled;
    }

    public void EnableGeoMap() {
        _geoMapEnabled = true;
        updateViews();
    }

    public void DisableGeoMap() {
        _geoMapEnabled = false;
        updateViews();
    }

    public boolean IsGeoMapEnabled() {
        return _geoMapEnabled;
    }

    public void setAutoZoomOnUser(boolean autoZoomOnUser) {
        _autoZoomOnUser = autoZoomOnUser;
        if (_googleMapManager != null) {
            _googleMapManager.setAutomaticZoomOnUser(autoZoomOnUser);
        }
    }

    public boolean isAutoZoomOnUser() {
        return _autoZoomOnUser;
    }

    /**
     * Shows the camera overlay (with the camera view and the arrows) when it is enabled, unless
     * the map is enabled too and the user looks down; shows the map when it is enabled and the
     * overlay is not shown.
     */
    private void updateViews() {
        boolean arShown = _geoAREnabled && !(_geoMapEnabled && _lookingDown);
        boolean mapShown = _geoMapEnabled && !arShown;
        _GeoLocAugmentationActive = _resumed && arShown && _augmentedView != null;
        if (_augmentedView != null) {
            _augmentedView.setVisibility(arShown ? View.VISIBLE : View.GONE);
            if (arShown) {
                _augmentedView.showArrowView();
            } else {
                _augmentedView.hideArrowView();
            }
            _augmentedView.invalidate();
        }
        if (_googleMapManager != null && _mapView != null) {
            _googleMapManager.setVisibility(mapShown ? View.VISIBLE : View.GONE);
        }
        if (_cameraView != null) {
            _cameraView.setVisibility(arShown ? View.VISIBLE : View.INVISIBLE);
        }
    }

    // location

    /**
     * Registers with the GPS and network providers that exist, then delivers the most recent
     * last known fix, if any.
     */
    private void startLocationUpdates() {
        if (_activity == null)
            return;
        _locationManager = (LocationManager) _activity.getSystemService(Context.LOCATION_SERVICE);
        if (_locationManager == null)
            return;
        Location lastKnown = null;
        List<String> providers = _locationManager.getAllProviders();
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (!providers.contains(provider))
                continue;
            try {
                _locationManager.requestLocationUpdates(provider, _minTime, _minDistance, this);
                Location location = _locationManager.getLastKnownLocation(provider);
                if (location != null && (lastKnown == null || location.getTime() > lastKnown.getTime())) {
                    lastKnown = location;
                }
            } catch (SecurityException e) {
                Log.e(TAG, "Privacy ERROR! Location access permission not granted!");
            }
        }
        if (lastKnown != null && _lastLocation == null) {
            onLocationChanged(lastKnown);
        }
    }

    private void stopLocationUpdates() {
        if (_locationManager != null) {
            _locationManager.removeUpdates(this);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        if (location == null)
            return;
        _lastLocation = location;
        if (_googleMapManager != null) {
            _googleMapManager.onLocationChanged(location);
        }
        if (_augmentedView != null) {
            _augmentedView.onLocationChanged(location);
            _augmentedView.invalidate();
        }
        if (_geoListener != null) {
            _geoListener.onGeolocationChanged(location);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {
        if (_googleMapManager != null) {
            _googleMapManager.onProviderEnabled(provider);
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        if (_googleMapManager != null) {
            _googleMapManager.onProviderDisabled(provider);
        }
    }

    // sensors

    /**
     * Registers with the accelerometer, the magnetometer and the gyroscope, and reports to the
     * listener those the device lacks.
     */
    private void startSensors() {
        if (_activity == null)
            return;
        _sensorManager = (SensorManager) _activity.getSystemService(Context.SENSOR_SERVICE);
        List<String> missing = new ArrayList<>();
        int[] types = {Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_GYROSCOPE};
        String[] names = {Sensor.STRING_TYPE_ACCELEROMETER, Sensor.STRING_TYPE_MAGNETIC_FIELD, Sensor.STRING_TYPE_GYROSCOPE};
        for (int i = 0; i < types.length; i++) {
            Sensor sensor = _sensorManager != null ? _sensorManager.getDefaultSensor(types[i]) : null;
            if (sensor == null) {
                missing.add(names[i]);
            } else {
                _sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
            }
        }
        if (!missing.isEmpty() && _geoListener != null) {
            _geoListener.sensorsMissing(missing);
        }
    }

    private void stopSensors() {
        if (_sensorManager != null) {
            _sensorManager.unregisterListener(this);
        }
        _gravityKnown = false;
        _geomagneticKnown = false;
        _userOrientationKnown = false;
    }

    /**
     * Feeds the engine with the reading, has it compute the orientation, and once both gravity and
     * the magnetic field are known gives it (and AugmentedMarker) the user's orientation in the
     * screen's coordinates. Then the map or the overlay is shown as the user looks down or not,
     * and the overlay is redrawn.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        switch (event.sensor.getType()) {
            case Sensor.TYPE_ACCELEROMETER:
                System.arraycopy(event.values, 0, _gravity, 0, 3);
                _gravityKnown = true;
                GeoNativeWrapper.SetAcceleromenter(event.values[0], event.values[1], event.values[2]);
                break;
            case Sensor.TYPE_MAGNETIC_FIELD:
                System.arraycopy(event.values, 0, _geomagnetic, 0, 3);
                _geomagneticKnown = true;
                GeoNativeWrapper.SetMagnetic(event.values[0], event.values[1], event.values[2]);
                break;
            case Sensor.TYPE_GYROSCOPE:
                GeoNativeWrapper.SetGyro(event.values[0], event.values[1], event.values[2]);
                break;
            default:
                return;
        }
        GeoNativeWrapper.ComputeOrientation(event.timestamp);
        if (_gravityKnown && _geomagneticKnown
                && SensorManager.getRotationMatrix(_rotationMatrix, null, _gravity, _geomagnetic)) {
            remapToScreen(_rotationMatrix, _remappedMatrix);
            System.arraycopy(_remappedMatrix, 0, _userOrientation, 0, 9);
            _userOrientationKnown = true;
            GeoNativeWrapper.UpdateUserOrientation(USER_VIEWPOINT_ID, _userOrientation);
        }
        boolean lookingDown = GeoNativeWrapper.IsLookingDown();
        if (lookingDown != _lookingDown) {
            _lookingDown = lookingDown;
            updateViews();
        } else if (_augmentedView != null) {
            _augmentedView.invalidate();
        }
    }

    /**
     * Turns the device's rotation matrix into the screen's, after the display's rotation.
     */
    private void remapToScreen(float[] in, float[] out) {
        int rotation = Surface.ROTATION_0;
        if (_activity != null) {
            rotation = _activity.getWindowManager().getDefaultDisplay().getRotation();
        }
        switch (rotation) {
            case Surface.ROTATION_90:
                SensorManager.remapCoordinateSystem(in, SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X, out);
                break;
            case Surface.ROTATION_180:
                SensorManager.remapCoordinateSystem(in, SensorManager.AXIS_MINUS_X, SensorManager.AXIS_MINUS_Y, out);
                break;
            case Surface.ROTATION_270:
                SensorManager.remapCoordinateSystem(in, SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_X, out);
                break;
            default:
                System.arraycopy(in, 0, out, 0, 9);
                break;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        if (sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD && _geoListener != null) {
            _geoListener.onCompassAccuracyChanged(accuracy);
        }
    }

    // selection, kept in step between the camera overlay and the map

    /**
     * A marker was clicked on one view: the same element is selected on the other, and the
     * listener is told.
     */
    @Override
    public void onAugmentedOrMapClickListener(GeoElement geoElement, Class<?> source) {
        if (AugmentedView.class.isAssignableFrom(source)) {
            if (_googleMapManager != null) {
                _googleMapManager.selectMarker(geoElement);
            }
        } else if (_augmentedView != null) {
            _augmentedView.selectMarker(geoElement);
            _augmentedView.invalidate();
        }
        if (_geoListener != null) {
            _geoListener.onGeoElementClicked(geoElement);
        }
    }

    /**
     * A click on one view hit no marker: the other view's selection is cleared too, and the
     * listener is told.
     */
    @Override
    public void onAugmentedOrMapMarkerDeselected(Class<?> source) {
        if (AugmentedView.class.isAssignableFrom(source)) {
            if (_googleMapManager != null) {
                _googleMapManager.deselectMarker();
            }
        } else if (_augmentedView != null) {
            _augmentedView.deselectMarker();
            _augmentedView.invalidate();
        }
        if (_geoListener != null) {
            _geoListener.onMapOrCameraClicked();
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        updateViews();
        if (_geoListener != null) {
            _geoListener.onMapReady(googleMap);
        }
    }
}
