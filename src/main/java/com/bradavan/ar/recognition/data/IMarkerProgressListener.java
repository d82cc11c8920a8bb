package com.bradavan.ar.recognition.data;

import com.bradavan.ar.recognition.data.models.Marker;

/**
 * Listener for a local marker sync that downloads markers one after the other.
 */
public interface IMarkerProgressListener {

    /**
     * A value the listener can change for the caller, like an out parameter.
     */
    class Ref<T> {
        public T Value;

        public Ref(T value) {
            Value = value;
        }
    }

    /**
     * Called once when the sync ends.
     *
     * @param success true if every step completed
     * @param message the error description, null on success
     */
    void onComplete(boolean success, String message);

    /**
     * Called when the download of a marker fails. Setting cancel.Value to true stops the sync;
     * leaving it false skips the marker and goes on.
     *
     * @param message describe the type of error that has occurred.
     * @param cancel set its Value to true to cancel the rest of the sync
     */
    void onProgressError(String message, Ref<Boolean> cancel);

    /**
     * Called after each marker.
     *
     * @param progress percentage of the markers done before this one
     * @param marker the marker downloaded, null if its download failed
     */
    void onProgressChange(double progress, Marker marker);
}
