/*
 * Holds callback instances in public static fields that any code can read or replace. Each field's
 * declared type, not its name, says which callback interface it holds. All fields start null
 * except the array.
 */
package com.valtavik.rtc.livevideo.jni;

import com.valtavik.rtc.livevideo.callback.ChannelStateCallback;
import com.valtavik.rtc.livevideo.callback.NetworkSpeedTestCallback;
import com.valtavik.rtc.livevideo.callback.ReadyCallback;
import com.valtavik.rtc.livevideo.callback.RoomEventCallback;
import com.valtavik.rtc.livevideo.callback.SessionStateCallback;
import com.valtavik.rtc.livevideo.callback.SoundLevelCallback;
import com.valtavik.rtc.livevideo.callback.StreamEventCallback;
import com.valtavik.rtc.livevideo.callback.StreamListCallback;

public final class CallbackRegistry {
    public static StreamListCallback roomCallback;
    public static StreamEventCallback streamCallback;
    public static RoomEventCallback networkCallback;
    public static SessionStateCallback sdkCallback;
    public static ChannelStateCallback customCallback;
    public static SoundLevelCallback audioCallback;
    public static NetworkSpeedTestCallback videoCallback;
    /**
     * Fixed at two slots when the class loads, so only indexes 0 and 1 are valid and any other
     * index throws ArrayIndexOutOfBoundsException.
     */
    public static ReadyCallback[] audioRecordCallbacks = new ReadyCallback[2];
}
