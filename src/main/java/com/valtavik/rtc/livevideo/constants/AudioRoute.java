/*
 * Int codes naming the device that audio plays through, numbered 0 to 4 from speaker to external
 * device.
 */
package com.valtavik.rtc.livevideo.constants;

public class AudioRoute {

    public static final int AUDIO_ROUTE_SPEAKER = 0;  /// 扬声器
    public static final int AUDIO_ROUTE_EARPIECE = 1; /// 听筒
    public static final int AUDIO_ROUTE_HEADSET = 2; /// 耳机
    public static final int AUDIO_ROUTE_BLUETOOTH = 3; /// 蓝牙
    public static final int AUDIO_ROUTE_EXTERNAL_DEVICE = 4; /// 外部设备

}
