package com.bradavan.ar.rendering;

import com.bradavan.ar.recognition.IRecognitionListener;
import com.bradavan.ar.rendering.data.SceneInfo;

/**
 * Recognition listener that also receives the renderer's events. RenderingManager casts the
 * listener given to startRecognition to this type, so rendering fragments must pass one.
 */
public interface IRenderingListener extends IRecognitionListener {

    /**
     * An object of the scene was acted on (SceneCommand sends Click).
     */
    void arEventHandler(String objectName, RenderingManager.ArEventType eventType, String passedInfo);

    void sceneInfoLoaded(String markerId, SceneInfo sceneInfo);

    /**
     * The scene needs a newer scene engine than SCENE_ENGINE_VERSION; an empty scene is used.
     */
    void sceneEngineToUpdate();

    void sceneRenderReady();

    void tooMuchRAM(String sceneName);

    void DynamicTextActorCreated(String sceneId, String objectName, int sceneTextObjectIntId);

    void ExitingFloating();

    void EnteringFloating();
}
