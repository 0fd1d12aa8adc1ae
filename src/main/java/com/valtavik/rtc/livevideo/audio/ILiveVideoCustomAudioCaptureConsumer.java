/*
 * Sink into which a custom capture source pushes raw PCM; AudioCapture implements it.
 */
package com.valtavik.rtc.livevideo.audio;

import java.nio.ByteBuffer;

public interface ILiveVideoCustomAudioCaptureConsumer {
	void sendCustomAudioCaptureRawData(ByteBuffer buffer, int length);
}
