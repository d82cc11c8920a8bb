/*
 * Tracks the user's location through the Android LocationManager. It registers this object with
 * both the network and GPS providers, using the same minimum interval and distance for each. Every
 * fix is stored in a static field, so the static getter can read it without an instance. Start and
 * Stop register and unregister the listener and set the static activated flag. SetParameters
 * registers again with new values while tracking is active. requestUserCurrentLocation pulls the
 * last known fix on demand, preferring the network provider.
 */
package com.bradavan.ar.recognition;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

/**
 * This class is used internally to manage geolocation functionality.
 * It uses AndroidManifest permission to check for approval through Context functionalities
 */

public class MyLocationManager implements LocationListener {
    private LocationManager _locationManager = null;
    /**
     * Static, so all instances share one last location.
     */
    private static android.location.Location _userLocation = null;
    private Context _context = null;
    /**
     * Static, so IsActivated reflects the last successful Start or Stop of any instance.
     */
    private static boolean _geolocationActivated = false;
    /**
     * Minimum distance in metres between updates.
     */
    private float _minDistance = (float)10.0;
    /**
     * Minimum time between updates in milliseconds, 60000 being one minute.
     */
    private long _minIntervalTime = 60000L;

    MyLocationManager(Context context) {
        SetContext(context);
    }

    public static boolean IsActivated() {
        return _geolocationActivated;
    }
    public void SetContext(Context context) {
        _context = context;
    }
    public boolean Start() {
        if (null == _context)
            return false;
        // The service is looked up again on each call, not reused from an earlier one.
        _locationManager = (LocationManager) _context.getSystemService(Context.LOCATION_SERVICE);
        if (null == _locationManager)
            return false;
        try {
            // Both providers report to the same listener, so the stored location is whichever fix
            // arrived last.
            _locationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER, _minIntervalTime, _minDistance, this);
            _locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER, _minIntervalTime, _minDistance, this);
        } catch (SecurityException e) {
            // Missing location permission surfaces here as a SecurityException, and the method
            // returns false without setting the flag.
            Log.e("BradavanGeo","Privacy ERROR! Location access permission not granted!");
            return false;
        }
        _geolocationActivated = true;
        return true;
    }
    public boolean Stop() {
        if (null == _context)
            return false;
        _locationManager = (LocationManager) _context.getSystemService(Context.LOCATION_SERVICE);
        if (null == _locationManager)
            return false;
        try {
            // A single call unregisters this listener from both providers.
            _locationManager.removeUpdates(this);
        } catch (SecurityException e) {
            Log.e("BradavanGeo","Privacy ERROR! Location access permission not granted!");
            return false;
        }
        _geolocationActivated = false;
        return true;
    }
    /**
     * The fields are updated before anything else, so the Start call at the end registers with the
     * new interval and distance. While geolocation is stopped only the fields change, and the next
     * Start uses them.
     */
    void SetParameters(long minIntervalTime, float minDistance) {
        _minIntervalTime = minIntervalTime;
        _minDistance = minDistance;
        if (!_geolocationActivated)
            return;
        // Stop clears the activated flag before the new requests are made, and the Start call
        // below sets it again.
        if (Stop() && (null != _locationManager)) {
            try {
                _locationManager.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER, minIntervalTime, minDistance, this);
                _locationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER, minIntervalTime, minDistance, this);
            }
            catch(SecurityException e) {
                Log.e("BradavanGeo","Privacy ERROR! Location access permission not granted!");
            }
        }
        // Runs whether or not Stop succeeded, so the flag is set again whenever Start's requests
        // succeed.
        Start();
    }

    @Override
    public void onLocationChanged(android.location.Location location) {
        // The platform's callback overwrites the shared static fix.
        _userLocation = location;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    public android.location.Location requestUserCurrentLocation() {
        try {
            _locationManager = (LocationManager) _context.getSystemService(Context.LOCATION_SERVICE);
            if (null == _locationManager)
                return _userLocation;
            boolean gps_enabled = _locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean network_enabled = _locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            // GPS is consulted only when the network provider is disabled.
            if (network_enabled) {
                try {
                    _userLocation = _locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                }
                catch(SecurityException e) {
                    Log.e("BradavanGeo","Privacy ERROR! Location access permission not granted!");
                }
            }
            else if(gps_enabled){
                try {
                    _userLocation = _locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                }
                catch(SecurityException e) {
                    Log.e("BradavanGeo","Privacy ERROR! Location access permission not granted!");
                }
            }
        }catch (Exception e){
            // Any other exception is printed, and the previously stored location is returned.
            e.printStackTrace();
        }
        // Returns the fix read just now, or the earlier stored value if none was read, which is
        // null before any fix.
        return _userLocation;
    }

    public static Location getUserCurrentLocation() {
        return _userLocation;
    }
}
