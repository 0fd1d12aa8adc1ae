/*
 * Holds planes, rotation and surface of a pending frame; hasPlanes needs Y and U.
 */
package com.valtavik.rtc.livevideo.video.codec;

import android.view.Surface;

final class PendingFrameData {
    byte[] yPlane;
    byte[] uPlane;
    int rotation;
    Surface surface;

    final boolean hasPlanes() {
        return yPlane != null && uPlane != null;
    }
}
