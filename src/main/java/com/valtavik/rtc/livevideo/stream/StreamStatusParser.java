package com.valtavik.rtc.livevideo.stream;

import com.valtavik.rtc.livevideo.common.Logging;

import org.json.JSONObject;

public class StreamStatusParser {

    private static final String TAG = StreamStatusParser.class.getSimpleName();

    /**
     * Returns null instead of throwing when msg is not JSON or any key is missing or mistyped. The
     * error is logged together with the raw message, so callers must null-check.
     */
    public static StreamStatus parse(String msg) {
        StreamStatus info = null;
        try {
            JSONObject obj = new JSONObject(msg);
            // The result is a StreamStatusDetail, so callers can cast to reach roomId, rtt and the
            // other extra fields.
            StreamStatusDetail _streamInfo = new StreamStatusDetail();
            _streamInfo.roomId = obj.getLong("roomID");
            _streamInfo.streamID = obj.getString("streamID");
            _streamInfo.serverAddress = obj.getString("serverAddress");

            _streamInfo.downLoadSpeedKB = obj.getDouble("downloadSpeedKBps");
            _streamInfo.uploadSpeedKB = obj.getDouble("uploadSpeedKBps");
            _streamInfo.downloadBytes = obj.getLong("downloadBytesTotal");
            _streamInfo.uploadBytes = obj.getLong("uploadBytesTotal");

            _streamInfo.videoBitrateKbps = obj.getInt("videoBitrateKbps");
            _streamInfo.audioBitrateKbps = obj.getInt("audioBitrateKbps");
            _streamInfo.networkLost = obj.getDouble("networkLost");
            _streamInfo.networkBitrateKbps = obj.getInt("networkBitrateKbps");
            _streamInfo.reserveBitrateKbps = obj.getInt("reserveBitrateKbps");
            _streamInfo.retransmitBitrateKbps = obj.getInt("retransmitBitrateKbps");
            _streamInfo.videoFps = obj.getInt("videoFps");

            _streamInfo.rtt = obj.getInt("rtt");
            _streamInfo.rttVar = obj.getInt("rttVar");
            _streamInfo.isVideoWantKeyframe = obj.getBoolean("isVideoWantKeyframe");
            _streamInfo.playDelayMs = obj.getInt("playDelayMS");
            _streamInfo.jitterBufferSizeMs = obj.getInt("jitterBufferSizeMS");
            _streamInfo.remoteLoss = obj.getDouble("remoteNetworkLoss");
            _streamInfo.remoteRtt = obj.getInt("remoteRtt");

            // delay is derived, not read from JSON, e.g. rtt 40 and rttVar 10 give 50.
            _streamInfo.delay = _streamInfo.rtt + _streamInfo.rttVar;

            info = _streamInfo;
        } catch (Exception ex) {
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
