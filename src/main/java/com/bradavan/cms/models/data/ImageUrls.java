package com.bradavan.cms.models.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Wrapper whose list sits under the "$values" key. When that key is absent, the list stays null,
 * not empty.
 */
public class ImageUrls {

    @SerializedName("$type")
    @Expose
    private String type;
    @SerializedName("$values")
    @Expose
    private List<String> values;

    /**
     * No args constructor for use in serialization
     * 
     */
    public ImageUrls() {
    }

    /**
     * 
     * @param values
     * @param type
     */
    public ImageUrls(String type, List<String> values) {
        this.type = type;
        this.values = values;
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
     *     The values
     */
    public List<String> get$values() {
        // Returns the stored list itself, so changes a caller makes show up in this object.
        return values;
    }

    /**
     * 
     * @param values
     *     The values
     */
    public void set$values(List<String> values) {
        this.values = values;
    }

}
