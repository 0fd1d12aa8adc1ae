/*
 * Installs itself as the process-wide default handler for uncaught exceptions, keeping the handler
 * that was the default before. When an exception escapes any thread, it prints the stack trace and
 * then either hands the exception to that saved handler or waits three seconds and ends its own
 * process with exit status 1.
 */
package com.valtavik.rtc.crash;

import android.content.Context;
import android.util.Log;

public final class CrashHandler implements Thread.UncaughtExceptionHandler {
    public static final String TAG = "CCUncaughtException";

    // 系统默认的UncaughtException处理类
    private Thread.UncaughtExceptionHandler defaultHandler;
    // CrashHandler实例
    private static CrashHandler instance = null;


    /**
     * 获取CrashHandler实例 ,单例模式
     */
    private static CrashHandler getInstance(Context context) {
        // Creates the single instance on first call and returns the same object on later calls.
        if (instance == null) {
            instance = new CrashHandler();
        }
        return instance;
    }

    private CrashHandler() {
    }

    /**
     * The old default must be read before this object replaces it; reading it afterwards would
     * return this handler itself, and delegating to it would call uncaughtException again.
     */
    private void init() {
        // 获取系统默认的UncaughtException处理器
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public final void uncaughtException(Thread thread, Throwable ex) {

                ex.printStackTrace();
                // hasException is true for any non-null Throwable, so the hand-off runs only when
                // it returns false and a previous handler was saved.
                boolean crashResult = hasException(ex);
                if(!crashResult && null != defaultHandler){
                    Log.e(TAG, "uncaughtException mDefaultHandler");
                    defaultHandler.uncaughtException(thread, ex);
                }else{
                    try {
                        // Waits 3000 ms before ending the process; an interruption is only logged,
                        // and the kill still follows.
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        Log.e(TAG, "uncaughtException error[" + e + "]");
                    }
                    // Kills this app's own process by its pid, then System.exit(1) asks the VM to
                    // exit with status 1.
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(1);
                }

    }



    /**
     * 判断是否有异常.
     *
     * @param ex 异常
     * @return true:异常不为空;否则返回false.
     */
    private static boolean hasException(Throwable ex) {
        if (ex == null) {
            return false;
        }

        return true;
    }


}
