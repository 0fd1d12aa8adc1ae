/*
 * Holds one played stream's settings: whether it is playing, the object it renders to and a render
 * mode number. All fields are public and can be changed.
 */
package com.valtavik.rtc.livevideo.stream;

/**
 * 播放流渲染设置
 */
public final class PlayStreamEntry {
    public boolean playing = false;
    /**
     * Typed as Object, so callers must cast it back to the type they stored.
     */
    public Object target = null;
    public int mode = 0;

    public PlayStreamEntry(boolean isPlaying, Object renderTarget, int renderMode) {
        this.playing = isPlaying;
        this.target = renderTarget;
        this.mode = renderMode;
    }
}
