package com.bradavan.ar.recognition;

import com.bradavan.ar.recognition.data.CloudRecognitionInfo;

/**
 * This class contains parameter to modify how the library perform the markers recognition.
 */
public class RecognitionOptions {
    /**
     * You can use this property to specify the type of recognition storage the library should use.
     */
    public enum RecognitionStorage {
        /**
         * use only local database of markers
         */
        LOCAL,
        /**
         * use only remote cloud recognition service. An internet connection is always required.
         */
        GLOBAL,
        /**
         * uses local markers for recognition and then synchronizes the metadata in background if an internet
         * connection is available and obsolete, or marker are new
         */
        DATABASE,
        /**
         * use only local markers database. Requires a precompiled database saved in the assets folder
         */
        PUREDATABASE,
        /**
         * used for discover markers. Requires a pre compiled model saved a assets folder
         */
        DISCOVER,
        /**
         * uses local deep recognition model for the recognition
         */
        DEEPRECOGNITION,
        /**
         * uses the internal bradavan deep detection model for detect a screen and start the calibration
         */
        CALIBRATION,
        /**
         * uses local deep detection model for the detection
         */
        DEEPDETECTION,

        /**
         * uses local deep recognition to search for a bradavan logo
         */
        LOCAL_W_DEEPARLOGO,

        /**
         * uses the global cloud service to search for a bradavan logo
         */
        GLOBAL_W_DEEPARLOGO,

        /**
         * uses the deep neural network to search for a bradavan logo
         */
        NOMARKER_DEEPARLOGO,

        /**
         * used for discover markers that automatically switches to marker mode if the object is not a discoverable
         * object
         */
        DISCOVERMARKERSWITCHER
    }

    /**
     * Defines various mode of recognition
     */
    public enum RecognitionMode {
        /**
         * Let the user to select the recognized marker when multiple are available
         */
        TAP_TO_SCAN,
        /**
         * Continuous scan is similar to the action of pointing the camera to the target and keeping it there while the content works.
         */
        CONTINUOUS_SCAN
    }

    /**
     * The three fields are set only in the constructor and have no setters, so an instance keeps
     * the values it was built with.
     */
    private RecognitionStorage _storage;
    private RecognitionMode _mode;
    private CloudRecognitionInfo _cloudInfo;

    /**
     * Create a new structure to configure the marker recognition
     * @param storage type of storage
     * @param mode type of mode
     * @param cloudInfo type of cloud information
     */
    public RecognitionOptions(RecognitionStorage storage, RecognitionMode mode, CloudRecognitionInfo cloudInfo) {
        // No argument is checked here; a null storage, mode or cloud info is stored as given and
        // returned unchanged by its getter.
        _storage = storage;
        _mode = mode;
        _cloudInfo = cloudInfo;
    }

    /**
     * Gets the type of storage.
     * @return recognition storage
     */
    public RecognitionStorage getStorage() {
        return _storage;
    }

    /**
     * Gets the type of mode
     * @return recognition mode
     */
    public RecognitionMode getMode() {
        return _mode;
    }

    /**
     * Gets the cloud recognition information
     * @return cloud recognition information
     */
    public CloudRecognitionInfo getCloudInfo() {
        return _cloudInfo;
    }
}
