/*
 * Checks the JSON parsers for the stream list and for per-stream status. The list parser keeps a
 * list only if every entry has all its keys. The status parser returns the detailed type when
 * every field is present and null when a required one is missing.
 */
package com.valtavik.rtc.livevideo.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StreamParsersTest {

    /**
     * %s appends optional keys after streamStat, and streamStat 1 is read back as state 101.
     */
    private static final String STREAM = "{\"streamName\":\"s1\",\"publishAddress\":\"a\",\"width\":360,\"height\":640,"
            + "\"streamType\":0,\"removeReason\":0,\"streamStat\":1%s}";

    @Test
    public void streamListIsReadWholeOrDropped() {
        LiveStreamInfo[] list = StreamListParser.parse("{\"streams\":[" + String.format(STREAM, ",\"uidString\":\"u1\"") + "]}");
        assertEquals(1, list.length);
        assertEquals("s1", list[0].streamID);
        assertEquals("u1", list[0].uid);
        assertEquals(101, list[0].streamState);
        String missingKey = String.format(STREAM, "").replace("\"width\":360,", "");
        // One entry without width drops the whole list, valid entry included, and a body with no
        // streams key gives an empty array rather than null.
        assertEquals(0, StreamListParser.parse("{\"streams\":[" + String.format(STREAM, "") + "," + missingKey + "]}").length);
        assertEquals(0, StreamListParser.parse("{}").length);
    }

    @Test
    public void statusDetailCarriesEveryFieldAndTheDelay() {
        String json = "{\"roomID\":5,\"streamID\":\"s1\",\"serverAddress\":\"h\",\"downloadSpeedKBps\":1.5,"
                + "\"uploadSpeedKBps\":2.5,\"downloadBytesTotal\":10,\"uploadBytesTotal\":20,\"videoBitrateKbps\":300,"
                + "\"audioBitrateKbps\":32,\"networkLost\":0.1,\"networkBitrateKbps\":330,\"reserveBitrateKbps\":1,"
                + "\"retransmitBitrateKbps\":2,\"videoFps\":15,\"rtt\":40,\"rttVar\":10,\"isVideoWantKeyframe\":true,"
                + "\"playDelayMS\":7,\"jitterBufferSizeMS\":8,\"remoteNetworkLoss\":0.2,\"remoteRtt\":9}";
        StreamStatus status = StreamStatusParser.parse(json);
        assertTrue(status instanceof StreamStatusParser.StreamStatusDetail);
        StreamStatusParser.StreamStatusDetail detail = (StreamStatusParser.StreamStatusDetail) status;
        assertEquals(5, detail.roomId);
        assertEquals(330, detail.networkBitrateKbps);
        assertTrue(detail.isVideoWantKeyframe);
        // The delay is computed by the parser rather than read from a key, and these values give
        // 50.
        assertEquals(50, detail.delay);
        assertEquals(15, detail.videoFps);
        // Without rtt the whole status fails to parse.
        assertNull(StreamStatusParser.parse(json.replace("\"rtt\":40,", "")));
    }
}
