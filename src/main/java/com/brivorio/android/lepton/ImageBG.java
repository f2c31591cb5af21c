package com.brivorio.android.lepton;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Vector;

/**
 * Image background of the 2D view (commands setImageBG and setImageBGUV), held in Lepton.imageBG.
 * <br>setImageBG file seconds: the image is loaded in the background and cross-fades from the
 * current image over the given time (IMAGEBG_SHADER mixes the primary and secondary texture by alpha).
 * setImageBG none removes the background.
 * <br>setImageBGUV du dv uFactor vFactor: texture coordinates are (du,dv) + uv*(uFactor,vFactor),
 * uv running from the top-left (0,0) to the bottom-right (1,1) of the viewport.
 */
public class ImageBG {
    private static String TAG = "Lepton";

    private static final int PRIMARY_UNIT = 3, SECONDARY_UNIT = 4;

    // hidden backgrounds whose textures are deleted on the GL thread
    private static Vector<ImageBG> hiddenImages = new Vector<>();

    private static FloatBuffer quad;
    private static float[] identity = new float[16];

    private int[] primaryTex = {-1};
    private int[] secondaryTex = {-1};
    private Object gl;                          // GL context the textures belong to
    private float[] uvTransform = new float[16];
    private float alpha = 0;
    private boolean fading = false;
    private double fadeStartTime;
    private float fadeTime;
    private boolean hidden = false;

    private volatile Bitmap loadedBitmap;
    private volatile float loadedFadeTime;
    private int loadCount = 0;

    private ImageBG() {
        MatrUtil.loadIdentity(uvTransform);
    }

    public static void setImageBG(String file, String fadeSeconds) {
        if (file.equals("none") || file.equals("null") || file.equals("undefined")) {
            hide();
            Lepton.imageBG = null;
            return;
        }
        float fade = 0;
        if (!fadeSeconds.equals("undefined"))
            try {
                fade = Float.parseFloat(fadeSeconds);
            } catch (Exception e) {
                UI.printError("Invalid fade time " + fadeSeconds + " in setImageBG");
            }

        String fld = UI.webView.getFolder();
        String relFile = file;
        if (!Lepton.INSTART_MODE && !fld.equals("") && !relFile.startsWith(fld))
            relFile = ContentManagerQS.sanitize(fld + File.separator + relFile);

        if (Lepton.imageBG == null)
            Lepton.imageBG = new ImageBG();
        Lepton.imageBG.load(relFile, fade);
    }

    public static void setImageBGUV(String[] t) {
        ImageBG img = Lepton.imageBG;
        if (img == null) {
            UI.printError("No image background in setImageBGUV");
            return;
        }
        // uvTransform = translate(du,dv) * scale(uFactor,vFactor)
        int[] index = {12, 13, 0, 5};
        for (int i = 0; i < 4 && i + 1 < t.length; i++) {
            if (t[i + 1].equals("undefined")) continue;
            try {
                img.uvTransform[index[i]] = Float.parseFloat(t[i + 1]);
            } catch (Exception e) {
                UI.printError("Invalid parameter " + t[i + 1] + " in setImageBGUV");
            }
        }
    }

    /**
     * Stops showing the background. May run off the GL thread: the textures are deleted by the GL thread later.
     */
    public static void hide() {
        ImageBG img = Lepton.imageBG;
        if (img == null) return;
        img.hidden = true;
        img.loadedBitmap = null;
        hiddenImages.add(img);
    }

    private void load(final String file, final float fade) {
        final int count = ++loadCount;
        Log.d(TAG, "setImageBG " + file + " fade " + fade);
        new Thread(new Runnable() {
            public void run() {
                byte[] bytes = ContentManagerQS.loadFileBytes(file, Lepton.LEPTON_VIEWER || Lepton.INSTART_MODE);
                Bitmap bitmap = null;
                if (bytes != null)
                    bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                if (bitmap == null) {
                    UI.printError("Image " + file + " not found in setImageBG");
                    return;
                }
                // only the last requested image is shown
                if (hidden || count != loadCount) {
                    bitmap.recycle();
                    return;
                }
                loadedFadeTime = fade;
                loadedBitmap = bitmap;
            }
        }).start();
    }

    /**
     * Draws the background over the whole viewport.
     * @return true if it covered the screen, false while no image is ready
     */
    public boolean renderImageBG() {
        deleteHiddenTextures();
        if (hidden) return false;

        Bitmap bitmap = loadedBitmap;
        if (bitmap != null) {
            loadedBitmap = null;
            if (fading) endFade();
            if (primaryTex[0] == -1) {
                upload(primaryTex, PRIMARY_UNIT, bitmap);
            } else {
                upload(secondaryTex, SECONDARY_UNIT, bitmap);
                fadeTime = loadedFadeTime;
                fadeStartTime = Lepton.getTime();
                alpha = 0;
                fading = true;
            }
            bitmap.recycle();
        }
        if (primaryTex[0] == -1) return false;

        if (fading) {
            alpha = fadeTime > 0 ? (float) ((Lepton.getTime() - fadeStartTime) / fadeTime) : 1;
            if (alpha >= 1) endFade();
        }

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + PRIMARY_UNIT);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, primaryTex[0]);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + SECONDARY_UNIT);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, secondaryTex[0] != -1 ? secondaryTex[0] : primaryTex[0]);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);

        if (quad == null) {
            // x y z u v, uv from the top-left of the viewport
            float[] v = {
                    -1, -1, 0, 0, 1,
                     1, -1, 0, 1, 1,
                     1,  1, 0, 1, 0,
                    -1, -1, 0, 0, 1,
                     1,  1, 0, 1, 0,
                    -1,  1, 0, 0, 0};
            quad = ByteBuffer.allocateDirect(v.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            quad.put(v);
            MatrUtil.loadIdentity(identity);
        }

        Shaders.useProgram(Shaders.IMAGEBG_SHADER);
        Uniforms.setUniformMatrix4x4(Uniforms.modelViewProjectionMatrix, identity);
        Uniforms.setUniformMatrix4x4(Uniforms.uvTransform, uvTransform);
        Uniforms.setUniform1i(Uniforms.primaryTex, PRIMARY_UNIT);
        Uniforms.setUniform1i(Uniforms.secondaryTex, SECONDARY_UNIT);
        Uniforms.setUniform1f(Uniforms.alpha, fading ? alpha : 0);

        boolean cull = LeptonMaterial.isCullFaceEnabled;
        LeptonMaterial.enableCullFace(false);
        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glColorMask(true, true, true, true);

        Gradient.drawQuad(quad);

        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        LeptonMaterial.enableCullFace(cull);
        Shaders.useProgram(Shaders.MAIN_SHADER);
        if (LeptonObject.vboID[0] != -1)
            LeptonRenderer.setGlobalBufferObject(0, true);
        else
            LeptonRenderer.currentVBO = -1;
        return true;
    }

    // the secondary image has faded in: it becomes the primary one
    private void endFade() {
        GLES20.glDeleteTextures(1, primaryTex, 0);
        primaryTex[0] = secondaryTex[0];
        secondaryTex[0] = -1;
        alpha = 0;
        fading = false;
    }

    private void upload(int[] tex, int unit, Bitmap bitmap) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
        if (tex[0] == -1)
            GLES20.glGenTextures(1, tex, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex[0]);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        gl = Lepton.gl;
    }

    // deletes the textures of hidden backgrounds, unless their GL context has been replaced meanwhile
    private static void deleteHiddenTextures() {
        while (!hiddenImages.isEmpty()) {
            ImageBG img = hiddenImages.remove(0);
            if (img.gl == Lepton.gl) {
                if (img.primaryTex[0] != -1) GLES20.glDeleteTextures(1, img.primaryTex, 0);
                if (img.secondaryTex[0] != -1) GLES20.glDeleteTextures(1, img.secondaryTex, 0);
            }
            img.primaryTex[0] = img.secondaryTex[0] = -1;
        }
    }
}
