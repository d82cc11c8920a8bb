package com.bradavan.ar.recognition.data.models;

import java.util.Date;

/**
 * This class is used for storing marker's update infos
 *
 */
public class MarkerUpdateInfo {

    /**
     * The empty constructor leaves markerId and updateDate null and _id at 0.
     */
    private String _markerId;
    private Date _updateDate;
    private int _id;

    /**
     * Creates an empty instance.
     */
    public MarkerUpdateInfo(){}

    /**
     * Creates the marker update information
     * @param markerId the marker ID
     * @param updateDate the update date
     * @param Id the marker database ID
     */
    public MarkerUpdateInfo(String markerId, Date updateDate, int Id){
        // The order is markerId, updateDate, then the marker database ID. No value is checked.
        _markerId = markerId;
        _updateDate = updateDate;
        _id = Id;
    }

    /**
     * Gets the marker ID
     * @return the marker ID
     */
    public String getMarkerId() { return _markerId; }

    /**
     * {@link #getMarkerId}.
     * @param markerId
     */
    public void setMarkerId(String markerId) { _markerId = markerId; }

    /**
     * Gets the marker update date
     * @return the marker update date
     */
    public Date getUpdateDate() { return _updateDate; }

    /**
     * {@link #getUpdateDate}.
     * @param updateDate
     */
    public void setUpdateDate(Date updateDate) { _updateDate = updateDate; }

    /**
     * Gets the marker database ID
     * @return the marker database ID
     */
    public int getId() { return _id; }

    /**
     * {@link #getId}.
     * @param Id
     */
    public void setId(int Id) { _id = Id; }
}
