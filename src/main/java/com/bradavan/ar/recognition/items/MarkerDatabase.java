package com.bradavan.ar.recognition.items;

/**
 * The database a recognized marker belongs to, as the recognition listener sees it: its code
 * and its custom data. Not the stored record, which is data.models.MarkerDatabase.
 */
public class MarkerDatabase {

    private String _code;
    private String _customData;

    public MarkerDatabase(String code, String customData) {
        _code = code;
        _customData = customData;
    }
}
