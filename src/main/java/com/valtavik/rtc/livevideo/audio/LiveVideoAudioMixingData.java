/*
 * Describes a PCM mixing request: its format, a direct buffer and how many samples per channel are
 * wanted.
 */
package com.valtavik.rtc.livevideo.audio;

import java.nio.ByteBuffer;

public class LiveVideoAudioMixingData {
	public int sampleRate;
	public int channel;
	public int bits;
	public ByteBuffer pcmData;
	public int needSamplePerChannel;

	public LiveVideoAudioMixingData() {
	}

	public LiveVideoAudioMixingData(int sampleRate, int channel, int bits, int needSamplePerChannel) {
		this.sampleRate = sampleRate;
		this.channel = channel;
		this.bits = bits;
		this.needSamplePerChannel = needSamplePerChannel;
		// Sized for one second of audio whatever needSamplePerChannel is, e.g. 48000 * 2 * 16 / 8
		// = 192000 bytes; the empty constructor leaves pcmData null.
		this.pcmData = ByteBuffer.allocateDirect(sampleRate * channel * bits / 8);
	}
}
