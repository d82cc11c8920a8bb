package models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model of a media action from the scene script: 1 dials, 2 writes an e-mail, 3 opens a web
 * page, with the number, address or URL as the parameter.
 */
public class MediaActionCommand {

    @SerializedName("actionType")
    @Expose
    private int actionType;
    @SerializedName("actionParameter")
    @Expose
    private String actionParameter;

    public int getActionType() {
        return actionType;
    }

    public String getActionParameter() {
        return actionParameter;
    }

}
