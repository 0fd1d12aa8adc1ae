/*
 * Turns each engine callback into one text line appended to a list, and lets tests block until a
 * line with a given prefix shows up. add, await, clear and has share the object's monitor. add
 * runs on SDK threads and wakes waiters with notifyAll, while await waits on that same monitor
 * until a matching line appears or its deadline passes. Lines are kept for the whole test, so an
 * await matches any line since the start or the last clear, not only lines added after the call.
 */
package com.valtavik.rtc;

import static org.junit.Assert.fail;

import com.valtavik.rtc.entity.ChuangNetworkSpeedQuality;
import com.valtavik.rtc.entity.ChuangPlayStreamQuality;
import com.valtavik.rtc.entity.ChuangPublishStreamQuality;
import com.valtavik.rtc.entity.ChuangSoundLevel;
import com.valtavik.rtc.entity.ChuangStreamInfo;
import com.valtavik.rtc.enums.ChuangNetworkSpeedTestType;
import com.valtavik.rtc.enums.ChuangNetworkType;
import com.valtavik.rtc.enums.ChuangPlayState;
import com.valtavik.rtc.enums.ChuangPublishState;
import com.valtavik.rtc.enums.ChuangRoomState;
import com.valtavik.rtc.enums.ChuangStreamState;
import com.valtavik.rtc.enums.ChuangStreamUpdateType;

import java.util.ArrayList;
import java.util.List;

/** Records the engine's events as text lines, which tests wait for. */
public class Events extends IChuangEventHandler {
    /**
     * Guarded by this object's monitor; every access goes through a synchronized method.
     */
    private final List<String> lines = new ArrayList<>();

    public synchronized void add(String line) {
        lines.add(line);
        // Wakes every thread blocked in await so it can scan the new line.
        notifyAll();
    }

    /** Waits up to 10 s for a line starting with prefix, and returns it. */
    public synchronized String await(String prefix) {
        long end = System.currentTimeMillis() + 10000;
        // seen carries over across waits, so each wake checks only the lines added since the last
        // scan. On every new call the scan starts again at 0.
        for (int seen = 0; ; ) {
            for (; seen < lines.size(); seen++) {
                // Plain prefix matching, so "play s1" would also match a line for s10. The quality
                // wait in CustomCaptureTest adds a trailing space for this reason.
                if (lines.get(seen).startsWith(prefix)) {
                    return lines.get(seen);
                }
            }
            // The time left is worked out again after every wake, so unrelated wake-ups don't
            // stretch the 10 s limit. fail throws, which ends the loop.
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                fail("no event " + prefix + " in " + lines);
            }
            try {
                // wait releases the monitor, which lets add append while this thread waits.
                wait(left);
            } catch (InterruptedException e) {
                fail("interrupted");
            }
        }
    }

    /** Forgets the lines seen so far, so that await waits for new ones. */
    public synchronized void clear() {
        // Lines matched earlier are gone too, so a later await can only match an event added after
        // this.
        lines.clear();
    }

    /**
     * Checks the lines at once, without waiting.
     */
    public synchronized boolean has(String prefix) {
        for (String line : lines) {
            if (line.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onRoomStateUpdate(String roomID, ChuangRoomState roomState, int errCode) {
        add("room " + roomState + " " + errCode);
    }

    @Override
    public void onRoomStreamUpdate(String roomID, ChuangStreamUpdateType updateType, List<ChuangStreamInfo> streamList) {
        // Each id is preceded by a space, so an empty list gives just "streams " and the type,
        // with no trailing space.
        StringBuilder ids = new StringBuilder();
        for (ChuangStreamInfo info : streamList) {
            ids.append(' ').append(info.streamId);
        }
        add("streams " + updateType + ids);
    }

    @Override
    public void onPublishStreamStateUpdate(String streamID, ChuangPublishState streamState, int errCode) {
        add("publish " + streamID + " " + streamState + " " + errCode);
    }

    @Override
    public void onPublishStreamQualityUpdate(String streamID, ChuangPublishStreamQuality quality) {
        // The fields are fps, bitrate in kbps and bytes uploaded, in that order. Tests match on
        // the fps and the final bytes field.
        add("publishQuality " + streamID + " " + quality.videoFps + " " + quality.videoBitrateKbps + " " + quality.uploadBytes);
    }

    @Override
    public void onPlayStreamStateUpdate(String streamID, ChuangPlayState playState, int errCode) {
        add("play " + streamID + " " + playState + " " + errCode);
    }

    @Override
    public void onPlayStreamQualityUpdate(String streamID, ChuangPlayStreamQuality quality) {
        add("playQuality " + streamID);
    }

    @Override
    public void onPlayStreamFirstVideo(String streamId) {
        add("firstVideo " + streamId);
    }

    @Override
    public void onPlayStreamFirstAudio(String streamId) {
        add("firstAudio " + streamId);
    }

    @Override
    public void onPlayStreamVideoSizeChanged(String streamId, int width, int height) {
        // Written as width x height, for example "size s1 64x48".
        add("size " + streamId + " " + width + "x" + height);
    }

    @Override
    public void onPlayStreamStateChanged(String streamId, ChuangStreamState streamState) {
        add("remote " + streamId + " " + streamState);
    }

    @Override
    public void onReceiveStreamAttchedMessage(String streamId, String data) {
        add("message " + streamId + " " + data);
    }

    @Override
    public void onCaptureSoundLevelUpdate(ChuangSoundLevel capture) {
        add("captureLevel " + capture.streamID + " " + capture.soundLevel);
    }

    @Override
    public void onRemoteSoundLevelUpdate(ChuangSoundLevel[] remote) {
        // One line per stream, so a callback for three streams adds three lines.
        for (ChuangSoundLevel level : remote) {
            add("remoteLevel " + level.streamID + " " + level.soundLevel);
        }
    }

    @Override
    public void onMixStreamResult(int code) {
        add("mix " + code);
    }

    @Override
    public void onNetworkSpeedTestQualityUpdate(ChuangNetworkSpeedQuality quality, ChuangNetworkSpeedTestType type) {
        // The last field is the available bandwidth, which MixAndSpeedTest parses as an int.
        add("speed " + type + " " + quality.speedTestState + " " + quality.availableBndWidthKbps);
    }

    @Override
    public void onAudioRouteChanged(int route) {
        add("route " + route);
    }

    @Override
    public void onNetworkTypeChanged(ChuangNetworkType type) {
        add("network " + type);
    }
}
