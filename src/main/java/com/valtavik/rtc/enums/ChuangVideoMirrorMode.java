/*
 * Selects whether local video is rendered mirrored, with MIRROR_AUTO and MIRROR_ENABLE both
 * carrying code 0 and MIRROR_DISABLE carrying code 1.
 */
package com.valtavik.rtc.enums;

/**
 * 视频镜像渲染模式
 */
public enum  ChuangVideoMirrorMode {

    /**
     * 默认（和 {@link #MIRROR_ENABLE} 相同)
     */
    MIRROR_AUTO(0),

    /**
     * 本地为前置摄像头采集时，镜像；本地为后置摄像头采集时，非镜像。<br />
     * 不会影响远端用户看到的效果（远端用户看到的效果与该接口无关，仅与编码前处理时设置的镜像模式有关）
     */
    MIRROR_ENABLE(0),

    /**
     * 本地无论使用前置摄像头还是后置摄像头采集，均为左右不镜像<br />
     * 不会影响远端用户看到的效果（远端用户看到的效果与该接口无关，仅与编码前处理时设置的镜像模式有关）。
     */
     MIRROR_DISABLE(1);

    private int value;

    ChuangVideoMirrorMode(int value) {
        this.value = value;
    }

    public final int value(){
        return this.value;
    }

    /**
     * Code 0 matches MIRROR_AUTO first, so this returns MIRROR_AUTO for 0 and MIRROR_DISABLE for
     * 1; MIRROR_ENABLE is never returned, and comparing value() cannot tell the two zero-coded
     * modes apart.
     */
    public static ChuangVideoMirrorMode getMirrorMode(int value){
        try {
            if (MIRROR_AUTO.value == value) {
                return MIRROR_AUTO;
            } else if (MIRROR_ENABLE.value == value){
                return MIRROR_ENABLE;
            } else if (MIRROR_DISABLE.value == value){
                return MIRROR_DISABLE;
            }
            return null;
        } catch (Exception e){
            throw new RuntimeException("The enumeration cannot be found");
        }
    }
}
