/*
 * Autofocus callback that cancels the finished focus pass and restores continuous-picture focus
 * mode, whatever the value of success.
 */
package com.valtavik.rtc.preview;

import android.hardware.Camera;

final class ContinuousFocusResetCallback implements Camera.AutoFocusCallback {
    final CameraCapture owner;

    ContinuousFocusResetCallback(CameraCapture owner) {
        this.owner = owner;
    }

    public final void onAutoFocus(boolean success, Camera camera) {
        // Camera exceptions are not caught here and propagate out of the callback.
        camera.cancelAutoFocus();
        Camera.Parameters parameters = camera.getParameters();
        parameters.setFocusMode("continuous-picture");
        camera.setParameters(parameters);
    }
}
