/*
 * Plain holder of the expected uplink and downlink bitrates and of which directions to test.
 */
package com.valtavik.rtc.livevideo.config;

public class LiveVideoNetworkSpeedTestConfig {
    public int expectedUpLinkBitrateKbps;
    public int exceptedDownLinkBitrateKbps;
    public boolean testUpLink;
    public boolean testDownLink;
}
