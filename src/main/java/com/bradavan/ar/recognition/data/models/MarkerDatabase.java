package com.bradavan.ar.recognition.data.models;

import java.util.Date;

/**
 * This class represents a marker database information, as stored locally and sent by the cloud.
 *
 */
public class MarkerDatabase {

	private String _id;
	private String _code;
	private String _customData;
	private boolean _cloud;
	private Date _updateDate;
	private Date _downloadDate;

	/**
	 * Create a marker database from a given information
	 * @param id database ID
	 * @param code database code
	 * @param customData database's custom data
	 * @param cloud true if it is a cloud database, false for a local one
	 * @param updateDate the date when the database was last updated
	 * @param downloadDate the date when the database was downloaded
	 */
	public MarkerDatabase(String id, String code, String customData, boolean cloud, Date updateDate, Date downloadDate) {
		_id = id;
		_code = code;
		_customData = customData;
		_cloud = cloud;
		_updateDate = updateDate;
		_downloadDate = downloadDate;
	}

	/**
	 * Gets the database ID
	 * @return the database ID
	 */
	public String getId() {
		return _id;
	}

	/**
	 * Gets the database code
	 * @return the database code
	 */
	public String getCode() {
		return _code;
	}

	/**
	 * Gets the database custom data
	 * @return the database custom data
	 */
	public String getCustomData() {
		return _customData;
	}

	/**
	 * Gets whether it is a cloud database
	 * @return true for a cloud database, false for a local one
	 */
	public boolean getCloud() {
		return _cloud;
	}

	/**
	 * Gets the database update date
	 * @return the database update date
	 */
	public Date getUpdateDate() {
		return _updateDate;
	}

	/**
	 * Gets the database download date
	 * @return the database download date
	 */
	public Date getDownloadDate() {
		return _downloadDate;
	}
}
