package com.bradavan.ar.geo;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.bradavan.ar.recognition.RecognitionFragment;
import com.bradavan.geo.R;

import java.util.List;

/**
 * Geo recognition fragment that overlays geo-located elements on the camera and on the map.
 */
public class GeoFragment extends RecognitionFragment {


	/**
	 * Null until onCreate and again after onDestroy; the guarded methods below do nothing while it
	 * is null.
	 */
	private GeoLocationManager _geoLocationManager = null;
	private IArGeoListener _geoListener = null;
	private List<GeoElement> _geoElements = null;
	private MarkerViewAdapter _customAugmentedMarkerViewAdapter = null;
	private MarkerViewAdapter _customMapMarkerViewAdapter = null;
	
	/**
	 * Static, so it is shared by every GeoFragment in the process and never reset to false.
	 */
	private static boolean NativeWrapperInitialized = false;


	/**
	 * Instantiates a new GeoFragment. Needed for android system.
	 */
    public GeoFragment() {
    	
    }
	
	/**
	 * Instantiates a new GeoFragment that will send all geo notifications to geoListener.
	 *
	 * @param geoListener the listener that will be notified of all geo related events.
	 */
	public GeoFragment(IArGeoListener geoListener) {
		_geoListener = geoListener;
	}
    
	/**
	 * Instantiates a new GeoFragment that will send all geo notifications to geoListener, 
	 * using augmentedMarkerViewAdapter to build the views to be used to represent points of 
	 * interest on the camera, and using mapMarkerViewAdapter to build the views to be used 
	 * to represent points of interest on the map.
	 *
	 * @param geoListener the listener that will be notified of all geo related events.
	 * @param augmentedMarkerViewAdapter the view adapter used to build views for elements on the camera.
	 * @param mapMarkerViewAdapter the view adapter used to build views for elements on the map.
	 */
	public GeoFragment(IArGeoListener geoListener, MarkerViewAdapter augmentedMarkerViewAdapter, MarkerViewAdapter mapMarkerViewAdapter) {
		_geoListener = geoListener;
		_customAugmentedMarkerViewAdapter = augmentedMarkerViewAdapter;
		_customMapMarkerViewAdapter = mapMarkerViewAdapter;
	}
    
    /**
     * Instantiates a new GeoFragment that will send all geo notifications to geoListener,
     * and using geoElements as points of interest.
     *
     * @param geoListener the listener that will be notified of all geo related events.
     * @param geoElements the points of interest that will be overlayed over the camera and the map.
     */
	public GeoFragment(IArGeoListener geoListener, List<GeoElement> geoElements) {
		// Delegates to set the listener first; the elements are only stored here and handed to the
		// manager in onStart.
		this(geoListener);
		_geoElements = geoElements;
	}

	/**
	 * Sets the listener that will be notified of all geo related events.
	 *
	 * @param geoListener the listener that will be notified of all geo related events.
	 */
	public void setGeoListener(IArGeoListener geoListener) {
		// Also kept in the field so that onCreate can pass it on if the manager does not exist
		// yet.
		_geoListener = geoListener;
		if(_geoLocationManager != null) {
			_geoLocationManager.setGeoListener(geoListener);
		}
	}
	
	/**
	 * Sets the points of interest that will be overlayed over the camera and the map.
	 *
	 * @param geoElements the points of interest that will be overlayed over the camera and the map.
	 */
	public void setGeoElements(List<GeoElement> geoElements) {
		// Kept so that onStart can re-apply it after each init.
		_geoElements = geoElements;
		if(_geoLocationManager != null) {
			_geoLocationManager.setGeoElements(geoElements);
		}
	}
	
    /**
     * Sets the view adapters used to generate views for elements on the camera and on the map.
     *
     * @param augmentedMarkerViewAdapter the view adapter used to build views for elements on the camera.
     * @param mapMarkerViewAdapter		 the view adapter used to build views for elements on the map.
     */
    public void setMarkerViewAdapters(MarkerViewAdapter augmentedMarkerViewAdapter, MarkerViewAdapter mapMarkerViewAdapter) {
        // onStart uses these only if both are non-null; otherwise it falls back to the manager's
        // default init.
        _customAugmentedMarkerViewAdapter = augmentedMarkerViewAdapter;
        _customMapMarkerViewAdapter = mapMarkerViewAdapter;
        if(_geoLocationManager != null) {
            _geoLocationManager.setMarkerViewAdapters(augmentedMarkerViewAdapter, mapMarkerViewAdapter);
        }
    }
	
	/**
	 * Sets the minimum interval and the minimum distance for location updates.
	 *
	 * @param minTime the minimum interval in milliseconds between location updates.
	 * @param minDistance the minimum distance in meters between location updates.
	 */
	public void setLocationUpdateParameters(long minTime, float minDistance) {
		// Nothing stores these values, so calls made before onCreate or after onDestroy are lost.
		if(_geoLocationManager != null) {
			_geoLocationManager.setLocationUpdateParameters(minTime, minDistance);
		}
	}
	
    /**
     * Sets the specified texture view where the camera picture is rendered.
     *
     * @param cam the view used to render the picture from the user's camera.
     */
	public void setCameraTextureView(View cam) {
		// Also lost when no manager exists, as the view is not kept here.
		if(_geoLocationManager != null) {
            _geoLocationManager.SetCameraTextureView(cam);
        }
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// After onDestroy the field is null, so a later onCreate builds a fresh manager.
		if(_geoLocationManager == null) {
			_geoLocationManager = new GeoLocationManager();
		}
		
		if(_geoListener != null) {
			_geoLocationManager.setGeoListener(_geoListener);
		}
		
		// The native geolocation is started only once per process
		if(!NativeWrapperInitialized) {
			GeoNativeWrapper.StartGeolocation();
			NativeWrapperInitialized = true;
		}
		
	}

	@Override 
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
		// The view is stored in the inherited field, because onStart casts it to ViewGroup and
		// passes it to init.
		_fragmentView  = inflater.inflate(R.layout.fragment_bradavan_geo, container, false);
		
        // Touches on the whole fragment view go to onTouch below.
        _fragmentView.setOnTouchListener(this);
        	
		return _fragmentView;
    }
	
	@Override
	public void onStart() {
		super.onStart();
		
		if(_geoLocationManager != null) {
			// Supplying only one custom adapter makes both views use the default adapters.
			if(_customAugmentedMarkerViewAdapter != null && _customMapMarkerViewAdapter != null) {
				_geoLocationManager.init(getActivity(), _customAugmentedMarkerViewAdapter, _customMapMarkerViewAdapter, (ViewGroup)_fragmentView);
			} else {
				_geoLocationManager.init(getActivity(), (ViewGroup)_fragmentView);
			}
			// Elements are set after init, so the freshly initialised manager receives them on
			// every start.
			if(_geoElements != null) {
				_geoLocationManager.setGeoElements (_geoElements);
			}
		}
		
	}
	
	/**
	 * Refreshes the points of interest and their geo markers.
	 */
	public void refreshGeoElements() {
		if(_geoLocationManager != null) {
			_geoLocationManager.refreshGeoElements();
		}
	}
	
	/**
	 * Forces the deselection of all markers.
	 */
	public void deselectMarkers() {
		if(_geoLocationManager != null) {
			_geoLocationManager.deselectMarkers();
			_geoLocationManager.deselectMarkers();
		}
	}
	
@Override
	public void onResume() {
		super.onResume();
		if(_geoLocationManager != null) {
			_geoLocationManager.onResume();
		}
		if(_geoListener != null) {
			// Sent on every resume, after the manager has resumed.
			_geoListener.onGeoBringInterfaceOnTop();
		}
	}	
	
	@Override
	public void onPause() {
		super.onPause();
		if(_geoLocationManager != null) {
			_geoLocationManager.onPause();
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(_geoLocationManager != null) {
			_geoLocationManager.onDestroy();
			// Dropped so that the guarded setters do nothing until a new onCreate.
			_geoLocationManager = null;
		}
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if(_recognitionManager != null) {
			return _recognitionManager.onTouch(v, event);
		}
		// With no recognition manager the event still counts as consumed.
		return true;
    }

	/**
	 * Disables the augmented reality camera view.
	 */
	public void DisableGeoAR () {
		// Not null-guarded; this and the other Enable, Disable and Is methods below may only be
		// called between onCreate and onDestroy.
		_geoLocationManager.DisableGeoAR ();
	}
	
	/**
	 * Enables the augmented reality camera view. 
	 */
	public void EnableGeoAR () {
		_geoLocationManager.EnableGeoAR ();
	}
	
	/**
	 * Returns the visibility status of the augmented reality camera view.
	 */
	public boolean IsGeoAREnabled() {
		return _geoLocationManager.IsGeoAREnabled();
	}
	
	/**
	 * Disables the map view.
	 */
	public void DisableGeoMap () {
		_geoLocationManager.DisableGeoMap ();
	}
	
	/**
	 * Enables the map view. 
	 */
	public void EnableGeoMap () {
		_geoLocationManager.EnableGeoMap ();
	}
	
	/**
	 * Returns the visibility status of the map view.
	 */
	public boolean IsGeoMapEnabled() {
		return _geoLocationManager.IsGeoMapEnabled();
	}
	
	
	/**
     * Sets whether the map automatically zooms on the user position on geolocation updates.
     * @param autoZoomOnUser true if the map automatically zooms on the user position on geolocation updates.
     */
    public void setAutoZoomOnUser(boolean autoZoomOnUser) {
        if(_geoLocationManager != null) {
            _geoLocationManager.setAutoZoomOnUser(autoZoomOnUser);
        }
    }
    
    /**
     * Returns whether the map automatically zooms on the user position on geolocation updates.
     */
    public boolean isAutoZoomOnUser() {
        // With no manager this reports false, whatever was requested earlier.
        if(_geoLocationManager != null) {
            return _geoLocationManager.isAutoZoomOnUser();
        } else
            return false;
    }
}
