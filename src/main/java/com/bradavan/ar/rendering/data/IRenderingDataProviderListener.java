package com.bradavan.ar.rendering.data;

import com.bradavan.ar.recognition.data.IRecognitionDataProviderListener;
import com.bradavan.ar.rendering.data.models.MarkerScene;
import com.bradavan.ar.rendering.data.models.MediaElement;

import org.json.JSONObject;

/**
 * Callbacks of RenderingDataProvider for scene info and media elements.
 */
public interface IRenderingDataProviderListener extends IRecognitionDataProviderListener {

    /**
     * Scene found for a marker and pattern code, locally or on the cloud.
     * @param jSceneInfo the scene JSON parsed from the scene, or null
     */
    void getSceneInfoCallback(String markerId, int patternCode, MarkerScene scene, JSONObject jSceneInfo);

    /**
     * Media element resolved; null when none is known.
     */
    void getMediaElementCallback(MediaElement mediaElement);

    void mediaElementFileReady(MediaElement mediaElement, String filePath);

    void downloadMediaElementFileError(MediaElement mediaElement, String errorMessage);
}
