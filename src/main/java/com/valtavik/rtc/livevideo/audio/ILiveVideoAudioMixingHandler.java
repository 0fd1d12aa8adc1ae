/*
 * Callback that receives mixing data for a publish channel and returns an int.
 */
package com.valtavik.rtc.livevideo.audio;

import com.valtavik.rtc.enums.ChuangPublishChannel;

public interface ILiveVideoAudioMixingHandler {

  int onAudioMixingData(ChuangPublishChannel channel, LiveVideoAudioMixingData data);
}
