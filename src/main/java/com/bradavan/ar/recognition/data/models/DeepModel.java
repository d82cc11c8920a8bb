package com.bradavan.ar.recognition.data.models;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * This class represents a deep recognition local database Model information
 *
 */
public class DeepModel {

    /**
     * Holds one RecognitionModels row. No field is validated, and the empty constructor leaves
     * objects null and numbers 0.
     */
    private int _id;
    private String _code;
    private String _localHash;
    private String _serverHash;
    private java.util.Date _updateDate;
    private java.util.Date _downloadDate;
    private String _url;
    private boolean _isQuantized;

    /**
     * height, width, channel and batch describe the model input. They are package-private, so
     * classes in this package can set them without the setters.
     */
    int _height;

    int _width;

    int _channel;

    int _batch;

    /**
     * Held as a list. The String constructor and setListClass(String) parse text into it, and
     * getListClassAsString writes it back.
     */
    List<String> _listClass;

    /**
     * Creates an empty instance.
     */
    public DeepModel(){}

    /**
     * Creates the deep model
     * @param id the id
     * @param code the code
     * @param localHash the local hash
     * @param serverHash the server hash
     * @param updateDate the update date
     * @param downloadDate the download date
     * @param url the url
     * @param isQuantized is quantized ?
     * @param height the input height
     * @param width the input width
     * @param channel the input channel
     * @param batch the input batch
     * @param listClass the input list class
     */
    public DeepModel(int id, String code, String localHash, String serverHash, java.util.Date updateDate,
                     java.util.Date downloadDate, String url, boolean isQuantized, int height, int width,
                        int channel, int batch, java.util.List<String> listClass
    ){
        _id = id;
        _code = code;
        _localHash = localHash;
        _serverHash = serverHash;
        _updateDate = updateDate;
        _downloadDate = downloadDate;
        _url = url;
        _isQuantized = isQuantized;
        _height = height;
        _width = width;
        _channel = channel;
        _batch = batch;
        // The caller's list is stored by reference, so later changes to that list show here.
        _listClass = listClass;
    }

    /**
     * Creates the deep model
     * @param id the id
     * @param code the code
     * @param localHash the local hash
     * @param serverHash the server hash
     * @param updateDate the update date
     * @param downloadDate the download date
     * @param url the url
     * @param isQuantized is quantized ?
     * @param height the input height
     * @param width the input width
     * @param channel the input channel
     * @param batch the input batch
     * @param listClass the input list class
     */
    public DeepModel(int id, String code, String localHash, String serverHash, java.util.Date updateDate,
                     java.util.Date downloadDate, String url, boolean isQuantized, int height, int width,
                     int channel, int batch, String listClass
    ){
        _id = id;
        _code = code;
        _localHash = localHash;
        _serverHash = serverHash;
        _updateDate = updateDate;
        _downloadDate = downloadDate;
        _url = url;
        _isQuantized = isQuantized;
        _height = height;
        _width = width;
        _channel = channel;
        _batch = batch;
        // Splits on each of [ ] " and , separately, with the spaces around them. For example,
        // ["cat", "tabby cat"] gives "", "", "cat", "", "", "tabby cat". A null string throws
        // NullPointerException. The copy into an ArrayList is needed because the fixed-size
        // Arrays.asList list would throw on removeAll.
        _listClass = new ArrayList<String>(Arrays.asList(listClass.split("\\s*[\\[\",\\]]\\s*")));
        List<String> toRemove = Arrays.asList("");
        // Drops every empty token, leaving [cat, tabby cat]. An empty input gives an empty list,
        // and a class name that contains a comma is split into several.
        _listClass.removeAll(toRemove);
    }

    /**
     * {@link #getId() get Id}.
     * @param id the id to set
     */
    public void setId(int id) { _id = id; }

    /**
     * Specify the Id of the deep model
     * @return int containing the Id of the model
     */
    public int getId() { return _id; }

    /**
     * {@link #getCode() get code}.
     * @param code the code to set
     */
    public void setCode(String code) { _code = code; }

    /**
     * Code identifier of the model
     * @return string containing the code
     */
    public String getCode() { return _code; }

    /**
     * {@link #getLocalHash() get local hash}.
     * @param localHash the local hash to set
     */
    public void setLocalHash(String localHash) { _localHash = localHash; }

    /**
     * Hash identifier of the model file within the device
     * @return string containing the model hash saved inside the device local database
     */
    public String getLocalHash() { return _localHash; }

    /**
     * {@link #getServerHash() get server hash}.
     * @param serverHash the server hash to set
     */
    public void setServerHash(String serverHash) { _serverHash = serverHash; }

    /**
     * Hash identifier of the model file
     * @return string containing the model hash saved inside the server database
     */
    public String getServerHash() { return _serverHash; }

    /**
     * {@link #getUpdateDate() get update date}.
     * @param updateDate the update date to set
     */
    public void setUpdateDate(Date updateDate) { _updateDate = updateDate; }

    /**
     * Date when the model is updated within the device
     * @return Date updateDate of the model
     */
    public Date getUpdateDate() { return _updateDate; }

    /**
     * {@link #getDownloadDate() get download date}.
     * @param downloadDate the download date to set
     */
    public void setDownloadDate(Date downloadDate) { _downloadDate = downloadDate; }

    /**
     * Date when the model is downloaded within the device
     * @return Date downloadDate of the model
     */
    public Date getDownloadDate() { return _downloadDate; }

    /**
     * {@link #getUrl() get url}.
     * @param url the url to set
     */
    public void setUrl(String url) { _url = url; }

    /**
     * Location URL of the model where is accessible to internet
     * @return String url of the model where is saved on the server
     */
    public String getUrl() { return _url; }

    /**
     * {@link #getQuantized() get quantized}.
     * @param isQuantized true for set the model quantized, false for unselect
     */
    public void setQuantized(boolean isQuantized) { _isQuantized = isQuantized; }

    /**
     * Defines if the model is quantized or not
     * @return true if is quantized, false instead
     */
    public boolean getQuantized() { return _isQuantized; }

    /**
     * {@link #getHeight() get height}.
     * @param height the height to set
     */
    public void setHeight(int height) { _height = height; }

    /**
     * Defines the height of the model size
     * @return int containing height value
     */
    public int getHeight() { return _height; }

    /**
     * {@link #getWidth() get width}.
     * @param width the width to set
     */
    public void setWidth(int width) { _width = width; }

    /**
     * Defines the width of the model size
     * @return int containing width value
     */
    public int getWidth() { return _width; }

    /**
     * {@link #getChannel() get channel}.
     * @param channel the channel to set
     */
    public void setChannel(int channel) { _channel = channel; }

    /**
     * Defines the channel of the model size
     * @return int containing channel value
     */
    public int getChannel() { return _channel; }

    /**
     * {@link #getBatch() get batch}.
     * @param batch the batch to set
     */
    public void setBatch(int batch) { _batch = batch; }

    /**
     * Defines the number of batch for process the deep learning model
     * @return int containing the number of batch used
     */
    public int getBatch() { return _batch; }

    /**
     * {@link #getListClass() get list class}.
     * @param listClass the listClass to set
     */
    public void setListClass(java.util.List<String> listClass) {
        _listClass = listClass;
    }

    /**
     * Defines the list of string containing the class detectable from this model
     * @return List<String> containing the list of class detectable from the model
     */
    public List<String> getListClass() { return _listClass; }
    /**
     * Defines the list of class detectable from this model
     * @return String containing the classes separated by commas
     */
    public String getListClassAsString() { return TextUtils.join(",", _listClass); }

    /**
     * {@link #getListClass() get list class}.
     * @param listClass the listClass to set
     */
    public void setListClass(String listClass) {
        // Same parsing as the String constructor, so the two must change together.
        _listClass = new ArrayList<String>(Arrays.asList(listClass.split("\\s*[\\[\",\\]]\\s*")));
        List<String> toRemove = Arrays.asList("");
        _listClass.removeAll(toRemove);
    }
}
