/*
 * Checks JsonUtils reading and writing a small bean: explicit nulls in the input leave field
 * defaults in place, and enum values are written by name.
 */
package com.valtavik.rtc.livevideo.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.valtavik.rtc.enums.ChuangPublishChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonUtilsTest {

    public static class Bean {
        public String name;
        public int count = 7;

        /**
         * By the expected string below, toJson writes only this getter, and the public fields do
         * not appear in the output.
         */
        public ChuangPublishChannel getChannel() {
            return ChuangPublishChannel.AUX;
        }
    }

    @Test
    public void explicitNullsKeepTheDefaultsAndEnumsAreWrittenByName() {
        Bean bean = (Bean) JsonUtils.fromJson("{\"name\":null,\"count\":null}", Bean.class);
        assertNull(bean.name);
        assertEquals(7, bean.count);
        assertEquals("{\"channel\":\"AUX\"}", JsonUtils.toJson(new Bean()));
    }
}
