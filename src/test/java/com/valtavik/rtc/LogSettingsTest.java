/*
 * Checks the static log settings: an invalid size and path are refused, and with a small size the
 * log rotates into a second file in the chosen folder. The settings are made while no engine is
 * alive. An engine is then created, logs in and publishes to produce log lines. The rotated file
 * is read back as length-prefixed chunks, and its first chunk is decrypted with rc4 to check the
 * text.
 */
package com.valtavik.rtc;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valtavik.rtc.enums.ChuangLogLevel;
import com.valtavik.rtc.enums.ChuangPublishChannel;
import com.valtavik.rtc.livevideo.common.Logging;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

public class LogSettingsTest extends EngineTestBase {

    /** RC4, as the log files are written: each chunk on its own with the key. */
    private static byte[] rc4(byte[] data, byte[] key) {
        // Key scheduling: s starts as the identity permutation 0 to 255 and is shuffled by the key
        // bytes, taken unsigned and repeated when the key is shorter than 256 bytes.
        int[] s = new int[256];
        for (int i = 0; i < 256; i++) {
            s[i] = i;
        }
        for (int i = 0, j = 0; i < 256; i++) {
            // For i = 0, j becomes s[0] plus the first key byte, which is just the first key byte,
            // masked into 0 to 255.
            j = (j + s[i] + (key[i % key.length] & 0xff)) & 0xff;
            int t = s[i]; s[i] = s[j]; s[j] = t;
        }
        byte[] out = new byte[data.length];
        // i and j start at 0 on every call, so the keystream begins afresh with each data array.
        for (int n = 0, i = 0, j = 0; n < data.length; n++) {
            i = (i + 1) & 0xff;
            j = (j + s[i]) & 0xff;
            int t = s[i]; s[i] = s[j]; s[j] = t;
            // Each output byte is the data byte XORed with one keystream byte. Running the same
            // key over the output again gives the input back.
            out[n] = (byte) (data[n] ^ s[(s[i] + s[j]) & 0xff]);
        }
        return out;
    }

    @Test
    public void logFilesGoToTheFolderAndRotateAtTheSize() throws Exception {
        // Uninit first, so the log settings are in place before the next engine is created.
        ChuangLiveEngine.uninitEngine();
        File folder = Files.createTempDirectory("rtclog").toFile();
        assertFalse(ChuangLiveEngine.setLogFileSize(-1));
        assertFalse(ChuangLiveEngine.setLogFilePath(""));
        assertTrue(ChuangLiveEngine.setLogLevel(ChuangLogLevel.LEVEL_DEBUG));
        // A size of 1 is accepted. The wait below relies on this small limit to see a second file
        // appear.
        assertTrue(ChuangLiveEngine.setLogFileSize(1));
        assertTrue(ChuangLiveEngine.setLogFilePath(folder.getPath()));
        // Reassigned so that login and publish use the engine created after the settings.
        engine = ChuangLiveEngine.initEngine(app, "app1", "key1", events);
        login("room1");
        publish("s1", ChuangPublishChannel.MAIN);
        File first = new File(folder, "exampleRtcLog.0");
        File rotated = new File(folder, "exampleRtcLog.1");
        waitFor(() -> {
            // Logs a new line on every poll, so the file keeps growing until it rotates even while
            // the engine is idle.
            Logging.i("LogSettingsTest", "distinct line " + System.nanoTime());
            return rotated.exists() && first.exists();
        });
        ByteBuffer chunks = ByteBuffer.wrap(Files.readAllBytes(rotated.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // Each chunk starts with its length as a 4-byte little-endian int; only the first chunk is
        // read.
        byte[] chunk = new byte[chunks.getInt()];
        chunks.get(chunk);
        String text = new String(rc4(chunk, "<LOG_RC4_KEY>".getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        // (?s) lets .* run across line breaks. The text must start with a yyyy-mm-dd date and
        // contain " | " after it.
        assertTrue(text, text.matches("(?s)\\d{4}-\\d\\d-\\d\\d .* \\| .*"));
    }
}
