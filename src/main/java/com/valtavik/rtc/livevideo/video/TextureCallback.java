package com.valtavik.rtc.livevideo.video;

import android.opengl.EGLContext;

/**
 * ImageTexture passes itself to render/GlDrawer through this interface.
 */
public interface TextureCallback {
    void onDrawTextureFailed(int error);

    void onContextUpdate(EGLContext currentContext, int currentTextureId);
}
