package com.bradavan.ar.recognition.data.models;

import java.util.Date;

/**
 * This class contains marker last update information used to inquire the cloud in order to obtain updated markers
 *
 */
public class MarkerSyncRequestData {

	/**
	 * Values are set only in the constructor and there are no setters. The Date objects are stored
	 * by reference.
	 */
	private Date _updateDate;
	private Date _lastAccessDate;
	private boolean _isGeolocalized;

	/**
	 * Gets the marker update date
	 * @return the marker update date
	 */
	public Date getUpdateDate() {
		return _updateDate;
	}

	/**
	 * Gets the marker last accessed date
	 * @return the marker last accessed date
	 */
	public Date getLastAccessDate() {
		return _lastAccessDate;
	}

	/**
	 *	True if the markers is geolocalized, otherwise false
	 * @return true if the markers is geolocalized, otherwise false
	 */
	public boolean isGeolocalized() { return _isGeolocalized; }

	/**
	 * Create a sync request data
	 * @param updateDate the updated date
	 * @param lastAccessDate the last access date
	 * @param isGeolocalized true if the markers is geolocalized, otherwise false
	 */
	public MarkerSyncRequestData(Date updateDate, Date lastAccessDate, boolean isGeolocalized){
		_updateDate = updateDate;
		_lastAccessDate = lastAccessDate;
		_isGeolocalized = isGeolocalized;
	}
}
