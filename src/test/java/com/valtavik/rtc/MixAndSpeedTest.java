/*
 * Exercises stream mixing and the network speed test. mix builds a mix config for a loopback RTMP
 * target, with each named stream scaled into the top-left quarter of a 640x360 canvas. The tests
 * check which errors come back at once from startMixStream and which arrive later through its
 * result callback. The speed test checks the codes before login and for a low expected bitrate,
 * then reads the measured uplink bandwidth from the event line.
 */
package com.valtavik.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;

import com.valtavik.rtc.entity.ChuangMixStreamConfig;
import com.valtavik.rtc.entity.ChuangMixStreamInfo;
import com.valtavik.rtc.entity.ChuangNetworkSpeedTestConfig;
import com.valtavik.rtc.enums.ChuangPublishChannel;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class MixAndSpeedTest extends EngineTestBase {

    private static ChuangMixStreamConfig mix(String... streams) {
        ChuangMixStreamConfig config = new ChuangMixStreamConfig();
        // A loopback RTMP address; the tests only watch the result codes.
        config.target = "rtmp://127.0.0.1/live/app/mix1";
        config.width = 640;
        config.height = 360;
        config.videoBitrateKbps = 800;
        config.mixStreams = new ChuangMixStreamInfo[streams.length];
        for (int i = 0; i < streams.length; i++) {
            ChuangMixStreamInfo info = new ChuangMixStreamInfo();
            info.streamId = streams[i];
            info.width = 640;
            info.height = 360;
            // 320x180 at the origin is a quarter of the 640x360 output. With several streams, all
            // of them share this rect.
            info.dstRect = new Rect(0, 0, 320, 180);
            config.mixStreams[i] = info;
        }
        return config;
    }

    @Test
    public void mixingReportsItsResultToTheCallback() throws Exception {
        login("room1");
        publish("s1", ChuangPublishChannel.MAIN);
        // Results arrive on SDK threads. add throws if eight results pile up unread, and a
        // timed-out poll returns null, which fails the comparison.
        BlockingQueue<Integer> results = new ArrayBlockingQueue<>(8);
        assertEquals(0, engine.startMixStream(mix("s1"), results::add));
        assertEquals(Integer.valueOf(0), results.poll(10, TimeUnit.SECONDS));
        engine.stopMixStream();
        // The second mix names a stream that is not published.
        assertEquals(0, engine.startMixStream(mix("s1", "absent"), results::add));
        // the first result's own re-send of its config may still report 0 meanwhile
        Integer refused = results.poll(10, TimeUnit.SECONDS);
        // Skips zeros left over from the first mix. A null from a timeout ends the loop and fails
        // the check below.
        while (refused != null && refused == 0) {
            refused = results.poll(10, TimeUnit.SECONDS);
        }
        assertEquals(Integer.valueOf(13005), refused);
    }

    @Test
    public void mixConfigsAreCheckedBeforeAndInTheEngine() {
        login("room1");
        // Before any stream is published, the call fails at once with 13004.
        assertEquals(13004, engine.startMixStream(mix("s1"), code -> { }));
        publish("s1", ChuangPublishChannel.MAIN);
        ChuangMixStreamConfig badTarget = mix("s1");
        badTarget.target = "http://a/b/c/d";
        // An http target is refused at once with 12004.
        assertEquals(12004, engine.startMixStream(badTarget, code -> { }));
        ChuangMixStreamConfig oddSize = mix("s1");
        // An odd width passes the call's own checks, returning 0, and is refused later through the
        // callback with 13006.
        oddSize.width = 641;
        BlockingQueue<Integer> results = new ArrayBlockingQueue<>(8);
        assertEquals(0, engine.startMixStream(oddSize, results::add));
        // The test method declares no exceptions, so the InterruptedException from poll is wrapped
        // in an AssertionError.
        try {
            assertEquals(Integer.valueOf(13006), results.poll(10, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void speedTestMeasuresLoopbackUpAndDown() {
        ChuangNetworkSpeedTestConfig config = new ChuangNetworkSpeedTestConfig();
        config.testUpLink = true;
        config.testDownLink = true;
        config.expectedUpLinkBitrateKbps = 1000;
        config.exceptedDownLinkBitrateKbps = 2000;
        // Refused with 14001 before login.
        assertEquals(14001, engine.startNetworkSpeedTest(config));
        login("room1");
        config.expectedUpLinkBitrateKbps = 99;
        // An expected uplink of 99 kbps is refused with 14002, while 1000 is accepted.
        assertEquals(14002, engine.startNetworkSpeedTest(config));
        config.expectedUpLinkBitrateKbps = 1000;
        assertEquals(0, engine.startNetworkSpeedTest(config));
        String up = events.await("speed UP_LINK COMPLETE");
        // The bandwidth is the line's last field, taken after its last space.
        int kbps = Integer.parseInt(up.substring(up.lastIndexOf(' ') + 1));
        // Expected to be above half of the 1000 kbps asked for and at most 10% over it.
        assertTrue(up, kbps > 500 && kbps <= 1100);
        // Any downlink state line is enough here.
        events.await("speed DOWN_LINK");
        engine.stopNetworkSpeedTest();
    }
}
