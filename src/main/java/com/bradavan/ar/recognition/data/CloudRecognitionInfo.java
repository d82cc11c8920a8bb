package com.bradavan.ar.recognition.data;

/**
 *  This class is meant to hold public info for cloud recognition and was not meant to be modified by the user.
 */
public class CloudRecognitionInfo {

    /**
     * Default endpoint. Only the constructors that take a webApiUrl replace it, so the name-only
     * and array-only constructors keep this value.
     */
    private String _webApiUrl = "https://ws-4.crs.example";
    private String[] _databaseNames;

    /**
     * Creates the cloud recognition info.
     * @param databaseName database name
     */
    public CloudRecognitionInfo(String databaseName)
    {
        // A single name is wrapped in a one-element array so getDatabaseNames returns an array
        // whichever constructor was used.
        _databaseNames = new String[1];
        _databaseNames[0] = databaseName;
    }

    /**
     * Creates the cloud recognition info.
     * @param webApiUrl the web API url
     * @param databaseName database name
     */
    public CloudRecognitionInfo(String webApiUrl, String databaseName)
    {
        _webApiUrl = webApiUrl;
        _databaseNames = new String[1];
        _databaseNames[0] = databaseName;
    }

    /**
     * Creates the cloud recognition info.
     * @param webApiUrl the web API url
     * @param databaseNames list of database names
     */
    public CloudRecognitionInfo(String webApiUrl, String[] databaseNames)
    {
        _webApiUrl = webApiUrl;
        // The caller's array is stored by reference, so later changes to it show in
        // getDatabaseNames.
        _databaseNames = databaseNames;
    }

    /**
     * Creates the cloud recognition info.
     * @param databaseNames list of database names
     */
    public CloudRecognitionInfo(String[] databaseNames)
    {
        _databaseNames = databaseNames;
    }

    /**
     * Gets the web api url.
     * @return the web api url
     */
    public String getWebApiUrl()
    {
        return _webApiUrl;
    }

    /**
     * Gets the database names.
     * @return the database names
     */
    public String[] getDatabaseNames()
    {
        return _databaseNames;
    }

}
