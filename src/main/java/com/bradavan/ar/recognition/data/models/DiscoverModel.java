package com.bradavan.ar.recognition.data.models;

import java.util.HashMap;

/**
 *
 * This model is the information about the discover object
 */
public class DiscoverModel {
    /**
     * Holds one DiscoverModels row, plus its keypoint rows from DiscoverModelsMarkerKeypoints in
     * _markerKeyPoints.
     */
    private int _id;
    private String _uniqueId;
    private int _contentId;
    private String _localHash;
    private String _serverHash;
    private boolean _synced;
    private int _status;
    private String _errMsg;

    private String _contentData;

    /**
     * The key is the keypoint id and the value is the marker id. Both constructors create the map
     * and there is no setter, so it is never null.
     */
    private HashMap<Integer, String> _markerKeyPoints;  // mapping of marker to keypoint_id

    /**
     * Creates a new empty instance
     */
    public DiscoverModel(){
        _markerKeyPoints = new HashMap<Integer, String>();
    }

    /**
     * Creates a new discover model with all the parameter
     * @param id the id of the discover object
     * @param uniqueId the unique id of the discover object
     * @param contentId the content id
     * @param localHash the local hash
     * @param serverHash the server hash
     * @param synced is synced
     * @param status the current status
     * @param errMsg the error
     * @param contentData the content data
     */
    public DiscoverModel(int id, String uniqueId, int contentId, String localHash, String serverHash,
                         boolean synced, int status, String errMsg, String contentData){
        _id = id;
        _uniqueId = uniqueId;
        _contentId = contentId;
        _localHash = localHash;
        _serverHash = serverHash;
        _synced = synced;
        _status = status;
        _errMsg = errMsg;
        _markerKeyPoints = new HashMap<Integer, String>();
        _contentData = contentData;
    }

    /**
     * Gets the Id
     * @return the Id
     */
    public int getId() {
        return _id;
    }

    /**
     * {@link #getId() get Id}.
     * @param id the id of the discover object
     */
    public void setId(int id) {
        _id = id;
    }

    /**
     * Gets the unique Id
     * @return the unique Id
     */
    public String getUniqueId() {
        return _uniqueId;
    }

    /**
     * {@link #getUniqueId() get unique Id}.
     * @param uniqueId the unique id of the discover object
     */
    public void setUniqueId(String uniqueId) {
        _uniqueId = uniqueId;
    }


    /**
     * Gets the content Id
     * @return the content Id
     */
    public int getContentId() {
        return _contentId;
    }

    /**
     * {@link #getContentId() get content Id}.
     * @param contentId the content id of the discover object
     */
    public void setContentId(int contentId) {
        _contentId = contentId;
    }


    /**
     * Gets the local hash
     * @return the local hash
     */
    public String getLocalHash() {
        return _localHash;
    }

    /**
     * {@link #getLocalHash() get local hash}.
     * @param localHash the local hash is set
     */
    public void setLocalHash(String localHash) {
        _localHash = localHash;
    }


    /**
     * Gets the server hash
     * @return the server hash
     */
    public String getServerHash() {
        return _serverHash;
    }

    /**
     * {@link #getServerHash() get server hash}.
     * @param serverHash the server hash
     */
    public void setServerHash(String serverHash) {
        _serverHash = serverHash;
    }


    /**
     * If the model is synced with local and server file
     * @return  true if the model is synced
     */
    public boolean getSynced() {
        return _synced;
    }

    /**
     * If the model is synced with local and server file
     * @return int containing 1 if is synced otherwise 0
     */
    public int getSyncedAsInt() {
        if(_synced)
            return 1;
        else
            return 0;
    }

    /**
     * {@link #getSynced() is synced}.
     * @param synced true if the model is synced
     */
    public void setSynced(boolean synced) {
        _synced = synced;
    }


    /**
     * Gets the current status
     * @return the current status
     */
    public int getStatus() {
        return _status;
    }

    /**
     * {@link #getStatus() get status }.
     * @param status the current status
     */
    public void setStatus(int status) {
        _status = status;
    }


    /**
     * Gets the error message
     * @return the current error message
     */
    public String getErrMsg() {
        return _errMsg;
    }

    /**
     * {@link #getErrMsg() get error message }.
     * @param errMsg the current error message
     */
    public void setErrMsg(String errMsg) {
        _errMsg = errMsg;
    }



    /**
     * Returns null both when the keypoint has no entry and when null was stored for it. Keys
     * compare by value, so any int with the same value finds the entry.
     */
    public String getMarkerFromKeypoint(int keypoint_id) {
        Integer mapKey = new Integer(keypoint_id);
        if (_markerKeyPoints.containsKey(mapKey)) {
            return _markerKeyPoints.get(mapKey);
        }
        return null;
    }

    /**
     * Each keypoint maps to one marker, so a second call for the same keypoint replaces the
     * earlier marker.
     */
    public void addMarkerToKeypoint(int keypoint_id, String marker_id) {
        Integer mapKey = new Integer(keypoint_id);
        _markerKeyPoints.put(mapKey, marker_id);
    }

    /**
     * Removing a keypoint that has no entry does nothing.
     */
    public void removeMarkerFromKeypoint(int keypoint_id) {
        Integer mapKey = new Integer(keypoint_id);
        _markerKeyPoints.remove(mapKey);
    }

    /**
     * Returns the live map, so changes made through it change this model.
     */
    public HashMap<Integer, String> getMarkerKeyPoints() { return _markerKeyPoints; }



    /**
     * Gets the description content of content object
     * @return the string containing the json data
     */
    public String getContentData() {
        return _contentData;
    }

    /**
     * {@link #getContentData() get content data}.
     * @param contentData the content data in json format
     */
    public void setContentData(String contentData) {
        _contentData = contentData;
    }



}
