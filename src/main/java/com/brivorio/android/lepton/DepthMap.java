package com.brivorio.android.lepton;

import android.opengl.GLES20;
import android.util.Log;

import java.nio.ByteBuffer;

/**
 * Distance measurement between two screen points (two finger tap held still).
 * <br>The scene is rendered once with DEPTH_SHADER, which writes the view space depth between
 * GLOBAL_MIN_Z and GLOBAL_MAX_Z as colour; the depth under both points is read back,
 * both points are unprojected and their distance is reported to the page as
 * showMeasure(mm,x0,y0,x1,y1) (mm is -1 when a point is not on the scene; x,y in page pixels).
 */
public class DepthMap {
    private static String TAG = "Lepton";

    private static float[] measureX = new float[2];
    private static float[] measureY = new float[2];
    private static ByteBuffer pixel = ByteBuffer.allocateDirect(4);

    /**
     * Points normalised 0..1 from the top-left of the screen. The depth is rendered in the next frame.
     */
    public static void initMeasure(float x0, float y0, float x1, float y1) {
        measureX[0] = x0;
        measureY[0] = y0;
        measureX[1] = x1;
        measureY[1] = y1;
        LeptonRenderer.INIT_RENDER_DEPTH = true;
    }

    public static void renderDepthForMeasure() {
        int width = LeptonRenderer.framebufferWidth;
        int height = LeptonRenderer.framebufferHeight - LeptonRenderer.TOOLBAR_HEIGHT;
        float minZ = Lepton.GLOBAL_MIN_Z, maxZ = Lepton.GLOBAL_MAX_Z;

        GLES20.glViewport(0, 0, width, height);
        // red marks the background: the depth shader writes red 0
        GLES20.glClearColor(1f, 0f, 0f, 0f);
        GLES20.glDepthMask(true);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glColorMask(true, true, true, true);
        GLES20.glFrontFace(GLES20.GL_CCW);
        GLES20.glCullFace(GLES20.GL_FRONT);

        Shaders.useProgram(Shaders.DEPTH_SHADER);
        Uniforms.setUniform1f(Uniforms.minZ, minZ);
        Uniforms.setUniform1f(Uniforms.maxZ, maxZ);
        LeptonRenderer.setGlobalBufferObject(0, true);
        Lepton.SCENE.render();

        boolean accurate = Shaders.getPreprocessorVariable("ACCU_MEASURE") == 1;
        float[][] p = new float[2][3];
        boolean onScene = true;
        for (int i = 0; i < 2; i++) {
            int x = (int) (measureX[i] * LeptonRenderer.framebufferWidth);
            int y = (int) ((1 - measureY[i]) * LeptonRenderer.framebufferHeight);
            pixel.position(0);
            GLES20.glReadPixels(x, y, 1, 1, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixel);
            int r = pixel.get(0) & 0xff, g = pixel.get(1) & 0xff, b = pixel.get(2) & 0xff;
            if (r != 0) {
                onScene = false;
                break;
            }
            float d;
            if (accurate)   // G = floor(d*15)/15, B = fract(d*15)
                d = (Math.round(g / 17f) + b / 255f) / 15f;
            else
                d = b / 255f;
            float z = minZ + d * (maxZ - minZ);
            unproject(p[i], 2 * x / (float) width - 1, 2 * y / (float) height - 1, z);
        }

        float mm = -1;
        if (onScene) {
            float dx = p[1][0] - p[0][0], dy = p[1][1] - p[0][1], dz = p[1][2] - p[0][2];
            mm = (float) Math.sqrt(dx * dx + dy * dy + dz * dz) * Lepton.MODEL.mm;
        }
        float density = UI.USE_SCALED_DENSITY ? Lepton.scaledDensity : 1.0f;
        Log.d(TAG, "Measured distance " + mm + " mm");
        UI.fireEvent("showMeasure(" + mm + ","
                + measureX[0] * LeptonRenderer.framebufferWidth / density + ","
                + measureY[0] * LeptonRenderer.framebufferHeight / density + ","
                + measureX[1] * LeptonRenderer.framebufferWidth / density + ","
                + measureY[1] * LeptonRenderer.framebufferHeight / density + ")");

        // the scene is drawn normally in the same frame
        Shaders.useProgram(Shaders.MAIN_SHADER);
        LeptonRenderer.clear(true);
    }

    /**
     * View space point with the given view space z that PROJECTION_MATRIX maps to (nx,ny) in NDC.
     */
    private static void unproject(float[] out, float nx, float ny, float z) {
        float[] m = Lepton.PROJECTION_MATRIX;
        // nx*w = m0 x + m4 y + m8 z + m12, ny*w = m1 x + m5 y + m9 z + m13, w = m3 x + m7 y + m11 z + m15
        float a11 = m[0] - nx * m[3], a12 = m[4] - nx * m[7];
        float a21 = m[1] - ny * m[3], a22 = m[5] - ny * m[7];
        float b1 = nx * (m[11] * z + m[15]) - m[8] * z - m[12];
        float b2 = ny * (m[11] * z + m[15]) - m[9] * z - m[13];
        float det = a11 * a22 - a12 * a21;
        out[0] = (b1 * a22 - a12 * b2) / det;
        out[1] = (a11 * b2 - b1 * a21) / det;
        out[2] = z;
    }
}
