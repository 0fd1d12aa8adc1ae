/*
 * Plays PCM through a streaming AudioTrack and keeps audio route state for the whole process.
 * Static methods track whether speakerphone is on and which route is current. After the first
 * route, each change is reported to native as a device callback message with code 1500. An
 * instance builds its track in the constructor. startPlay must run before render writes anything,
 * stopPlay stops writes, and release drops the track so that later calls do nothing.
 */
package com.valtavik.rtc.livevideo.audio;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;

import com.valtavik.rtc.livevideo.common.Logging;
import com.valtavik.rtc.livevideo.constants.AudioRoute;
import com.valtavik.rtc.livevideo.jni.LiveVideoRoomJNI;
import com.valtavik.rtc.livevideo.jni.LiveVideoRoomJava;
import com.valtavik.rtc.livevideo.message.NativeMessageInfo;

import java.nio.ByteBuffer;

import org.json.JSONException;
import org.json.JSONObject;

public class AudioRender {
	private static final String TAG = AudioRender.class.getSimpleName();
	private AudioTrack audioTrack;
	private int sampleRate;
	private int channels;
	private int bitsPerSample;
	private boolean hwAec;
	private boolean playing = false;
	/**
	 * Last value set through setAudioRenderRoute, shared by all instances; it picks speaker or
	 * earpiece when a headset or Bluetooth device goes away.
	 */
	private static boolean speakerPhone = true;
	/**
	 * Current route, -1 until the first notification.
	 */
	private static int audioRoute = -1;
	private boolean externalRender = false;
	private ByteBuffer externalBuffer = null;

	public static boolean getIsSpeakerPhone() {
		return speakerPhone;
	}

	public static void notifyAudioRouteChanged(int audioRoute) {
		// Repeating the current route is a no-op, so callers may notify freely.
		if (audioRoute == AudioRender.audioRoute) {
			return;
		}

		Logging.e(TAG, "audio route changed from: [" + AudioRender.audioRoute + "]-[" + getAudioRouteString(AudioRender.audioRoute) + "] to: [" + audioRoute + "]-[" + getAudioRouteString(audioRoute) + "]");
		// The first route seen only sets the state, and native hears of changes after that. E.g.
		// -1 to speaker sends nothing, while speaker to headset sends status set to the headset
		// value.
		boolean toChangeAudioRoute = AudioRender.audioRoute != -1;
		AudioRender.audioRoute = audioRoute;
		if (toChangeAudioRoute) {
			JSONObject data = new JSONObject();
			try {
				data.put("status", AudioRender.audioRoute);
				LiveVideoRoomJNI.sendNativeMessage(NativeMessageInfo.APPLICATION_DEVICE, NativeMessageInfo.ACTION_CALLBACK, 1500, data);
			} catch (JSONException e) {
				Logging.e(TAG, e.getMessage());
			}
		}
	}

	/**
	 * Each argument is 1 for plugged, 0 for unplugged and -1 for no change. The headset part runs
	 * before the bluetooth part, so when both change the bluetooth result is reported last, e.g.
	 * (1, 1) ends on bluetooth.
	 */
	public static void onAudioRouteChanged(int headsetPlugged, int bluetoothPlugged) {
		if (headsetPlugged != -1) {
			// Unplugging a wired headset falls back to Bluetooth if its headset profile is
			// connected, otherwise to speaker or earpiece per the saved speakerphone choice.
			if (headsetPlugged == 0) {
				if (isBluetoothConnected()) {
					notifyAudioRouteChanged(AudioRoute.AUDIO_ROUTE_BLUETOOTH);
				} else {
					notifyAudioRouteChanged(getIsSpeakerPhone() ? AudioRoute.AUDIO_ROUTE_SPEAKER : AudioRoute.AUDIO_ROUTE_EARPIECE);
				}
			} else if (headsetPlugged == 1) {
				notifyAudioRouteChanged(AudioRoute.AUDIO_ROUTE_HEADSET);
			}
		}

		if (bluetoothPlugged != -1) {
			// Losing Bluetooth falls back to a wired headset if one is present, otherwise to
			// speaker or earpiece.
			if (bluetoothPlugged == 0) {
				if (isHeadsetConnected()) {
					notifyAudioRouteChanged(AudioRoute.AUDIO_ROUTE_HEADSET);
				} else {
					notifyAudioRouteChanged(getIsSpeakerPhone() ? AudioRoute.AUDIO_ROUTE_SPEAKER : AudioRoute.AUDIO_ROUTE_EARPIECE);
					return;
				}
				return;
			}
			if (bluetoothPlugged == 1) {
				notifyAudioRouteChanged(AudioRoute.AUDIO_ROUTE_BLUETOOTH);
			}
		}
	}

	/**
	 * Returns false when there is no context or audio service.
	 */
	public static boolean isHeadsetConnected() {
		Context context = LiveVideoRoomJava.getContext();
		if (context == null) {
			return false;
		}

		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		if(audioManager == null) {
			return false;
		}

		return isHeadsetPlugged(audioManager);
	}

	/**
	 * Ignored while a wired headset is attached. Speaker uses normal mode and earpiece uses
	 * communication mode; the route is then reported as speaker or earpiece.
	 */
	public static void setAudioRenderRoute(boolean isSpeakerphone) {
		Logging.i(TAG, "[setAudioRenderRoute] called: " + isSpeakerphone);
		Context context = LiveVideoRoomJava.getContext();
		if (context == null) {
			return;
		}

		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		if (audioManager == null) {
			return;
		}

		if (isHeadsetPlugged(audioManager)) {
			Logging.w(TAG, "called setAudioRenderRoute when headset on, ignore");
			return;
		}

		audioManager.setSpeakerphoneOn(isSpeakerphone);
		AudioRender.speakerPhone = isSpeakerphone;
		if (!isSpeakerphone) {
			audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
		} else {
			audioManager.setMode(AudioManager.MODE_NORMAL);
		}

		// These states are read only for the log line.
		boolean isHeadset = isHeadsetPlugged(audioManager);
		boolean isBluetooth = isBluetoothConnected();
		Logging.e(TAG, "audio render route change to speakerphone: " + isSpeakerphone + ", isHeadset: " + isHeadset + ", bluetooth: " + isBluetooth);
		notifyAudioRouteChanged(isSpeakerphone ? AudioRoute.AUDIO_ROUTE_SPEAKER : AudioRoute.AUDIO_ROUTE_EARPIECE);
	}

	public static void resetAudioRenderMode() {
		Context context = LiveVideoRoomJava.getContext();
		if (context == null) {
			return;
		}

		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// Returns to normal mode with speakerphone off; the saved speakerPhone flag is left
		// unchanged.
		audioManager.setMode(AudioManager.MODE_NORMAL);
		audioManager.setSpeakerphoneOn(false);
	}

	public AudioRender(int sampleRate, int channels, int bitsPerSample, int frameSize, boolean hwAec, boolean externalRender) {
		Logging.format(TAG, "init audio render with: %d, %d, %d, %d, isHwdAec: %b", sampleRate, channels, bitsPerSample, frameSize, hwAec);

		this.sampleRate = sampleRate;
		this.channels = channels;
		this.bitsPerSample = bitsPerSample;
		this.hwAec = hwAec;
		this.externalRender = externalRender;
		// Voice-communication usage when hwAec is set, media usage otherwise.
		int usage = this.hwAec ? AudioAttributes.USAGE_VOICE_COMMUNICATION : AudioAttributes.USAGE_MEDIA;
		AudioAttributes audioAttributes = new AudioAttributes.Builder().setUsage(usage).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();

		// Only a count of 2 gives stereo, and the encoding is 16-bit whatever bitsPerSample says.
		int channelConfig = this.channels == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
		int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
		AudioFormat format = new AudioFormat.Builder().setSampleRate(this.sampleRate).setChannelMask(channelConfig).setEncoding(audioEncoding).build();
		int minBufferSizeFromTrack = AudioTrack.getMinBufferSize(this.sampleRate, channelConfig, audioEncoding);
		// Four bytes per sample frame, e.g. frameSize 480 gives 1920; the larger of this and the
		// track minimum is used.
		int minBufferSizeFromSet = frameSize << 2;
		int bufferSize = Math.max(minBufferSizeFromSet, minBufferSizeFromTrack);
		Logging.format(TAG, "audio render min buffer size: from track: %d, from set: %d, choose: %d", minBufferSizeFromTrack, minBufferSizeFromSet, bufferSize);

		int audioSessionId = 0;
		if (this.hwAec) {
			Context context = LiveVideoRoomJava.getContext();
			if (context != null) {
				AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
				if (audioManager != null) {
					audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
				}
			}

			// Reuses the microphone recorder's session. If no capture has started yet this is 0,
			// which AudioTrack takes as a request for a new session.
			audioSessionId = AudioCapture.getAudioSessionID();
			Logging.i(TAG, "AudioRender init with capture sessionID: " + audioSessionId);
		}

		audioTrack = new AudioTrack(audioAttributes, format, bufferSize, AudioTrack.MODE_STREAM, audioSessionId);
		if (this.externalRender) {
			Logging.i(TAG, "custom audio render detected");
			this.externalRender = true;
			// Heap buffer the size of the track buffer; in external mode render writes from it
			// instead of from the caller's buffer.
			this.externalBuffer = ByteBuffer.wrap(new byte[bufferSize]);
		}

	}

	/**
	 * Gives names for log lines; values not listed give "unknown".
	 */
	public static String getAudioRouteString(int audioRoute) {
		switch (audioRoute) {
			case AudioRoute.AUDIO_ROUTE_SPEAKER:
				return "speaker";
			case AudioRoute.AUDIO_ROUTE_EARPIECE:
				return "earpice";
			case AudioRoute.AUDIO_ROUTE_HEADSET:
				return "headset";
			case AudioRoute.AUDIO_ROUTE_BLUETOOTH:
				return "bluetooth";
			case AudioRoute.AUDIO_ROUTE_EXTERNAL_DEVICE:
				return "external device";
			default:
				return "unknown";
		}
	}

	public synchronized void startPlay() {
		// Calling twice is harmless, because play runs only when the track is not already playing.
		if (audioTrack != null && !playing) {
			audioTrack.play();
			playing = true;
			Logging.i(TAG, "start audio track");
		}
	}

	public synchronized void stopPlay() {
		if (audioTrack != null) {
			Logging.i(TAG, "stop audio track");
			audioTrack.stop();
		}
		// Cleared even without a track, so render stops writing.
		playing = false;
	}

	public synchronized void release() {
		if (audioTrack != null) {
			Logging.i(TAG, "release audio track");
			// The track is nulled after release, so startPlay and render do nothing from then on.
			audioTrack.release();
			audioTrack = null;
		}
		playing = false;
	}

	/**
	 * Writes only while playing, and each write blocks until length bytes are queued. Afterwards
	 * the caller's buffer is rewound to position 0 so it can be refilled.
	 */
	public synchronized void render(ByteBuffer buffer, int length) {
		if (audioTrack != null && playing) {
			if (!externalRender) {
				audioTrack.write(buffer, length, AudioTrack.WRITE_BLOCKING);
			} else {

				audioTrack.write(externalBuffer, length, AudioTrack.WRITE_BLOCKING);
				externalBuffer.rewind();
			}
			buffer.rewind();
		}
	}

	private static boolean isHeadsetPlugged(AudioManager audioManager) {
		if (audioManager == null) {
			return false;
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// From API 23, input and output devices are scanned for wired headphones or a wired
			// headset; older versions use isWiredHeadsetOn.
			AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS | AudioManager.GET_DEVICES_OUTPUTS);
			for (AudioDeviceInfo device : devices) {
				if (device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES || device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET) {
					return true;
				}
			}
			return false;
		} else {
			return audioManager.isWiredHeadsetOn();
		}
	}

	private static boolean isBluetoothConnected() {
		try {
			// Any exception, including one from a missing adapter, is logged and treated as not
			// connected.
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			int headsetState = adapter.getProfileConnectionState(BluetoothProfile.HEADSET);
			if (headsetState != BluetoothProfile.STATE_CONNECTED) {
				return false;
			} else {
				return true;
			}
		} catch (Exception e) {
			Logging.e(TAG, "get bluetooth state failed: " + e.getMessage());
			return false;
		}
	}

}
