/*
 * Int codes for stream states in two groups. Values 100 to 102 pick which media a stream plays or
 * publishes, and values 201 to 204 mute or unmute its audio or video.
 */
package com.valtavik.rtc.livevideo.constants;

public class StreamState {

    /**
     * 播放/推流音视频
     */
    public static final int NORMAL = 100;

    /**
     * 播放/推纯音频
     */
    public static final int AUDIO_ONLY = 101;

    /**
     * 播放/推纯视频
     */
    public static final int VIDEO_ONLY = 102;

    /**
     * 禁音
     */
    public static final int AUDIO_MUTE = 201;

    /**
     * 解除禁音
     */
    public static final int AUDIO_UNMUTE = 202;

    /**
     * 禁止视频
     */
    public static final int VIDEO_MUTE = 203;

    /**
     * 解除禁止视频
     */
    public static final int VIDEO_UNMUTE = 204;

}
