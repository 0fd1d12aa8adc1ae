/*
 * Streams pre-encoded video frames from a file on external storage to the engine's custom video
 * consumer. onInitialize stores the consumer, onStart starts a reader thread, onStop clears the
 * running flag and joins it, and onDispose drops the consumer; the traffic-control and key-frame
 * callbacks do nothing. The thread parses length-prefixed records and sends each frame with its
 * key-frame flag and the current time, sleeping 33 ms between frames. At end of file or on a bad
 * length it reopens the file from the start.
 */
package com.valtavik.rtc.livevideo.camera;

import android.content.Context;
import android.os.Environment;

import com.valtavik.rtc.livevideo.common.Logging;
import com.valtavik.rtc.livevideo.video.ILiveVideoCustomVideoCaptureConsumer;
import com.valtavik.rtc.livevideo.video.ILiveVideoCustomVideoCaptureSource;
import com.valtavik.rtc.livevideo.video.VideoEncodedFrameParam;
import com.valtavik.rtc.livevideo.video.VideoTrafficControlInfo;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;

public class FileVideoCaptureSource implements ILiveVideoCustomVideoCaptureSource {
    private static final String TAG = FileVideoCaptureSource.class.getSimpleName();
    private final Context context;
    private String filePath;
    /**
     * Shared with the reader thread; null means the next pass opens the file from the start.
     */
    FileInputStream inputStream;
    @Override
    public int getVideoBufferType() {
        return 3;
    }

    private ILiveVideoCustomVideoCaptureConsumer consumer = null;
    private boolean running = false;
    private VideoReadThread readThread;
    public FileVideoCaptureSource(Context context) {
        this.context = context;
    }
    @Override
    public boolean onInitialize(ILiveVideoCustomVideoCaptureConsumer consumer, int channel) {
        Logging.i(TAG, "onInitialize called");
        this.consumer = consumer;
        return true;
    }

    @Override
    public boolean onStart(int channel) {
        running = true;
        readThread = new VideoReadThread();
        readThread.start();
        Logging.i(TAG, "onStart called");
        return true;
    }

    @Override
    public void onStop(int channel) {
        running = false;
        Logging.i(TAG, "onStop called");
        try {
            // Waits for the reader to exit, which takes at most the current read plus one 33 ms
            // sleep.
            readThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        readThread = null;
    }

    @Override
    public void onDispose(int channel) {
        consumer = null;
        Logging.i(TAG, "onDispose called");
    }

    @Override
    public void onEncodedDataTrafficControl(VideoTrafficControlInfo info, int channel) {
        // not implements
    }

    @Override
    public void onRequestKeyFrame(int channel) {
        // not implements
    }

    private final class VideoReadThread extends Thread {
        @Override
        public void run() {
            while (running){
                if (inputStream == null) {
                    try {
                        inputStream = new FileInputStream(Environment.getExternalStorageDirectory() + "/out.264");
                    } catch (FileNotFoundException e) {
                        // no file to send: the thread ends instead of reading a null stream
                        e.printStackTrace();
                        return;
                    }
                }

                try {
                    // each record: 1 byte key-frame flag, 4 byte little-endian length, then the data
                    byte[] pixelBytes = new byte[4];
                    // At end of file this is -1, which never matches 1; the length read that
                    // follows then returns -1 and resets the stream.
                    int type = inputStream.read();
                    int dataFlag = inputStream.read(pixelBytes, 0, 4);
                    if(dataFlag <= 0){
                        inputStream.close();
                        inputStream = null;
                    }else {
                            int[] numArray = new int[4];
                            for (int i = 0; i < 4; i++){
                                // Recovers the unsigned value of each signed byte: -1 (0xFF)
                                // becomes 0x7F + 0x80 = 255.
                                if(pixelBytes[i] < 0){
                                    numArray[i] = (pixelBytes[i] & 0x7f) + 0x80;
                                } else{
                                    numArray[i] = pixelBytes[i];
                                }
                            }
                        int len = 0;
                        // Little-endian assembly: bytes 10 02 00 00 give 0x10 + (0x02 << 8) = 528;
                        // a top byte of 0x80 or more pushes the sum negative.
                        len = (numArray[3] << 24) + (numArray[2] << 16) + (numArray[1] << 8) + numArray[0];
                        // Bytes left in the file after the header; a negative length or one beyond
                        // this marks a truncated or corrupt record, so the stream is dropped and
                        // reopened on the next pass.
                        long remaining = inputStream.getChannel().size() - inputStream.getChannel().position();
                        if (len < 0 || len > remaining) {
                            inputStream.close();
                            inputStream = null;
                            continue;
                        }
                            byte[] data = new byte[len];
                            inputStream.read(data,0,len);
                            VideoEncodedFrameParam video = new VideoEncodedFrameParam();
                            // A type byte of 1 marks a key frame; every other value is sent as a
                            // non-key frame.
                            video.isKeyframe = type == 1;
                            consumer.sendCustomVideoCaptureEncodedData(ByteBuffer.wrap(data), len, video, System.currentTimeMillis());
                            // 33 ms between frames gives roughly 30 frames per second.
                            sleep(33);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    }
                }
            }
        }
}
