package com.bradavan.cms.models.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One media file entry. Gson fills it through the no-args constructor, so absent keys leave null
 * strings and 0 ints.
 */
public class Media {

    @SerializedName("$type")
    @Expose
    private String type;
    @SerializedName("id")
    @Expose
    private int id;
    @SerializedName("previewImageUrl")
    @Expose
    private String previewImageUrl;
    @SerializedName("previewVerticalImageUrl")
    @Expose
    private String previewVerticalImageUrl;
    @SerializedName("fileUrl")
    @Expose
    private String fileUrl;
    /**
     * An int, unlike the String crsId in Info. A quoted numeric value still parses, but any
     * non-numeric text makes Gson fail the whole document.
     */
    @SerializedName("crsId")
    @Expose
    private int crsId;
    /**
     * fileHash and fileUrl are held as plain text, and nothing here computes or checks the hash.
     */
    @SerializedName("fileHash")
    @Expose
    private String fileHash;
    @SerializedName("name")
    @Expose
    private String name;
    /**
     * typeCode is a raw int. Unknown codes are stored without complaint, and 0 also stands for a
     * missing key.
     */
    @SerializedName("typeCode")
    @Expose
    private int typeCode;

    /**
     * No args constructor for use in serialization
     * 
     */
    public Media() {
    }

    /**
     * 
     * @param typeCode
     * @param fileHash
     * @param id
     * @param fileUrl
     * @param previewImageUrl
     * @param previewVerticalImageUrl
     * @param name
     * @param type
     * @param crsId
     */
    public Media(String type, int id, String previewImageUrl, String previewVerticalImageUrl, String fileUrl, int crsId, String fileHash, String name, int typeCode) {
        this.type = type;
        this.id = id;
        this.previewImageUrl = previewImageUrl;
        this.previewVerticalImageUrl = previewVerticalImageUrl;
        this.fileUrl = fileUrl;
        this.crsId = crsId;
        this.fileHash = fileHash;
        this.name = name;
        this.typeCode = typeCode;
    }

    /**
     * 
     * @return
     *     The type
     */
    public String get$type() {
        return type;
    }

    /**
     * 
     * @param type
     *     The type
     */
    public void set$type(String type) {
        this.type = type;
    }

    /**
     * 
     * @return
     *     The id
     */
    public int getId() {
        return id;
    }

    /**
     * 
     * @param id
     *     The id
     */
    public void setId(int id) {
        this.id = id;
    }

    /**
     * 
     * @return
     *     The previewImageUrl
     */
    public String getPreviewImageUrl() {
        return previewImageUrl;
    }

    /**
     * 
     * @param previewImageUrl
     *     The previewImageUrl
     */
    public void setPreviewImageUrl(String previewImageUrl) {
        this.previewImageUrl = previewImageUrl;
    }

    /**
     * 
     * @return
     *     The previewVerticalImageUrl
     */
    public String getPreviewVerticalImageUrl() {
        return previewVerticalImageUrl;
    }

    /**
     * 
     * @param previewVerticalImageUrl
     *     The previewVerticalImageUrl
     */
    public void setPreviewVerticalImageUrl(String previewVerticalImageUrl) {
        this.previewVerticalImageUrl = previewVerticalImageUrl;
    }

    /**
     * 
     * @return
     *     The fileUrl
     */
    public String getFileUrl() {
        return fileUrl;
    }

    /**
     * 
     * @param fileUrl
     *     The fileUrl
     */
    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    /**
     * 
     * @return
     *     The crsId
     */
    public int getCrsId() {
        return crsId;
    }

    /**
     * 
     * @param crsId
     *     The crsId
     */
    public void setCrsId(int crsId) {
        this.crsId = crsId;
    }

    /**
     * 
     * @return
     *     The fileHash
     */
    public String getFileHash() {
        return fileHash;
    }

    /**
     * 
     * @param fileHash
     *     The fileHash
     */
    public void setFileHash(String fileHash) {
        this.fileHash = fileHash;
    }

    /**
     * 
     * @return
     *     The name
     */
    public String getName() {
        return name;
    }

    /**
     * 
     * @param name
     *     The name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * 
     * @return
     *     The typeCode
     */
    public int getTypeCode() {
        return typeCode;
    }

    /**
     * 
     * @param typeCode
     *     The typeCode
     */
    public void setTypeCode(int typeCode) {
        this.typeCode = typeCode;
    }

}
