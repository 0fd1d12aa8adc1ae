/*
 * Turns one JSON status report into a StreamStatusDetail, which carries the StreamStatus fields
 * plus room, server and bitrate-breakdown fields. Every key is read with a throwing getter, so the
 * report must contain all of them with compatible types; any failure is logged and reported as
 * null rather than a partial object.
 */
package com.valtavik.rtc.livevideo.stream;

import com.valtavik.rtc.livevideo.common.Logging;

import org.json.JSONObject;

public class StreamStatusParser {

    private static final String TAG = StreamStatusParser.class.getSimpleName();

    /**
     * Returns null on malformed JSON or any missing or mistyped key; callers must null-check, and
     * may downcast a non-null result to StreamStatusDetail.
     */
    public static StreamStatus parse(String msg) {
        StreamStatus info = null;
        try {
            JSONObject obj = new JSONObject(msg);
            StreamStatusDetail detail = new StreamStatusDetail();
            detail.roomId = obj.getLong("roomID");
            detail.streamID = obj.getString("streamID");
            detail.serverAddress = obj.getString("serverAddress");

            detail.downLoadSpeedKB = obj.getDouble("downloadSpeedKBps");
            detail.uploadSpeedKB = obj.getDouble("uploadSpeedKBps");
            detail.downloadBytes = obj.getLong("downloadBytesTotal");
            detail.uploadBytes = obj.getLong("uploadBytesTotal");

            detail.videoBitrateKbps = obj.getInt("videoBitrateKbps");
            detail.audioBitrateKbps = obj.getInt("audioBitrateKbps");
            detail.networkLost = obj.getDouble("networkLost");
            detail.networkBitrateKbps = obj.getInt("networkBitrateKbps");
            detail.reserveBitrateKbps = obj.getInt("reserveBitrateKbps");
            detail.retransmitBitrateKbps = obj.getInt("retransmitBitrateKbps");
            detail.videoFps = obj.getInt("videoFps");

            detail.rtt = obj.getInt("rtt");
            detail.rttVar = obj.getInt("rttVar");
            detail.isVideoWantKeyframe = obj.getBoolean("isVideoWantKeyframe");
            detail.playDelayMs = obj.getInt("playDelayMS");
            detail.jitterBufferSizeMs = obj.getInt("jitterBufferSizeMS");
            detail.remoteLoss = obj.getDouble("remoteNetworkLoss");
            detail.remoteRtt = obj.getInt("remoteRtt");

            // Derived rather than read: rtt 40 and rttVar 10 give a delay of 50.
            detail.delay = detail.rtt + detail.rttVar;

            // Assigned only after every field parsed, so a failure partway leaves info null.
            info = detail;
        } catch (Exception ex) {
            // The log line includes both the exception message and the raw report.
            Logging.e(TAG,
                    new StringBuilder().append("parse json failed: [").append(ex.getMessage()).append("] ").append(msg).toString()
            );
        }
        return info;
    }

    /**
     * The fields of a status report beyond those of StreamStatus.
     */
    public static class StreamStatusDetail extends StreamStatus {
        public long roomId;
        public String serverAddress;
        public int networkBitrateKbps;
        public int reserveBitrateKbps;
        public int retransmitBitrateKbps;
        public int rtt;
        public int rttVar;
        public int playDelayMs;
        public int jitterBufferSizeMs;
        public boolean isVideoWantKeyframe;
    }
}
