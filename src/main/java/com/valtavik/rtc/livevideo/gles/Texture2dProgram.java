package com.valtavik.rtc.livevideo.gles;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.FloatBuffer;

/**
 * A shader program drawing a texture onto the quad: a 2D texture, an external (camera or decoder)
 * texture, or three planes of I420 converted to RGB.
 */
public class Texture2dProgram {
    public enum ProgramType {
        TEXTURE_2D, TEXTURE_EXT, TEXTURE_2D_YUV
    }

    private static final float[] IDENTITY_MATRIX = new float[16];

    static {
        Matrix.setIdentityM(IDENTITY_MATRIX, 0);
    }

    private static final String VERTEX_SHADER =
            "uniform mat4 uTexMatrix;\n"
            + "attribute vec4 aPosition;\n"
            + "attribute vec4 aTextureCoord;\n"
            + "varying vec2 vTextureCoord;\n"
            + "void main() {\n"
            + "    gl_Position = aPosition;\n"
            + "    vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n"
            + "}\n";

    private static final String FRAGMENT_SHADER_2D =
            "precision mediump float;\n"
            + "varying vec2 vTextureCoord;\n"
            + "uniform sampler2D sTexture;\n"
            + "void main() {\n"
            + "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n"
            + "}\n";

    private static final String FRAGMENT_SHADER_EXT =
            "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "varying vec2 vTextureCoord;\n"
            + "uniform samplerExternalOES sTexture;\n"
            + "void main() {\n"
            + "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n"
            + "}\n";

    private static final String FRAGMENT_SHADER_YUV =
            "precision mediump float;\n"
            + "varying vec2 vTextureCoord;\n"
            + "uniform sampler2D sTextureY;\n"
            + "uniform sampler2D sTextureU;\n"
            + "uniform sampler2D sTextureV;\n"
            + "void main() {\n"
            + "    float y = texture2D(sTextureY, vTextureCoord).r;\n"
            + "    float u = texture2D(sTextureU, vTextureCoord).r - 0.5;\n"
            + "    float v = texture2D(sTextureV, vTextureCoord).r - 0.5;\n"
            + "    gl_FragColor = vec4(y + 1.402 * v, y - 0.344 * u - 0.714 * v, y + 1.772 * u, 1.0);\n"
            + "}\n";

    private static final String[] YUV_SAMPLERS = {"sTextureY", "sTextureU", "sTextureV"};

    private final ProgramType programType;
    private final int textureTarget;
    private int programHandle;
    private final int positionLoc;
    private final int textureCoordLoc;
    private final int texMatrixLoc;
    private int texWidth;
    private int texHeight;

    public Texture2dProgram(ProgramType programType) {
        this.programType = programType;
        String fragmentShader = programType == ProgramType.TEXTURE_EXT ? FRAGMENT_SHADER_EXT
                : programType == ProgramType.TEXTURE_2D_YUV ? FRAGMENT_SHADER_YUV : FRAGMENT_SHADER_2D;
        textureTarget = programType == ProgramType.TEXTURE_EXT ? GLES11Ext.GL_TEXTURE_EXTERNAL_OES : GLES20.GL_TEXTURE_2D;
        programHandle = GlUtil.createProgram(VERTEX_SHADER, fragmentShader);
        positionLoc = GLES20.glGetAttribLocation(programHandle, "aPosition");
        textureCoordLoc = GLES20.glGetAttribLocation(programHandle, "aTextureCoord");
        texMatrixLoc = GLES20.glGetUniformLocation(programHandle, "uTexMatrix");
    }

    public void release() {
        GLES20.glDeleteProgram(programHandle);
        programHandle = -1;
    }

    /**
     * The size of the texture drawn, in texels.
     */
    public void setTexSize(int width, int height) {
        texWidth = width;
        texHeight = height;
    }

    public int createTextureObject() {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(textureTarget, textures[0]);
        GLES20.glTexParameterf(textureTarget, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(textureTarget, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(textureTarget, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(textureTarget, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GlUtil.checkGlError("createTextureObject");
        return textures[0];
    }

    public static void deleteTextureObject(int textureId) {
        GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
    }

    /**
     * Draws the quad; textureIds holds one texture, or the Y, U and V planes for TEXTURE_2D_YUV.
     * A null texMatrix is the identity.
     */
    void draw(Drawable2d drawable, float[] texMatrix, int... textureIds) {
        GLES20.glUseProgram(programHandle);
        for (int i = 0; i < textureIds.length; i++) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
            GLES20.glBindTexture(textureTarget, textureIds[i]);
            if (programType == ProgramType.TEXTURE_2D_YUV) {
                GLES20.glUniform1i(GLES20.glGetUniformLocation(programHandle, YUV_SAMPLERS[i]), i);
            }
        }
        GLES20.glUniformMatrix4fv(texMatrixLoc, 1, false, texMatrix == null ? IDENTITY_MATRIX : texMatrix, 0);
        drawArrays(positionLoc, drawable.getVertexArray(), textureCoordLoc, drawable.getTexCoordArray());
        for (int i = 0; i < textureIds.length; i++) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
            GLES20.glBindTexture(textureTarget, 0);
        }
        GLES20.glUseProgram(0);
        GlUtil.checkGlError("draw");
    }

    private static void drawArrays(int positionLoc, FloatBuffer vertices, int texCoordLoc, FloatBuffer texCoords) {
        GLES20.glEnableVertexAttribArray(positionLoc);
        GLES20.glVertexAttribPointer(positionLoc, Drawable2d.COORDS_PER_VERTEX, GLES20.GL_FLOAT, false, Drawable2d.VERTEX_STRIDE, vertices);
        GLES20.glEnableVertexAttribArray(texCoordLoc);
        GLES20.glVertexAttribPointer(texCoordLoc, 2, GLES20.GL_FLOAT, false, 8, texCoords);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, Drawable2d.VERTEX_COUNT);
        GLES20.glDisableVertexAttribArray(positionLoc);
        GLES20.glDisableVertexAttribArray(texCoordLoc);
    }
}
