/*
 * Size, rotation and key-frame flag describing one encoded video frame.
 */
package com.valtavik.rtc.livevideo.video;

public class VideoEncodedFrameParam {
    public int width;
    public int height;
    public int rotation;
    public boolean isKeyframe;
}
