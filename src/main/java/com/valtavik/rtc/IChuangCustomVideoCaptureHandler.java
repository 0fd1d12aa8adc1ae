package com.valtavik.rtc;

import com.valtavik.rtc.entity.ChuangTrafficControlInfo;

/**
 * Registered through setCustomVideoCaptureHandler. Every callback receives the publish channel value.
 */
public interface IChuangCustomVideoCaptureHandler {
    boolean onStart(int channel);

    void onStop(int channel);

    void onEncodedDataTrafficControl(ChuangTrafficControlInfo trafficControlInfo, int channel);

    void onRequestKeyFrame(int channel);
}
