/*
 * Holds two public, mutable ints. The same type is used both for a size and for a start-code
 * position with its length.
 */
package com.valtavik.rtc.livevideo.video;

/**
 * Two ints. findStartCode gives the index after the start code as width and the start code's
 * length as height.
 */
public final class IntPair {
    public int width;
    public int height;

    public IntPair(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
