package com.bradavan.ar.rendering.video;

/**
 * A video playback that can draw on an OpenGL texture (through a SurfaceTexture) and/or hand the
 * video to a full-screen player. The state and type enums are shared with the audio playbacks.
 */
public interface TexturePlayback {

    /**
     * Playback state. The numeric values are sent to the native renderer as the status of a video
     * or audio object (see RenderingNativeWrapper.UpdateAVStatus, which sends 5, NOT_READY, while
     * no player exists).
     */
    enum MEDIA_STATE {
        REACHED_END(0),
        PAUSED(1),
        STOPPED(2),
        PLAYING(3),
        READY(4),
        NOT_READY(5),
        ERROR(6),
        BUFFERING(7),
        UNLOADED(8);
        private int type;
        MEDIA_STATE(int type) {
            this.type = type;
        }
        public int getNumericType() {
            return this.type;
        }
    }

    /**
     * Where a video may be played.
     */
    enum MEDIA_TYPE {
        ON_TEXTURE,
        FULLSCREEN,
        ON_TEXTURE_FULLSCREEN,
        UNKNOWN
    }
}
