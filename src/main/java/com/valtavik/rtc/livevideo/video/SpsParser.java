/*
 * Reads an H.264 sequence parameter set, starting at profile_idc, far enough to compute the
 * picture size after cropping. A bit cursor over a private copy of the input drives MSB-first bit
 * reads and Exp-Golomb decoding; parse walks the syntax elements in order and discards most, since
 * each one's length decides where the next begins.
 */
package com.valtavik.rtc.livevideo.video;

import android.graphics.Point;

public final class SpsParser {
    private byte[] data;
    private int bitOffset;
    private int length;

    private int readBit() {
        if (bitOffset > length << 3) {
            throw new AssertionError();
        }

        int idx = bitOffset / 8;
        // offset is 1-based within the byte, so stream bit 0 is the byte's top bit: shift 7, then
        // mask.
        int offset = bitOffset % 8 + 1;
        bitOffset += 1;
        return (data[idx] >> 8 - offset) & 0x01;
    }

    private int readBits(int n) {
        int ret = 0;

        int i;
        for (i = 0; i < n; ++i) {
            ret |= readBit() << n - i - 1;
        }

        return ret;
    }

    /**
     * Unsigned Exp-Golomb: count zeros up to the first 1 (consumed), read that many bits, add
     * 2^zeros - 1; bits 00111 give zeros 2, suffix 3, value 6.
     */
    private int readUe() {
        int zeros = 0;
        while (true) {
            if (readBit() == 0 && zeros < 32) {
                ++zeros;
            } else {
                break;
            }
        }

        int value = readBits(zeros);
        return value + (1 << zeros) - 1;
    }

    private int readSe() {
        int ret = readUe();

        // Odd k gives (k+1)/2 and even k gives -k/2, so 3 gives 2 and 4 gives -2.
        return (ret & 0x1) != 0 ? (ret + 1) / 2 : -(ret / 2);
    }

    public final Point parse(byte[] data, int offset, int len) {
        // Cursor state lives in fields, so one instance must not parse on two threads at once.
        this.data = new byte[len];
        System.arraycopy(data, offset, this.data, 0, len);
        this.length = len;
        this.bitOffset = 0;
        int cropLeft = 0;
        int cropRight = 0;
        int cropTop = 0;
        int cropBottom = 0;
        int profileIdc = readBits(8);
        readBit();
        readBit();
        readBit();
        readBit();
        readBit();
        readBit();
        readBits(2);
        readBits(8);
        readUe();
        // Only these high profiles carry chroma format, bit depths and scaling lists; others go
        // straight to log2_max_frame_num.
        if (profileIdc == 100 || profileIdc == 110 || profileIdc == 122 || profileIdc == 244 || profileIdc == 44 || profileIdc == 83 || profileIdc == 86 || profileIdc == 118) {
            int chromaFormatIdc = readUe();
            if (chromaFormatIdc == 3) {
                readBit();
            }

            readUe();
            readUe();
            readBit();
            int generalScalingListPresent = readBit();
            if (generalScalingListPresent != 0) {

                for (int i4 = 0; i4 < 8; ++i4) {
                    int scalingListPresent = readBit();
                    if (scalingListPresent != 0) {
                        int sizeOfScalingList = i4 < 6 ? 16 : 64;
                        int lastScale = 8;
                        int nextScale = 8;

                        for (int i8 = 0; i8 < sizeOfScalingList; ++i8) {
                            if (nextScale != 0) {
                                int deltaScale = readSe();
                                // Adding 256 keeps the modulus non-negative when deltaScale is
                                // negative; the values only advance the cursor.
                                nextScale = (lastScale + deltaScale + 256) % 256;
                            }

                            lastScale = nextScale == 0 ? lastScale : nextScale;
                        }
                    }
                }
            }
        }

        readUe();
        int picOrderCntType = readUe();
        if (picOrderCntType == 0) {
            readUe();
        } else if (picOrderCntType == 1) {
            readBit();
            readSe();
            readSe();
            int numRefFramesInPicOrderCntCycle = readUe();

            for (int i4 = 0; i4 < numRefFramesInPicOrderCntCycle; ++i4) {
                readSe();
            }
        }

        readUe();
        readBit();
        int picWidthInMbsMinus1 = readUe();
        int picHeightInMapUnitsMinus1 = readUe();
        int frameMbsOnlyFlag = readBit();
        if (frameMbsOnlyFlag == 0) {
            readBit();
        }

        readBit();
        int frameCroppingFlag = readBit();
        if (frameCroppingFlag != 0) {
            cropLeft = readUe();
            cropRight = readUe();
            cropTop = readUe();
            cropBottom = readUe();
        }

        readBit();
        // Addition binds tighter than the shift, so this is (mbs+1)*16 minus twice the left and
        // right crop; 120 macroblocks give 1920.
        int width = (picWidthInMbsMinus1 + 1 << 4) - (cropLeft << 1) - (cropRight << 1);
        // frameMbsOnlyFlag 0 doubles the map-unit height; 68 units with a bottom crop of 4 give
        // 1088 - 8 = 1080.
        int height = ((2 - frameMbsOnlyFlag) * (picHeightInMapUnitsMinus1 + 1) << 4) - (cropTop << 1) - (cropBottom << 1);
        return new Point(width, height);
    }
}
