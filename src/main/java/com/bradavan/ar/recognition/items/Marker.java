package com.bradavan.ar.recognition.items;

/**
 * A marker known to the recognition engine, as handed to IRecognitionListener.markerFound.
 * The native side creates it the first time an internal id is found, with the size it reads
 * for that id; custom data, database and logo flag come later from the marker's data.
 */
public class Marker {

    private String _id;
    private int _internalId;
    private String _customData;
    private MarkerDatabase _database;
    private float _width;
    private float _height;
    private boolean _tracking = false;
    private boolean _arLogoEnabled = false;
    /**
     * -1 while no AR logo pattern is known for the marker, the same value the engine sets when
     * tracking is lost.
     */
    private int _patternCode = -1;

    public Marker(String id, int internalId, String customData, MarkerDatabase database, float width, float height) {
        _id = id;
        _internalId = internalId;
        _customData = customData;
        _database = database;
        _width = width;
        _height = height;
    }

    public String getId() {
        return _id;
    }

    public String getCustomData() {
        return _customData;
    }

    public void setCustomData(String customData) {
        _customData = customData;
    }

    public void setDatabase(MarkerDatabase database) {
        _database = database;
    }

    public void setTracking(boolean tracking) {
        _tracking = tracking;
    }

    public int getPatternCode() {
        return _patternCode;
    }

    public void setPatternCode(int patternCode) {
        _patternCode = patternCode;
    }

    public float getWidth() {
        return _width;
    }

    public float getHeight() {
        return _height;
    }

    public void setArLogoEnabled(boolean arLogoEnabled) {
        _arLogoEnabled = arLogoEnabled;
    }
}
