/*
 * Int codes for the end-to-end latency mode: 0 is the normal mode, and 1 and 2 are two low-latency
 * variants.
 */
package com.valtavik.rtc.livevideo.constants;

public class LatencyMode {

    /**
     * 普通模式，端到端延迟较大
     */
    public static final int LATENCY_MODE_NORMAL= 0;

    /**
     * 低延迟模式，端到端延迟较低
     */
    public static final int LATENCY_MODE_LOW = 1;

    /**
     * 低延迟模式2，端到端延迟较低
     */
    public static final int LATENCY_MODE_LOW2 = 2;

}
