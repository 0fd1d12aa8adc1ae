package com.valtavik.rtc.livevideo.callback;

/**
 * Device and network events: onDeviceEvent carries the device status (the audio route), and
 * onNetworkTypeChanged the new network type code.
 */
public interface ChannelStateCallback {
    void onDeviceEvent(int audioRoute);
    void onNetworkTypeChanged(int networkType);   
}
