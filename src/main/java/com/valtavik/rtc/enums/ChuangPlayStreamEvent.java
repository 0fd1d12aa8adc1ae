/*
 * Lists the events raised while a stream plays, from media initialisation through first frame and
 * decoding to stalls, each with a fixed code from 0 to 9. value() yields the code and
 * getPlayStreamEvent maps a code back to its event.
 */
package com.valtavik.rtc.enums;

/**
 * 拨流事件触发
 */
public enum ChuangPlayStreamEvent {

    /**
     * 音频开始初始化
     */
    AUDIO_INITIALIZE(0),

    /**
     * 视频开始初始化
     */
    VIDEO_INITIALIZE(1),

    /**
     * 音频开始断开
     */
    AUDIO_DISCONNECTED(2),

    /**
     * 视频开始断开
     */
    VIDEO_DISCONNECTED(3),

    /**
     * 音频收到第一帧
     */
    AUDIO_RECEIVE_FIRST_FRAME(4),

    /**
     * 视频收到第一帧
     */
    VIDEO_RECEIVE_FIRST_FRAME(5),

    /**
     * 音频开始解码
     */
    AUDIO_DECODING(6),

    /**
     * 视频开始解码
     */
    VIDEO_DECODING(7),

    /**
     * 音频卡顿
     */
    AUDIO_STUCK(8),

    /**
     * 视频卡顿
     */
    VIDEO_STUCK(9);

    /**
     * Codes pair audio and video steps: each audio event has an even code and the matching video
     * event the next odd code, e.g. AUDIO_STUCK 8 and VIDEO_STUCK 9.
     */
    private int value;

    ChuangPlayStreamEvent(int value){
        this.value = value;
    }

    public final int value(){
        return value;
    }

    /**
     * Walks the ten codes in order with up to ten comparisons; because codes 0 to 9 are
     * contiguous, anything outside that range, such as 10 or -1, returns null.
     */
    public static ChuangPlayStreamEvent getPlayStreamEvent(int value){
        try{
            if(AUDIO_INITIALIZE.value ==value)
                return AUDIO_INITIALIZE;
            else if (VIDEO_INITIALIZE.value == value)
                return VIDEO_INITIALIZE;
            else if (AUDIO_DISCONNECTED.value == value)
                return AUDIO_DISCONNECTED;
            else if (VIDEO_DISCONNECTED.value == value)
                return VIDEO_DISCONNECTED;
            else if (AUDIO_RECEIVE_FIRST_FRAME.value == value)
                return AUDIO_RECEIVE_FIRST_FRAME;
            else if (VIDEO_RECEIVE_FIRST_FRAME.value == value)
                return VIDEO_RECEIVE_FIRST_FRAME;
            else if (AUDIO_DECODING.value == value)
                return AUDIO_DECODING;
            else if (VIDEO_DECODING.value == value)
                return VIDEO_DECODING;
            else if (AUDIO_STUCK.value == value)
                return AUDIO_STUCK;
            else if (VIDEO_STUCK.value == value)
                return VIDEO_STUCK;
            return null;
        }catch (Exception e){
            throw new RuntimeException("The enumeration cannot be found");
        }
    }
}
