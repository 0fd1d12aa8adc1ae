package com.valtavik.rtc.livevideo.common;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.valtavik.rtc.livevideo.video.VideoMediaEngine;
import com.valtavik.rtc.livevideo.video.codec.GlRenderThread;

/**
 * Derives foreground/background state from activity lifecycle callbacks. It registers itself in
 * the constructor, so it keeps receiving callbacks until unregister() is called.
 */
public class AppBackgroundListener implements Application.ActivityLifecycleCallbacks {

    private static final String TAG = AppBackgroundListener.class.getSimpleName();
    private Application application;
    private boolean inBackground = false;

    /**
     * The first resume is the initial launch, not a return from background, so it skips the
     * foreground notification.
     */
    private boolean isFirstResume = true;
    /**
     * The app is in the background once none of its activities is started; a switch between two
     * of them keeps one started throughout.
     */
    private int startedActivities = 0;
    private boolean backgroundReported = false;
    public AppBackgroundListener(Application app){
        this.application = app;
        this.application.registerActivityLifecycleCallbacks(this);
    }

    public final boolean isInBackground(){
        return this.inBackground;
    }

    public final void unregister(){
        if(application != null){
            application.unregisterActivityLifecycleCallbacks(this);
        }
    }

    @Override
    public void finalize() {
        try{
            if(application != null){
                application.unregisterActivityLifecycleCallbacks(this);
            }
        }catch (Exception e){
            // ignored
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivities++;
        this.inBackground = false;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        this.inBackground = false;
        // Only a resume after a reported background notifies the native layer and the video
        // engine, and flags GlRenderThread for reinit.
        if(isFirstResume) {
            isFirstResume = false;
        }
        else if (backgroundReported) {
            backgroundReported = false;
            Logging.e(TAG,"app become foreground");
            reportAppBecomingForeground();

            VideoMediaEngine.onAppForeground();
            GlRenderThread.needReinit = true;
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // A pause alone is no background: another of the app's activities may be resuming.
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (--startedActivities <= 0) {
            startedActivities = 0;
            this.inBackground = true;
            Logging.e(TAG,"app become background");
            reportAppBecomingBackground();
            backgroundReported = true;
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        this.inBackground = startedActivities == 0;
    }

    private native void reportAppBecomingBackground();
    private native void reportAppBecomingForeground();
}
