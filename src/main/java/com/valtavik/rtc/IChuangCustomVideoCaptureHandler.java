package com.valtavik.rtc;

import com.valtavik.rtc.entity.ChuangTrafficControlInfo;

/**
 * Registered through setCustomVideoCaptureHandler. Every callback receives the maxFrameRate value.
 */
public interface IChuangCustomVideoCaptureHandler {
    boolean onStart(int maxFrameRate);

    void onStop(int maxFrameRate);

    void onEncodedDataTrafficControl(ChuangTrafficControlInfo trafficControlInfo, int maxFrameRate);

    void onRequestKeyFrame(int maxFrameRate);
}
