/*
 * Draws a full-screen quad that samples an external OES texture, using OpenGL ES 2.0. The
 * constructor builds the shader program through ShaderHelper and uploads positions, texture
 * coordinates and indices into three GPU buffers. It also creates the texture name and sets up the
 * rotation matrix. Each draw call then rebinds that stored state and issues a single indexed draw.
 * All GL work needs a current context, and the constructor must finish before draw or getTexture
 * is used.
 */
package com.google.atap.tango.dataset.recorder;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws a texture on the screen with specified rotation and the OES_EGL_image_external attribute.
 */
class ExternalTextureRenderer {

    /**
     * The x texture coordinate is mirrored here. Because the position is a row vector multiplied
     * by the matrix, the shader applies the transpose of the uploaded matrix.
     */
    private static final String VERTEX_SHADER =
            "uniform mat4 u_RotationMatrix;" +
                    "attribute vec4 a_Position;" +
                    "attribute vec2 a_Texcoord;" +
                    "varying vec2 v_Texcoord;" +
                    "void main() {" +
                    "    v_Texcoord  = vec2(1.0 - a_Texcoord.x, a_Texcoord.y);" +
                    "    gl_Position = a_Position * u_RotationMatrix;" +
                    "}";

    private static final String PIXEL_SHADER =
            "#extension GL_OES_EGL_image_external : require\n" +
                    "precision mediump float;" +
                    "uniform samplerExternalOES sTexture;" +
                    "varying vec2 v_Texcoord;" +
                    "void main() {" +
                    "  gl_FragColor = texture2D(sTexture, v_Texcoord);" +
                    "}";

    /**
     * The four corners of the clip-space square, starting at bottom-left and going
     * counter-clockwise.
     */
    private static final float[] VERTICES = new float[]{
            -1.0f, -1.0f, 0.0f,
            1.0f, -1.0f, 0.0f,
            1.0f, 1.0f, 0.0f,
            -1.0f, 1.0f, 0.0f};

    /**
     * These pair with VERTICES by index. After the shader flips x, the bottom-left corner (-1,-1)
     * gets (1,1), which becomes (0,1), and the top-right corner gets (0,0), which becomes (1,0).
     * The net effect keeps x and inverts y.
     */
    private static final float[] TEX_COORDS = new float[]{
            1.0f, 1.0f,
            0.0f, 1.0f,
            0.0f, 0.0f,
            1.0f, 0.0f};

    /**
     * Two triangles, 0-1-2 and 2-3-0, that share the diagonal and cover the quad.
     */
    private static final byte[] INDICES = new byte[]{0, 1, 2, 2, 3, 0};
    private final int mTextureLocation;
    private final int mRotationMatrixHandle;

    private int mTextureId = -1;
    private int mShaderProgram;
    private int mAttrPositionLocation;
    private int mAttrTexCoordLocation;
    private int[] mBuffers;
    private float[] mRotationMatrix;

    ExternalTextureRenderer() {
        mRotationMatrix = new float[16];
        mShaderProgram = ShaderHelper.createAndLinkProgram(VERTEX_SHADER, PIXEL_SHADER);
        // Direct buffers in native byte order, because glBufferData reads their raw memory. The
        // size is four bytes per float.
        FloatBuffer vertices = ByteBuffer
                .allocateDirect(VERTICES.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        vertices.put(VERTICES);
        vertices.position(0);

        FloatBuffer texCoords = ByteBuffer
                .allocateDirect(TEX_COORDS.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        texCoords.put(TEX_COORDS);
        texCoords.position(0);

        ByteBuffer indices = ByteBuffer
                .allocateDirect(INDICES.length)
                .order(ByteOrder.nativeOrder());
        indices.put(INDICES);
        indices.position(0);

        mBuffers = new int[3];
        GLES20.glGenBuffers(3, mBuffers, 0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mBuffers[0]);
        // Sizes are in bytes: capacity times four for floats, and capacity alone for the byte
        // indices.
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vertices.capacity() * 4, vertices,
                GLES20.GL_STATIC_DRAW);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mBuffers[1]);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, texCoords.capacity() * 4, texCoords,
                GLES20.GL_STATIC_DRAW);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, mBuffers[2]);
        GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, indices.capacity(), indices,
                GLES20.GL_STATIC_DRAW);
        // Only the array-buffer binding is cleared here. The element buffer stays bound.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

        GLES20.glUseProgram(mShaderProgram);
        mAttrPositionLocation = GLES20.glGetAttribLocation(mShaderProgram, "a_Position");
        mAttrTexCoordLocation = GLES20.glGetAttribLocation(mShaderProgram, "a_Texcoord");
        mTextureLocation = GLES20.glGetUniformLocation(mShaderProgram, "sTexture");

        int[] textureNames = new int[1];
        GLES20.glGenTextures(1, textureNames, 0);
        mTextureId = textureNames[0];
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTextureId);
        GLES20.glTexParameteri(
                GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                GLES20.GL_TEXTURE_WRAP_S,
                GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(
                GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                GLES20.GL_TEXTURE_WRAP_T,
                GLES20.GL_CLAMP_TO_EDGE);
        // Nearest filtering with no mipmaps, and edge clamping, stay within what external textures
        // accept.
        GLES20.glTexParameteri(
                GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                GLES20.GL_TEXTURE_MIN_FILTER,
                GLES20.GL_NEAREST);
        GLES20.glTexParameteri(
                GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                GLES20.GL_TEXTURE_MAG_FILTER,
                GLES20.GL_NEAREST);

        mRotationMatrixHandle = GLES20.glGetUniformLocation(mShaderProgram, "u_RotationMatrix");

        // Rotating by 0 degrees leaves the identity, so vertices pass through unchanged.
        Matrix.setIdentityM(mRotationMatrix, 0);
        Matrix.rotateM(mRotationMatrix, 0, 0, 0, 0, -1.0f);
    }

    /**
     * Renders the texture into the current surface.
     */
    void draw() {
        GLES20.glUseProgram(mShaderProgram);
        GLES20.glUniformMatrix4fv(mRotationMatrixHandle, 1, false, mRotationMatrix, 0);

        // The sampler uniform holds the unit index 0, not the texture name, so it must match the
        // active unit.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTextureId);
        GLES20.glUniform1i(mTextureLocation, 0);

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mBuffers[0]);
        // The last argument is an offset into the bound buffer, not a client pointer. Stride 0
        // means the data is tightly packed.
        GLES20.glVertexAttribPointer(mAttrPositionLocation, 3, GLES20.GL_FLOAT, false, 0, 0);
        GLES20.glEnableVertexAttribArray(mAttrPositionLocation);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mBuffers[1]);
        GLES20.glVertexAttribPointer(mAttrTexCoordLocation, 2, GLES20.GL_FLOAT, false, 0, 0);
        GLES20.glEnableVertexAttribArray(mAttrTexCoordLocation);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, mBuffers[2]);

        // Index 0 is an offset into the element buffer. Attributes stay enabled and buffers stay
        // bound after this call.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, INDICES.length, GLES20.GL_UNSIGNED_BYTE, 0);
    }

    /**
     * Returns the texture name that draw samples. Image content comes from elsewhere.
     */
    int getTexture() {
        return mTextureId;
    }
}
