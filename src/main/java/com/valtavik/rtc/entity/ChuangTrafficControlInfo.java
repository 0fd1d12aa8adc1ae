package com.valtavik.rtc.entity;

/**
 * @description Encoding traffic control information
 */

public class ChuangTrafficControlInfo {
    /**
     *  Width
     */
    public int width;
    /**
     *  Height
     */
    public int height;
    /**
     *  Video frame rate
     */
    public int fps;
    /**
     * Encoding rate
     */
    public int bitrateKbps;
}
