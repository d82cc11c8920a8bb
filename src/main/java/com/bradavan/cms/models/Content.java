package com.bradavan.cms.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The content shown in the info panel for a marker, read by Gson inside MarkerData. Missing keys
 * leave null strings and 0 numbers; InfoContentLayout hides the rows whose fields are empty and
 * treats a price of 0 as no price.
 */
public class Content {

    @SerializedName("id")
    @Expose
    private int id;
    @SerializedName("webUrl")
    @Expose
    private String webUrl;
    @SerializedName("title")
    @Expose
    private String title;
    @SerializedName("descr")
    @Expose
    private String descr;
    @SerializedName("imageUrl")
    @Expose
    private String imageUrl;
    @SerializedName("eCommerceUrl")
    @Expose
    private String eCommerceUrl;
    @SerializedName("price")
    @Expose
    private double price;
    @SerializedName("youtubeUrl")
    @Expose
    private String youtubeUrl;
    @SerializedName("youtubeName")
    @Expose
    private String youtubeName;
    @SerializedName("email")
    @Expose
    private String email;
    @SerializedName("addrName")
    @Expose
    private String addrName;
    @SerializedName("lat")
    @Expose
    private double lat;
    /**
     * The JSON key is "long", a Java keyword, so the field has another name and the getter keeps
     * the key's.
     */
    @SerializedName("long")
    @Expose
    private double lng;
    @SerializedName("phone")
    @Expose
    private String phone;
    @SerializedName("attchmUrl")
    @Expose
    private String attchmUrl;
    @SerializedName("attchmName")
    @Expose
    private String attchmName;
    @SerializedName("attchmDescr")
    @Expose
    private String attchmDescr;

    /**
     * No args constructor for use in serialization
     * 
     */
    public Content() {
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
     *     The webUrl
     */
    public String getWebUrl() {
        return webUrl;
    }

    /**
     * 
     * @return
     *     The title
     */
    public String getTitle() {
        return title;
    }

    /**
     * 
     * @return
     *     The descr
     */
    public String getDescr() {
        return descr;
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
     * @return
     *     The eCommerceUrl
     */
    public String getECommerceUrl() {
        return eCommerceUrl;
    }

    /**
     * 
     * @return
     *     The price
     */
    public double getPrice() {
        return price;
    }

    /**
     * 
     * @return
     *     The youtubeUrl
     */
    public String getYoutubeUrl() {
        return youtubeUrl;
    }

    /**
     * 
     * @return
     *     The youtubeName
     */
    public String getYoutubeName() {
        return youtubeName;
    }

    /**
     * 
     * @return
     *     The email
     */
    public String getEmail() {
        return email;
    }

    /**
     * 
     * @return
     *     The addrName
     */
    public String getAddrName() {
        return addrName;
    }

    /**
     * 
     * @return
     *     The lat
     */
    public double getLat() {
        return lat;
    }

    /**
     * 
     * @return
     *     The long
     */
    public double getLong() {
        return lng;
    }

    /**
     * 
     * @return
     *     The phone
     */
    public String getPhone() {
        return phone;
    }

    /**
     * 
     * @return
     *     The attchmUrl
     */
    public String getAttchmUrl() {
        return attchmUrl;
    }

    /**
     * 
     * @return
     *     The attchmName
     */
    public String getAttchmName() {
        return attchmName;
    }

    /**
     * 
     * @return
     *     The attchmDescr
     */
    public String getAttchmDescr() {
        return attchmDescr;
    }

}
