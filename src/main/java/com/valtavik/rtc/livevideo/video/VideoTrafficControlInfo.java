/*
 * Target size, frame rate and bitrate handed to a capture source.
 */
package com.valtavik.rtc.livevideo.video;

public class VideoTrafficControlInfo {
    public int width;
    public int height;
    public int fps;
    public int bitrateKbps;
}
