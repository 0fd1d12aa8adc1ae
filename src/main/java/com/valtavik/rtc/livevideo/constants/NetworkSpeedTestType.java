/*
 * Enum choosing whether a speed test measures the upload or the download direction.
 */
package com.valtavik.rtc.livevideo.constants;

public enum NetworkSpeedTestType {

    /**
     * 上行测速
     */
    UP_LINK,

    /**
     * 下行测速
     */
    DOWN_LINK,

}
