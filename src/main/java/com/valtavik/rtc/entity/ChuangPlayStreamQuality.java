package com.valtavik.rtc.entity;

/**
 * @description Subscribe to stream quality information
 */

public class ChuangPlayStreamQuality {
    /**
     * Push stream quality information
     */
    public ChuangPublishStreamQuality publishStreamQuality;
    /**
     * Publisher network rtt (ms)
     */
    public int publisherRtt;
    /**
     * Publisher network packet loss rate
     */
    public double publisherLPacketLostRate;
}
