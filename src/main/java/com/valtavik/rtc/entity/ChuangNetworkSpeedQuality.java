package com.valtavik.rtc.entity;

import com.valtavik.rtc.enums.ChuangNetworkSpeedTestState;

/**
 * @description 网络质量信息
 */

public class ChuangNetworkSpeedQuality {
    /**
     * rtt
     */
    public int rtt;

    /**
     * Packet loss
     */
    public double packetLost;

    /**
     * rtt variance
     */
    public int rttVar;

    /**
     * The speed measurement status corresponds to Enum ChuangNetworkSpeedTestState
     */
    public ChuangNetworkSpeedTestState speedTestState;

    /**
     * Available bandwidth kbps
     */
    public int availableBndWidthKbps;

    /**
     * Time consuming to establish a connection (ms)
     */
    public int connectCost;
}
