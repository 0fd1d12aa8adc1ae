/*
 * Speed-test result read by DeviceMessageHandler: direction flag plus quality.
 */
package com.valtavik.rtc.livevideo.message;

import com.valtavik.rtc.livevideo.network.LiveVideoNetworkSpeedQuality;

public class NetworkSpeedTestMessage extends LiveVideoMessage {
    boolean isUpLink;
    LiveVideoNetworkSpeedQuality quality;
}
