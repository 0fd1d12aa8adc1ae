/*
 * Eagerly created singleton that forwards sound-level reporting controls to native code through
 * JNI and keeps no state of its own; numeric settings pass through MathUtils.clamp first.
 */
package com.valtavik.rtc.livevideo.audio;

import com.valtavik.rtc.livevideo.callback.SoundLevelCallback;
import com.valtavik.rtc.livevideo.common.Logging;
import com.valtavik.rtc.livevideo.common.MathUtils;
import com.valtavik.rtc.livevideo.jni.LiveVideoRoomJNI;

public class LiveVideoSoundLevelManager {
  private static final String TAG = LiveVideoSoundLevelManager.class.getSimpleName();
  private static LiveVideoSoundLevelManager INSTANCE = new LiveVideoSoundLevelManager();
  
  private static final int MIN_INTERVAL_MS = 10;
  private static final int MAX_INTERVAL_MS = 5000;

  private LiveVideoSoundLevelManager() {
  }

  public static LiveVideoSoundLevelManager getInstance() {
    return INSTANCE;
  }
  
  public void start() {
    LiveVideoRoomJNI.startAudioSoundLevelUpdate();
  }
  
  public void stop() {
    LiveVideoRoomJNI.stopAudioSoundLevelUpdate();
  }
  
  public synchronized void setCallback(SoundLevelCallback callback) {
    LiveVideoRoomJNI.setSoundLevelCallback(callback);
  }
  
  public void setCallbackInterval(int intervalMs) {
    Logging.format(TAG, "[setCallbackInterval] called, %d", intervalMs);
    // Clamp bounds are the 10 ms and 5000 ms constants above; the log shows the value before
    // clamping.
    LiveVideoRoomJNI.setAudioSoundLevelCallbackInterval(MathUtils.clamp(intervalMs, MIN_INTERVAL_MS, MAX_INTERVAL_MS));
  }
  
  public void setSmooth(int smooth) {
    // Smoothing is clamped with bounds 0 and 10.
    LiveVideoRoomJNI.setAudioSoundLevelSmooth(MathUtils.clamp(smooth, 0, 10));
  }
  
  public void setEnableVad(boolean enable) {
    LiveVideoRoomJNI.setAudioSoundLevelEnableVad(enable);
  }
}
