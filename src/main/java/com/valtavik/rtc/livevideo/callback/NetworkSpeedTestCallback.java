/*
 * Delivers network speed test results, each pairing a quality with the test type, plus a separate
 * notification when testing finishes.
 */
package com.valtavik.rtc.livevideo.callback;

import com.valtavik.rtc.livevideo.constants.NetworkSpeedTestType;
import com.valtavik.rtc.livevideo.network.LiveVideoNetworkSpeedQuality;

/**
 * @ClassName: NetworkSpeedTestCallback
 * @Description: 网络测速回调函数
 */
public interface NetworkSpeedTestCallback {
   
    void onSpeedTestResult(LiveVideoNetworkSpeedQuality quality, NetworkSpeedTestType type);
    void onSpeedTestFinished();
}
