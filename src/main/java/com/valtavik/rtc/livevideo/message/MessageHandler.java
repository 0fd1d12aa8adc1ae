/*
 * Single-method interface, package-private, so every handler lives in this package.
 */
package com.valtavik.rtc.livevideo.message;

interface MessageHandler {
	void handleMessage(LiveVideoMessage msg);
}
