/*
 * Int codes telling a real-time RTC stream (0) from a mixed stream (1).
 */
package com.valtavik.rtc.livevideo.constants;

public class StreamType {

    /**
     * RTC实时流
     */
    public static final int RTC = 0;

    /**
     * 混流
     */
    public static final int MIX = 1;

}
