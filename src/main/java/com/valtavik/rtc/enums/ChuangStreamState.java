/*
 * Signals that a remote stream's audio or video stopped or resumed being received, with codes 201
 * to 204, odd for mute and even for unmute.
 */
package com.valtavik.rtc.enums;

/**
 *流状态
 */
public enum ChuangStreamState {

    /**
     * 音频停止接收
     */
    AUDIO_MUTE(201),

    /**
     * 音频恢复接收
     */
    AUDIO_UNMUTE(202),

    /**
     * 视频停止接收
     */
    VIDEO_MUTE(203),

    /**
     * 视频恢复接收
     */
    VIDEO_UNMUTE(204);

    private int value;

    ChuangStreamState(int value) {
        this.value = value;
    }

    public final int value(){
        return value;
    }

    /**
     * Codes below 201 or above 204 return null; e.g. 203 gives VIDEO_MUTE and 200 gives null.
     */
    public static ChuangStreamState getStreamState(int value){
        try{
            if(AUDIO_MUTE.value == value)
                return AUDIO_MUTE;
            else if (AUDIO_UNMUTE.value == value)
                return AUDIO_UNMUTE;
            else if (VIDEO_MUTE.value == value)
                return VIDEO_MUTE;
            else if (VIDEO_UNMUTE.value == value)
                return VIDEO_UNMUTE;

            return null;
        }catch (Exception e){
            throw new RuntimeException("The enumeration cannot be found");
        }
    }
}
