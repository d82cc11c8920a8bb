package com.bradavan.cms.models.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.bradavan.cms.models.Content;

/**
 * Top-level record for one marker, bundling its info, media actions, pattern and content. Any
 * nested part is null when the JSON lacks it, so callers must test each one before use.
 */
public class MarkerData {

    @SerializedName("$type")
    @Expose
    private String type;

    @SerializedName("info")
    @Expose
    private Info info;

    @SerializedName("mediaActions")
    @Expose
    private MediaActions mediaActions;

    @SerializedName("pattern")
    @Expose
    private Pattern pattern;

    /**
     * brand, skin and group are typed Object. Gson fills them with a map, list, String, Double or
     * null depending on the JSON, and any structure inside must be reached by casting.
     */
    @SerializedName("brand")
    @Expose
    private Object brand;

    /**
     * Gson maps Content through its own annotations in the parent models package, so this object's
     * JSON also depends on that class.
     */
    @SerializedName("content")
    @Expose
    private Content content;

    @SerializedName("skin")
    @Expose
    private Object skin;

    @SerializedName("group")
    @Expose
    private Object group;

    /**
     * No args constructor for use in serialization
     * 
     */
    public MarkerData() {
    }

    /**
     * 
     * @param info
     * @param mediaActions
     * @param pattern
     * @param brand
     * @param type
     * @param group
     * @param skin
     * @param content
     */
    public MarkerData(String type, Info info, MediaActions mediaActions, Pattern pattern, Object brand, Content content, Object skin, Object group) {
        this.type = type;
        this.info = info;
        this.mediaActions = mediaActions;
        this.pattern = pattern;
        this.brand = brand;
        this.content = content;
        this.skin = skin;
        this.group = group;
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
     *     The info
     */
    public Info getInfo() {
        return info;
    }

    /**
     * 
     * @param info
     *     The info
     */
    public void setInfo(Info info) {
        this.info = info;
    }

    /**
     * 
     * @return
     *     The mediaActions
     */
    public MediaActions getMediaActions() {
        return mediaActions;
    }

    /**
     * 
     * @param mediaActions
     *     The mediaActions
     */
    public void setMediaActions(MediaActions mediaActions) {
        this.mediaActions = mediaActions;
    }

    /**
     * 
     * @return
     *     The pattern
     */
    public Pattern getPattern() {
        return pattern;
    }

    /**
     * 
     * @param pattern
     *     The pattern
     */
    public void setPattern(Pattern pattern) {
        this.pattern = pattern;
    }

    /**
     * 
     * @return
     *     The brand
     */
    public Object getBrand() {
        return brand;
    }

    /**
     * 
     * @param brand
     *     The brand
     */
    public void setBrand(Object brand) {
        this.brand = brand;
    }

    /**
     * 
     * @return
     *     The content
     */
    public Content getContent() {
        return content;
    }

    /**
     * 
     * @param content
     *     The content
     */
    public void setContent(Content content) {
        this.content = content;
    }

    /**
     * 
     * @return
     *     The skin
     */
    public Object getSkin() {
        return skin;
    }

    /**
     * 
     * @param skin
     *     The skin
     */
    public void setSkin(Object skin) {
        this.skin = skin;
    }

    /**
     * 
     * @return
     *     The group
     */
    public Object getGroup() {
        return group;
    }

    /**
     * 
     * @param group
     *     The group
     */
    public void setGroup(Object group) {
        this.group = group;
    }

}
