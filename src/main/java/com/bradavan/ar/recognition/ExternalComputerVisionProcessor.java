package com.bradavan.ar.recognition;

/**
 * Base type of an external processor of computer vision on custom frames. It is handed to the
 * camera driver through RecognitionFragment.SetExternalComputerVisionProcessor, which keeps it.
 */
public abstract class ExternalComputerVisionProcessor {
}
