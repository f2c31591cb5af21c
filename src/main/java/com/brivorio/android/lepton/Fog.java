package com.brivorio.android.lepton;

import android.util.Log;

/**
 * Depth fog (command setFog). The fog colour is the background: the gradient texture
 * on unit 6 when a gradient is set, otherwise the background colour.
 * FOG_ENABLED is compiled into the shaders (preprocessor variable FOG).
 */
public class Fog {
    private static String TAG = "Lepton";

    public static boolean FOG_ENABLED = false;

    // fog starts at relative depth FOG_NEAR and is complete at FOG_FAR (0..1 between the fog planes)
    public static float FOG_NEAR = 0f, FOG_FAR = 1f;

    // par3: the third value of the setFog command; the fog shaders have no uniform for it
    public static void setFog(boolean enabled, float near, float far, float par3) {
        Log.d(TAG, "setFog " + enabled + " " + near + " " + far + " " + par3);
        FOG_NEAR = near;
        FOG_FAR = far;
        if (enabled != FOG_ENABLED) {
            FOG_ENABLED = enabled;
            // recompile the shaders with the new FOG value; without a model the next model load does it
            if (Lepton.MODEL != null)
                Shaders.loadProperProgram();
        }
    }

    /**
     * Sets the fog uniforms of the active program: the main shader, or the reflection shader
     * when reflectionPass (that one has no blend/frame size uniforms, indices 26-28).
     */
    public static void setFogPar(boolean reflectionPass, boolean blend) {
        Uniforms.setUniform1f(Uniforms.fogNearUniform, FOG_NEAR);
        Uniforms.setUniform1f(Uniforms.fogFarUniform, FOG_FAR);
        Uniforms.setUniform1f(Uniforms.fogZNearUniform, LeptonRenderer.FOG_ZNEAR);
        Uniforms.setUniform1f(Uniforms.fogZFarUniform, LeptonRenderer.FOG_ZFAR);
        if (reflectionPass)
            return;
        Uniforms.setUniform1i(Uniforms.blendUniform, blend ? 1 : 0);
        if (Gradient.IS_SET) {
            // the gradient texture is sampled at screen coordinates
            Uniforms.setUniform1f(Uniforms.frameWidthInvUniform, 1f / LeptonRenderer.framebufferWidth);
            Uniforms.setUniform1f(Uniforms.frameHeightInvUniform,
                    1f / (LeptonRenderer.framebufferHeight - LeptonRenderer.TOOLBAR_HEIGHT));
        } else {
            Uniforms.setUniform4f(Uniforms.bgcolor, LeptonRenderer.BGCOLOR_RED, LeptonRenderer.BGCOLOR_GREEN,
                    LeptonRenderer.BGCOLOR_BLUE, 1f);
        }
    }
}
