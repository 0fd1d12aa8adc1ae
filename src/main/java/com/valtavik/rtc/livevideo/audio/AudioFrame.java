/*
 * Mutable holder for one PCM audio frame's format and bytes.
 */
package com.valtavik.rtc.livevideo.audio;

public final class AudioFrame {
	public int sampleRate;
	public int channel;
	public int bitsPerSample;
	public byte[] data;
	public int frameSize;

	public AudioFrame() {
		this.sampleRate = 0;
		this.channel = 2;
		this.bitsPerSample = 0;
	}

	private AudioFrame(int sampleRate, int channel, int bitsPerSample, byte[] data, int samplePerChannel) {
		// Fields are set only when data is present and every count is nonzero; otherwise they keep
		// Java defaults, 0 and null.
		if (data != null && sampleRate != 0 && channel != 0 && bitsPerSample != 0 && samplePerChannel != 0) {
			this.sampleRate = sampleRate;
			this.channel = channel;
			this.bitsPerSample = bitsPerSample;
			this.data = data;
			this.frameSize = samplePerChannel;
		}
	}
}
