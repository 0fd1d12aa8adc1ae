/*
 * Integer state codes; updateRemoteMute in StreamConfigManager reads the 2xx remote mute codes and
 * treats any other value as no change.
 */
package com.valtavik.rtc.livevideo.config;

final public class StreamStateCode {
    public static final int STATE_CONNECTED = 100;
    public static final int STATE_DISCONNECTED = 101;
    public static final int REMOTE_AUDIO_MUTED = 201;
    public static final int REMOTE_AUDIO_UNMUTED = 202;
    public static final int REMOTE_VIDEO_MUTED = 203;
    public static final int REMOTE_VIDEO_UNMUTED = 204;
}
