/*
 * Describes a downloadable media file by its id, URL, hash and dates, and maps it to a local file
 * named after the media id. That file sits in a "media" folder appended directly to
 * RenderingManager.getAppDataPath. checkMediaFileDirectory creates that folder when it is absent.
 * The existence checks and path helpers all build appDataPath + "media/" + id.
 */
package com.bradavan.ar.rendering.data.models;

import android.content.Context;

import com.bradavan.ar.rendering.RenderingManager;

import java.io.File;
import java.util.Date;

public class MediaElement {

    private String _mediaId;

    private String _fileUrl;

    private String _fileHash;

    private Date _updateDate;

    private Date _downloadDate;

    public String getFileUrl() {
        return _fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this._fileUrl = fileUrl;
    }

    public String getMediaId() {
        return _mediaId;
    }

    public void setMediaId(String mediaId) {
        this._mediaId = mediaId;
    }

    public String getFileHash() {
        return _fileHash;
    }

    public void setFileHash(String fileHash) {
        this._fileHash = fileHash;
    }

    public Date getDownloadDate() {
        return _downloadDate;
    }

    public MediaElement(String mediaId, String fileUrl, String fileHash, Date updateDate, Date downloadDate) {
        this._mediaId = mediaId;
        this._fileUrl = fileUrl;
        this._fileHash = fileHash;
        this._updateDate = updateDate;
        this._downloadDate = downloadDate;
    }

    /**
     * Goes through the static path helper rather than the instance one, so a null media id yields
     * a path ending in "null" instead of a null path.
     */
    public boolean localFileExists(Context c) {
        File mediaFile = new File(getLocalFilePath(c, getMediaId()));
        return mediaFile.exists();
    }

    public static boolean localFileExists(Context c, String mediaId) {
        File mediaFile = new File(getLocalFilePath(c, mediaId));
        return mediaFile.exists();
    }

    /**
     * mkdir creates only the final folder, so the app data directory must already exist; its
     * return value is not checked.
     */
    public static void checkMediaFileDirectory(Context c) {
        File mediaDir = new File(RenderingManager.getAppDataPath(c)+"media");
        if (!mediaDir.exists()) {
            mediaDir.mkdir();
        }
    }

    /**
     * Returns null when the media id is null; otherwise it returns the same path the static
     * overload builds.
     */
    public String getLocalFilePath(Context c) {
        String filePath = RenderingManager.getAppDataPath(c) + "media/";
        if (getMediaId() != null)
            return filePath + getMediaId();
        return null;
    }

    /**
     * Appends the id unchecked; for example, id "abc" gives appDataPath + "media/abc".
     */
    public static String getLocalFilePath(Context c, String mediaElementId) {
        String filePath = RenderingManager.getAppDataPath(c) + "media/";
        return filePath + mediaElementId;
    }

    public Date getUpdateDate() {
        return _updateDate;
    }

    public void setUpdateDate(Date updateDate) {
        this._updateDate = updateDate;
    }
}
