package com.bradavan.cms.models.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Unlike the other models, its numeric fields are boxed Integers. A missing or null key gives null
 * rather than 0, and unboxing that null into an int throws.
 */
public class Pattern {

    @SerializedName("$type")
    @Expose
    private String type;
    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("ownerId")
    @Expose
    private Integer ownerId;
    @SerializedName("markerId")
    @Expose
    private Integer markerId;
    @SerializedName("pCode")
    @Expose
    private Integer pCode;
    @SerializedName("brandId")
    @Expose
    private Integer brandId;
    @SerializedName("cntId")
    @Expose
    private Integer cntId;

    /**
     * No args constructor for use in serialization
     * 
     */
    public Pattern() {
        // Gson builds the object through this constructor, so an absent pCode stays -1, while an
        // explicit null in the JSON overwrites it with null. Callers must handle both cases.
        pCode = -1;
    }

    /**
     * 
     * @param ownerId
     * @param cntId
     * @param pCode
     * @param type
     * @param brandId
     * @param name
     * @param markerId
     */
    public Pattern(String type, String name, Integer ownerId, Integer markerId, Integer pCode, Integer brandId, Integer cntId) {
        // This constructor sets no default, so a null pCode is stored as null rather than -1.
        this.type = type;
        this.name = name;
        this.ownerId = ownerId;
        this.markerId = markerId;
        this.pCode = pCode;
        this.brandId = brandId;
        this.cntId = cntId;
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
     *     The ownerId
     */
    public Integer getOwnerId() {
        return ownerId;
    }

    /**
     * 
     * @param ownerId
     *     The ownerId
     */
    public void setOwnerId(Integer ownerId) {
        this.ownerId = ownerId;
    }

    /**
     * 
     * @return
     *     The markerId
     */
    public Integer getMarkerId() {
        return markerId;
    }

    /**
     * 
     * @param markerId
     *     The markerId
     */
    public void setMarkerId(Integer markerId) {
        this.markerId = markerId;
    }

    /**
     * 
     * @return
     *     The pCode
     */
    public Integer getPCode() {
        // May return null or -1, and assigning a null result to an int throws
        // NullPointerException.
        return pCode;
    }

    /**
     * 
     * @param pCode
     *     The pCode
     */
    public void setPCode(Integer pCode) {
        this.pCode = pCode;
    }

    /**
     * 
     * @return
     *     The brandId
     */
    public Integer getBrandId() {
        return brandId;
    }

    /**
     * 
     * @param brandId
     *     The brandId
     */
    public void setBrandId(Integer brandId) {
        this.brandId = brandId;
    }

    /**
     * 
     * @return
     *     The cntId
     */
    public Integer getCntId() {
        return cntId;
    }

    /**
     * 
     * @param cntId
     *     The cntId
     */
    public void setCntId(Integer cntId) {
        this.cntId = cntId;
    }

}
