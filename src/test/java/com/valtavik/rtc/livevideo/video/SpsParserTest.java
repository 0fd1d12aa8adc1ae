/*
 * Checks that the SPS parser turns hand-built H.264 sequence parameter set bits into the cropped
 * picture size, for a baseline frame stream with bottom cropping and a high-profile field stream.
 */
package com.valtavik.rtc.livevideo.video;

import static org.junit.Assert.assertEquals;

import android.graphics.Point;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SpsParserTest {

    /** Packs a string of '0' and '1' (spaces ignored) into bytes, padding with the stop bit. */
    private static byte[] bits(String s) {
        // The appended 1 is the stop bit and zeros then pad to a whole byte, so "010" becomes
        // 01010000, or 0x50; one more zero byte follows the padded bits.
        String b = s.replace(" ", "") + "1";
        while (b.length() % 8 != 0) {
            b += "0";
        }
        byte[] out = new byte[b.length() / 8 + 1];
        for (int i = 0; i < b.length(); i++) {
            if (b.charAt(i) == '1') {
                out[i / 8] |= 0x80 >> (i % 8);
            }
        }
        return out;
    }

    @Test
    public void readsTheCroppedSizeOfABaselineSps() {
        // profile 66, flags, level 40, ids, poc type 0, 1 ref frame, 120x68 macroblocks, crop bottom 4
        byte[] sps = bits("01000010 11000000 00101000 1 1 1 1 010 0 0000001111000 0000001000100 1 1 1 1 1 1 00101 0");
        Point size = new SpsParser().parse(sps, 0, sps.length);
        // 120 macroblocks of 16 pixels give 1920; 68 give 1088, less a bottom crop of 4 counted in
        // two-row units, which leaves 1080.
        assertEquals(1920, size.x);
        assertEquals(1080, size.y);
    }

    @Test
    public void skipsTheHighProfileFieldsAndDoublesFieldHeight() {
        // profile 100: chroma 1, depths, no scaling lists; poc type 2; 80x23 map units, fields
        byte[] sps = bits("01100100 00000000 00011111 1 010 1 1 0 0 1 011 010 0 0000001010000 000011000 0 1 1 0 0");
        Point size = new SpsParser().parse(sps, 0, sps.length);
        assertEquals(1280, size.x);
        // 24 map units of 16 rows are doubled because the stream is field coded, giving 768.
        assertEquals(768, size.y);
    }
}
