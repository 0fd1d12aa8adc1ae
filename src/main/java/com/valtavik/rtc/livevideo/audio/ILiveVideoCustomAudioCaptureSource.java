/*
 * Lifecycle that AudioCapture drives: onInitialize then onStart to begin, onStop then onDispose to
 * end.
 */
package com.valtavik.rtc.livevideo.audio;

public interface ILiveVideoCustomAudioCaptureSource {
	boolean onInitialize(ILiveVideoCustomAudioCaptureConsumer consumer, int publishChannel);

	boolean onStart();

	void onStop();

	void onDispose();
}
