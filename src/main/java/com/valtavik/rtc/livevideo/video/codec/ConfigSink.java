/*
 * Only logs the byte count of each parameter set given to accept. Nothing is stored, and the
 * private constructor keeps the class from being instantiated.
 */
package com.valtavik.rtc.livevideo.video.codec;

import com.valtavik.rtc.livevideo.common.Logging;

/**
 * Receives the codec-specific data an encoder puts out when it starts: the SPS, then the PPS.
 */
final class ConfigSink {
    private static final String TAG = ConfigSink.class.getSimpleName();

    private ConfigSink() {
    }

    static void accept(byte[] parameterSet) {
        Logging.i(TAG, "encoder parameter set of " + parameterSet.length + " bytes");
    }
}
