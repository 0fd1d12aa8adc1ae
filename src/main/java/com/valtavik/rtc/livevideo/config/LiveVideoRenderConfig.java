package com.valtavik.rtc.livevideo.config;

public class LiveVideoRenderConfig {
    public int bufferType;
    public int bufferFormat;
    public int videoRenderType = 0;

    /**
     * Buffer type, buffer format and render type all stay 0.
     */
    public LiveVideoRenderConfig() {
    }

    public LiveVideoRenderConfig(int bufferType, int bufferFormat, int renderType) {
        this.bufferType = bufferType;
        this.bufferFormat = bufferFormat;
        this.videoRenderType = renderType;
    }
}
