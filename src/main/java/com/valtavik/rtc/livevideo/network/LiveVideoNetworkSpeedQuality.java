package com.valtavik.rtc.livevideo.network;

/**
 * One network speed test measurement as the native engine reports it. state is a
 * NetworkSpeedTestState code.
 */
public class LiveVideoNetworkSpeedQuality {
    public int availableBandWidthKbps;
    public int connectCost;
    public int rtt;
    public int rttVar;
    public int state;
    public double packetLostRate;
}
