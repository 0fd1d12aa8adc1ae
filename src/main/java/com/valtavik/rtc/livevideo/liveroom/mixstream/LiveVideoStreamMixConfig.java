/*
 * Describes one stream-mixing job: output size, bitrate, an RTMP target, optional background and
 * watermark images, and the array of input layouts. LiveVideoStreamMixer calls isValid before
 * handing the object to native code, so every field checked there must be set first.
 */
package com.valtavik.rtc.livevideo.liveroom.mixstream;

import android.text.TextUtils;

import java.util.regex.Pattern;

public class LiveVideoStreamMixConfig {
    //最终输出的宽度
	public int width;
    //最终输出的高度
    public int height;
    //码率
    public int videoBitrateKbps;
    //rtmp服务地址
    public String rtmpAddress;
    //背景图 可选
    public String backgroundImage = "";
    //是否在合流后的媒体流里发送附加信息。 可选
    public boolean noticeStream = false;
    //与图像合成相关的配置
    public LiveVideoStreamMixInfo[] mixStreams;
    //水印，默认没有
    public LiveVideoStreamMixWatermark watermark = new LiveVideoStreamMixWatermark();

    public LiveVideoStreamMixConfig(){
    }

    public LiveVideoStreamMixConfig(String address, int width, int height, int bitrate, String backgroundImage, boolean noticeStream, LiveVideoStreamMixInfo[] mixStreams, LiveVideoStreamMixWatermark watermark){
        this.rtmpAddress = address;
        this.width = width;
        this.height = height;
        this.videoBitrateKbps = bitrate;
        this.backgroundImage = backgroundImage;
        this.noticeStream = noticeStream;
        // clone makes a new array holding the same LiveVideoStreamMixInfo references, so later
        // changes to the caller's array slots do not reach this config; a null mixStreams throws
        // NullPointerException here.
        this.mixStreams = mixStreams.clone();
        this.watermark = watermark;
    }

    /* 校验参数有效性 */
    final boolean isValid() {
        if (width <= 0 || height <= 0
                || TextUtils.isEmpty(rtmpAddress) || videoBitrateKbps <= 0
                || mixStreams == null || mixStreams.length <=0)
        {
            return false;
        }

        if (!TextUtils.isEmpty(backgroundImage) && !backgroundImage.startsWith("preset-id://"))
        {
            return false;
        }

        if (!TextUtils.isEmpty(watermark.image) && !watermark.image.startsWith("preset-id://"))
        {
            return false;
        }

        for (LiveVideoStreamMixInfo mixInfo : mixStreams) {
            if (mixInfo == null) {
                return false;
            }
        }

        if(!rtmpAddress.startsWith("rtmp://")){
            return false;
        }
        // Pattern.matches must match the whole string, so only letters, digits, underscore,
        // hyphen, dot, colon and slash may appear; a space or question mark anywhere fails.
        if(!Pattern.matches("^[0-9a-zA-Z_\\-.:/]+", rtmpAddress)) {
            return false;
        }
        return true;
    }
}
