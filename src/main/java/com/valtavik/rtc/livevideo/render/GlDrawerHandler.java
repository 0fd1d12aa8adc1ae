/*
 * Queues draw and quit requests onto a GlDrawer's looper thread and runs them there. It holds the
 * drawer only weakly, so a queued message does not keep it alive. Once the drawer has been
 * collected, messages are logged and dropped.
 */
package com.valtavik.rtc.livevideo.render;

import android.os.Handler;
import android.os.Message;

import com.valtavik.rtc.livevideo.common.Logging;
import com.valtavik.rtc.livevideo.video.VideoFrame;

import java.lang.ref.WeakReference;

public final class GlDrawerHandler extends Handler {
	private static final String TAG = GlDrawer.class.getSimpleName();
	
    private static final int MSG_INIT = 1;
    private static final int MSG_DRAW_FRAME = 0;
    private static final int MSG_QUIT = 5;
    
    private WeakReference<GlDrawer> drawerRef;
    
    GlDrawerHandler(GlDrawer drawer) {
    	this.drawerRef = new WeakReference<GlDrawer>(drawer);
	}
    
    final void postFrame(VideoFrame videoFrame) {
    	sendMessage(obtainMessage(MSG_DRAW_FRAME, videoFrame));
	}
    
    final void postQuit() {
        sendMessage(obtainMessage(MSG_QUIT));
    }
    
    @Override
	public final void handleMessage(Message msg) {
		int what = msg.what;	
		GlDrawer drawer = drawerRef.get();
        if (drawer == null) {
            Logging.w(TAG, "Drawer.handleMessage: weak ref is null");
            return;
        }
		
		switch (what) {
		case MSG_DRAW_FRAME:
			VideoFrame frame= (VideoFrame) msg.obj;
			drawer.drawFrame(frame);
			
			break;
		case MSG_QUIT:
			// Runs on the drawer's own thread, so the static quit stops that looper and run then
			// releases GL.
			GlDrawer.quitLooper();
			break;
		default:
			throw new RuntimeException("unknown message " + what);
		}
	}
}
