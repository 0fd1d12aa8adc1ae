/*
 * Int codes, 0 to 9, for stream audio and video events. The codes alternate by media: even values
 * are audio and odd values are video, so each audio event sits just below its video counterpart.
 */
package com.valtavik.rtc.livevideo.constants;

public class StreamEvent {

    public static final int STREAM_EVENT_AUDIO_INITIALIZE = 0;          /// 音频初始化
    public static final int STREAM_EVENT_VIDEO_INITIALIZE = 1;          /// 视频初始化
    public static final int STREAM_EVENT_AUDIO_DISCONNECT = 2;          /// 音频断开
    public static final int STREAM_EVENT_VIDEO_DISCONNECTED = 3;        /// 视频断开
    public static final int STREAM_EVENT_AUDIO_RECEIVE_FIRST_PACKET = 4; /// 收到首音频包
    public static final int STREAM_EVENT_VIDEO_RECEIVE_FIRST_FRAME = 5; /// 收到首视频帧
    public static final int STREAM_EVENT_AUDIO_DECODING = 6;            /// 音频解码中
    public static final int STREAM_EVENT_VIDEO_DECODING = 7;            /// 视频解码中
    /**
     * The stuck codes mark when stalling begins; no code here marks when it ends.
     */
    public static final int STREAM_EVENT_AUDIO_STUCK = 8;               /// 音频开始卡顿
    public static final int STREAM_EVENT_VIDEO_STUCK = 9;               /// 视频开始卡顿

}
