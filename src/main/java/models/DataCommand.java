package models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model of a scene script command that carries one string, such as a status or a message.
 */
public class DataCommand {

    @SerializedName("data")
    @Expose
    private String data;

    public String getData() {
        return data;
    }

}
