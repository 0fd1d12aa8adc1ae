/*
 * Routes device-level native messages to the network speed-test callback. register puts one
 * instance in MessageDispatcher; handleMessage accepts only callback actions, and dispatchByType
 * picks a method from the message type code.
 */
package com.valtavik.rtc.livevideo.message;

import com.valtavik.rtc.livevideo.callback.NetworkSpeedTestCallback;
import com.valtavik.rtc.livevideo.common.Logging;
import com.valtavik.rtc.livevideo.constants.NetworkSpeedTestType;
import com.valtavik.rtc.livevideo.jni.CallbackRegistry;

/**
 * Handles device messages registered under APP_TYPE_DEVICE, the unshifted key rather than
 * APPLICATION_DEVICE.
 */
public class DeviceMessageHandler implements  MessageHandler{
    private static final String logTag = DeviceMessageHandler.class.getSimpleName();

    public static void register() {
        MessageDispatcher.registerHandler(NativeMessageInfo.APP_TYPE_DEVICE, new DeviceMessageHandler());
    }

    @Override
    public void handleMessage(LiveVideoMessage message) {
        // Actions other than ACTION_TYPE_CALLBACK are dropped without a log, unlike the play and publish
        // handlers.
        switch (message.action){
            case NativeMessageInfo.ACTION_TYPE_CALLBACK:
                dispatchByType(message);
                break;
            default:
        }
    }

    /**
     * The three network event codes share one method; NETWORK_SPEED_TEST (1504) goes to the
     * speed-test path, and any other code is logged as an error.
     */
    private void dispatchByType(LiveVideoMessage message) {
        switch (message.type) {
            case NativeMessageInfo.NETWORK_EVENT_1501:
            case NativeMessageInfo.NETWORK_EVENT_1502:
            case NativeMessageInfo.NETWORK_EVENT_1503:
                handleNetworkNotify(message);
                break;
            case NativeMessageInfo.NETWORK_SPEED_TEST:
                handleNetworkSpeedTest(message);
                break;
            default:
                Logging.e(logTag, "recv unknown device message: " + message.type);
        }
    }

    private static void handleNetworkNotify(LiveVideoMessage message) {
        // these network events are not forwarded to the callback
        if (CallbackRegistry.videoCallback != null) {
            NetworkSpeedTestCallback videoCallback = CallbackRegistry.videoCallback;
        }
    }

    /**
     * The cast sits inside the null check, so with no videoCallback registered the message is
     * never cast; otherwise a NETWORK_SPEED_TEST message must be a NetworkSpeedTestMessage or a
     * ClassCastException is thrown.
     */
    private static void handleNetworkSpeedTest(LiveVideoMessage message) {
        if (CallbackRegistry.videoCallback != null) {
            NetworkSpeedTestMessage netMsg = (NetworkSpeedTestMessage)message;
            // isUpLink true reports UP_LINK and false reports DOWN_LINK, together with the quality
            // object as received.
            CallbackRegistry.videoCallback.onSpeedTestResult(netMsg.quality, netMsg.isUpLink
                    ? NetworkSpeedTestType.UP_LINK : NetworkSpeedTestType.DOWN_LINK);
        }
    }
}
