/*
 * Small checks on shared helpers: the moving average's window and reset, size conversion under a
 * locale with comma decimals, and installing the crash reporter twice. Tests that change
 * process-wide state, such as the default locale or the default uncaught-exception handler,
 * restore it in a finally block so later tests are unaffected.
 */
package com.valtavik.rtc.livevideo.common;

import static org.junit.Assert.assertEquals;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommonRulesTest {

    @Test
    public void movingAverageKeepsItsWindowAndForgetsOnReset() {
        MovingAverage average = new MovingAverage(2);
        average.add(1);
        average.add(2);
        average.add(3);
        // A window of 2 keeps only 2 and 3 after three adds, so the mean is (2+3)/2 = 2.5.
        assertEquals(2.5, average.getAverage(), 1e-9);
        average.reset(2);
        average.add(4);
        average.add(4);
        // After the reset the old values are gone, so the mean is (4+4)/2 = 4.
        assertEquals(4.0, average.getAverage(), 1e-9);
    }

    @Test
    public void sizesConvertUnderACommaLocale() {
        Locale before = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            // 1536 / 1024 = 1.5, and the German locale must not break this through comma
            // formatting.
            assertEquals(1.5, FileSizeUtil.formatSizeAs(1536, 2), 1e-9);
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void aSecondInstallWithoutAnEarlierHandlerDoesNotChainTheReporterToItself() {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(null);
        try {
            CrashReporter.install();
            CrashReporter.install();
            Throwable crash = new Throwable("x");
            crash.setStackTrace(new StackTraceElement[0]);
            // With no earlier handler, the second install must not make the reporter its own
            // predecessor, so this call must return instead of recursing.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        } finally {
            CrashReporter.uninstall();
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}
