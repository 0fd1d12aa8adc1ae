/*
 * One callback receives ChuangAudioMixingData for audio mixing and returns an int.
 */
package com.valtavik.rtc;

import com.valtavik.rtc.entity.ChuangAudioMixingData;


public interface IChuangAudioMixingHandler {

    int onAudioMixingCopyData(ChuangAudioMixingData chuangAudioMixingData);
}
