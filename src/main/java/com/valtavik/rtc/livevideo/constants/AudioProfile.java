package com.valtavik.rtc.livevideo.constants;

/**
 * The four values form a 2x2 grid: 0 and 1 are communication, 2 and 3 are music. Odd values are
 * the high-quality ones.
 */
public class AudioProfile {

    /**
     * standard audio profile
     * 音频设置 音质偏好 通话优先，音质一般
     */
    public static final int AUDIO_PROFILE_COMMUNICATE_STANDARD = 0;

    /**
     * high quality audio profile
     * 音频设置 音质偏好 通话优先，音质好
     */
    public static final int AUDIO_PROFILE_COMMUNICATE_HIGH_QUALITY = 1;

    /**
     * music audio profile
     * 音频设置 音质偏好 音乐优先，音质一般
     */
    public static final int AUDIO_PROFILE_MUSIC_STANDARD = 2;

    /**
     * music high quality audio profile
     * 音频设置 音质偏好 音乐优先，音质好
     */
    public static final int AUDIO_PROFILE_MUSIC_HIGH_QUALITY = 3;

}
