/*
 * Captures PCM audio for one publish channel and hands each chunk to native code through the
 * pointer given by setNativeObject. startCapture picks one of three feeds. The first is a custom
 * source registered for the channel, which pushes data back through sendCustomAudioCaptureRawData
 * onto a background runner thread. The second, for channel 0, is a microphone AudioRecord read in
 * a loop on its own thread. The third, for any other channel, is a timer thread that sends
 * zero-filled chunks. stopCapture clears the loop flags, joins the threads, and then stops and
 * releases the recorder and the custom source.
 */
package com.valtavik.rtc.livevideo.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;

import com.valtavik.rtc.livevideo.thread.BackgroundRunner;
import com.valtavik.rtc.livevideo.common.CrashReporter;
import com.valtavik.rtc.livevideo.common.Logging;
import com.valtavik.rtc.livevideo.common.StatusCode;
import com.valtavik.rtc.livevideo.jni.LiveVideoRoomJNI;

import java.nio.ByteBuffer;

/**
 * 录音功能
 */
public class AudioCapture implements ILiveVideoCustomAudioCaptureConsumer {

    private static final String TAG = AudioCapture.class.getSimpleName();

    public interface AudioCaptureCallback {
        void onCaptureReady();
    }

    private static final int MONO_CHANNEL = 1;
    private int sampleRate = 16000;
    private int channelConfig = AudioFormat.CHANNEL_IN_MONO;
    private int channels = 1;
    private int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * Recorder buffer size in bytes, set when the microphone starts: the larger of AudioRecord's
     * minimum and one frame's bytes.
     */
    private int bufferSize;
    private int frameSize;
    private int bytesPerFrame;
    private int bitsPerSample;
    private boolean hwAec;
    private ByteBuffer buffer;
    private boolean recording = false;
    private Thread captureThread;
    private AudioRecord audioRecord;
    private AudioCaptureCallback captureCallback;
    /**
     * Native sink pointer from setNativeObject, 0 until set; only the microphone loop skips
     * delivery while it is 0.
     */
    private long nativeSource;
    private AcousticEchoCanceler echoCanceler;
    /**
     * Single thread that delivers custom-source data one chunk at a time, in posting order.
     */
    private BackgroundRunner backgroundRunner = new BackgroundRunner(AudioCapture.TAG);
    /**
     * Custom source found for publishChannel at construction; when present it replaces both
     * built-in feeds.
     */
    private ILiveVideoCustomAudioCaptureSource externalSource = null;
    private int publishChannel = 0;
    private MuteThread muteThread = null;
    private boolean muting = false;

    /**
     * Session id of the most recently created microphone recorder, shared by all instances and
     * read by AudioRender to join the same session; 0 until a microphone capture starts.
     */
    private static int audioSessionId = 0;

    private native void deliverAudioDataToNative(long sourcePointer, ByteBuffer buffer, int length);

    private native void deliverExternalCaptureDataToNative(long sourcePointer, ByteBuffer buffer, int length);

    public static int getAudioSessionID() {
        return audioSessionId;
    }

    public AudioCapture(int sampleRate, int channel, int bitsPerSample, int frameSize, boolean hwAec, int publishChannel) {
        this.sampleRate = sampleRate;
        // Any channel count other than 1 gets the stereo mask, while channels keeps the raw value
        // for the byte arithmetic.
        if (channel == MONO_CHANNEL) {
            this.channelConfig = AudioFormat.CHANNEL_IN_MONO;
        } else {
            this.channelConfig = AudioFormat.CHANNEL_IN_STEREO;
        }
        this.channels = channel;
        // Other bit depths keep the 16-bit default encoding but still feed bitsPerSample into the
        // byte sizes.
        if (bitsPerSample == 8) {
            this.audioFormat = AudioFormat.ENCODING_PCM_8BIT;
        } else if (bitsPerSample == 16) {
            this.audioFormat = AudioFormat.ENCODING_PCM_16BIT;
        } else if (bitsPerSample == 32) {
            this.audioFormat = AudioFormat.ENCODING_PCM_FLOAT;
        }
        this.bitsPerSample = bitsPerSample;
        this.frameSize = frameSize;
        // Bytes read per loop pass: samples per channel times channels times bytes per sample,
        // e.g. 160 * 1 * 16 / 8 = 320.
        this.bytesPerFrame = (this.frameSize * channel) * bitsPerSample / 8;
        this.hwAec = hwAec;
        // The registry is read only here, so a source must be registered before this object is
        // built.
        this.externalSource = AudioSourceRegistry.getCaptureSource(publishChannel);
        this.publishChannel = publishChannel;
    }

    /**
     * A null argument is ignored, so an earlier callback stays in place.
     */
    public void setAudioCaptureDataCallback(AudioCaptureCallback audioCaptureCallback) {
        if (audioCaptureCallback != null) {
            this.captureCallback = audioCaptureCallback;
        }
    }

    /**
     * Returns false if the custom source refuses onInitialize or onStart, or if the built-in feed
     * fails to start; the custom source receives this object as its consumer.
     */
    public boolean startCapture() {
        if (externalSource != null) {
            Logging.i(TAG, "external audio source detected");
            if (!externalSource.onInitialize(this, publishChannel)) {
                return false;
            }
            return externalSource.onStart();
        }
        return startInternal();
    }

    /**
     * Synchronized with stopCapture so a start and a stop do not interleave.
     */
    private synchronized boolean startInternal() {
        if (this.publishChannel == 0) {
            return startMicCapture();
        }
        return startMuteSource();
    }

    private boolean startMicCapture() {
        // Probes the microphone with a throwaway recorder first, so a microphone that cannot
        // record fails fast.
        if (!AudioCapture.isMicAvailable(this.sampleRate, this.channelConfig, this.audioFormat)) {
            Logging.e(TAG, "mic already in use");
            return false;
        } else {
            this.bufferSize = AudioRecord.getMinBufferSize(this.sampleRate, this.channelConfig, this.audioFormat);
            int bufferSizeFromCapture = (this.frameSize * this.channels) * this.bitsPerSample / 8;
            Logging.i(TAG, "bufferSize from audioRecord: " + this.bufferSize + ", bufferSize from capture: " + bufferSizeFromCapture);
            Logging.format(TAG, "start audio capture with: [%d, %d, %d], isHwdAec: [%B]", this.sampleRate, this.channels, this.bitsPerSample, this.hwAec);
            // E.g. if AudioRecord reports 1280 and one frame is 320 bytes, 1280 is used; the
            // direct buffer is then twice that, 2560 bytes, so a read of bytesPerFrame always
            // fits.
            bufferSize = Math.max(bufferSizeFromCapture, bufferSize);
            buffer = ByteBuffer.allocateDirect(bufferSize << 1);

            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channelConfig, audioFormat, bufferSize);
            audioSessionId = audioRecord.getAudioSessionId();
            // The echo canceller attaches to the recorder's session when hwAec asks for it and the
            // device offers one.
            if (hwAec && AcousticEchoCanceler.isAvailable()) {
                echoCanceler = AcousticEchoCanceler.create(audioSessionId);
                if (echoCanceler != null) {
                    echoCanceler.setEnabled(true);
                }
            }
            try {
                // A recorder that failed to initialize cannot start, so capture reports failure
                // here.
                if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                    Logging.e(TAG, "call audio record start in error state");
                    return false;
                }
                audioRecord.startRecording();
                // Set before the thread starts so the loop condition holds on its first pass.
                recording = true;
                captureThread = new Thread() {
                    @Override
                    public final void run() {
                        while (AudioCapture.this.recording) {
                            // Blocks until data arrives, up to bytesPerFrame bytes; the returned
                            // count is passed to native as the length.
                            int bytesRead = audioRecord.read(buffer, bytesPerFrame);
                            if (nativeSource != 0) {
                                deliverAudioDataToNative(nativeSource, buffer, bytesRead);
                            }
                            // Resets the position to 0 so the next read and delivery start at the
                            // beginning of the buffer.
                            buffer.rewind();
                            try {
                                // Short pause between reads; an interrupt is ignored, and the loop
                                // ends only when recording is cleared.
                                Thread.sleep(1);
                            } catch (InterruptedException e) {
                            }
                        }
                    }
                };
                captureThread.start();
                return true;
            } catch (Exception e) {
                Logging.e(TAG, "audio capture start failed");
                return false;
            }
        }
    }

    /**
     * Used for publish channels other than 0; it always returns true.
     */
    private boolean startMuteSource() {
        Logging.i(TAG, "start mute source for aux channel");
        this.muting = true;
        this.muteThread = new MuteThread();
        this.muteThread.start();
        return true;
    }

    public synchronized void stopCapture() {
        // Clearing the flag and then joining the thread lets the last read finish before the
        // recorder is stopped and released.
        recording = false;

        try {
            if (captureThread != null) {
                captureThread.join();
            }
        } catch (InterruptedException e) {
            Logging.e(TAG, "audio capture stop failed");
        }

        captureThread = null;
        if (audioRecord != null) {
            try {
                audioRecord.stop();
            } catch (IllegalStateException e) {
                // A stop in a bad state is reported to native with status 1027, and release still
                // runs afterwards.
                LiveVideoRoomJNI.reportMessageNative(StatusCode.STATUS_1027, CrashReporter.formatException(e));
            }

            audioRecord.release();
            audioRecord = null;
        }

        // The zero-filled feed stops the same way: its flag is cleared, then the thread is joined.
        muting = false;
        if (muteThread != null) {
            try {
                muteThread.join();
            } catch (InterruptedException e) {

            }
        }

        muteThread = null;
        // Custom sources get onStop before onDispose, the reverse of onInitialize then onStart.
        if (this.externalSource != null) {
            this.externalSource.onStop();
            this.externalSource.onDispose();
        }
        Logging.i(TAG, "AudioCapture::stopCapture done");
    }

    /**
     * Returns true only when a fresh recorder is stopped before starting, reaches the recording
     * state after startRecording, and throws no IllegalStateException; the recorder is released in
     * finally on every path.
     */
    private static boolean isMicAvailable(int sampleRate, int channelConfig, int audioFormat) {
        int bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
        AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channelConfig, audioFormat, bufferSize);

        boolean isAvailable = true;

        try {
            if (recorder.getRecordingState() != AudioRecord.RECORDSTATE_STOPPED) {
                isAvailable = false;
            }

            recorder.startRecording();
            if (recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                recorder.stop();
                isAvailable = false;
            }

            recorder.stop();
        } catch (IllegalStateException e) {
            isAvailable = false;
        } finally {
            recorder.release();
        }

        return isAvailable;
    }

    /**
     * Each delivery reads the pointer anew, so setting it while a feed runs takes effect from the
     * next chunk.
     */
    public void setNativeObject(long nativeObject) {
        this.nativeSource = nativeObject;
        Logging.i(TAG, "audio capture set native object: " + this.nativeSource);
    }

    @Override
    public void sendCustomAudioCaptureRawData(final ByteBuffer buffer, final int length) {
        this.backgroundRunner.post(new Runnable() {
            @Override
            public final void run() {
                AudioCapture.this.deliverExternalCaptureDataToNative(AudioCapture.this.nativeSource, buffer, length);
            }
        });
    }

    /**
     * Timer thread for channels other than 0 that sends zero-filled chunks 25 times per second.
     */
    private final class MuteThread extends Thread {

        private MuteThread() {
        }

        @Override
        public final void run() {
            // Samples in 1/25 second: at 16000 Hz this is 640, and with one 16-bit channel
            // bytesBetweenSend is 640 * 1 * 16 / 8 = 1280.
            int delayBetweenSendMs = AudioCapture.this.sampleRate / 25;
            int bytesBetweenSend = delayBetweenSendMs * AudioCapture.this.channels * AudioCapture.this.bitsPerSample / 8;
            // A newly allocated direct buffer is zero-filled, and this one is never written, so
            // every send delivers zeros.
            ByteBuffer byteBuffer = ByteBuffer.allocateDirect(bytesBetweenSend << 1);
            long sendCount = 0;
            long prevTimeMillis = System.currentTimeMillis();
            while (AudioCapture.this.muting) {
                long currentTimeMillis = System.currentTimeMillis();
                // Deadlines are fixed to the start time, 40 ms apart (sendCount * 1000 / 25), so
                // delays do not add up; a thread that falls behind sends one chunk per 1 ms pass
                // until it catches up.
                long expectTimeMillis = (sendCount * 1000) / 25 + prevTimeMillis;
                if (currentTimeMillis >= expectTimeMillis) {
                    sendCount++;
                    byteBuffer.rewind();
                    AudioCapture.this.deliverAudioDataToNative(AudioCapture.this.nativeSource, byteBuffer, bytesBetweenSend);
                }

                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                }
            }
        }
    }

}
