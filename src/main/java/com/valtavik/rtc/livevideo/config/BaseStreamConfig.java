/*
 * Holds the local and remote audio and video mute flags that publish and play stream configs
 * share.
 */
package com.valtavik.rtc.livevideo.config;

public class BaseStreamConfig {
    public boolean audioMute = false;
    public boolean videoMute = false;
    public boolean videoMuteRemote = false;
    public boolean audioMuteRemote = false;

    public BaseStreamConfig() {
    }
}
