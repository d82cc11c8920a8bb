/*
 * STAND-IN for the native rendering engine (libbradavan_rendering), which can't be had here.
 * Records the calls that hand Java's decisions to the renderer, so tests can read them, and answers
 * from them whether a marker scene is rendering; other natives answer as the plain natives do under
 * Robolectric (0 / false / null). A test may set the scene extent the engine would report.
 */
package com.bradavan.ar.rendering;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.File;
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
    /** Each Create3DObject as {sceneDataId, mediaFilePath, owner}. */
    public static final List<String[]> objects = new ArrayList<>();
    /** What GetSceneExtent answers ([minX, maxX, minY, maxY]); the unit square while null. */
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
    protected static void Create3DObject(String id, String mediaElementUrl, String owner) {
        objects.add(new String[]{id, mediaElementUrl, owner});
    }

    /** "true|mediaId|..." while the scene was added and the latest frame renders it, else "false". */
    @Implementation
    protected static String IsRenderingMarkerScene(String sceneDataId) {
        boolean added = false;
        for (String scene : scenes) added |= scene.startsWith(sceneDataId + "|");
        if (!added || frames.isEmpty() || !frames.get(frames.size() - 1).equals("true|" + sceneDataId))
            return "false";
        // The media file is media/<mediaId>.
        StringBuilder answer = new StringBuilder("true");
        for (String[] object : objects)
            if (object[0].equals(sceneDataId)) answer.append('|').append(new File(object[1]).getName());
        return answer.toString();
    }

    @Implementation
    protected static float[] GetSceneExtent() {
        return sceneExtent != null ? sceneExtent : new float[]{0, 1, 0, 1};
    }

    @Resetter
    public static void reset() {
        frames.clear();
        statuses.clear();
        scenes.clear();
        objects.clear();
        sceneExtent = null;
    }
}
