/*
 * Raw frame layout: pixel format, size, rotation and up to four plane strides.
 */
package com.valtavik.rtc.livevideo.video;

public class VideoFrameParam {
    public int format;
    public int[] stride = new int[4];
    public int width;
    public int height;
    public int rotation;
}
