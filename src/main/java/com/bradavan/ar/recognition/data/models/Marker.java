package com.bradavan.ar.recognition.data.models;

import java.util.Date;

/**
 * This class represents a marker information
 *
 */
public class Marker {

	private String _markerId;
	private boolean _arLogoEnabled;
	private String _markerDescriptor;
	private String _customData;
	private Date _publishedFrom;
	private Date _publishedTo;
	private boolean _cacheEnabled;
	private Date _updateDate;
	private Date _downloadDate;
	private boolean _isGeolocalized;

	/**
	 * isObsolete and isPublished read this without a check, so both throw NullPointerException
	 * while it is null.
	 */
	private MarkerDatabase _database;

	/**
	 * Creates an empty instance.
	 */
	public Marker(){}

	/**
	 * Create a marker from a given information
	 * @param markerId marker ID
	 * @param arLogoEnabled boolean to set ar logo visibility
	 * @param markerDescriptor marker descriptor
	 * @param customData marker's custom data
	 * @param publishedFrom from what date a marker is published
	 * @param publishedTo up to what date a marker is published
	 * @param cacheEnabled boolean to set if marker cache is enabled or not
	 * @param updateDate the date when the marker was last updated
	 * @param downloadDate the date when the marker was downloaded
	 * @param database the database information
	 * @param isGeolocalized true if the marker is geolocalized, false otherwise
	 */
	public Marker(String markerId, boolean arLogoEnabled, String markerDescriptor, String customData, Date publishedFrom, Date publishedTo, boolean cacheEnabled, Date updateDate, Date downloadDate, MarkerDatabase database, boolean isGeolocalized){
		_markerId = markerId;
		_markerDescriptor = markerDescriptor;
		_customData = customData;
		_updateDate = updateDate;
		_downloadDate = downloadDate;
		_isGeolocalized = isGeolocalized;
		// These setters only assign, so this gives the same result as direct assignment.
		setArLogoEnabled(arLogoEnabled);
		setPublishedFrom(publishedFrom);
		setPublishedTo(publishedTo);
		setCacheEnabled(cacheEnabled);
		setDatabase(database);
	}

	/**
	 * Gets the marker ID
	 * @return the marker ID
	 */
	public String getMarkerId() {
		return _markerId;
	}

	/**
	 * {@link #getMarkerId}.
	 * @param markerId marker ID
	 */
	public void setMarkerId(String markerId) {
		_markerId = markerId;
	}

	/**
	 * Gets the marker descriptor
	 * @return the marker descriptor
	 */
	public String getMarkerDescriptor() {
		return _markerDescriptor;
	}

	/**
	 * {@link #getMarkerDescriptor}.
	 * @param _markerDescriptor the marker descriptor to set
	 */
	public void setMarkerDescriptor(String _markerDescriptor) {
		this._markerDescriptor = _markerDescriptor;
	}

	/**
	 * Gets the marker custom data
	 * @return the marker custom data
	 */
	public String getCustomData() {
		return _customData;
	}

	/**
	 * {@link #getCustomData}.
	 * @param customData marker customData
	 */
	public void setCustomData(String customData) {
		_customData = customData;
	}

	/**
	 * Gets the marker update date
	 * @return the marker update date
	 */
	public Date getUpdateDate() {
		return _updateDate;
	}

	/**
	 * {@link #getUpdateDate}.
	 * @param updateDate marker update date
	 */
	public void setUpdateDate(Date updateDate) {
		_updateDate = updateDate;
	}

	/**
	 * Gets the marker download date
	 * @return the marker download date
	 */
	public Date getDownloadDate() {
		return _downloadDate;
	}

	/**
	 * {@link #getDownloadDate}.
	 * @param downloadDate marker download date
	 */
	public void setDownloadDate(Date downloadDate) {
		_downloadDate = downloadDate;
	}

	/**
	 * Gets the marker is geolocalized or not
	 * @return true if the markers is geolocalized, false instead
	 */
	public boolean isGeolocalized() {
		return _isGeolocalized;
	}

	/**
	 * Sets whether the marker is geolocalized.
	 * @param value true if the marker is geolocalized, false otherwise
	 */
	public void setIsGeolocalized(boolean value) { _isGeolocalized = value; }

	/**
	 * Checks if a cloud marker has cache disabled, is out of its publishing time range
	 * or was downloaded more than one day ago.
	 * @return true if the marker is obsolete, false otherwise
	 */
	public boolean isObsolete() {
		// Markers from a non-cloud database are never obsolete.
		boolean cloud = _database.getCloud();
		if ( !cloud ) {
			return false;
		}
		long currentMs = (new Date()).getTime();
		// A cloud marker is fresh only if cache is enabled, now is within publishedFrom to
		// publishedTo (both ends included), and it was downloaded at most 86,400,000 ms
		// (24*60*60*1000) ago. For example, a download 25 hours ago is obsolete. When cache is
		// off, the dates are not read, so they may be null. Otherwise all three must be non-null.
		return !( isCacheEnabled() && // is cache enabled?
				    (currentMs >= getPublishedFrom().getTime()) && (currentMs <= getPublishedTo().getTime()) && //published?
				      (currentMs - getDownloadDate().getTime() <= 24*60*60*1000 ) ); // downloaded in the past 1 day?
	}

	/**
	 * Checks if a marker is in the publishing time range or not.
	 * @return true if the marker if in the publishing time range, false otherwise
	 */
	public boolean isPublished() {
		boolean cloud = _database.getCloud();
		//if it's not a cloud database return published always there's no info about it for a local one
		if ( !cloud ) {
			return true;
		}
		long currentMs = (new Date()).getTime();
		// Both ends are included, and both dates must be non-null for cloud markers.
		return ( (currentMs >= getPublishedFrom().getTime()) && (currentMs <= getPublishedTo().getTime()) );
	}

	/**
	 * Checks either if the marker needs to be synced or not.
	 * @return true if the marker needs to be synced, false otherwise.
	 */
	public boolean needToSync() {
		// Both checks always run, so a null database throws even when the marker is geolocalized.
		boolean obsolete = isObsolete();
		boolean published = isPublished();
		boolean geolocalized = isGeolocalized();
		// A geolocalized marker always needs sync. For a local marker, the first two checks give
		// false, so only being geolocalized triggers a sync.
		return obsolete || !published || geolocalized;
	}

	/**
	 * Gets the database information
	 * @return the database information
	 */
	public MarkerDatabase getDatabase() {
		return _database;
	}

	/**
	 * Sets the database information
	 * @param _database markers database information
	 */
	public void setDatabase(MarkerDatabase _database) {
		this._database = _database;
	}

	public Date getPublishedFrom() {
		return _publishedFrom;
	}

	public Date getPublishedTo() {
		return _publishedTo;
	}

	public boolean isCacheEnabled() {
		return _cacheEnabled;
	}

	public void setPublishedFrom(Date _publishedFrom) {
		this._publishedFrom = _publishedFrom;
	}

	public void setPublishedTo(Date _publishedTo) {
		this._publishedTo = _publishedTo;
	}

	public void setCacheEnabled(boolean _cacheEnabled) {
		this._cacheEnabled = _cacheEnabled;
	}

	public boolean isArLogoEnabled() { return _arLogoEnabled; }

	public void setArLogoEnabled(boolean _arLogoEnabled) { this._arLogoEnabled = _arLogoEnabled; }

}
