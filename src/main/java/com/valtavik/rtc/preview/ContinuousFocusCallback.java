/*
 * Autofocus callback that ends a one-shot focus pass and returns the camera to continuous-picture
 * focus, whatever the value of success.
 */
package com.valtavik.rtc.preview;

import android.hardware.Camera;

final class ContinuousFocusCallback implements Camera.AutoFocusCallback {
    final CameraCapture owner;

    ContinuousFocusCallback(CameraCapture owner) {
        this.owner = owner;
    }

    public final void onAutoFocus(boolean success, Camera camera) {
        // Camera failures are printed and swallowed, so this callback never throws.
        try {
            camera.cancelAutoFocus();
            Camera.Parameters parameters = camera.getParameters();
            parameters.setFocusMode("continuous-picture");
            camera.setParameters(parameters);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
}
