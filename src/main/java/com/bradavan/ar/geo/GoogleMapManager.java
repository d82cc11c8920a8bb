package com.bradavan.ar.geo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.bradavan.geo.R;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Timer;

/**
 * This manager class sets up Google Maps.
 *
 */
class GoogleMapManager implements OnMapReadyCallback {

    private Set<GeoElement> _geoElements;
    private GoogleMap _googleMap;
    private int _height;
    private int _width;

    private Context _context;

    private MarkerViewAdapter _markerViewAdapter;
    private Marker _lastPressedMarker;
    private String _lastPressedMarkerGeoId;

    /**
     * The most recently created marker.
     */
    private Marker _customMarker;

    /**
     * This is where we store our markers and it contains all the markers that has been drawn by now.
     */
    private Set<Marker> _customMarkerList;

    /**
     * Maps each marker id to the id of the GeoElement it represents.
     */
    private HashMap<String,String> _geoElementIdByMarkerId;

    private boolean _createdMap = false;
    private String TAG = "GoogleMapManager";

    /**
     * This is where the marker's LatLng is stored which will be used to set the markers position.
     */
    private LatLng _markerLatLng;

    /**
     * These two fields represent the latitude and longitude of the user location.
     */
    private Double _userLatitude = -1.0, _userLongitude = -1.0;
    /**
     * Kept so onMapReady can replay a position that arrived before the map existed.
     */
    private Location _userLocation = null;

    /**
     * This is a ProgessDialog to explain that we are waiting for the location updates.
     */
    private ProgressDialog _progress;

    /**
     * The location manager used to check the location providers.
     */
    private LocationManager _lm;

    /**
     * This is a boolean variable which dictates whether the first time has passed.
     * We use it to create the _geoElementIdByMarkerId hashmap once.
     */
    private Boolean _isFirstTime = true;

    private SupportMapFragment _supportMapFragment;

    private MapFragment _mapFragment = null;

    private Timer _timer;

    /**
     * A boolean field which represents whether a marker has been clicked or not.
     */
    private boolean _thereIsAMarkerClicked = false;

    /**
     * The minimum time in milliseconds for the time between the current location update and the previous one.
     */
    private long _minTime = 0L;

    /**
     * The minimum distance in meters for the distance between the current location update and the previous one.
     */
    private float _minDistance = 0;

    /**
     * A variable that represents whether we have zoomed to the user or not. It is used in the onLocationChanged method.
     */
    private boolean _zoomed = false;

    public static final int REQUEST_CODE_LOCATION = 2;

    private Boolean _gps_enabled,_network_enabled;

    /**
     * This field is used to enable or disable automatic visualization of the map at user location.
     */
    private boolean _autoZoomOnUser = false;

    private boolean _isReady = false;

    private MapView _mapView;

    private IArMapListener _arMapListener;
    public boolean isReady() {
        return _isReady;
    }

    private Context getContext() {
        return _context;
    }

    /**
     * The adapter returns one shared view and re-icons it on each call, so the bitmap is rendered
     * straight away, before the next call changes that view.
     */
    public Bitmap getBitmapFromCache(GeoElement geoElement, boolean selected) {
        View v = selected ? _markerViewAdapter.getSelectedView(geoElement) : _markerViewAdapter.getView(geoElement);
        return createBitmapFromView(_context,v);
    }

    /**
     * Only the first call creates the view and requests the map; later calls return the same
     * MapView without a new getMapAsync.
     */
    public MapView createMap() {

        if(_mapView!=null)
            return _mapView;

        MapView mapView = new MapView(_context , this.getGoogleMapOptions());
        // getMapAsync answers only once the view has had its onCreate.
        mapView.onCreate(null);
        mapView.getMapAsync(this);
        _mapView = mapView;
        return mapView;
    }

    /**
     * Must run before getMapFragmentAsync, which uses the stored fragment.
     */
    MapFragment createMapFragment() {
        _mapFragment = MapFragment.newInstance(this.getGoogleMapOptions());
        return _mapFragment;
    }

    MapFragment getMapFragmentAsync() {
        // Not ready again until onMapReady fires for this request.
        _isReady = false;
        _mapFragment.getMapAsync(this);
        return _mapFragment;
    }

    /**
     * Must run before getSupportMapFragmentAsync, which uses the stored fragment.
     */
    public SupportMapFragment createSupportMapFragment(){
        _supportMapFragment = SupportMapFragment.newInstance (this.getGoogleMapOptions());
        return _supportMapFragment;
    }

    public SupportMapFragment getSupportMapFragmentAsync(){
        _supportMapFragment.getMapAsync(this);
        return _supportMapFragment;
    }

    private GoogleMapOptions getGoogleMapOptions() {
        GoogleMapOptions options = new GoogleMapOptions();
        options.mapType(GoogleMap.MAP_TYPE_NORMAL).compassEnabled(false)
                .rotateGesturesEnabled(true).tiltGesturesEnabled(true).zoomControlsEnabled(false).useViewLifecycleInFragment(true);
        return options;
    }

    public GoogleMap getGoogleMap() {
        return _googleMap;
    }

    public void setLocationUpdatesParameters(long minTime, float minDistance){
        _minTime = minTime;
        _minDistance = minDistance;
    }

    /**
     * Finds the marker through a reverse lookup of marker id to element id. If the element has no
     * marker, nothing changes, including the clicked flag.
     */
    void selectMarker(GeoElement geoElement) {

        for(Marker m : _customMarkerList) {
            // The lookup returns null for an element without a marker, and null never equals a
            // marker id.
            if (m.getId().equals(getKeyFromValue(_geoElementIdByMarkerId, geoElement.getId()))) {
                // Pressing the marker that is already selected leaves both icons as they are.
                if (_lastPressedMarker != m) {
                    if (_lastPressedMarker != null) {
                        Bitmap bm = getBitmapFromCache(getGeoElementFromHashMap(_lastPressedMarker), false);
                        _lastPressedMarker.setIcon(BitmapDescriptorFactory.fromBitmap(bm));
                    }
                    _lastPressedMarker = m;
                    Bitmap bm = getBitmapFromCache(getGeoElementFromHashMap(_lastPressedMarker), true);
                    _lastPressedMarker.setIcon(BitmapDescriptorFactory.fromBitmap(bm));
                    _lastPressedMarkerGeoId = geoElement.getId();
                }

                _thereIsAMarkerClicked = true;
                break;
            }
        }

    }

    /**
     * Re-applies the selected icon to whichever marker now maps to the last selected element id,
     * so the stored marker object is refreshed. The loop does not break, so if several markers
     * share that id, the last one wins.
     */
    public void resetSelected() {
        if (_lastPressedMarkerGeoId != null) {
            for(Marker m : _customMarkerList) {
                if (_lastPressedMarkerGeoId != null && _lastPressedMarkerGeoId.equals(_geoElementIdByMarkerId.get(m.getId()))) {
                    _lastPressedMarker = m;
                    Bitmap bm = getBitmapFromCache(getGeoElementFromHashMap(_lastPressedMarker), true);
                    _lastPressedMarker.setIcon(BitmapDescriptorFactory.fromBitmap(bm));
                    _thereIsAMarkerClicked = true;
                }
            }
        }
    }

    /**
     * The clicked flag is cleared even when nothing was selected.
     */
    void deselectMarker() {
        if (_lastPressedMarker != null) {
            Bitmap bm = getBitmapFromCache(getGeoElementFromHashMap(_lastPressedMarker), false);
            _lastPressedMarker.setIcon(BitmapDescriptorFactory.fromBitmap(bm));
            _lastPressedMarker = null;
            _lastPressedMarkerGeoId = "";
        }
        _thereIsAMarkerClicked = false;
    }

    /**
     * This method creates all the markers that has to be created.
     */
    private void createMarkers(Set<GeoElement> geoElements){
        // A null set is ignored.
        if(geoElements == null)
            return;
        for (GeoElement geoElement : geoElements) {
            Bitmap markerBitmap = getBitmapFromCache(geoElement, false);
            _markerLatLng = new LatLng(geoElement.getGeoLocation().getLatitude(), geoElement.getGeoLocation().getLongitude());
            // Markers are added only once the map exists. Elements passed in earlier get their
            // markers in onMapReady, from _geoElements.
            if(_googleMap!=null) {
                _customMarker = _googleMap.addMarker(new MarkerOptions().position(_markerLatLng).title(geoElement.getName()));
                _customMarkerList.add(_customMarker);
                // Records marker id to element id; selection, removal and click handling all
                // depend on this entry.
                _geoElementIdByMarkerId.put(_customMarker.getId(), geoElement.getId());
                _customMarker.setIcon(BitmapDescriptorFactory.fromBitmap(markerBitmap));
            }
        }
    }

    /**
     * This method removes all the markers that had to be removed.
     */
    private void removeMarkers(Set<GeoElement> geoElements){
        if(geoElements == null)
            return;
        for (GeoElement geoElement : geoElements) {
            // The key is null for an element that never got a marker; removing null does nothing
            // and no marker matches.
            String key = (String)getKeyFromValue(_geoElementIdByMarkerId, geoElement.getId());
            _geoElementIdByMarkerId.remove(key);
            for (Marker m : _customMarkerList) {
                if (m.getId().equals(key)) {
                    // A removed marker can't be used again; the selected element's id stays, so
                    // resetSelected can select it again if it comes back.
                    if (m.equals(_lastPressedMarker))
                        _lastPressedMarker = null;
                    m.remove();
                    // The break right after removing from the set means iteration never continues
                    // over the modified set, which avoids ConcurrentModificationException.
                    _customMarkerList.remove(m);
                    break;
                }
            }
        }
    }

    GoogleMapManager(Context context, MarkerViewAdapter adapter, IArMapListener listener) {
        _context = context;
        _arMapListener = listener;
        _markerViewAdapter = adapter;
        _customMarkerList = new HashSet<>();
        _geoElementIdByMarkerId = new HashMap <>();
        // Screen size is read once, at construction.
        getDisplayDimensions();
        _isReady = false;
    }

    /**
     * Here are all the generic map settings and the rest of the work.
     */
    @Override
    public void onMapReady(final GoogleMap googleMap) {
        _googleMap = googleMap;
        googleMap.setOnMapClickListener(
                new GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng point) {
                        deselectMarker();
                        // Inside the anonymous listener, getClass() is the listener's own class,
                        // not GoogleMapManager.
                        _arMapListener.onAugmentedOrMapMarkerDeselected(getClass());
                    }
                }
        );

        // non-modal progress dialog at the bottom while waiting for the position
        _progress = new ProgressDialog(_context);
        Window window = _progress.getWindow();
        // Not touch-modal and without dimming, so touches outside the bottom dialog still reach
        // the map.
        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setGravity(Gravity.BOTTOM);
        _progress.setIndeterminate(true);
        _progress.setMessage(_context.getResources().getString(R.string.searching_for_position));
        _progress.show();
        _progress.onStart();

        _lm = (LocationManager)getContext().getSystemService(Context.LOCATION_SERVICE);
        // Provider state is read only once, when the map becomes ready.
        _gps_enabled = _lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        _network_enabled = _lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        // checking the permission granted or not to location based feature
        try{

            // Throws SecurityException without location permission. The progress dialog is then
            // dismissed because no position will arrive, and a dialog leading to location settings
            // is shown.
            _googleMap.setMyLocationEnabled(true);

        }
        catch(SecurityException e){
            _progress.dismiss();
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(_context.getResources().getString(R.string.location_disabled));
            builder.setMessage(_context.getResources().getString(R.string.activate_location));
            builder.setPositiveButton(_context.getResources().getString(R.string.settings), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    getContext().startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    dialog.dismiss();
                }
            });

            AlertDialog alert = builder.create();
            alert.show();
        }

        // Checked independently of the permission result, so both dialogs can appear.
        if (!_gps_enabled && !_network_enabled) {
            //neither re available
            _progress.dismiss();
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(_context.getResources().getString(R.string.provider_disabled));
            builder.setMessage(_context.getResources().getString(R.string.activate_provider));
            builder.setPositiveButton(_context.getResources().getString(R.string.settings), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    getContext().startActivity(new Intent(Settings.ACTION_SETTINGS));
                    dialog.dismiss();
                }
            });

            AlertDialog alert = builder.create();
            alert.show();

        }

        _googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

            @Override
            public boolean onMarkerClick(Marker marker) {
                // Returning true below consumes the click, so the map's default marker behaviour
                // does not run.
                if (_lastPressedMarker != marker) {
                    if (_lastPressedMarker != null) {
                        Bitmap bm = getBitmapFromCache(getGeoElementFromHashMap(_lastPressedMarker), false);
                        _lastPressedMarker.setIcon(BitmapDescriptorFactory.fromBitmap(bm));
                    }
                    _lastPressedMarker = marker;
                    _lastPressedMarkerGeoId = _geoElementIdByMarkerId.get(marker.getId());

                    if (_lastPressedMarker != null) {
                        Bitmap bm = getBitmapFromCache(getGeoElementFromHashMap(_lastPressedMarker), true);
                        _lastPressedMarker.setIcon(BitmapDescriptorFactory.fromBitmap(bm));
                    }
                }
                _thereIsAMarkerClicked = true;
                // getClass() here is the anonymous listener's class.
                _arMapListener.onAugmentedOrMapClickListener(getGeoElementFromHashMap(marker),getClass());
                return true;
            }
        });

        // Marked ready before replaying the location and creating markers.
        _isReady = true;

        if (_userLocation != null)
            onLocationChanged(_userLocation);

        // Markers are created only while none are recorded, so a repeated onMapReady does not
        // duplicate them.
        if(_geoElementIdByMarkerId!=null && _geoElementIdByMarkerId.size()==0)
            createMarkers(_geoElements);
        _arMapListener.onMapReady(_googleMap);
    }

    /**
     * This method is used to obtain the key value from the hashmap for a specified value.
     */
    public static Object getKeyFromValue(Map hm, Object value) {
        // Linear scan that returns the first key whose value matches, or null. Values must be
        // non-null, or equals throws.
        for (Object o : hm.keySet()) {
            if (hm.get(o).equals(value)) {
                return o;
            }
        }
        return null;
    }

    /**
     * This method is used as a helper method to create a Location object from LatLng.
     */
    private Location convertLatLngToLocation(LatLng markerPosition) {
        Location location = new Location("");
        location.setLatitude(markerPosition.latitude);
        location.setLongitude(markerPosition.longitude);
        return location;
    }

    /**
     * This sets automatic zoom on the user at each location update
     */
    public void setAutomaticZoomOnUser(boolean auto){
        _autoZoomOnUser = auto;
    }

    /**
     * This method is used to know if automatic positioning is enable or disabe
     */
    public boolean isAutomaticZoomOnUser(){
        return _autoZoomOnUser;
    }

    /**
     * This is the method where location updates will be received and the camera is moved to show the user's location.
     */
    public void onLocationChanged(Location location) {
        // Stored even before the map is ready so it can be replayed later.
        _userLatitude = location.getLatitude();
        _userLongitude = location.getLongitude();
        _userLocation = location;

        // With auto zoom, every update animates to zoom 15 on the user. Otherwise this happens
        // once: _zoomed is set only when the map existed, so an early update is retried on replay.
        if(_autoZoomOnUser) {
            if (_progress != null)
                _progress.dismiss();

            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(new LatLng(_userLatitude, _userLongitude))
                    .zoom(15)
                    .build();
            if (_googleMap != null) {
                _googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
        }else{

            if(_zoomed==false) {
                if (_progress != null)
                    _progress.dismiss();
                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(new LatLng(_userLatitude, _userLongitude))
                        .zoom(15)      // Sets the zoom
                        .build();
                // Creates a CameraPosition from the builder

                if (_googleMap != null) {
                    _googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                    _zoomed = true;
                }
            }
        }
    }

    public void onProviderDisabled(String s) {
        if (_progress != null)
            _progress.dismiss();
    }

    public void onProviderEnabled(String s) {
        if (_progress != null)
            _progress.dismiss();
    }

    /**
     * The marker must be present in the id map, or the null id throws. If no element matches, a
     * placeholder GeoElement(null,null,null) is returned; if several match, the last one wins.
     */
    public GeoElement getGeoElementFromHashMap(Marker marker) {
        String id = _geoElementIdByMarkerId.get(marker.getId());
        GeoElement result = new GeoElement(null,null,null);
        for(GeoElement geo : _geoElements) {
            if(id.equals(geo.getId()))
                result = geo;
        }
        return result;
    }

    /**
     * The first call must pass a non-null set. Only that call replaces the id map, sized to the
     * set.
     */
    public void setGeoElements(Set<GeoElement> geoElements) {
        _geoElements = geoElements;
        if (_isFirstTime) {
            _geoElementIdByMarkerId=  new HashMap<>(_geoElements.size());
            _isFirstTime = false;
        }
    }

    /**
     * this checks if there has been any update in the list of geoelements.
     * It first removes and then draws the markers for the updates in the list.
     */
    public void updateUI(Set<GeoElement> aroundGeoElement) {
        // A null update keeps the current markers.
        if(aroundGeoElement==null)
            return;
        if(_geoElements!=null) {
            // Set difference, based on GeoElement's equals and hashCode. For example, shown {A,B}
            // and new {B,C} removes A, creates C and leaves B untouched.
            Set<GeoElement> geoElementsForRemovingMarkers = new HashSet<>(_geoElements);
            geoElementsForRemovingMarkers.removeAll(aroundGeoElement);
            removeMarkers(geoElementsForRemovingMarkers);

            Set<GeoElement> geoElementsForCreatingMarkers = new HashSet<>(aroundGeoElement);
            geoElementsForCreatingMarkers.removeAll(_geoElements);
            createMarkers(geoElementsForCreatingMarkers);
        } else {
            createMarkers(aroundGeoElement);
        }
        // The caller's set is stored, not copied, so onDestroy's clear() empties that same set.
        _geoElements = aroundGeoElement;
    }

    /**
     * This method is used to get the dimensions of the device.
     */
    private void getDisplayDimensions() {

        DisplayMetrics displayMetrics = _context.getResources().getDisplayMetrics();
        _height = displayMetrics.heightPixels;
        _width = displayMetrics.widthPixels;
    }

    @SuppressWarnings("deprecation")
    private Bitmap createBitmapFromView(Context context, View viewToConvert) {
        DisplayMetrics dm = new DisplayMetrics();
        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        display.getMetrics(dm);
        viewToConvert.measure(viewToConvert.getWidth(), viewToConvert.getHeight());
        viewToConvert.layout(0, 0, viewToConvert.getWidth(), viewToConvert.getHeight());
        Bitmap bitmap;
        // Without a measured size, the drawing cache is used. Otherwise only the R.id.image
        // drawable is scaled to the adapter size in pixels, so that image must hold a
        // BitmapDrawable.
        if (viewToConvert.getMeasuredWidth() <= 0 || viewToConvert.getMeasuredHeight() <= 0) {
            bitmap = viewToConvert.getDrawingCache();
        } else {
            ImageView image = viewToConvert.findViewById(R.id.image);
            Bitmap markBit = ((BitmapDrawable) image.getDrawable()).getBitmap();
            bitmap = Bitmap.createScaledBitmap(markBit, _markerViewAdapter.getWidth(), _markerViewAdapter.getHeight(), false);
        }
        return bitmap;
    }

    public void setVisibility(int visibility) {
        // Requires createMap to have been called; bringToFront checks this, but this method does
        // not.
        _mapView.setVisibility(visibility);
    }

    public void bringToFront() {
        if(_mapView!=null)
            _mapView.bringToFront();
    }

    /**
     * Afterwards the collections are null and ready is false, so the map-facing methods must not
     * be called again.
     */
    public void onDestroy() {
        _isReady = false;
        if(_geoElements!=null) {
            _geoElements.clear();
            _geoElements = null;
        }

        if(_customMarkerList!=null) {
            _customMarkerList.clear();
            _customMarkerList = null;
        }

        if(_geoElementIdByMarkerId!=null) {
            _geoElementIdByMarkerId.clear();
            _geoElementIdByMarkerId = null;
        }

        if(_googleMap!=null) {
            // Removes every marker from the map.
            _googleMap.clear();
            _googleMap = null;
        }

        if(_markerViewAdapter!=null) {
            _markerViewAdapter.destroy();
            _markerViewAdapter = null;
        }
        _arMapListener = null;
        if(_mapView!=null)
            _mapView.onDestroy();
    }

    /**
     * Gives the MapView made by createMap its start and resume.
     */
    public void onResume(){
        if(_mapView!=null) {
            _mapView.onStart();
            _mapView.onResume();
        }
    }

    public void onPause(){
        if(_progress!=null && _progress.isShowing())
            _progress.dismiss();
        if(_mapView!=null) {
            _mapView.onPause();
            _mapView.onStop();
        }
    }

}
