package com.bradavan.cms.models.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One element of a media-action list as read by Gson. A missing or null key leaves an int field at
 * 0, which looks the same as a real zero id or code.
 */
public class $value implements MediaAction {

    /**
     * The JSON key starts with "$", and the accessors keep the dollar as get$type/set$type.
     * Renaming the field is harmless, but changing the SerializedName string breaks the mapping.
     */
    @SerializedName("$type")
    @Expose
    private String type;
    /**
     * Gson heeds Expose only when built with excludeFieldsWithoutExposeAnnotation. With such a
     * builder, a field without it is neither read nor written.
     */
    @SerializedName("id")
    @Expose
    private int id;
    @SerializedName("markerId")
    @Expose
    private int markerId;
    @SerializedName("crsSceneElementId")
    @Expose
    private int crsSceneElementId;
    @SerializedName("patternCode")
    @Expose
    private int patternCode;
    /**
     * mediaId and media are separate keys and nothing here keeps them in step, so media may be
     * null while mediaId is set.
     */
    @SerializedName("mediaId")
    @Expose
    private int mediaId;
    @SerializedName("media")
    @Expose
    private Media media;
    /**
     * An int field rejects a fraction such as 1.5 or a value beyond int range. Gson then fails the
     * whole parse, not just this field.
     */
    @SerializedName("actionType")
    @Expose
    private int actionType;
    @SerializedName("actionParameter")
    @Expose
    private String actionParameter;
    /**
     * Typed Object, so Gson fills it with whatever JSON shape arrives: a String, a Double for any
     * number, a map, a list, or null. Callers must check the runtime type before casting.
     */
    @SerializedName("app_iosScheme")
    @Expose
    private Object appIosScheme;
    @SerializedName("app_iosUrlStore")
    @Expose
    private Object appIosUrlStore;
    @SerializedName("app_androidDeepLink")
    @Expose
    private Object appAndroidDeepLink;
    @SerializedName("app_androidPackname")
    @Expose
    private Object appAndroidPackname;

    /**
     * No args constructor for use in serialization
     * 
     */
    public $value() {
    }

    /**
     * 
     * @param patternCode
     * @param appIosUrlStore
     * @param actionParameter
     * @param actionType
     * @param appIosScheme
     * @param id
     * @param mediaId
     * @param media
     * @param type
     * @param crsSceneElementId
     * @param markerId
     * @param appAndroidDeepLink
     * @param appAndroidPackname
     */
    public $value(String type, int id, int markerId, int crsSceneElementId, int patternCode, int mediaId, Media media, int actionType, String actionParameter, Object appIosScheme, Object appIosUrlStore, Object appAndroidDeepLink, Object appAndroidPackname) {
        // Stores references as given, so media and the Object fields are shared with the caller
        // rather than copied.
        this.type = type;
        this.id = id;
        this.markerId = markerId;
        this.crsSceneElementId = crsSceneElementId;
        this.patternCode = patternCode;
        this.mediaId = mediaId;
        this.media = media;
        this.actionType = actionType;
        this.actionParameter = actionParameter;
        this.appIosScheme = appIosScheme;
        this.appIosUrlStore = appIosUrlStore;
        this.appAndroidDeepLink = appAndroidDeepLink;
        this.appAndroidPackname = appAndroidPackname;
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
     *     The markerId
     */
    public int getMarkerId() {
        return markerId;
    }

    /**
     * 
     * @param markerId
     *     The markerId
     */
    public void setMarkerId(int markerId) {
        this.markerId = markerId;
    }

    /**
     * 
     * @return
     *     The crsSceneElementId
     */
    public int getCrsSceneElementId() {
        return crsSceneElementId;
    }

    /**
     * 
     * @param crsSceneElementId
     *     The crsSceneElementId
     */
    public void setCrsSceneElementId(int crsSceneElementId) {
        this.crsSceneElementId = crsSceneElementId;
    }

    /**
     * 
     * @return
     *     The patternCode
     */
    public int getPatternCode() {
        return patternCode;
    }

    /**
     * 
     * @param patternCode
     *     The patternCode
     */
    public void setPatternCode(int patternCode) {
        this.patternCode = patternCode;
    }

    /**
     * 
     * @return
     *     The mediaId
     */
    public int getMediaId() {
        return mediaId;
    }

    /**
     * 
     * @param mediaId
     *     The mediaId
     */
    public void setMediaId(int mediaId) {
        this.mediaId = mediaId;
    }

    /**
     * 
     * @return
     *     The media
     */
    public Media getMedia() {
        return media;
    }

    /**
     * 
     * @param media
     *     The media
     */
    public void setMedia(Media media) {
        this.media = media;
    }

    /**
     * 
     * @return
     *     The actionType
     */
    public int getActionType() {
        return actionType;
    }

    /**
     * 
     * @param actionType
     *     The actionType
     */
    public void setActionType(int actionType) {
        this.actionType = actionType;
    }

    /**
     * 
     * @return
     *     The actionParameter
     */
    public String getActionParameter() {
        return actionParameter;
    }

    /**
     * 
     * @param actionParameter
     *     The actionParameter
     */
    public void setActionParameter(String actionParameter) {
        this.actionParameter = actionParameter;
    }

    /**
     * 
     * @return
     *     The appIosScheme
     */
    public Object getAppIosScheme() {
        return appIosScheme;
    }

    /**
     * 
     * @param appIosScheme
     *     The app_iosScheme
     */
    public void setAppIosScheme(Object appIosScheme) {
        this.appIosScheme = appIosScheme;
    }

    /**
     * 
     * @return
     *     The appIosUrlStore
     */
    public Object getAppIosUrlStore() {
        return appIosUrlStore;
    }

    /**
     * 
     * @param appIosUrlStore
     *     The app_iosUrlStore
     */
    public void setAppIosUrlStore(Object appIosUrlStore) {
        this.appIosUrlStore = appIosUrlStore;
    }

    /**
     * 
     * @return
     *     The appAndroidDeepLink
     */
    public Object getAppAndroidDeepLink() {
        return appAndroidDeepLink;
    }

    /**
     * 
     * @param appAndroidDeepLink
     *     The app_androidDeepLink
     */
    public void setAppAndroidDeepLink(Object appAndroidDeepLink) {
        this.appAndroidDeepLink = appAndroidDeepLink;
    }

    /**
     * 
     * @return
     *     The appAndroidPackname
     */
    public Object getAppAndroidPackname() {
        return appAndroidPackname;
    }

    /**
     * 
     * @param appAndroidPackname
     *     The app_androidPackname
     */
    public void setAppAndroidPackname(Object appAndroidPackname) {
        this.appAndroidPackname = appAndroidPackname;
    }

}
