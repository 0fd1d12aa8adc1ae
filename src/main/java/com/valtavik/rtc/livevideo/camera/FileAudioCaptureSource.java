/*
 * Feeds raw PCM audio from a file on external storage to the engine's custom audio consumer.
 * onInitialize stores the consumer, onStart launches a reader thread, onStop clears the running
 * flag and joins that thread, and onDispose drops the consumer. The thread sends one 100 ms chunk
 * every 100 ms, reopens the file at end of stream so playback loops, and exits if the file can't
 * be opened.
 */
package com.valtavik.rtc.livevideo.camera;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.valtavik.rtc.livevideo.audio.ILiveVideoCustomAudioCaptureConsumer;
import com.valtavik.rtc.livevideo.audio.ILiveVideoCustomAudioCaptureSource;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;

public class FileAudioCaptureSource implements ILiveVideoCustomAudioCaptureSource {
    private static final String TAG = FileAudioCaptureSource.class.getSimpleName();
    private final Context context;
    private ILiveVideoCustomAudioCaptureConsumer consumer;
    private String filePath;
    /**
     * Read once when the reader thread starts, so changes must come before onStart; they only set
     * the chunk size.
     */
    public int sampleRate = 48000;
    public int channelCount = 2;
    private boolean running = false;
    private AudioReadThread readThread;
    public FileAudioCaptureSource(Context context) {
        this.context = context;
    }
    @Override
    public boolean onInitialize(ILiveVideoCustomAudioCaptureConsumer consumer, int channel) {
        Log.e(TAG, "onInitialize: 音频初始化");
        this.consumer = consumer;
        return true;
    }

    @Override
    public boolean onStart() {
        Log.e(TAG, "onStart: ");
        running = true;
        readThread = new AudioReadThread();
        readThread.start();
        return true;
    }

    @Override
    public void onStop() {
        running = false;
        Log.e(TAG, "onStop: ");
        try {
            // Blocks until the reader sees running is false, which can take up to one 100 ms
            // sleep.
            readThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        readThread = null;
    }

    @Override
    public void onDispose() {
        consumer = null;
        Log.e(TAG, "onDispose: ");
    }

    private final class AudioReadThread extends Thread {
        @Override
        public void run() {
            // 100 ms of 16-bit PCM per read
            int point = sampleRate / 10;
            // Bytes per chunk are points × channels × 16 bits ÷ 8: at 48000 Hz stereo, 4800 × 2 ×
            // 16 / 8 = 19200 bytes.
            int size = (point * channelCount << 4) / 8;
            ByteBuffer buffer = ByteBuffer.allocateDirect(size);
            FileInputStream inputStream = null;
            while (running) {
                try {
                    try {
                        if (inputStream == null) {
                            inputStream = new FileInputStream(Environment.getExternalStorageDirectory() + "/audio_long16.pcm");
                        }
                    } catch (FileNotFoundException e) {
                        // no file to send: the thread ends instead of reading a null stream
                        e.printStackTrace();
                        return;
                    }
                    // At end of file the stream is closed and nulled, so the next pass reopens it
                    // from the start.
                    int len = inputStream.read(buffer.array(), buffer.arrayOffset(), size);
                    if(len <= 0){
                        inputStream.close();
                        inputStream = null;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // The consumer is given the whole buffer and the full chunk size on each pass; the
                // 100 ms sleep paces sending to real time.
                consumer.sendCustomAudioCaptureRawData(buffer, size);
                try {
                    sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
