package com.bradavan.ar.recognition.data.models;

/**
 * The result envelope of a cloud request: whether it succeeded, the error message when it did
 * not, and the data object of the answer, which the processing steps replace with the parsed
 * model.
 */
public class CloudResponse {

    private boolean _success;
    private String _errorMessage;
    private Object _dataObject;

    /**
     * Creates the result of a cloud request.
     * @param success true if the request succeeded
     * @param errorMessage the error message, null on success
     * @param data the data object of the answer
     */
    public CloudResponse(boolean success, String errorMessage, Object data) {
        _success = success;
        _errorMessage = errorMessage;
        _dataObject = data;
    }

    /**
     * Gets whether the request succeeded
     * @return true if the request succeeded, false otherwise
     */
    public boolean isSuccess() {
        return _success;
    }

    /**
     * Gets the error message
     * @return the error message, null on success
     */
    public String getErrorMessage() {
        return _errorMessage;
    }

    /**
     * Gets the data object
     * @return the data object of the answer
     */
    public Object getDataObject() {
        return _dataObject;
    }

    /**
     * {@link #getDataObject}.
     * @param dataObject the data object
     */
    public void setDataObject(Object dataObject) {
        _dataObject = dataObject;
    }
}
