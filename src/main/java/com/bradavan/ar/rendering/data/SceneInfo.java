/*
 * Holds one scene's settings as plain properties, plus a cache check. isObsolete combines the
 * cache flag with the download date to decide whether stored scene info must be fetched again. The
 * string setters replace null with an empty string, so those getters never return null.
 */
package com.bradavan.ar.rendering.data;

import java.util.Date;

/**
 * Representation of the info associated to 3D graphics scene (empty by default).
 */
public class SceneInfo {
    private String _sceneId;
    private String _sceneScriptContent;
    private int _recognitionLinkedContentId;
    private String _recognitionLinkedContentTable;
    private SceneInfoLinkedContentType _recognitionLinkedContentType;
    private boolean _recognitionOnly;
    private int _engineVersion;

    //cache parameters
    private boolean _cacheEnabled; //whether the cache policy applies to this scene
    private Date _downloadDate; //date when we download this scene info from server

    /**
     * The scene id starts null, the numbers start at zero and caching starts disabled, so a fresh
     * instance reports itself obsolete.
     */
    public SceneInfo() {
        _sceneScriptContent = "";
        _recognitionLinkedContentTable = "";
        _recognitionLinkedContentType = SceneInfoLinkedContentType.GENERIC;
    }

    public String getSceneId() { return _sceneId;}
    public void setSceneId(String sceneId) { _sceneId = sceneId;}

    public String getSceneScriptContent() { return _sceneScriptContent;}
    public void setSceneScriptContent(String sceneScriptContent) { _sceneScriptContent = sceneScriptContent == null? "" : sceneScriptContent; }

    public int getRecognitionLinkedContentId() { return _recognitionLinkedContentId; }
    public void setRecognitionLinkedContentId(int recognitionLinkedContentId) { _recognitionLinkedContentId = recognitionLinkedContentId; }

    public String getRecognitionLinkedContentTable() { return _recognitionLinkedContentTable; }
    public void setRecognitionLinkedContentTable(String content_table) { _recognitionLinkedContentTable = content_table == null? "" : content_table; }

    public SceneInfoLinkedContentType getRecognitionLinkedContentType() { return _recognitionLinkedContentType; }
    public void setRecognitionLinkedContentType(SceneInfoLinkedContentType recognitionLinkedContentType) { _recognitionLinkedContentType = recognitionLinkedContentType;}

    public boolean isRecognitionOnly() { return _recognitionOnly; }
    public void setRecognitionOnly(boolean recognition_only) { _recognitionOnly = recognition_only; }

    public int getEngineVersion() { return _engineVersion; }
    public void setEngineVersion(int engine_version) { _engineVersion = engine_version; }

    public boolean isCacheEnabled() { return _cacheEnabled; }
    public void setCacheEnabled(boolean _cacheEnabled) { this._cacheEnabled = _cacheEnabled; }

    public Date getDownloadDate() { return _downloadDate; }
    public void setDownloadDate(Date _downloadDate) { this._downloadDate = _downloadDate; }

    // obsolete when caching is disabled or the info is older than one day
    public boolean isObsolete() {
        Date now = new Date();
        // The day is 1000*60*60*24 = 86,400,000 ms. A download 25 hours old gives 90,000,000 ms
        // and is obsolete, while one exactly 24 hours old is not, because the comparison is
        // strict. The download date is read only when caching is enabled, so it must be set
        // whenever caching is on.
        return !isCacheEnabled() || (now.getTime() - this.getDownloadDate().getTime() > 1000 * 60 * 60 * 24);
    }

    /**
     * Kind of content linked to the recognized item; GENERIC is the default.
     */
    public enum SceneInfoLinkedContentType {
        GENERIC,
        ECARD,
        BUSINESSCARD
    }
}
