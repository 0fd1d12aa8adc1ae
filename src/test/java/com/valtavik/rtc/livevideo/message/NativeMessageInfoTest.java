/*
 * Checks that NativeMessageInfo splits a combined code into application bits, action bits and
 * message code, and reads streamID and status from the JSON body.
 */
package com.valtavik.rtc.livevideo.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeMessageInfoTest {

    @Test
    public void splitsTheCodeAndReadsStreamAndStatus() {
        int code = NativeMessageInfo.combineCodes(NativeMessageInfo.APPLICATION_VIEWER,
                NativeMessageInfo.ACTION_CALLBACK, NativeMessageInfo.TYPE_100);
        // Combining the codes and then parsing must give back each part unchanged.
        NativeMessageInfo info = NativeMessageInfo.parse(code, "{\"streamID\":\"s1\",\"status\":7}");
        assertEquals(NativeMessageInfo.APPLICATION_VIEWER, info.getApplicationBits());
        assertEquals(NativeMessageInfo.ACTION_CALLBACK, info.getActionBits());
        assertEquals(100, info.getMessageCode());
        assertEquals("s1", info.getStreamID());
        assertEquals(7, info.getStatus());
    }

    @Test
    public void missingKeysLeaveDefaultsAndBadJsonGivesNull() {
        // Missing keys give a null stream id and status 0, while a status that is not a number
        // makes parse return null.
        NativeMessageInfo info = NativeMessageInfo.parse(3276800 + 1204, "{}");
        assertEquals(1204, info.getMessageCode());
        assertNull(info.getStreamID());
        assertEquals(0, info.getStatus());
        assertNull(NativeMessageInfo.parse(3276800, "{\"status\":\"x\"}"));
    }
}
