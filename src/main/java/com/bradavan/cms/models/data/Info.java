package com.bradavan.cms.models.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Descriptive record of one content item. Missing or null numeric keys leave 0, and a missing
 * patternEnabled leaves false, so these defaults look like real values.
 */
public class Info {

    @SerializedName("$type")
    @Expose
    private String type;
    @SerializedName("id")
    @Expose
    private int id;
    @SerializedName("ownerId")
    @Expose
    private int ownerId;
    @SerializedName("cntType")
    @Expose
    private int cntType;
    @SerializedName("imageUrl")
    @Expose
    private String imageUrl;
    @SerializedName("parentCntId")
    @Expose
    private int parentCntId;
    /**
     * A String here, while Media.crsId is an int, so the two cannot be compared without converting
     * one of them.
     */
    @SerializedName("crsId")
    @Expose
    private String crsId;
    @SerializedName("brandId")
    @Expose
    private int brandId;
    @SerializedName("cntId")
    @Expose
    private int cntId;
    @SerializedName("name")
    @Expose
    private String name;
    /**
     * The publish and update dates are kept as raw text and nothing parses or checks them.
     * Ordering them by string comparison holds only if every value uses one fixed format.
     */
    @SerializedName("publishedFrom")
    @Expose
    private String publishedFrom;
    @SerializedName("publishedTo")
    @Expose
    private String publishedTo;
    @SerializedName("updateDate")
    @Expose
    private String updateDate;
    /**
     * A JSON integer such as 3 reads as 3.0, and Gson also accepts a quoted number for a double.
     */
    @SerializedName("width")
    @Expose
    private double width;
    /**
     * This boolean getter uses the is-prefix, unlike the get$type style used for the type key.
     */
    @SerializedName("patternEnabled")
    @Expose
    private boolean patternEnabled;

    /**
     * No args constructor for use in serialization
     * 
     */
    public Info() {
    }

    /**
     * 
     * @param ownerId
     * @param imageUrl
     * @param cntId
     * @param width
     * @param id
     * @param type
     * @param cntType
     * @param brandId
     * @param parentCntId
     * @param crsId
     * @param updateDate
     * @param patternEnabled
     * @param name
     * @param publishedTo
     * @param publishedFrom
     */
    public Info(String type, int id, int ownerId, int cntType, String imageUrl, int parentCntId, String crsId, int brandId, int cntId, String name, String publishedFrom, String publishedTo, String updateDate, double width, boolean patternEnabled) {
        // Stores every argument unchanged with no checks, so a negative width or a reversed
        // publish range is kept as is.
        this.type = type;
        this.id = id;
        this.ownerId = ownerId;
        this.cntType = cntType;
        this.imageUrl = imageUrl;
        this.parentCntId = parentCntId;
        this.crsId = crsId;
        this.brandId = brandId;
        this.cntId = cntId;
        this.name = name;
        this.publishedFrom = publishedFrom;
        this.publishedTo = publishedTo;
        this.updateDate = updateDate;
        this.width = width;
        this.patternEnabled = patternEnabled;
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
     *     The ownerId
     */
    public int getOwnerId() {
        return ownerId;
    }

    /**
     * 
     * @param ownerId
     *     The ownerId
     */
    public void setOwnerId(int ownerId) {
        this.ownerId = ownerId;
    }

    /**
     * 
     * @return
     *     The cntType
     */
    public int getCntType() {
        return cntType;
    }

    /**
     * 
     * @param cntType
     *     The cntType
     */
    public void setCntType(int cntType) {
        this.cntType = cntType;
    }

    /**
     * 
     * @return
     *     The imageUrl
     */
    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * 
     * @param imageUrl
     *     The imageUrl
     */
    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    /**
     * 
     * @return
     *     The parentCntId
     */
    public int getParentCntId() {
        return parentCntId;
    }

    /**
     * 
     * @param parentCntId
     *     The parentCntId
     */
    public void setParentCntId(int parentCntId) {
        this.parentCntId = parentCntId;
    }

    /**
     * 
     * @return
     *     The crsId
     */
    public String getCrsId() {
        return crsId;
    }

    /**
     * 
     * @param crsId
     *     The crsId
     */
    public void setCrsId(String crsId) {
        this.crsId = crsId;
    }

    /**
     * 
     * @return
     *     The brandId
     */
    public int getBrandId() {
        return brandId;
    }

    /**
     * 
     * @param brandId
     *     The brandId
     */
    public void setBrandId(int brandId) {
        this.brandId = brandId;
    }

    /**
     * 
     * @return
     *     The cntId
     */
    public int getCntId() {
        return cntId;
    }

    /**
     * 
     * @param cntId
     *     The cntId
     */
    public void setCntId(int cntId) {
        this.cntId = cntId;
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
     *     The publishedFrom
     */
    public String getPublishedFrom() {
        return publishedFrom;
    }

    /**
     * 
     * @param publishedFrom
     *     The publishedFrom
     */
    public void setPublishedFrom(String publishedFrom) {
        this.publishedFrom = publishedFrom;
    }

    /**
     * 
     * @return
     *     The publishedTo
     */
    public String getPublishedTo() {
        return publishedTo;
    }

    /**
     * 
     * @param publishedTo
     *     The publishedTo
     */
    public void setPublishedTo(String publishedTo) {
        this.publishedTo = publishedTo;
    }

    /**
     * 
     * @return
     *     The updateDate
     */
    public String getUpdateDate() {
        return updateDate;
    }

    /**
     * 
     * @param updateDate
     *     The updateDate
     */
    public void setUpdateDate(String updateDate) {
        this.updateDate = updateDate;
    }

    /**
     * 
     * @return
     *     The width
     */
    public double getWidth() {
        return width;
    }

    /**
     * 
     * @param width
     *     The width
     */
    public void setWidth(double width) {
        this.width = width;
    }

    /**
     * 
     * @return
     *     The patternEnabled
     */
    public boolean isPatternEnabled() {
        return patternEnabled;
    }

    /**
     * 
     * @param patternEnabled
     *     The patternEnabled
     */
    public void setPatternEnabled(boolean patternEnabled) {
        this.patternEnabled = patternEnabled;
    }

}
