/*
 * Chooses a preview size, and can choose a preview frame rate, for the legacy
 * android.hardware.Camera API from what Camera.Parameters reports as supported, setting the choice
 * on the parameters passed in.
 */
package com.valtavik.rtc.util;

import android.hardware.Camera;
import android.util.Log;

public class CameraParams {
    private static final String TAG = CameraParams.class.getSimpleName();

    /**
     * Makes up to three passes over the supported sizes and stops at the first hit. The passes
     * look for an exact width x height, then the same aspect ratio with at least as many pixels,
     * then the swapped width and height. The ratio test cross-multiplies, so 1280x720 accepts
     * 1920x1080 (1920*720 == 1080*1280). The second pass takes the first match in list order, not
     * the smallest. If nothing matches, the parameters are left unchanged.
     */
    public static void applyPreviewSize(Camera.Parameters parameters, int width, int height) {
        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            if (size.width == width && size.height == height) {
                parameters.setPreviewSize(width, height);
                return;
            }
        }

        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            if (size.width * height == size.height * width &&
                    size.width * size.height >= width * height) {
                parameters.setPreviewSize(size.width, size.height);
                return;
            }
        }

        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            if (size.width == height && size.height == width) {
                parameters.setPreviewSize(size.width, size.height);
                return;
            }
        }
    }

    //暂时未使用
    private static int chooselFpsRange(Camera.Parameters parameters, int targetFps) {
        // Prefers a fixed range equal to targetFps and applies it. Otherwise nothing is set: the
        // current range is read, and a fixed range gives its value while a variable one gives half
        // its maximum, so a maximum of 30 gives 15.
        for (int[] range : parameters.getSupportedPreviewFpsRange()) {
            if (range[0] == range[1] && range[0] == targetFps) {
                parameters.setPreviewFpsRange(range[0], range[1]);
                return range[0];
            }
        }

        int[] fpsRange = new int[2];
        parameters.getPreviewFpsRange(fpsRange);

        int finalFps;
        if (fpsRange[0] == fpsRange[1]) {
            finalFps = fpsRange[0];
        } else {
            finalFps = fpsRange[1] / 2;
        }

        Log.d(TAG, "Couldn't find match for " + targetFps + ", using " + finalFps);

        return finalFps;
    }
}
