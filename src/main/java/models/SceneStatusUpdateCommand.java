/*
 * Gson model with two nullable counts, loaded and toLoad, under the same JSON names. @Expose keeps
 * them when Gson excludes fields that lack that annotation.
 */
package models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SceneStatusUpdateCommand {

    @SerializedName("loaded")
    @Expose
    private Integer loaded;
    @SerializedName("toLoad")
    @Expose
    private Integer toLoad;

    public Integer getLoaded() {
        return loaded;
    }

    public void setLoaded(Integer loaded) {
        this.loaded = loaded;
    }

    public Integer getToLoad() {
        return toLoad;
    }

    public void setToLoad(Integer toLoad) {
        this.toLoad = toLoad;
    }

}
