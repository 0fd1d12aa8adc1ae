/*
 * Int codes choosing what a recording takes in: microphone only, playback only, or both mixed.
 * Numbering starts at 1, not 0.
 */
package com.valtavik.rtc.livevideo.constants;

public class AudioRecordType {

    /**
     * 录音，只录制话筒采集的音频
     */
    public static final int AUDIO_RECORD_TYPE_CAPTURE = 1;

    /**
     * 录音，只录制扬声器播放的音频
     */
    public static final int AUDIO_RECORD_TYPE_RENDER = 2;

    /**
     * 录音，录制话筒采集的音频和扬声器播放的音频合成混音
     */
    public static final int AUDIO_RECORD_TYPE_MIX = 3;

}
