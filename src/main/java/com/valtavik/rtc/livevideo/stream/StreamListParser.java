/*
 * Turns a JSON document with a "streams" array into LiveStreamInfo entries, each a
 * PublishedStreamInfo filled from one array element. Parsing is all or nothing: any JSON error is
 * logged together with the whole input string and gives an empty array, so a partial result is
 * never returned.
 */
package com.valtavik.rtc.livevideo.stream;

import com.valtavik.rtc.livevideo.common.Logging;
import com.valtavik.rtc.livevideo.constants.StreamState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StreamListParser {

    private static final String TAG = StreamListParser.class.getSimpleName();

    /**
     * Never returns null. A missing "streams" key, an empty list or any JSON error each yields an
     * empty array, so callers can iterate the result directly.
     */
    public static LiveStreamInfo[] parse(String jsonString) {
        try {
            LiveStreamInfo[] liveStreamInfos = null;
            // A malformed string throws JSONException here and takes the empty-array path in the
            // catch.
            JSONObject doc = new JSONObject(jsonString);
            if (!doc.has("streams")) {
                return new LiveStreamInfo[]{};
            }
            JSONArray streamList = doc.getJSONArray("streams");
            // An empty array is logged with the input, while a missing key returns an empty array
            // without a log.
            if (streamList.length() == 0) {
                Logging.format(TAG, "live stream info with 0 stream, '%s'", jsonString);
                return new LiveStreamInfo[]{};
            }

            // All keys except uidString are required. One missing or mistyped key in any element
            // throws, and the whole batch becomes an empty array.
            liveStreamInfos = new LiveStreamInfo[streamList.length()];
            for (int i = 0; i < streamList.length(); i++) {
                // getJSONObject throws when an element is not an object, and that also empties the
                // whole result.
                JSONObject streamObj = streamList.getJSONObject(i);

                PublishedStreamInfo streamInfo = new PublishedStreamInfo();
                // The element's streamName key fills streamID, and publishAddress fills the field
                // of the same name.
                streamInfo.streamID = streamObj.getString("streamName");
                streamInfo.publishAddress = streamObj.getString("publishAddress");
                streamInfo.width = streamObj.getInt("width");
                streamInfo.height = streamObj.getInt("height");
                streamInfo.streamType = streamObj.getInt("streamType");
                streamInfo.removeReason = streamObj.getInt("removeReason");

                int streamStat = streamObj.getInt("streamStat");
                // Maps streamStat 0, 1 and 2 to 100, 101 and 102; any other value keeps the
                // default of 100.
                switch (streamStat) {
                    case 0:
                        streamInfo.streamState = StreamState.NORMAL;
                        break;
                    case 1:
                        streamInfo.streamState = StreamState.AUDIO_ONLY;
                        break;
                    case 2:
                        streamInfo.streamState = StreamState.VIDEO_ONLY;
                        break;
                }

                // uidString is optional; without it uid stays an empty string.
                if (streamObj.has("uidString")) {
                    streamInfo.uid = streamObj.getString("uidString");
                }

                liveStreamInfos[i] = streamInfo;
            }

            return liveStreamInfos;
        } catch (JSONException exception) {
            Logging.formatError(TAG, "parse liveStream info json failed %s, '%s'",
                    exception.getMessage(), jsonString
            );

            return new LiveStreamInfo[]{};
        }
    }
}
