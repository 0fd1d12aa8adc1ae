/*
 * Routes each message to the handler stored under its application field in a static map;
 * registerHandlers must run before dispatch, or every message is logged as unknown.
 */
package com.valtavik.rtc.livevideo.message;

import com.valtavik.rtc.livevideo.common.Logging;

import java.util.HashMap;

public class MessageDispatcher {
	private static final String logTag = MessageDispatcher.class.getSimpleName();

	static HashMap<Integer, MessageHandler> handlers = new HashMap<Integer, MessageHandler>();

	public static void registerHandlers() {
		DeviceMessageHandler.register();
		PublishMessageHandler.register();
		PlayMessageHandler.register();
	}

	/**
	 * put replaces any handler already stored for the same key.
	 */
	static void registerHandler(int applicationType, MessageHandler handler) {
		handlers.put(applicationType, handler);
	}

	public static void dispatch(LiveVideoMessage msg) {
		MessageHandler handler = handlers.get(msg.application);
		if (handler != null) {
			handler.handleMessage(msg);
		} else {
			Logging.e(logTag, "unknown message handle for: " + msg.application);
		}
	}
}
