package com.brivorio.android.lepton;

import android.opengl.GLES20;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Background gradient (commands bggrad and setBackground, VR properties vr-gradient*).
 * <br>A linear gradient with 10 parameters: colour 1 (r,g,b), colour 2 (r,g,b), point 1 (x,y) and point 2 (x,y).
 * Colour 1 is at point 1, colour 2 at point 2; points are normalised, origin top-left. When both points
 * are equal the gradient runs from the top (colour 1) to the bottom (colour 2).
 * <br>In 2D the gradient covers the viewport. The 360 gradient of VR is laid over the sphere
 * (x = azimuth, y = elevation from the zenith) and follows the head angles given by setAngles.
 * <br>The gradient texture stays bound on texture unit 6, where the fog and reflection shaders sample it
 * at screen coordinates.
 */
public class Gradient {
    private static String TAG = "Lepton";

    public static boolean IS_SET = false;
    public static boolean GRADIENT_360 = false;
    public static boolean animationInProgress = false;

    private static final int TEX_SIZE = 256;
    private static final int TEX_UNIT = 6;

    // current parameters r1 g1 b1 r2 g2 b2 x1 y1 x2 y2
    private static float[] par = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private static float[] fromPar = new float[10];
    private static float[] toPar = new float[10];
    private static double animStartTime, animDuration;

    private static float yaw, pitch;

    private static int[] texID = {-1};
    private static boolean texDirty = true;
    private static boolean tex360;
    private static float texAspect;
    private static ByteBuffer pixels;
    private static FloatBuffer quad;
    private static float[] identity = new float[16];

    /**
     * bggrad: p[1..10] are the 10 parameters (p[0] unused).
     */
    public static void setGradientPars(float[] p) {
        System.arraycopy(p, 1, par, 0, 10);
        animationInProgress = false;
        texDirty = true;
        setIsSet(true);
    }

    /**
     * setBackground none|false: back to the background colour.
     * <br>setBackground p1 .. p10 [seconds]: change to the gradient p1..p10, animated over the given time.
     * Without a gradient set before, the animation starts from the background colour.
     */
    public static void setBackground(String[] t) {
        if (t.length < 2 || t[1].equals("none") || t[1].equals("false")) {
            animationInProgress = false;
            setIsSet(false);
            return;
        }
        float[] target = new float[10];
        for (int i = 0; i < 10 && i + 1 < t.length; i++)
            try {
                target[i] = Float.parseFloat(t[i + 1]);
            } catch (Exception e) {
                Log.e(TAG, "setBackground invalid parameter " + t[i + 1]);
                break;
            }
        double duration = 0;
        if (t.length > 11)
            try {
                duration = Double.parseDouble(t[11]);
            } catch (Exception e) {
                Log.e(TAG, "setBackground invalid duration " + t[11]);
            }
        if (duration <= 0) {
            System.arraycopy(target, 0, par, 0, 10);
            animationInProgress = false;
        } else {
            if (IS_SET) {
                System.arraycopy(par, 0, fromPar, 0, 10);
            } else {
                fromPar[0] = fromPar[3] = LeptonRenderer.BGCOLOR_RED;
                fromPar[1] = fromPar[4] = LeptonRenderer.BGCOLOR_GREEN;
                fromPar[2] = fromPar[5] = LeptonRenderer.BGCOLOR_BLUE;
                System.arraycopy(target, 6, fromPar, 6, 4);
                System.arraycopy(fromPar, 0, par, 0, 10);
            }
            System.arraycopy(target, 0, toPar, 0, 10);
            animStartTime = Lepton.getTime();
            animDuration = duration;
            animationInProgress = true;
        }
        texDirty = true;
        setIsSet(true);
    }

    /**
     * Advances the running setBackground animation (once per frame).
     */
    public static void setAnimatedGradient() {
        double p = (Lepton.getTime() - animStartTime) / animDuration;
        if (p >= 1) {
            System.arraycopy(toPar, 0, par, 0, 10);
            animationInProgress = false;
        } else {
            for (int i = 0; i < 10; i++)
                par[i] = fromPar[i] + (toPar[i] - fromPar[i]) * (float) p;
        }
        texDirty = true;
    }

    /**
     * VR gradient properties: vr-gradient (true|false), vr-gradient-360 (true|false),
     * vr-gradient-top and vr-gradient-bottom (colours "rrggbb").
     */
    public static void getGradientProperties() {
        if (!UI.getBooleanProp("vr-gradient", true)) {
            GRADIENT_360 = false;
            animationInProgress = false;
            setIsSet(false);
            return;
        }
        GRADIENT_360 = UI.getBooleanProp("vr-gradient-360", true);
        String top = UI.getStringProp("vr-gradient-top", null);
        String bottom = UI.getStringProp("vr-gradient-bottom", null);
        try {
            if (top != null) hexColor(top, 0);
            if (bottom != null) hexColor(bottom, 3);
        } catch (Exception e) {
            Log.e(TAG, "Invalid vr-gradient colour " + top + " " + bottom);
        }
        // from the zenith (top) to the nadir (bottom)
        par[6] = 0; par[7] = 0;
        par[8] = 0; par[9] = 1;
        animationInProgress = false;
        texDirty = true;
        setIsSet(true);
    }

    private static void hexColor(String hex, int offset) {
        int color = Integer.parseInt(hex, 16);
        par[offset] = ((color >> 16) & 0xff) / 255f;
        par[offset + 1] = ((color >> 8) & 0xff) / 255f;
        par[offset + 2] = (color & 0xff) / 255f;
    }

    /**
     * Head angles in degrees for the 360 gradient.
     */
    public static void setAngles(float yawDeg, float pitchDeg) {
        yaw = yawDeg;
        pitch = pitchDeg;
    }

    /**
     * The GL context is gone or replaced: forget the texture (no GL call, may run off the GL thread).
     * It is created again by the next render.
     */
    public static void release() {
        texID[0] = -1;
        texDirty = true;
    }

    private static void setIsSet(boolean set) {
        if (set == IS_SET) return;
        IS_SET = set;
        Log.d(TAG, "Gradient.IS_SET=" + IS_SET);
        // GRADIENT is a preprocessor variable of the shaders
        if (Lepton.MODEL != null)
            Shaders.loadProperProgram();
    }

    /**
     * Draws the gradient over the whole viewport (called instead of clearing the colour).
     */
    public static void render() {
        boolean is360 = GRADIENT_360 && (VR.ACTIVE || Lepton.OCULUS_DEVICE);
        float aspect = is360 ? 2f
                : (float) LeptonRenderer.framebufferWidth / (LeptonRenderer.framebufferHeight - LeptonRenderer.TOOLBAR_HEIGHT);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + TEX_UNIT);
        if (texID[0] == -1) {
            GLES20.glGenTextures(1, texID, 0);
            texDirty = true;
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texID[0]);
        if (texDirty || is360 != tex360 || aspect != texAspect) {
            createTexture(is360, aspect);
        }

        // full viewport quad: x y z u v; in 360 mode the uv span is the field of view
        float u1 = 1, v1 = 1, du = 0, dv = 0;
        if (is360) {
            float fov = StereoRenderer.VR_HALF_FOV > 0 ? 2 * StereoRenderer.VR_HALF_FOV : 90f;
            u1 = fov / 360f;
            v1 = fov / 180f;
            du = yaw / 360f - u1 / 2;
            dv = 0.5f + pitch / 180f - v1 / 2;
        }
        // far plane depth when the depth buffer is not cleared afterwards
        float z = Lepton.CLEAR_DEPTH_ON_GRAD ? 0 : 1;
        float[] v = {
                -1, -1, z, 0, 0,
                 1, -1, z, u1, 0,
                 1,  1, z, u1, v1,
                -1, -1, z, 0, 0,
                 1,  1, z, u1, v1,
                -1,  1, z, 0, v1};
        if (quad == null)
            quad = ByteBuffer.allocateDirect(v.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        quad.position(0);
        quad.put(v);

        Shaders.useProgram(Shaders.TEXTURE_SHADER);
        MatrUtil.loadIdentity(identity);
        Uniforms.setUniformMatrix4x4(Uniforms.modelViewProjectionMatrix, identity);
        Uniforms.setUniform1i(Uniforms.textureTex, TEX_UNIT);
        Uniforms.setUniform1f(Uniforms.texDU, du);
        Uniforms.setUniform1f(Uniforms.texDV, dv);
        Uniforms.setUniform4f(Uniforms.texColor, 1, 1, 1, 1);

        boolean cull = LeptonMaterial.isCullFaceEnabled;
        LeptonMaterial.enableCullFace(false);
        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glColorMask(true, true, true, true);
        if (Lepton.CLEAR_DEPTH_ON_GRAD) {
            GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        } else {
            // write the far plane depth
            if (LeptonRenderer.defaultDepthFunc[0] == -1)
                GLES20.glGetIntegerv(GLES20.GL_DEPTH_FUNC, LeptonRenderer.defaultDepthFunc, 0);
            GLES20.glEnable(GLES20.GL_DEPTH_TEST);
            GLES20.glDepthFunc(GLES20.GL_ALWAYS);
            GLES20.glDepthMask(true);
        }

        drawQuad(quad);

        if (!Lepton.CLEAR_DEPTH_ON_GRAD)
            GLES20.glDepthFunc(LeptonRenderer.defaultDepthFunc[0]);
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        LeptonMaterial.enableCullFace(cull);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        Shaders.useProgram(Shaders.MAIN_SHADER);
        if (LeptonObject.vboID[0] != -1)
            LeptonRenderer.setGlobalBufferObject(0, true);
        else
            LeptonRenderer.currentVBO = -1;
    }

    /**
     * Fills the gradient texture bound on unit 6. Rows go from the bottom (t=0) to the top,
     * as the fog and reflection shaders sample it with gl_FragCoord.
     */
    private static void createTexture(boolean is360, float aspect) {
        if (pixels == null)
            pixels = ByteBuffer.allocateDirect(TEX_SIZE * TEX_SIZE * 4);
        float x1 = par[6] * aspect, y1 = par[7], x2 = par[8] * aspect, y2 = par[9];
        if (x1 == x2 && y1 == y2) {
            x1 = x2 = 0;
            y1 = 0;
            y2 = 1;
        }
        float dx = x2 - x1, dy = y2 - y1;
        float len2 = dx * dx + dy * dy;
        pixels.position(0);
        for (int j = 0; j < TEX_SIZE; j++) {
            float y = 1 - (j + 0.5f) / TEX_SIZE;       // from the top
            for (int i = 0; i < TEX_SIZE; i++) {
                float x = (i + 0.5f) / TEX_SIZE * aspect;
                float s = ((x - x1) * dx + (y - y1) * dy) / len2;
                if (s < 0) s = 0;
                else if (s > 1) s = 1;
                for (int c = 0; c < 3; c++) {
                    float value = par[c] + (par[c + 3] - par[c]) * s;
                    pixels.put((byte) Math.round(Math.max(0, Math.min(1, value)) * 255));
                }
                pixels.put((byte) 255);
            }
        }
        pixels.position(0);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, TEX_SIZE, TEX_SIZE, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        // the 360 gradient wraps around the azimuth
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S,
                is360 ? GLES20.GL_REPEAT : GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        tex360 = is360;
        texAspect = aspect;
        texDirty = false;
    }

    /** Draws a full-screen quad of 6 vertices (x y z u v) from client memory; ImageBG draws with it too. */
    static void drawQuad(FloatBuffer quad) {
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        quad.position(0);
        GLES20.glEnableVertexAttribArray(0);
        GLES20.glVertexAttribPointer(0, 3, GLES20.GL_FLOAT, false, 5 * 4, quad);
        quad.position(3);
        GLES20.glEnableVertexAttribArray(1);
        GLES20.glVertexAttribPointer(1, 2, GLES20.GL_FLOAT, false, 5 * 4, quad);
        GLES20.glDisableVertexAttribArray(2);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
    }
}
