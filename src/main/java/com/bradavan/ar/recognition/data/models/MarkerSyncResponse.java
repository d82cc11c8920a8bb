package com.bradavan.ar.recognition.data.models;

/**
 * This class contains infos about obsolete, new or to delete markers.
 *
 */
public class MarkerSyncResponse {

	private String[] _markersToDelete;
	private String[] _markersToDownload;
	private String[] _markersToUpdate;

	/**
	 * Gets the markers to delete
	 * @return the markers to delete
	 */
	public String[] getMarkersToDelete() {
		return _markersToDelete;
	}

	/**
	 * Gets the markers to download
	 * @return the markers to download
	 */
	public String[] getMarkersToDownload() {
		return _markersToDownload;
	}

	/**
	 * Gets the markers to update
	 * @return the markers to update
	 */
	public String[] getMarkersToUpdate() {
		return _markersToUpdate;
	}

	/**
	 * Creates a sync response containing all types of information
	 * @param markersToDelete arrays of markers to delete from local storage
	 * @param markersToUpdate arrays of markers to update inside local storage
	 * @param markersToDownload arrays of markers to download from the real service
	 */
	public MarkerSyncResponse(String[] markersToDelete, String[] markersToUpdate, String[] markersToDownload){
		// A null array is replaced with an empty one, so the getters never return null and callers
		// can loop without a check. Arguments come in the order delete, update, download, which
		// differs from the field order.
		_markersToDelete = markersToDelete;
		if ( _markersToDelete == null ) {
			_markersToDelete = new String[0];
		}
		_markersToDownload = markersToDownload;
		if ( _markersToDownload == null ) {
			_markersToDownload = new String[0];
		}
		_markersToUpdate = markersToUpdate;
		if ( _markersToUpdate == null ) {
			_markersToUpdate = new String[0];
		}
	}
}
