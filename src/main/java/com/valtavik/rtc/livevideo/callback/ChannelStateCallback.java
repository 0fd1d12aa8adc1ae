package com.valtavik.rtc.livevideo.callback;

/**
 * Join and leave events, each identified by the numeric channel id.
 */
public interface ChannelStateCallback {
    void onDeviceEvent(int channelId);
    void onNetworkTypeChanged(int channelId);   
}
