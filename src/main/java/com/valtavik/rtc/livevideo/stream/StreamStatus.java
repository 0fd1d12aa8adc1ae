/*
 * Mutable snapshot of one stream's transfer statistics: speeds, byte totals, bitrates, frame rate,
 * loss and timing, filled by StreamStatusParser from a JSON report.
 */
package com.valtavik.rtc.livevideo.stream;

public class StreamStatus {

    private static final String TAG = StreamStatus.class.getSimpleName();

    public String streamID;
    public double uploadSpeedKB;
    public double downLoadSpeedKB;
    public long uploadBytes, downloadBytes;

    public int videoBitrateKbps;
    public int videoFps;
    public int audioBitrateKbps;

    public double networkLost;
    public int delay;
    public int remoteRtt;
    public double remoteLoss;


}
