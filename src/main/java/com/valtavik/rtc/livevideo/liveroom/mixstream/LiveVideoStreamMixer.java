/*
 * Front end for stream mixing that validates a config, logs it and passes it to the native layer;
 * stop and callback registration go straight to the native calls.
 */
package com.valtavik.rtc.livevideo.liveroom.mixstream;

import com.valtavik.rtc.livevideo.callback.ErrorCallback;
import com.valtavik.rtc.livevideo.common.Logging;
import com.valtavik.rtc.livevideo.jni.LiveVideoMixStreamJNI;

public class LiveVideoStreamMixer {
    private static final String logTag = LiveVideoStreamMixer.class.getSimpleName();

    /**
     * 开始合流
     */
    public  boolean startMixStream(LiveVideoStreamMixConfig mixConfig){
        // The method name is read from a frame of the current thread's stack, only for the log
        // line.
        String methodName = Thread.currentThread().getStackTrace()[2].getMethodName();
        Logging.format(logTag, "[%s] called", methodName);

        // A null mixConfig throws NullPointerException here; an invalid one returns false before
        // anything reaches native code.
        if(!mixConfig.isValid()){
            Logging.e(logTag,"invalid mix config");
            return false;
        }

        // Neither config class overrides toString, so these logs show only class name and hash
        // code, not field values.
        Logging.i(logTag,"mixConfig: " + mixConfig.toString());

        for(int i = 0; i < mixConfig.mixStreams.length; i ++) {
            Logging.i(logTag, "    mixStreamInfo: " + mixConfig.mixStreams[i].toString());
        }

        return LiveVideoMixStreamJNI.startMixStream(mixConfig);
    }

    /**
     * 停止合流
     */
    public  void stopMixStream(){
        String methodName = Thread.currentThread().getStackTrace()[2].getMethodName();
        Logging.format(logTag, "[%s] called", methodName);
        LiveVideoMixStreamJNI.stopMixStreamNative();
    }

    public void setMixStreamCallback(ErrorCallback errorCallback) {
        LiveVideoMixStreamJNI.setCallback(errorCallback);
    }
}
