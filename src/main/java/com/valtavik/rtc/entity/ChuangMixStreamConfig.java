package com.valtavik.rtc.entity;

/**
 * @description Multi-stream mixing configuration information
 */

public class ChuangMixStreamConfig {
    /**
     * The target address for mixing
     */
    public String target;
    /**
     * Background image
     */
    public String backgroundImage;
    /**
     * Width resolution of the mixed stream
     */
    public int width;
    /**
     * Height resolution of the mixed stream
     */
    public int height;
    /**
     *  Mixed stream code rate (kbps)
     */
    public int videoBitrateKbps;
    /**
     * Watermark settings
     */
    public ChuangMixStreamWatermark mixStreamWatermark;
    /**
     * Mixed source stream settings
     */
    public ChuangMixStreamInfo[] mixStreams;
    /**
     * Whether to send stream notifications for the mixed stream
     */
    public boolean noticeStream;
}
