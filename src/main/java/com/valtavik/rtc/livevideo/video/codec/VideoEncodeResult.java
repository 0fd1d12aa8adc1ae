/*
 * Mutable record of one encoded frame, holding its key frame flag, timestamp, size and frame id.
 */
package com.valtavik.rtc.livevideo.video.codec;

public class VideoEncodeResult {
    public boolean keyframe = false;
    public long pts = 0;
    public int size = 0;
    public long frameID = 0;
}
