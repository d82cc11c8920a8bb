/*
 * Holds one scene of a marker: its JSON, pattern code, language, cache flag, and update and
 * download dates. isObsolete combines the cache flag with the download date to decide whether the
 * stored copy has expired.
 */
package com.bradavan.ar.rendering.data.models;

import java.util.Date;

public class MarkerScene {

    private String _markerId;

    private String _sceneId;

    private String _sceneJSON;

    private Date _updateDate;

    private Date _downloadDate;

    private int _patternCode;

    private boolean _cacheEnabled;

    private String _language;

    public String getMarkerId() {
        return _markerId;
    }

    /**
     * Despite its name, this writes the same _markerId field that getMarkerId reads.
     */
    public void setMarkerPhysicalId(String markerId) {
        this._markerId = markerId;
    }

    public String getSceneId() {
        return _sceneId;
    }

    public void setSceneId(String sceneId) {
        this._sceneId = sceneId;
    }

    public String getSceneJSON() {
        return _sceneJSON;
    }

    public void setSceneJSON(String sceneJSON) {
        this._sceneJSON = sceneJSON;
    }

    public Date getDownloadDate() {
        return _downloadDate;
    }

    public MarkerScene(String markerId, int patternCode, String sceneId, String sceneJSON, Date updateDate, Date downloadDate, boolean cacheEnabled, String language) {
        this._markerId = markerId;
        this._sceneId = sceneId;
        this._sceneJSON = sceneJSON;
        this._updateDate = updateDate;
        this._downloadDate = downloadDate;
        this._patternCode = patternCode;
        this._cacheEnabled = cacheEnabled;
        this._language = language;
    }

    public Date getUpdateDate() {
        return _updateDate;
    }

    public void setUpdateDate(Date updateDate) {
        this._updateDate = updateDate;
    }

    public int getPatternCode() {
        return _patternCode;
    }

    public void setPatternCode(int patternCode) {
        this._patternCode = patternCode;
    }

    public boolean isCacheEnabled() {
        return _cacheEnabled;
    }

    public void setCacheEnabled(boolean cacheEnabled) {
        this._cacheEnabled = cacheEnabled;
    }

    public String getLanguage() {
        return _language;
    }

    public void setLanguage(String language) {
        this._language = language;
    }

    /**
     * A scene is obsolete when caching is off, or when more than 24 hours (86,400,000 ms) have
     * passed since its download date. For example, a download 25 hours ago gives a delta of
     * 90,000,000, which is over the limit, so the result is true. Exactly 24 hours is not
     * obsolete, because the test is strictly greater. The delta is computed before the cache flag
     * is checked, so a null download date throws NullPointerException even when caching is off.
     */
    public boolean isObsolete (){
        Date now = new Date();
        long delta = now.getTime() - getDownloadDate().getTime();
        return  (!isCacheEnabled() || delta > 24*60*60*1000L);
    }
}
