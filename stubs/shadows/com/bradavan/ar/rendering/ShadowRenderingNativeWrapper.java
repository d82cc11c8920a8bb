/*
 * STAND-IN for the native rendering engine (libbradavan_rendering), which can't be had here.
 * Answers as the plain natives do under Robolectric (0 / false / null) and only records the calls
 * that hand Java's decisions to the renderer, so tests can read them. A test may set the scene
 * extent the engine would report.
 */
package com.bradavan.ar.rendering;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Implements(RenderingNativeWrapper.class)
public class ShadowRenderingNativeWrapper {
    /** Each RenderFrame as "recognized|dataId". */
    public static final List<String> frames = new ArrayList<>();
    /** The latest status record sent for each media object id. */
    public static final Map<String, byte[]> statuses = new HashMap<>();
    /** Each AddSceneInfo as "sceneDataId|sceneId|script". */
    public static final List<String> scenes = new ArrayList<>();
    /** What GetSceneExtent answers ([minX, maxX, minY, maxY]); null like the bare native. */
    public static float[] sceneExtent = null;

    @Implementation
    protected static void RenderFrame(boolean recognized, String dataId, float targetW, float targetH, float[] modelView) {
        frames.add(recognized + "|" + dataId);
    }

    @Implementation
    protected static void SetAudioVideoStatus(String movieId, byte[] status) {
        statuses.put(movieId, status.clone());
    }

    @Implementation
    protected static void AddSceneInfo(String sceneDataId, String sceneId, String script, int linkedId, String linkedTable, boolean recognitionOnly) {
        scenes.add(sceneDataId + "|" + sceneId + "|" + script);
    }

    @Implementation
    protected static float[] GetSceneExtent() {
        return sceneExtent;
    }

    @Resetter
    public static void reset() {
        frames.clear();
        statuses.clear();
        scenes.clear();
        sceneExtent = null;
    }
}
