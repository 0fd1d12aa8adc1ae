package com.valtavik.rtc.livevideo.render;

/**
 * Texture coordinates, (s, t) for the quad's bottom-left, bottom-right, top-left and top-right
 * corners, that turn a frame clockwise by 0, 90, 180 or 270 degrees. SURFACE tables are for
 * textures whose first row is at the bottom (surface textures); MEMORY tables for frames uploaded
 * from memory, first row at t=0, which are flipped vertically as well.
 */
public final class FlipTexCoords {
    public static final float[] SURFACE_ROTATION_0 = {0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f};
    public static final float[] SURFACE_ROTATION_90 = {1.0f, 0.0f, 1.0f, 1.0f, 0.0f, 0.0f, 0.0f, 1.0f};
    public static final float[] SURFACE_ROTATION_180 = {1.0f, 1.0f, 0.0f, 1.0f, 1.0f, 0.0f, 0.0f, 0.0f};
    public static final float[] SURFACE_ROTATION_270 = {0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f, 0.0f};

    public static final float[] MEMORY_ROTATION_0 = {0.0f, 1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 1.0f, 0.0f};
    public static final float[] MEMORY_ROTATION_90 = {1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f};
    public static final float[] MEMORY_ROTATION_180 = {1.0f, 0.0f, 0.0f, 0.0f, 1.0f, 1.0f, 0.0f, 1.0f};
    public static final float[] MEMORY_ROTATION_270 = {0.0f, 0.0f, 0.0f, 1.0f, 1.0f, 0.0f, 1.0f, 1.0f};

    private FlipTexCoords() {
    }
}
