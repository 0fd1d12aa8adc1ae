/*
 * Holds one encoded frame in a caller-supplied buffer with its length, key-frame flag, timestamp
 * and decode counter.
 */
package com.valtavik.rtc.livevideo.video;

import java.nio.ByteBuffer;

public final class EncodedFrame {
    public ByteBuffer buffer;
    public int length;
    public boolean keyFrame;
    public long timestamp;
    /** The decoders' running count of frames, set by whoever queues the frame for decoding. */
    public int frameId;

    public EncodedFrame(ByteBuffer byteBuffer, byte[] data, int dataLen, boolean isKeyFrame, long timeStamp) {
        buffer = byteBuffer;
        // Copies at the buffer's current position and advances it without flipping; too little
        // room throws BufferOverflowException.
        byteBuffer.put(data, 0, dataLen);
        length = dataLen;
        keyFrame = isKeyFrame;
        timestamp = timeStamp;
    }

    public EncodedFrame(ByteBuffer byteBuffer, ByteBuffer data, int dataLen, boolean isKeyFrame, long timestamp) {
        this.buffer = byteBuffer;
        // Reads the source's backing array from its array offset, ignoring its position; a source
        // without an accessible array throws.
        byteBuffer.put(data.array(), data.arrayOffset(), dataLen);
        length = dataLen;
        keyFrame = isKeyFrame;
        this.timestamp = timestamp;
    }
}
