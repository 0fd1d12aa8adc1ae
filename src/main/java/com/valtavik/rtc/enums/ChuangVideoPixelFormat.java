/*
 * Identifies the pixel layout of a video frame, either one of two GL texture targets or one of the
 * I420, BGRA, NV12 and NV21 memory formats, each with an integer code from 0 to 5.
 */
package com.valtavik.rtc.enums;

/**
 * 视频 pixel 格式
 */
public enum ChuangVideoPixelFormat {

    /**
     * GL_TEXTURE_2D texture
     */
    GL_TEXTURE_2D(0),

    /**
     * GL_EXTERNAL_OES texture
     */
    GL_EXTERNAL_OES(1),

    /**
     * I420 格式
     */
    I420(4),

    /**
     * BGRA 格式
     */
    BGRA(3),

    /**
     * NV12 格式
     */
    NV12(2),

    /**
     * NV21 格式
     */
    NV21(5);

    /**
     * Codes do not follow declaration order: I420 is declared third, so its ordinal() is 2, but
     * its code is 4; only value() gives the code.
     */
    private int value;

    ChuangVideoPixelFormat(int value) {
        this.value = value;
    }

    public final int value(){
        return this.value;
    }

    /**
     * Each code from 0 to 5 maps to exactly one format, e.g. 2 returns NV12, and any other code
     * returns null.
     */
    public static ChuangVideoPixelFormat getVideoPixelFormat(int value){
        try {
            if (GL_TEXTURE_2D.value == value) {
                return GL_TEXTURE_2D;
            } else if (GL_EXTERNAL_OES.value == value) {
                return GL_EXTERNAL_OES;
            } else if (I420.value == value) {
                return I420;
            } else if (BGRA.value == value){
                return BGRA;
            } else if (NV12.value == value){
                return NV12;
            } else if (NV21.value == value){
                return NV21;
            }

            return null;
        } catch (Exception e){
            throw new RuntimeException("The enumeration cannot be found");
        }
    }
}
