package com.valtavik.rtc.entity;

/**
 * @description Network speed measurement configuration information
 */

public class ChuangNetworkSpeedTestConfig {
    /**
     * Whether to test uplink network
     */
    public boolean testUpLink;
    /**
     * Whether to test the downlink network
     */
    public boolean testDownLink;
    /**
     * Expected uplink bitrate (kbps)
     */
    public int expectedUpLinkBitrateKbps;
    /**
     * Expected downlink bitrate (kbps)
     */
    public int exceptedDownLinkBitrateKbps;
}
