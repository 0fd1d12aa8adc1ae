package com.valtavik.rtc.livevideo.gles;

import android.opengl.GLES20;

import com.valtavik.rtc.livevideo.common.Logging;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * GL helpers: error logging, shader programs, and the viewport and texture-coordinate rules of
 * the renderers.
 */
public final class GlUtil {
    private static final String TAG = GlUtil.class.getSimpleName();

    /** Texture coordinates of the corners bottom-left, bottom-right, top-left, top-right. */
    private static final float[] TEX_COORDS = {0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f};

    private GlUtil() {
    }

    /**
     * Logs, and does not throw, a pending GL error.
     */
    public static void checkGlError(String op) {
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            Logging.e(TAG, op + ": glError 0x" + Integer.toHexString(error));
        }
    }

    /**
     * The source scaled to cover the whole view and centred; what falls outside is cropped.
     */
    public static GLViewPort calculateRenderViewPortAspectFill(int srcWidth, int srcHeight, int viewWidth, int viewHeight) {
        return centred(srcWidth, srcHeight, viewWidth, viewHeight, true);
    }

    /**
     * The source scaled to fit inside the view and centred, with bars on the other sides.
     */
    public static GLViewPort calculateRenderViewPortAspectFit(int srcWidth, int srcHeight, int viewWidth, int viewHeight) {
        return centred(srcWidth, srcHeight, viewWidth, viewHeight, false);
    }

    /**
     * The whole view, whatever the source's shape.
     */
    public static GLViewPort calculateRenderViewPortScaleToFill(int viewWidth, int viewHeight) {
        return new GLViewPort(0, 0, viewWidth, viewHeight);
    }

    /**
     * The aspect-fill viewport.
     */
    public static GLViewPort calculateRenderViewPort(int srcWidth, int srcHeight, int viewWidth, int viewHeight) {
        return calculateRenderViewPortAspectFill(srcWidth, srcHeight, viewWidth, viewHeight);
    }

    private static GLViewPort centred(int srcWidth, int srcHeight, int viewWidth, int viewHeight, boolean fill) {
        if (srcWidth <= 0 || srcHeight <= 0) {
            return calculateRenderViewPortScaleToFill(viewWidth, viewHeight);
        }
        float scaleX = (float) viewWidth / srcWidth;
        float scaleY = (float) viewHeight / srcHeight;
        float scale = fill ? Math.max(scaleX, scaleY) : Math.min(scaleX, scaleY);
        int width = Math.round(srcWidth * scale);
        int height = Math.round(srcHeight * scale);
        return new GLViewPort((viewWidth - width) / 2, (viewHeight - height) / 2, width, height);
    }

    /**
     * Texture coordinates for a flip: bit 1 mirrors horizontally, bit 2 flips vertically.
     */
    public static float[] getFlipTexCoordsArray(int flip) {
        float[] coords = TEX_COORDS.clone();
        for (int i = 0; i < coords.length; i += 2) {
            if ((flip & 1) != 0) {
                coords[i] = 1.0f - coords[i];
            }
            if ((flip & 2) != 0) {
                coords[i + 1] = 1.0f - coords[i + 1];
            }
        }
        return coords;
    }

    public static FloatBuffer createFloatBuffer(float[] coords) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(coords.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(coords);
        buffer.position(0);
        return buffer;
    }

    /**
     * A linked program of the two shaders, or 0 when GL could not build it.
     */
    public static int createProgram(String vertexSource, String fragmentSource) {
        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        int program = GLES20.glCreateProgram();
        if (program == 0 || vertexShader == 0 || fragmentShader == 0) {
            Logging.e(TAG, "could not create program");
            return program;
        }
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        int[] linked = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0);
        if (linked[0] != GLES20.GL_TRUE) {
            Logging.e(TAG, "could not link program: " + GLES20.glGetProgramInfoLog(program));
            GLES20.glDeleteProgram(program);
            return 0;
        }
        return program;
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] == 0) {
            Logging.e(TAG, "could not compile shader " + type + ": " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }
}
