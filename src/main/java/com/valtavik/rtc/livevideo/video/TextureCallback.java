package com.valtavik.rtc.livevideo.video;

import android.opengl.EGLContext;

/**
 * ImageTexture passes itself to VideoDrawerThread through this interface.
 */
interface TextureCallback {
    void onDrawTextureFailed(int error);

    void onContextUpdate(EGLContext currentContext, int currentTextureId);
}
