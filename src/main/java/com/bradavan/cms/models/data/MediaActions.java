package com.bradavan.cms.models.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A marker's media actions, with the list under the "$values" key. When that key is absent, the
 * list stays null, not empty.
 */
public class MediaActions {

    @SerializedName("$values")
    @Expose
    private List<$value> values;

    /**
     * No args constructor for use in serialization
     * 
     */
    public MediaActions() {
    }

    /**
     * 
     * @return
     *     The values
     */
    public List<$value> get$values() {
        // Returns the stored list itself, so WorkFlow's clear() empties this object's actions.
        return values;
    }

}
