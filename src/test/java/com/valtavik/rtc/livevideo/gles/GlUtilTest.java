/*
 * Checks the viewport and texture-coordinate helpers used for drawing video. The viewport cases
 * are aspect fill, aspect fit and scale-to-fill for a 640x480 frame in a 1080x1920 view, and the
 * texture cases are the four flip tables.
 */
package com.valtavik.rtc.livevideo.gles;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GlUtilTest {

    private static void assertPort(int x, int y, int w, int h, GLViewPort port) {
        // Compares the ports as one string, so a failure shows the whole viewport at once.
        assertEquals(x + "," + y + " " + w + "x" + h, port.x + "," + port.y + " " + port.width + "x" + port.height);
    }

    @Test
    public void aspectFillCoversTheViewAndCentres() {
        // 640x480 on 1080x1920: scaled by 4, cropped on both sides
        assertPort(-740, 0, 2560, 1920, GlUtil.calculateRenderViewPortAspectFill(640, 480, 1080, 1920));
        // The plain calculateRenderViewPort gives the same result as aspect fill.
        assertPort(-740, 0, 2560, 1920, GlUtil.calculateRenderViewPort(640, 480, 1080, 1920));
    }

    @Test
    public void aspectFitLetterboxesAndScaleToFillStretches() {
        // Fit scales by 1080/640 = 1.6875 to 1080x810 and centres it vertically at (1920-810)/2 =
        // 555.
        assertPort(0, 555, 1080, 810, GlUtil.calculateRenderViewPortAspectFit(640, 480, 1080, 1920));
        assertPort(0, 0, 1080, 1920, GlUtil.calculateRenderViewPortScaleToFill(1080, 1920));
    }

    @Test
    public void flipTablesMirrorAndFlip() {
        // the tables of render/RenderThread: plain, mirrored, flipped vertically
        assertArrayEquals(new float[]{0, 0, 1, 0, 0, 1, 1, 1}, GlUtil.getFlipTexCoordsArray(0), 0f);
        assertArrayEquals(new float[]{1, 0, 0, 0, 1, 1, 0, 1}, GlUtil.getFlipTexCoordsArray(1), 0f);
        assertArrayEquals(new float[]{0, 1, 1, 1, 0, 0, 1, 0}, GlUtil.getFlipTexCoordsArray(2), 0f);
        // Index 3 is both mirrored and flipped, so each (u,v) pair is inverted on both axes.
        assertArrayEquals(new float[]{1, 1, 0, 1, 1, 0, 0, 0}, GlUtil.getFlipTexCoordsArray(3), 0f);
    }
}
