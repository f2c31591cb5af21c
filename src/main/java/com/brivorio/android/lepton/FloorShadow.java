package com.brivorio.android.lepton;

import android.opengl.GLES20;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Floor shadow of the 2D view.
 * <br>prepare() renders the opaque geometry from straight above (orthographic over the floor rectangle)
 * into the shadow map with SHADOW_SHADER and additive blending; render() draws a quad at the floor
 * level with FLOOR_SHADER, which blurs the map and outputs black with the shadow as alpha.
 * <br>The floor rectangle (Lepton.FLOOR_MIN/MAX_X/Y/Z, scene coordinates) is computed by
 * prepareFloorParameters() and is also used by the floor reflection.
 */
public class FloorShadow {
    private static String TAG = "Lepton";

    private static final int MAP_SIZE = 512;
    private static final int MAP_UNIT = 4;
    private static final float MARGIN = 0.1f;       // the map extends 10% beyond the objects on each side

    private int[] fbo = {-1};
    private int[] mapTex = {-1};
    private boolean floorSet = false;
    private boolean mapReady = false;

    private float x0, x1, z0, z1;                   // floor rectangle with margin
    private float[] lightProjection = new float[16];
    private float[] shadowTransform = new float[16];
    private float[] tempMatrix = new float[16];
    private float[] savedProjection = new float[16];
    private FloatBuffer quad;

    public FloorShadow() {
    }

    /**
     * A new model: floor and shadow map are computed again.
     */
    public void reset() {
        floorSet = false;
        mapReady = false;
    }

    /**
     * Floor extents from the bounding boxes of the visible objects; recomputed while the scene changes.
     */
    public void prepareFloorParameters() {
        if (Lepton.SCENE == null) return;
        if (floorSet && !LeptonScript.isRunning() && UI.sceneStable) return;
        LeptonObject.getMinMaxXYZ();
        floorSet = Lepton.FLOOR_MIN_X != Float.POSITIVE_INFINITY;
        if (!floorSet) return;
        float mx = (Lepton.FLOOR_MAX_X - Lepton.FLOOR_MIN_X) * MARGIN;
        float mz = (Lepton.FLOOR_MAX_Z - Lepton.FLOOR_MIN_Z) * MARGIN;
        x0 = Lepton.FLOOR_MIN_X - mx;
        x1 = Lepton.FLOOR_MAX_X + mx;
        z0 = Lepton.FLOOR_MIN_Z - mz;
        z1 = Lepton.FLOOR_MAX_Z + mz;
        float my = (Lepton.FLOOR_MAX_Y - Lepton.FLOOR_MIN_Y) * MARGIN;
        float y0 = Lepton.FLOOR_MIN_Y - my, y1 = Lepton.FLOOR_MAX_Y + my;
        if (y1 <= y0) y1 = y0 + 1;
        // scene x -> clip x, scene z -> clip y, scene y -> clip z (looking down)
        MatrUtil.loadIdentity(lightProjection);
        lightProjection[0] = 2 / (x1 - x0);
        lightProjection[12] = -(x1 + x0) / (x1 - x0);
        lightProjection[5] = 0;
        lightProjection[9] = 2 / (z1 - z0);
        lightProjection[13] = -(z1 + z0) / (z1 - z0);
        lightProjection[10] = 0;
        lightProjection[6] = -2 / (y1 - y0);
        lightProjection[14] = (y1 + y0) / (y1 - y0);
        // scene coordinates -> shadow map texture coordinates
        MatrUtil.loadIdentity(tempMatrix);
        tempMatrix[0] = tempMatrix[5] = tempMatrix[10] = 0.5f;
        tempMatrix[12] = tempMatrix[13] = tempMatrix[14] = 0.5f;
        MatrUtil.multiply(shadowTransform, tempMatrix, lightProjection);
    }

    /**
     * Renders the shadow map (GL thread, before the scene pass).
     */
    public void prepare() {
        if (!Lepton.SHADOW_ENABLED || !floorSet || Lepton.SCENE == null) return;

        if (fbo[0] == -1 || !GLES20.glIsFramebuffer(fbo[0]))
            createFBO();
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo[0]);
        GLES20.glViewport(0, 0, MAP_SIZE, MAP_SIZE);
        GLES20.glClearColor(0f, 0f, 0f, 0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        // objects draw with PROJECTION_MATRIX * worldTransform, worldTransform being eye space:
        // project from the eye space of the last frame back to scene coordinates, then from above
        System.arraycopy(Lepton.PROJECTION_MATRIX, 0, savedProjection, 0, 16);
        MatrUtil.inverse(tempMatrix, Lepton.MODELVIEW_MATRIX_ORIG);
        MatrUtil.multiply(Lepton.PROJECTION_MATRIX, lightProjection, tempMatrix);

        boolean cull = LeptonMaterial.isCullFaceEnabled;
        LeptonMaterial.enableCullFace(false);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glDepthMask(false);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
        GLES20.glColorMask(true, true, true, true);

        Shaders.useProgram(Shaders.SHADOW_SHADER);
        LeptonRenderer.RENDER_SHADOW = true;
        LeptonRenderer.setGlobalBufferObject(0, true);
        Lepton.SCENE.render();
        LeptonRenderer.RENDER_SHADOW = false;

        System.arraycopy(savedProjection, 0, Lepton.PROJECTION_MATRIX, 0, 16);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glViewport(0, 0, LeptonRenderer.framebufferWidth,
                LeptonRenderer.framebufferHeight - LeptonRenderer.TOOLBAR_HEIGHT);
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        GLES20.glDepthMask(true);
        LeptonMaterial.enableCullFace(cull);
        Shaders.useProgram(Shaders.MAIN_SHADER);
        mapReady = true;
    }

    /**
     * Draws the shadow on the floor (before the opaque geometry).
     */
    public void render() {
        if (!mapReady || !floorSet) return;

        float y = Lepton.FLOOR_MIN_Y;
        float[] v = {
                x0, y, z0,
                x1, y, z0,
                x1, y, z1,
                x0, y, z0,
                x1, y, z1,
                x0, y, z1};
        if (quad == null)
            quad = ByteBuffer.allocateDirect(v.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        quad.position(0);
        quad.put(v);
        quad.position(0);

        MatrUtil.multiply(tempMatrix, Lepton.PROJECTION_MATRIX, Lepton.MODELVIEW_MATRIX_ORIG);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + MAP_UNIT);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mapTex[0]);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);

        Shaders.useProgram(Shaders.FLOOR_SHADER);
        Uniforms.setUniformMatrix4x4(Uniforms.modelViewProjectionMatrix, tempMatrix);
        Uniforms.setUniformMatrix4x4(Uniforms.shadowTransformMatrix, shadowTransform);
        Uniforms.setUniform1i(Uniforms.shadowMap, MAP_UNIT);
        Uniforms.setUniform1f(Uniforms.shadowFadingAlpha,
                LeptonRenderer.reflectionFadingAlpha * LeptonRenderer.zoomReflectionFade * LeptonRenderer.FADE_ALL_ALPHA);

        boolean cull = LeptonMaterial.isCullFaceEnabled;
        LeptonMaterial.enableCullFace(false);
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        GLES20.glDepthMask(false);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        GLES20.glEnableVertexAttribArray(0);
        GLES20.glVertexAttribPointer(0, 3, GLES20.GL_FLOAT, false, 3 * 4, quad);
        GLES20.glDisableVertexAttribArray(1);
        GLES20.glDisableVertexAttribArray(2);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);

        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glDepthMask(true);
        LeptonMaterial.enableCullFace(cull);
        Shaders.useProgram(Shaders.MAIN_SHADER);
        LeptonRenderer.setGlobalBufferObject(0, true);
    }

    private void createFBO() {
        GLES20.glGenTextures(1, mapTex, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + MAP_UNIT);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mapTex[0]);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, MAP_SIZE, MAP_SIZE, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);

        GLES20.glGenFramebuffers(1, fbo, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo[0]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, mapTex[0], 0);
        int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
        if (status != GLES20.GL_FRAMEBUFFER_COMPLETE)
            Log.e(TAG, "***** Shadow map FBO status=" + status);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }
}
