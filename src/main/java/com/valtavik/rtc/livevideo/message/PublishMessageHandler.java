/*
 * Routes publisher-side native messages to user callbacks. register stores one instance under
 * APP_TYPE_PUBLISHER; only ACTION_TYPE_CALLBACK messages reach dispatchByType, which sends
 * PUBLISH_NOTIFY to the stream callback and CAPTURE_AUDIO_LEVEL to the audio callback, logging any
 * other type.
 */
package com.valtavik.rtc.livevideo.message;

import com.valtavik.rtc.livevideo.common.Logging;
import com.valtavik.rtc.livevideo.jni.CallbackRegistry;

/**
 * Handles publish messages registered under APP_TYPE_PUBLISHER.
 */
public final class PublishMessageHandler implements MessageHandler {
    private static final String logTag = MessageHandler.class.getSimpleName();

    public static void register() {
        MessageDispatcher.registerHandler(NativeMessageInfo.APP_TYPE_PUBLISHER, new PublishMessageHandler());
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
            case NativeMessageInfo.PUBLISH_NOTIFY:
                handlePublishNotify(message);
                break;
            case NativeMessageInfo.CAPTURE_AUDIO_LEVEL:
                handleCaptureAudioLevel(message);
                break;
            default:
                Logging.e(logTag, "recv unknown publish message: " + message.type);
        }
    }

    private static void handleCaptureAudioLevel(LiveVideoMessage message) {
        // Casts before checking the callback, so a CAPTURE_AUDIO_LEVEL message must be a
        // CaptureAudioSoundLevelMessage even when nothing is registered; the info passed on is the
        // one its constructor made unless replaced.
        CaptureAudioSoundLevelMessage captureAudioMessage = (CaptureAudioSoundLevelMessage)message;
        if(CallbackRegistry.audioCallback!=null)
            CallbackRegistry.audioCallback.onCaptureSoundLevelUpdate(captureAudioMessage.soundLevelInfo);
    }

    private static void handlePublishNotify(LiveVideoMessage message) {
        // Both notify integers go to onPublishNotify along with streamID, which the four-argument
        // LiveVideoNotifyMessage constructor does not set; a message of another class throws
        // ClassCastException here.
        LiveVideoNotifyMessage liveVideoNotifyMessage = (LiveVideoNotifyMessage)message;
        if(CallbackRegistry.streamCallback!=null)
            CallbackRegistry.streamCallback.onPublishNotify(liveVideoNotifyMessage.streamID,liveVideoNotifyMessage.intValue1,liveVideoNotifyMessage.intValue2);
    }
}
