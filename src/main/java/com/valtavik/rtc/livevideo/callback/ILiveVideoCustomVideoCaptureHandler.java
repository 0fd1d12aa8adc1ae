/*
 * Callbacks for a custom video capture source: start, which returns a boolean, stop,
 * traffic-control info and key-frame requests, each per channel.
 */
package com.valtavik.rtc.livevideo.callback;

import com.valtavik.rtc.livevideo.video.VideoTrafficControlInfo;

/** 自定义采集视频流回调接口. */
public interface ILiveVideoCustomVideoCaptureHandler {
   
    boolean onStart(int channel);
    
    void onStop(int channel);

   
    void onEncodedDataTrafficControl(VideoTrafficControlInfo info, int channel);

    void onRequestKeyFrame(int channel);

}
