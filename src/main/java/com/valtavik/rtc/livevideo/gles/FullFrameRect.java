package com.valtavik.rtc.livevideo.gles;

/**
 * The full-viewport quad drawn with one Texture2dProgram.
 */
public class FullFrameRect {
    private final Drawable2d drawable = new Drawable2d();
    private Texture2dProgram program;

    public FullFrameRect(Texture2dProgram program) {
        this.program = program;
    }

    /**
     * With doEglCleanup the program is deleted too; without, the context is taken to be gone.
     */
    public void release(boolean doEglCleanup) {
        if (program != null) {
            if (doEglCleanup) {
                program.release();
            }
            program = null;
        }
    }

    public Texture2dProgram getProgram() {
        return program;
    }

    public Drawable2d getDrawable2d() {
        return drawable;
    }

    public void setTexCoordsArray(float[] coords) {
        drawable.setTexCoordsArray(coords);
    }

    public int createTextureObject() {
        return program.createTextureObject();
    }

    public void drawFrame(int textureId, float[] texMatrix) {
        program.draw(drawable, texMatrix, textureId);
    }

    /**
     * yuvTextures holds the Y, U and V plane textures of a TEXTURE_2D_YUV program.
     */
    public void drawFrameYUV(int[] yuvTextures, float[] texMatrix) {
        program.draw(drawable, texMatrix, yuvTextures);
    }
}
