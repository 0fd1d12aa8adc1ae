/*
 * Says what form a video buffer holds, unknown, raw data, encoded data or GL texture, using codes
 * 0, 1, 3 and 4.
 */
package com.valtavik.rtc.enums;

/**
 * 视频 buffer 类型
 */
public enum  ChuangVideoBufferType {

    /**
     * 未知
     */
    UNKNOWN(0),

    /**
     * 原始数据
     */
    RAW_DATA(1),

    /**
     * 编码后数据
     */
    ENCODED_DATA(3),

    /**
     * GL 纹理
     */
    GL_TEXTURE(4);

    private int value;

    ChuangVideoBufferType(int value) {
        this.value = value;
    }

    public final int value(){
        return this.value;
    }

    /**
     * No constant carries code 2, so getVideoBuffer(2) returns null just as codes above 4 do,
     * while 0 returns UNKNOWN rather than null.
     */
    public static ChuangVideoBufferType getVideoBuffer(int value){
        try {
            if (UNKNOWN.value == value)
                return UNKNOWN;
            else if (RAW_DATA.value == value)
                return RAW_DATA;
            else if (ENCODED_DATA.value == value)
                return ENCODED_DATA;
            else if (GL_TEXTURE.value == value)
                return GL_TEXTURE;
            return null;
        }catch (Exception e){
            throw new RuntimeException("The enumeration cannot be found");
        }
    }
}
