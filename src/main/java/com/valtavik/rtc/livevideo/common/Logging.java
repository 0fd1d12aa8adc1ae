/*
 * Routes log calls at five levels, from 0 (verbose) to 4 (error), to Android's Log, gated by
 * PRINT_LOG_LEVEL, and to an internal pipeline, gated by LOG_LEVEL. The pipeline drops repeated
 * messages, timestamps each line and feeds a bounded crash-log deque, an optional upload deque and
 * a file write queue. init fixes the log folder and starts a background thread. That thread wakes
 * every second, rotates files by size and appends each queued line as length-prefixed chunks
 * encrypted through the native layer. All state is static and shared by every thread in the
 * process.
 */
package com.valtavik.rtc.livevideo.common;

import android.app.Application;
import android.text.TextUtils;
import android.util.Log;

import com.valtavik.rtc.livevideo.jni.LiveVideoRoomJNI;
import com.valtavik.rtc.livevideo.liveroom.LiveRoomManager;
import com.valtavik.rtc.livevideo.message.LogMessage;
import com.valtavik.rtc.util.HashUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingDeque;

public class Logging {
    /**
     * A message at level n passes a gate when the setting is at most n. So the default 0 lets
     * every level into the pipeline, while 255 blocks every level, since no message level exceeds
     * 4.
     */
    private static int LOG_LEVEL = 0;
    private static int PRINT_LOG_LEVEL = 255;

    public static void setCallback(Callback callback) {
        mLogCallback = callback;
    }

    public static void init(Application application) {
        // Only an unset path gets the default, so a path given earlier to setLogPath is kept.
        // logFileFolder is fixed here, so a later setLogPath does not move where the writer thread
        // writes.
        if (TextUtils.isEmpty(logPath)) {
            logPath = application.getExternalFilesDir(null).getAbsoluteFile().getPath() + "/ExampleLog";
        }
        logFileFolder = new File(logPath);
        isStartWrite = true;
        // Repeated init calls reuse the running thread instead of starting a second writer.
        if (writeThread == null) {
            writeThread = new WriteThread();
            writeThread.start();
        }

    }

    public static void unInit() {
    }

    public static boolean setLogLevel(int logLevel) {
        // Accepts 0 through 4 or exactly 255; 5 or -1 return false and change nothing. A valid
        // level is also passed to the native layer.
        if ((logLevel < 0) || ((logLevel > 4) && (logLevel != 255))) {
            return false;
        }
        LOG_LEVEL = logLevel;
        LiveVideoRoomJNI.setLogLevel(logLevel);
        return true;
    }

    public static boolean setPrintLogLevel(int logLevel) {
        // Same range as setLogLevel, but it only changes the logcat gate.
        if ((logLevel < 0) || ((logLevel > 4) && (logLevel != 255))) {
            return false;
        }
        PRINT_LOG_LEVEL = logLevel;
        return true;
    }

    public static boolean setLogFilename(String filename) {
        if (TextUtils.isEmpty(filename)) {
            return false;
        }
        return true;
    }

    public static boolean setLogFileSize(int size) {
        // The size is in KB, so the cap is 10240 KB. The writer rotates once the current file
        // grows past this value, so 0 rotates on almost any non-empty file.
        if ((size < 0) || (size > 10240)) {
            return false;
        }
        fileSizeInKB = size;
        return true;
    }

    public static boolean setLogPath(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        File temp = new File(path);
        // Writability is checked by creating and deleting a scratch file. If that file already
        // exists, the check is skipped and the path is accepted.
        File testFilePermissions = new File(temp + "/testPermissions");
        if (!testFilePermissions.exists()) {
            testFilePermissions.getParentFile().mkdirs();

            try {
                if (!testFilePermissions.createNewFile()) {
                    return false;
                }
                testFilePermissions.delete();
            } catch (IOException e1) {
                e1.printStackTrace();
                return false;

            }
        }
        logPath = path;
        return true;
    }

    public static void v(String tag, String msg) {
        if (PRINT_LOG_LEVEL <= 0) {
            Log.v(tag, msg);
        }
        if (LOG_LEVEL <= 0) {
            onLogCallback(msg, 0);
        }
    }

    public static void d(String tag, String msg) {
        if (PRINT_LOG_LEVEL <= 1) {
            Log.d(tag, msg);
        }

        if (LOG_LEVEL <= 1) {
            onLogCallback(msg, 1);
        }
    }

    public static void i(String tag, String msg) {
        if (PRINT_LOG_LEVEL <= 2) {
            Log.i(tag, msg);
        }
        if (LOG_LEVEL <= 2) {
            onLogCallback(msg, 2);
        }
    }

    public static void format(String TAG, String format, Object... args) {
        // Locale.US makes numbers format the same on every device. The message is logged at info
        // level 2.
        String msg = String.format(Locale.US, format, args);
        if (PRINT_LOG_LEVEL <= 2) {
            Log.i(TAG, msg);
        }

        if (LOG_LEVEL <= 2) {
            onLogCallback(msg, 2);
        }
    }

    public static void formatError(String TAG, String format, Object... args) {
        // Formats like format, but logs at error level 4.
        String msg = String.format(Locale.US, format, args);
        if (PRINT_LOG_LEVEL <= 4) {
            Log.e(TAG, msg);
        }

        if (LOG_LEVEL <= 4) {
            onLogCallback(msg, 4);
        }
    }

    public static void w(String tag, String msg) {
        if (PRINT_LOG_LEVEL <= 3) {
            Log.w(tag, msg);
        }
        if (LOG_LEVEL <= 3) {
            onLogCallback(msg, 3);
        }
    }

    public static void e(String tag, String msg) {
        if (PRINT_LOG_LEVEL <= 4) {
            Log.e(tag, msg);
        }
        if (LOG_LEVEL <= 4) {
            onLogCallback(msg, 4);
        }
    }

    public static void logCallbackError(String msg) {
        // Skips both level gates and always enters the pipeline at error level 4.
        onLogCallback(msg, 4);
    }

    public static boolean logOnceDone = true;

    /**
     * Prints one info line to logcat, then stays silent until a caller sets logOnceDone back to
     * true. It never feeds the pipeline.
     */
    public static void LogOnce(String tag, String msg) {
        if (PRINT_LOG_LEVEL == 255) {
            return;
        }
        if (logOnceDone) {
            Log.i(tag, msg);
            logOnceDone = false;
        }
    }

    private static int mNowSec = 0;

    /**
     * Throttles output by comparing a seconds value with the last one stored in mNowSec. The line
     * goes to logcat and to the pipeline, at level 2, only when that value changes.
     */
    public static void LogPerSec(String tag, String msg) {
        if (PRINT_LOG_LEVEL == 255) {
            return;
        }
        long tsInSec = (int) System.currentTimeMillis() / 1000;
        if (mNowSec != ((int) tsInSec)) {
            mNowSec = ((int) tsInSec);
            Log.i(tag, msg);

            onLogCallback(msg, 2);
        }
    }

    private static void pushMessage(String jsonData) {
        // The crash deque is bounded by mMaxCrashLogNum and drops its oldest entry first: with 100
        // entries stored, adding a 101st removes the first. The upload deque has no bound while
        // upload is enabled; getRecentLog is the only method that empties it.
        if (mCrashLogMessageQueue.size() >= mMaxCrashLogNum) {
            mCrashLogMessageQueue.pollFirst();
        }
        mCrashLogMessageQueue.addLast(jsonData);

        if (mEnableUploadLog) {
            mUploadLogMessageQueue.addLast(jsonData);
        }
    }

    /**
     * Together with mLogMsgQueue, this map forms the duplicate window: the queue holds message
     * texts in order of first arrival, and the map holds each text's repeat counter keyed by its
     * hash.
     */
    static HashMap<String, LogMessage> map = new HashMap<>();
    static int maxQueue = 20;

    /**
     * Synchronized, as every thread logs through it. De-duplicates by hash over the last maxQueue
     * distinct messages. A repeat only bumps its
     * counter and is not logged again. When the entry leaves the window, a summary line "date |
     * msg | count" is logged if it repeated. Example: the same text sent 4 times is logged once,
     * then summarized with count 3 on eviction.
     */
    private static synchronized void onLogCallback(String msg, int logLevel) {
        String msgId = HashUtil.hash(msg);
        if (map.containsKey(msgId)) {
            LogMessage msgObject = map.get(msgId);
            // A key that maps to null is removed, and the message itself is not logged.
            if (msgObject == null) {
                map.remove(msgId);
                Log.w("activity", " null message");
                return;
            }
            msgObject.msgCount++;
            map.put(msgId,msgObject);
        } else {
            LogMessage msgObject = new LogMessage();
            msgObject.msg = msg;
            msgObject.msgCount = 0;
            map.put(msgId,msgObject);
            // Only new texts enter the window queue. Repeats do not move their entry, so the
            // oldest first arrival is always evicted first.
            mLogMsgQueue.addLast(msg);

            if (mLogMsgQueue.size() > maxQueue) {
                String popMsg = mLogMsgQueue.pollFirst();
                String popId = HashUtil.hash(popMsg);
                LogMessage object = map.get(popId);
                map.remove(popId);
                if (object != null) {
                    if (object.msgCount > 0) {
                        // The summary line is logged at the level of the message that caused the
                        // eviction, not at the level of the evicted one.
                        addMsg(getStringDate() + " | " + object.msg + " | " + object.msgCount, logLevel);
                    }
                }
            }

            String result = getStringDate() + " | " + msg;
            addMsg(result, logLevel);
        }
    }

    private static void addMsg(String message, int level) {
        // The "\r\n" added here ends every entry in every sink. Messages below WRITE_LOG_LEVEL,
        // which by default means only verbose, stay out of the file but still reach both deques.
        message += "\r\n";
        pushMessage(message);
        if (level>=WRITE_LOG_LEVEL){
            mWriteLogQueue.add(message);
        }
    }

    /**
     * Takes entries from the newest end and inserts each at the front, so the text reads oldest
     * first, with "\n" before each entry. Entries are removed as they are read, including the one
     * that no longer fits and ends the loop. Example: with a limit of 50 and 20-char entries, two
     * entries fit in 42 chars, and the third is removed but not returned.
     */
    public static String getCrashLog(int limit) {
        StringBuilder sb = new StringBuilder();
        String splitter = "\n";
        int leftLength = limit;

        while (leftLength > 0 && !mCrashLogMessageQueue.isEmpty()) {
            String msgString = mCrashLogMessageQueue.pollLast();
            if (msgString == null) {

                break;
            }
            if (leftLength < msgString.length()) {

                break;
            }
            sb.insert(0, msgString);
            leftLength -= msgString.length();

            if (leftLength < splitter.length()) {

                break;
            }
            sb.insert(0, splitter);
            leftLength -= splitter.length();
        }
        return sb.toString();
    }

    public static String getRecentLog() {
        StringBuilder sb = new StringBuilder();
        String splitter = "\n";
        // The count taken at the start caps how many entries are removed. Entries are taken newest
        // first and prepended, each with "\n", and no length limit applies.
        int size = mUploadLogMessageQueue.size();


        while (size > 0 && !mUploadLogMessageQueue.isEmpty()) {
            String msgString = mUploadLogMessageQueue.pollLast();
            if (msgString == null) {
                break;
            }

            sb.insert(0, msgString);
            sb.insert(0, splitter);

            size--;
        }
        return sb.toString();
    }

    public static void setEnableUploadLog(boolean enable) {
        mEnableUploadLog = enable;
    }

    public static void setMaxCrashLogNum(int limit) {
        // No check is made on the limit. With 0 or a negative value, each push still drops the
        // oldest entry before adding, so one entry stays in the deque.
        mMaxCrashLogNum = limit;
    }



    private static int mMaxCrashLogNum = 100;


    /**
     * LinkedBlockingDeque lets logging threads and the writer thread share these deques without
     * further locking.
     */
    private static Deque<String> mCrashLogMessageQueue = new LinkedBlockingDeque<>();
    private static Deque<String> mUploadLogMessageQueue = new LinkedBlockingDeque<>();

    private static LinkedBlockingDeque<String> mWriteLogQueue = new LinkedBlockingDeque<>();
    private static Deque<String> mLogMsgQueue = new LinkedBlockingDeque<>();

    private static boolean mEnableUploadLog = false;
    private static Callback mLogCallback = null;
    private static boolean isStartWrite = true;
    private static int WRITE_LOG_LEVEL = 1;



    private static String DATE_TO_STRING_DETAIL_PATTERN = "yyyy-MM-dd HH:mm:ss:SSS";

    public static String getStringDate() {
        Date currentTime = new Date();
        // A new formatter is built on every call, so no SimpleDateFormat instance is shared
        // between threads.
        SimpleDateFormat formatter = new SimpleDateFormat(DATE_TO_STRING_DETAIL_PATTERN, Locale.US);
        String dateString = formatter.format(currentTime);
        return dateString;
    }

    /**
     * fileSizeInKB is the rotation threshold, maxFileCount caps how many entries the folder keeps,
     * files caches the latest listing, and strFilePath is the file the writer currently appends
     * to.
     */
    private static int fileSizeInKB = 1024;
    private static double fileSize;
    private static int maxFileCount = 5;
    private static List<File> files;
    private static String logPath;
    private static int fileCount = 0;
    private static String fileName = "exampleRtcLog";
    private static String strFilePath;
    /**
     * contentOut receives each encrypted chunk, and bytes is the heap array the chunk is copied
     * into before writing; both start at 4096 bytes.
     */
    private static int contentOutLength = 1024 * 4;
    private static ByteBuffer contentOut = ByteBuffer.allocateDirect(contentOutLength);


    private static final String RC4_KEY = "<LOG_RC4_KEY>";
    private static byte[] bytes = new byte[contentOutLength];
    private static int writeLength = contentOutLength;
    private static String subStringContent ;
    private static File logFileFolder;
    static WriteThread writeThread ;
    static byte [] src = new byte[4];

    static final class WriteThread extends Thread {
        public final void run() {
            whileWrite();
        }
    }

    /**
     * On first use with an empty folder, creates fileName.fileCount, which is ".0" by default, and
     * makes it the target. After that strFilePath is kept, or set to the first listed entry if it
     * was never set. The size check is in KB rounded to two decimals: 1,049,600 bytes is 1025.0
     * KB, above the default 1024, so the files are shifted before the batch is written.
     */
    private static void calculateFileSize() {
        removeOldFile();
        if (files.size() == 0) {
            strFilePath = logFileFolder.getPath() + "/" + fileName + "." + fileCount;
            File temp = new File(strFilePath);
            if (!temp.exists()) {
                temp.getParentFile().mkdirs();
                try {
                    temp.createNewFile();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }


            }
        }
        if (TextUtils.isEmpty(strFilePath)) {
            strFilePath = files.get(0).getPath();
        }
        File f = new File(strFilePath);
        try {

            long l = FileSizeUtil.getFileLength(f);

            // size in KB
            fileSize = FileSizeUtil.formatSizeAs(l, FileSizeUtil.UNIT_KB);

            if (fileSize > fileSizeInKB) {

                renameFile();


            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Walks the sorted listing from the end, so each file moves to the next suffix before its
     * neighbour takes that name. With .0, .1 and .2 present, .2 becomes .3, then .1 becomes .2,
     * then .0 becomes .1. strFilePath still names .0, so the next append creates a fresh, empty
     * file there.
     */
    private static void renameFile() {
        files = FileSizeUtil.listFilesDirectoriesFirst(logFileFolder.getPath());
        for (int i = files.size(); i > 0; i--) {

            File file1 = files.get(i - 1);
            String path = file1.getPath();
            if (TextUtils.isEmpty(path)) {
                break;
            }
            String newFileName = logFileFolder.getPath() + "/" + fileName + "." + i;
            file1.renameTo(new File(newFileName));


        }

    }

    /**
     * Deletes the last entry of the name-sorted listing, listing again after each delete, until at
     * most maxFileCount entries remain; with .0 through .5 present, .5 is deleted. It also
     * recreates a missing folder and refreshes files for calculateFileSize.
     */
    private static void removeOldFile() {

        while (true) {

            if (!logFileFolder.exists()) {
                logFileFolder.mkdirs();
            }
            files = FileSizeUtil.listFilesDirectoriesFirst(logFileFolder.getPath());
            if (files == null || files.size() <= 0) {
                return;
            }
            if (files.size() > maxFileCount) {
                File old = files.get(files.size() - 1);
                old.delete();
            } else {
                return;
            }
        }
    }

    /**
     * Each pass that finds queued lines checks rotation once, opens the current file in append
     * mode, drains the queue, closes the file and then sleeps one second, so rotation is checked
     * per batch rather than per line. An exception ends the current batch but not the thread; only
     * isStartWrite set to false stops the loop.
     */
    private static void whileWrite() {
        while (isStartWrite) {

            try {
                if (!mWriteLogQueue.isEmpty()) {
                    calculateFileSize();

                    OutputStream fileOutputStream = new FileOutputStream(strFilePath, true);
                    while (!mWriteLogQueue.isEmpty()) {


                        String content = mWriteLogQueue.poll();
                        int contentLength = content.length();
                        // The heap array grows when a line has more chars than it can hold, and it
                        // never shrinks.
                        if (contentLength > writeLength) {
                            bytes = new byte[contentLength];
                            writeLength = contentLength;
                        }
                        writeContent(content, fileOutputStream);
                    }
                    fileOutputStream.flush();
                    fileOutputStream.close();


                }
                Thread.sleep(1000);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }


    /**
     * Each chunk is framed as a 4-byte little-endian length followed by that many bytes encrypted
     * by the native layer, which encrypts the chunk's UTF-8 bytes. Example: a 5000-char ASCII
     * message becomes chunks of 4096 and 904. A chunk whose bytes would not fit is cut to a third
     * as many chars, which always fit.
     */
    private static void writeContent(String content, OutputStream fileOutputStream) {
        while (!TextUtils.isEmpty(content)) {
            int subLength = Math.min(content.length(), contentOutLength);
            if (content.substring(0, subLength).getBytes(StandardCharsets.UTF_8).length > contentOutLength) {
                subLength = contentOutLength / 3;
                if (Character.isHighSurrogate(content.charAt(subLength - 1))) {
                    subLength--;
                }
            }
            subStringContent = content.substring(0, subLength);
            int byteLength = subStringContent.getBytes(StandardCharsets.UTF_8).length;
            LiveRoomManager.encryptContent(subStringContent, contentOut, byteLength, RC4_KEY, RC4_KEY.length());
            // Reading starts at position 0 of contentOut, wherever its position was left before.
            contentOut.rewind();
            contentOut.get(bytes, 0, byteLength);
            try {
                // The prefix counts UTF-8 bytes, not chars: a 10-char line with one two-byte
                // character gets the prefix 11.
                fileOutputStream.write(intToBytesLittle(byteLength));

                fileOutputStream.write(bytes, 0, byteLength);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            content = content.substring(subLength);
        }
    }

    private static byte[] initAoByte(int subLength) {
        // Returns the number's decimal digits in the platform default charset; 904 gives the three
        // bytes of "904".
        String ao = String.valueOf(subLength);
        return ao.getBytes();
    }

    public static byte[] intToByteArray(int a) {
        // Most significant byte first: 904 gives 0, 0, 3 and -120 as signed bytes; intToBytesBig
        // gives the same result.
        return new byte[]{
                (byte) (a >>> 24),
                (byte) ((a >> 16)),
                (byte) ((a >> 8)),
                (byte) (a)};
    }

    //大端字节序
    public static byte[] intToBytesBig(int value) {
        byte[] src = new byte[4];
        src[0] = (byte) (value >>> 24);
        src[1] = (byte) (value >> 16);
        src[2] = (byte) (value >> 8);
        src[3] = (byte) (value);
        return src;
    }

    //小端字节序
    public static byte[] intToBytesLittle(int value) {
        // Least significant byte first: 904 gives -120, 3, 0 and 0, the order that writeContent
        // uses for its chunk prefixes.
        src[3] = (byte) (value >>> 24);
        src[2] = (byte) (value >> 16);
        src[1] = (byte) (value >> 8);
        src[0] = (byte) (value);

        return src;
    }
}
