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
        this.inBackground = false;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        this.inBackground = false;
        // Only resumes after the first one notify the native layer and the video engine, and flag
        // GlRenderThread for reinit.
        if(isFirstResume) {
            isFirstResume = false;
        }
        else{
            Logging.e(TAG,"app become foreground");
            reportAppBecomingForeground();

            VideoMediaEngine.onAppForeground();
            GlRenderThread.needReinit = true;
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Every pause marks the app as background and reports it natively, including a switch
        // between two of the app's own activities.
        this.inBackground = true;
        Logging.e(TAG,"app become background");
        reportAppBecomingBackground();
    }

    @Override
    public void onActivityStopped(Activity activity) {
        this.inBackground = true;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        this.inBackground = true;
    }

    private native void reportAppBecomingBackground();
    private native void reportAppBecomingForeground();
}
