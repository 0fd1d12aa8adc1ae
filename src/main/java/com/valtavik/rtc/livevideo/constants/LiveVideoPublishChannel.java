/*
 * Int codes picking the channel a stream is published on: main is 0, auxiliary is 1.
 */
package com.valtavik.rtc.livevideo.constants;

public class LiveVideoPublishChannel {

    /**
     * 主路
     */
    public static final int LIVE_VIDEO_PUBLISH_CHANNEL_MAIN = 0;

    /**
     * 辅路
     */
    public static final int LIVE_VIDEO_PUBLISH_CHANNEL_AUX = 1;

}
