package com.valtavik.rtc.entity;

/**
 * @description Push stream quality information
 */
public class ChuangPublishStreamQuality {

    /**
     *  Stream Id
     */
    public String streamId;
    /**
     *  Network rtt (ms)
     */
    public int rtt;
    /**
     *  Upload the number of bytes
     */
    public long uploadBytes;
    /**
     * Upload speed kbps
     */
    public double uploadSpeed;
    /**
     * Download bytes
     */
    public long downloadBytes;
    /**
     * Download speed kbps
     */
    public double downloadSpeed;
    /**
     * Network packet loss rate
     */
    public double packetLostRate;
    /**
     *  Video frame rate
     */
    public int videoFps;
    /**
     * Video code rate kbps
     */
    public int videoBitrateKbps;
    /**
     * Audio bit rate kbps
     */
    public int audioBitrateKbps;
}
