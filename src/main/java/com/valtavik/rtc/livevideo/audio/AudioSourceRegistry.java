/*
 * Process-wide slots for custom capture sources, one per publish channel index 0 to 15, plus one
 * audio mixing handler; AudioCapture reads its channel's slot when it is constructed.
 */
package com.valtavik.rtc.livevideo.audio;

public class AudioSourceRegistry {
	private static final String TAG = AudioSourceRegistry.class.getSimpleName();
	private static final ILiveVideoCustomAudioCaptureSource[] captureSources = new ILiveVideoCustomAudioCaptureSource[16];
	private static ILiveVideoAudioMixingHandler mixingHandler = null;

	public static void setCaptureSource(ILiveVideoCustomAudioCaptureSource source, int channelIndex) {
		// An index outside 0 to 15 throws ArrayIndexOutOfBoundsException, and passing null clears
		// the slot.
		AudioSourceRegistry.captureSources[channelIndex] = source;
	}

	public static ILiveVideoCustomAudioCaptureSource getCaptureSource(int channelIndex) {
		return captureSources[channelIndex];
	}

	public static void setMixingHandler(ILiveVideoAudioMixingHandler handler) {
		AudioSourceRegistry.mixingHandler = handler;
	}

	public static ILiveVideoAudioMixingHandler getMixingHandler() {
		return AudioSourceRegistry.mixingHandler;
	}
}
