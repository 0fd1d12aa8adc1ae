/*
 * Forwards capture-session setup results to Camera2Preview: on success it stores the session and
 * starts the repeating preview request, on failure it only logs.
 */
package com.valtavik.rtc.livevideo.camera;

import android.hardware.camera2.CameraCaptureSession;

import com.valtavik.rtc.livevideo.common.Logging;

final class PreviewSessionCallback extends CameraCaptureSession.StateCallback {

    final Camera2Preview outer;

    PreviewSessionCallback(final Camera2Preview outer) {
        this.outer = outer;
    }

    @Override
    public final void onConfigured(CameraCaptureSession session) {
        // Stored first because startPreviewRequest calls setRepeatingRequest on captureSession.
        outer.captureSession = session;
        outer.startPreviewRequest();
    }

    @Override
    public final void onConfigureFailed(CameraCaptureSession session) {
        Logging.e(Camera2Preview.TAG, "Failed");
    }

}
