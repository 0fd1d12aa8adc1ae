package com.valtavik.rtc.livevideo.gles;

import java.nio.FloatBuffer;

/**
 * The full-viewport quad, drawn as a triangle strip, with its texture coordinates.
 */
public class Drawable2d {
    private static final float[] FULL_RECTANGLE = {-1.0f, -1.0f, 1.0f, -1.0f, -1.0f, 1.0f, 1.0f, 1.0f};

    public static final int COORDS_PER_VERTEX = 2;
    public static final int VERTEX_STRIDE = COORDS_PER_VERTEX * 4;
    public static final int VERTEX_COUNT = FULL_RECTANGLE.length / COORDS_PER_VERTEX;

    private final FloatBuffer vertexArray = GlUtil.createFloatBuffer(FULL_RECTANGLE);
    private FloatBuffer texCoordArray = GlUtil.createFloatBuffer(GlUtil.getFlipTexCoordsArray(0));

    /**
     * Eight values: (s, t) for bottom-left, bottom-right, top-left and top-right.
     */
    public void setTexCoordsArray(float[] coords) {
        texCoordArray = GlUtil.createFloatBuffer(coords);
    }

    public FloatBuffer getVertexArray() {
        return vertexArray;
    }

    public FloatBuffer getTexCoordArray() {
        return texCoordArray;
    }
}
