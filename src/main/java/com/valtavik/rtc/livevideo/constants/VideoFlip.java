/*
 * Int codes for mirroring video. XY is 3, which equals X (1) | Y (2), so each axis can be tested
 * as its own bit.
 */
package com.valtavik.rtc.livevideo.constants;

public class VideoFlip {

    /**
     * 不翻转
     */
    public static final int NONE = 0;

    /**
     * 水平左右翻转
     */
    public static final int X = 1;

    /**
     * 垂直上下翻转
     */
    public static final int Y = 2;

    /**
     * 水平左右和垂直上下翻转
     */
    public static final int XY = 3;

}
