/*
 * Routes viewer-side native messages to user callbacks. register stores one instance under
 * APP_TYPE_VIEWER; handleMessage accepts only ACTION_TYPE_CALLBACK and logs other actions, then
 * dispatchByType sends PLAY_NOTIFY to the network callback and PLAY_AUDIO_LEVEL to the audio
 * callback.
 */
package com.valtavik.rtc.livevideo.message;

import com.valtavik.rtc.livevideo.audio.LiveVideoSoundLevelInfo;
import com.valtavik.rtc.livevideo.callback.ExtendedRoomEventCallback;
import com.valtavik.rtc.livevideo.common.Logging;
import com.valtavik.rtc.livevideo.jni.CallbackRegistry;

/**
 * Handles play messages registered under APP_TYPE_VIEWER.
 */
public class PlayMessageHandler implements  MessageHandler{
    private static final String logTag = PlayMessageHandler.class.getSimpleName();

    public static void register() {
        MessageDispatcher.registerHandler(NativeMessageInfo.APP_TYPE_VIEWER, new PlayMessageHandler());
    }

    @Override
    public void handleMessage(LiveVideoMessage message) {
        switch (message.action){
            case NativeMessageInfo.ACTION_TYPE_CALLBACK:
                dispatchByType(message);
                break;
            default:
                Logging.e(logTag, "recv unknown action: " + message.action);
                break;
        }
    }

    private void dispatchByType(LiveVideoMessage message) {
        switch (message.type){
            case NativeMessageInfo.PLAY_NOTIFY:
                handlePlayNotify(message);
                break;
            case NativeMessageInfo.PLAY_AUDIO_LEVEL:
                handlePlayAudioLevel(message);
                break;
            default:
                Logging.e(logTag, "recv unknown play message: " + message.type);
        }
    }

    private static void handlePlayAudioLevel(LiveVideoMessage message) {
        // The cast runs before the null check, so a PLAY_AUDIO_LEVEL message that is not a
        // PlayAudioSoundLevelMessage throws ClassCastException even when no audio callback is set.
        PlayAudioSoundLevelMessage liveVideoPlayAudioSoundLevelMessage = (PlayAudioSoundLevelMessage) message;
        if(CallbackRegistry.audioCallback!=null){
            // toArray with a zero-length array returns a new array sized to the list, so a list of
            // three infos becomes a three-element array.
            LiveVideoSoundLevelInfo[] infos = liveVideoPlayAudioSoundLevelMessage.soundLevelInfos.toArray(new LiveVideoSoundLevelInfo[0]);
            CallbackRegistry.audioCallback.onPlaySoundLevelUpdate(infos);
        }
    }

    private static void handlePlayNotify(LiveVideoMessage message) {
        LiveVideoNotifyMessage liveVideoNotifyMessage = (LiveVideoNotifyMessage) message;
        // instanceof is false for null, so an absent or plain network callback skips the notify;
        // only an ExtendedRoomEventCallback receives onUserNetworkChanged.
        if(CallbackRegistry.networkCallback instanceof ExtendedRoomEventCallback){
            ExtendedRoomEventCallback networkCallback = (ExtendedRoomEventCallback)CallbackRegistry.networkCallback;
            networkCallback.onUserNetworkChanged(liveVideoNotifyMessage.streamID, liveVideoNotifyMessage.intValue1);
        }
    }
}
