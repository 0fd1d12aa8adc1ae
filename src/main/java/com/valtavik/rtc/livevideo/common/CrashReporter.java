/*
 * Installs a process-wide uncaught-exception handler that logs the thread, message and stack trace
 * of an uncaught throwable. It forwards that text to native code when it mentions this SDK's
 * package, and then hands off to the handler that was the default before. A single static instance
 * holds previousHandler, which install sets and uninstall restores. formatException builds the
 * same kind of text for a caught exception on demand.
 */
package com.valtavik.rtc.livevideo.common;

import com.valtavik.rtc.livevideo.jni.LiveVideoRoomJNI;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

/**
 * 捕获异常.
 */
public class CrashReporter implements Thread.UncaughtExceptionHandler {
    private static final String tag = CrashReporter.class.getSimpleName();
    private static final String packagePrefix = "com.valtavik.rtc.livevideo.";
    private static CrashReporter instance = new CrashReporter();
    /**
     * Handler that was the default at install time; non-null means this reporter is chained in,
     * null means it is not.
     */
    private Thread.UncaughtExceptionHandler previousHandler;

    private CrashReporter() {
    }

    /**
     * A non-null previousHandler, or the reporter already being the default handler, marks it as
     * installed, so repeated calls do not chain it twice.
     */
    public static void install() {
        if (instance.previousHandler == null && Thread.getDefaultUncaughtExceptionHandler() != instance) {
            instance.previousHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(instance);
        }
    }

    /**
     * Restores the saved handler and clears it, so a later install can chain again; does nothing
     * if not installed.
     */
    public static void uninstall() {
        if (instance.previousHandler != null) {
            Thread.setDefaultUncaughtExceptionHandler(instance.previousHandler);
            instance.previousHandler = null;
        }
    }

    /**
     * Records the id and name of the calling thread, not necessarily the thread that threw; a null
     * message is appended as the text "null".
     */
    public static String formatException(Exception e) {
        StringBuilder info = new StringBuilder();
        info.append("thread: ").append(Thread.currentThread().getId()).append("|")
            .append(Thread.currentThread().getName()).append("\n");
        StringBuilder stacks = new StringBuilder();
        for (StackTraceElement element : e.getStackTrace()) {
            stacks.append(element.toString()).append("\n");
        }
        info.append("exception: ").append(e.getMessage()).append("\n");
        info.append("backtrace: \n");
        info.append(stacks.toString());
        return info.toString();
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        StringBuilder info = new StringBuilder();
        info.append("thread: ").append(t.getId()).append("|").append(t.getName()).append("\n");
        StringBuilder stacks = new StringBuilder();
        for (StackTraceElement element : e.getStackTrace()) {
            stacks.append(element.toString()).append("\n");
        }
        info.append("exception: ").append(e.getMessage()).append("\n");
        info.append("backtrace: \n");
        info.append(stacks.toString());
        Logging.e(tag, "caught unhandled exception: \n" + info.toString());
        // The whole report text is searched, so the prefix in the message or thread name counts as
        // well as the prefix in a stack frame.
        if (info.toString().contains(packagePrefix)) {
            LiveVideoRoomJNI.reportCrashMessageNative(info.toString());
        }
        // Forwarded afterwards, so the handler in place before install, if there was one, still
        // runs its default crash handling.
        if (previousHandler != null) {
            previousHandler.uncaughtException(t, e);
        }
    }

    private void attach() {
        if (previousHandler == null) {
            previousHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    private void detach() {
        if (previousHandler != null) {
            Thread.setDefaultUncaughtExceptionHandler(previousHandler);
            previousHandler = null;
        }
    }

    private static String gzipCompress(String plain) {
        // Null or empty input is returned unchanged without creating a stream.
        if (plain == null || plain.length() == 0) {
            return plain;
        }

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        GZIPOutputStream gzip = null;
        try {
            gzip = new GZIPOutputStream(output);
            gzip.write(plain.getBytes());
        } catch (IOException e) {
            // ignore
        } finally {
            if (gzip != null) {
                try {
                    gzip.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        Logging.e(tag, "after gzip: " + output.size());
        return "";
    }
}
