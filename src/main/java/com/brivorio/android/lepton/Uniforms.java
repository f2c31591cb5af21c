/*
 * Caches uniform locations and last-set values for each shader program, so that repeated uniform
 * writes with an unchanged value skip the GL call. At class load a static table is filled with one
 * Uniforms instance per shader slot, each holding its own ordered list of uniform names. The index
 * constants below are positions in those lists, so the same number can mean different uniforms in
 * different shaders. After binding a program, callers must call getUniformLocations on that
 * program's instance; this records it as the active one, and every static setter writes through
 * it. A uniform with location -1 is flagged once and logged only when Shaders.LOG is set.
 */
package com.brivorio.android.lepton;

import android.opengl.GLES20;
import android.util.Log;

import java.util.Arrays;

public class Uniforms
{
    private static String TAG = "Lepton";
    /**
     * GL program id whose locations were last queried; it starts at 0, so the first call with a
     * different id runs the lookup loop.
     */
    private int program;

    /**
     * These arrays are parallel to uniformName: entry i of each belongs to the uniform named
     * uniformName[i].
     */
    public int[] uniformLocation = null;
    /**
     * Integer.MIN_VALUE and Float.NEGATIVE_INFINITY in these caches mark a uniform as not sent
     * since the last reset.
     */
    public int[] uniformIntValue = null;
    public float[] uniformFloatValue = null;
    /**
     * Rows stay null until setUniform4f first writes that uniform.
     */
    public float[][] uniformFloat4Value = null;
    public String[] uniformName = null;
    /**
     * Set after the first failed write to a missing uniform, so the error is reported only once
     * per uniform.
     */
    public boolean[] uniformError = null;
    public float[] uniformBGColorValue = null;

    /**
     * Read by every static setter; null until getUniformLocations first runs.
     */
    private static Uniforms activeUniforms;
    /**
     * -1 means no instance has been activated yet, and the setters then return without touching
     * GL.
     */
    public static int activePrIndex = -1;
    /**
     * Indexed by the Shaders slot constants; a slot that init does not fill stays null.
     */
    public static Uniforms[] uniform = new Uniforms[Shaders.NUM_SHADERS];

    /**
     * Every per-uniform array is sized to names.length, so index constants for this shader must
     * stay below that length.
     */
    public Uniforms(String[] names) {

        uniformName = names;
        uniformError = new boolean[names.length];
        uniformLocation = new int[names.length];
        uniformIntValue = new int[names.length];
        uniformFloatValue = new float[names.length];
        uniformFloat4Value = new float[names.length][];

    }

    static {
        // Runs once at class load; calling init again replaces every instance and drops all cached
        // locations.
        init();
    }

    public static void init() {
        // Position in this list is the index constant: "du" sits at 12 to match du = 12, and
        // "texH" at 30 to match texHUniform = 30.
        String[] names = {"modelViewProjectionMatrix", "modelViewMatrix", "color", "isTextured", "isLit", "isFiltered",
                "tex", "filterTex", "ambientLightIntensity", "ambient", "diffuse", "cubeMap", "du", "dv", "bgcolor",
                "hasAlphaTexture", "alphaTex", "isVideo", "videoTex", "STMatrix", "impliedAlpha", "fogNear", "fogFar",
                "fogZNear", "fogZFar", "gradientTex", "frameWidthInv", "frameHeightInv", "blend", "texW", "texH"};
        uniform[Shaders.MAIN_SHADER] = new Uniforms(names);

        String[] names1 = {"modelViewProjectionMatrix"};
        uniform[Shaders.SHADOW_SHADER] = new Uniforms(names1);

        String[] names2 = {"modelViewProjectionMatrix", "modelViewMatrix", "videoTex", "STMatrix"};
        uniform[Shaders.VIDEO_SHADER] = new Uniforms(names2);

        String[] names5 = {"modelViewProjectionMatrix", "modelViewMatrix", "minZ", "maxZ"};
        uniform[Shaders.DEPTH_SHADER] = new Uniforms(names5);

        // The blank entries only hold positions, so "du" and "dv" stay at 12 and 13 and "alpha"
        // lands at 9, which matches alphaSpline = 9.
        String[] names6 = {"modelViewProjectionMatrix", " ", "color", " ", "tex", " ", " ", " ", " ", "alpha", "", "",
                "du", "dv"};
        uniform[Shaders.SPLINE_SHADER] = new Uniforms(names6);

        String[] names7 = {"modelViewProjectionMatrix", "textureTex", "texDU", "texDV", "texColor"};
        uniform[Shaders.TEXTURE_SHADER] = new Uniforms(names7);

        String[] names10 = {"modelViewProjectionMatrix", "normalTransform", "primaryTex"};
        uniform[Shaders.CONTROLLER_SHADER] = new Uniforms(names10);

        String[] names11 = {"modelViewProjectionMatrix", "shadowTransformMatrix", "shadowMap", "shadowFadingAlpha"};
        uniform[Shaders.FLOOR_SHADER] = new Uniforms(names11);

        String[] names12 = {"tangoTexture", "alpha"};
        uniform[Shaders.TANGO_SHADER] = new Uniforms(names12);

        // The depth slot is filled only when Lepton.REAL_OCCLUSION is set.
        if (Lepton.REAL_OCCLUSION) {
            String[] names13 = {"depthTexture", "near", "far"};
            uniform[Shaders.TANGO_DEPTH_SHADER] = new Uniforms(names13);
        }

        // The blanks keep the main shader's positions, so fogNear is at 21 and gradientTex at 25,
        // while minY, rangeY and reflectionPar take 15 to 17.
        String[] names14 = {"reflectionModelViewProjectionMatrix", "modelViewMatrix", "color", "isTextured", "isLit", "isFiltered",
                "tex", "filterTex", "gradient", "", "", "", "du", "dv", "bgcolor",
                "minY", "rangeY", "reflectionPar", "", "", "", "fogNear", "fogFar",
                "fogZNear", "fogZFar", "gradientTex"};
        uniform[Shaders.REFLECTION_SHADER] = new Uniforms(names14);

        String[] names15 = {"modelViewProjectionMatrix", "", "color"};
        uniform[Shaders.ARCORE_FEATURE_SHADER] = new Uniforms(names15);

        String[] names16 = {"modelViewProjectionMatrix", "uvTransform", "primaryTex", "secondaryTex", "alpha"};
        uniform[Shaders.IMAGEBG_SHADER] = new Uniforms(names16);

        // pointLight[0] sits at 9, so pointLight + k addresses element k for k from 0 to 10
        // (indexes 9 to 19); the eleven blanks pad the list to 31 entries, the same length as the
        // main list.
        String[] names17 = {"modelViewProjectionMatrix", "modelViewMatrix", "color", "isTextured", "tex", "normalMatrix",
                "distScale", "pointLightIntensity", "ambientPointLight", "pointLight[0]", "pointLight[1]", "pointLight[2]",
                "pointLight[3]", "pointLight[4]", "pointLight[5]", "pointLight[6]", "pointLight[7]", "pointLight[8]", "pointLight[9]", "pointLight[10]",
                "", "", "", "",
                "", "", "", "",
                "", "", ""};
        uniform[Shaders.POINT_LIGHT_SHADER] = new Uniforms(names17);

        // Positions match the cascade constants, e.g. rad1 at 7 = cascadeRad1 and centerPosition
        // at 10 = cascadeCenterPosition.
        String[] names19 = {"modelViewProjectionMatrix", "quadScale", "color", "alpha0", "alpha1", "rad0", "latticeTex", "rad1", "a", "quadAlpha", "centerPosition",
                "textureTex", "du", "dv"};
        uniform[Shaders.LATTICE_SHADER] = new Uniforms(names19);

        String[] names20 = {"modelViewProjectionMatrix", "chromaKey", "similarity", "smoothness", "spill", "videoTexGS", "STMatrixGS"};
        uniform[Shaders.GREENSCREEN_SHADER] = new Uniforms(names20);

        // Cleared so that the next getUniformLocations call refreshes its caches, even if it
        // passes the shader index that was active before.
        activePrIndex = -1;
    }

    /**
     * Nothing is reset when prIndex is already active. When the program id changes or
     * VR.RELOAD_SHADERS is set, every location is queried again. Otherwise the stored locations
     * are kept and only the value caches are reset, so the next write to each uniform reaches GL.
     */
    public void getUniformLocations(int program, int prIndex) {
        if (activePrIndex != prIndex) {
            int n = uniformName.length;
            if (program != this.program || VR.RELOAD_SHADERS) {

                int i;
                for (i = 0; i < n; i++) {
                    String name = uniformName[i];
                    int location = GLES20.glGetUniformLocation(program, name);
                    // The error is only printed; the returned location is still stored and used.
                    int glError = GLES20.glGetError();
                    if (glError != 0) {
                        System.out.println("GL Error in glGetUniformLocation of " + name + " 0x" + Integer.toHexString(glError));
                    }
                    uniformLocation[i] = location;
                    uniformIntValue[i] = Integer.MIN_VALUE;
                    uniformFloatValue[i] = Float.NEGATIVE_INFINITY;
                    uniformFloat4Value[i] = null;
                    Log.d(TAG, "Shader " + prIndex + " getUniformLocations " + name + " = " + location);
                }

                this.program = program;
            } else {
                Arrays.fill(uniformIntValue, Integer.MIN_VALUE);
                Arrays.fill(uniformFloatValue, Float.NEGATIVE_INFINITY);
                // The 4-float cache gets a fresh array of null rows instead of being filled, so
                // setUniform4f reallocates each row.
                uniformFloat4Value = new float[uniformName.length][];
            }
        }
        // Runs on every path, making this instance the target of all later static setter calls.
        activePrIndex = prIndex;
        activeUniforms = this;
    }

    /**
     * Indexes into the main shader's name list; the groups below reuse small numbers for other
     * shaders' lists.
     */
    public final static int modelViewProjectionMatrix = 0;
    public final static int modelViewMatrix = 1;
    public final static int color = 2;
    public final static int isTextured = 3;
    public final static int isLit = 4;
    public final static int isFiltered = 5;
    public final static int tex = 6;
    public final static int filterTex = 7;
    public final static int ambientLightIntensity = 8;
    public final static int ambient = 9;
    public final static int diffuse = 10;
    public final static int cubeMap = 11;
    public final static int du = 12;
    public final static int dv = 13;
    public final static int bgcolor = 14;
    public final static int hasAlphaTexture = 15;
    public final static int alphaTex = 16;
    public final static int isVideo = 17;
    public final static int videoTex = 18;
    public final static int STMatrix = 19;
    public final static int impliedAlpha = 20;
    public final static int fogNearUniform = 21;
    public final static int fogFarUniform = 22;
    public final static int fogZNearUniform = 23;
    public final static int fogZFarUniform = 24;
    public final static int gradientTex = 25;
    public final static int frameWidthInvUniform = 26;
    public final static int frameHeightInvUniform = 27;
    public final static int blendUniform = 28;
    public final static int texWUniform = 29;
    public final static int texHUniform = 30;

    /**
     * Texture shader positions, which overlap main shader numbers; textureTex = 1 is the
     * modelViewMatrix position in the main list.
     */
    public final static int textureTex = 1;
    public final static int texDU = 2;
    public final static int texDV = 3;
    public final static int texColor = 4;

    public final static int minZ = 2;
    public final static int maxZ = 3;

    public final static int tangoTexture = 0;
    public final static int tangoAlpha = 1;

    public final static int primaryTex = 2;
    public final static int secondaryTex = 3;
    public final static int uvTransform = 1;

    public final static int minY = 15;
    public final static int rangeY = 16;
    public final static int reflectionPar = 17;

    public final static int gradient = 8;

    public final static int ambientPointLight = 8;
    public final static int pointLight = 9;
    public final static int normalMatrix = 5;
    public final static int distScale = 6;
    public final static int pointLightIntensity = 7;
    /**
     * Matches "tex" at position 4 in the point light list.
     */
    public final static int pointLightTex = 4;

    public final static int depthTexture = 0;
    public final static int near = 1;
    public final static int far = 2;

    public final static int shadowTransformMatrix = 1;
    public final static int shadowMap = 2;
    public final static int shadowFadingAlpha = 3;

    public final static int  normalTransform = 1;

    /**
     * Matches "alpha" at position 4 in the image-background list.
     */
    public final static int alpha = 4;
    public static int alphaSpline = 9;

    public static int  quadScale = 1;
    public static int quadAlpha = 9;
    public static int cascadeAlpha0 = 3;
    public static int cascadeAlpha1 = 4;
    public static int cascadeRad0 = 5;
    public static int cascadeRad1 = 7;
    public static int cascadeA = 8;
    public static int cascadeCenterPosition = 10;
    public static int latticeTex = 6;


    public static int chromaKey = 1;
    public static int similarity = 2;
    public static int smoothness = 3;
    public static int spill = 4;

    /**
     * Position 1 is named "modelViewMatrix" in the reflection list.
     */
    public final static int reflectionWorldTransform = 1;
    public final static int reflectionModelViewProjectionMatrix = 0;

    public static int videoTexGS = 5;
    public static int STMatrixGS = 6;


    /**
     * Reads activeUniforms directly with no -1 check, so getUniformLocations must have run before
     * this is called.
     */
    public static int getActiveUniformLocation( int uniform ) {
        return activeUniforms.uniformLocation[uniform];
    }

    /**
     * Skips the GL call when the value matches the cache; e.g. setting isTextured to 1 twice in a
     * row issues only one glUniform1i. An index of -1 is ignored here.
     */
    public static void setUniform1i(int uniform, int value) {

        if ( activePrIndex == -1 ) return;

        Uniforms uniforms = activeUniforms;
        if ( uniform == -1 ) return;
        if ( uniforms.uniformIntValue[uniform] == value ) return;
        int uLocation = uniforms.uniformLocation[uniform];

        if ( uLocation == -1 ) {
            if ( ! uniforms.uniformError[uniform] ) {
                if ( Shaders.LOG) Log.e( TAG, "Undefined uniform name: " + uniforms.uniformName[uniform] );
                uniforms.uniformError[uniform] = true;
            }
        }
        else {
            GLES20.glUniform1i(uLocation, value);
            // The cache is updated only after a real GL write, so a missing uniform is never
            // recorded as set.
            uniforms.uniformIntValue[uniform] = value;
        }
    }

    /**
     * The cache check uses ==, so NaN never matches and is resent on every call.
     */
    public static void setUniform1f(int uniform, float value) {

        if ( activePrIndex == -1 ) return;

        Uniforms uniforms = activeUniforms;
        if ( uniforms.uniformFloatValue[uniform] == value ) return;
        int uLocation = uniforms.uniformLocation[uniform];

        if ( uLocation == -1 ) {
            if ( ! uniforms.uniformError[uniform] ) {
                if ( Shaders.LOG) Log.e( TAG, "Undefined uniform name: " + uniforms.uniformName[uniform] );
                uniforms.uniformError[uniform] = true;
            }
        }
        else {
            GLES20.glUniform1f( uLocation, value );
            uniforms.uniformFloatValue[uniform] = value;
        }
    }

    /**
     * Caches all four components per uniform and skips the call only when all four match.
     */
    public static void setUniform4f(int uniform, float value1, float value2, float value3, float value4) {

        if ( activePrIndex == -1 ) return;

        Uniforms uniforms = activeUniforms;
        int uLocation = uniforms.uniformLocation[uniform];

        if ( uLocation == -1 ) {
            if ( ! uniforms.uniformError[uniform] ) {
                if ( Shaders.LOG) Log.e( TAG, "Undefined uniform name: " + uniforms.uniformName[uniform] );
                uniforms.uniformError[uniform] = true;
            }
        }
        else {
            float[] values = uniforms.uniformFloat4Value[uniform];
            if ( values == null ) {
                // A new row starts as (-1, 0, 0, 0), so a first call such as (0, 0, 0, 0) differs
                // from it and is sent.
                values = new float[4];
                values[0] = -1;
                uniforms.uniformFloat4Value[uniform] = values;
            }
            if ( values[0] == value1 && values[1] == value2 && values[2] == value3 && values[3] == value4 )
                return;
            GLES20.glUniform4f( uLocation, value1, value2, value3, value4 );
            values[0] = value1; values[1] = value2; values[2] = value3; values[3] = value4;
        }
    }

    /**
     * No value cache here: every call with a valid location reaches glUniform3f.
     */
    public static void setUniform3f(int uniform, float value1, float value2, float value3) {

        if ( activePrIndex == -1 ) return;

        Uniforms uniforms = activeUniforms;
        int uLocation = uniforms.uniformLocation[uniform];

        if ( uLocation == -1 ) {
            if ( ! uniforms.uniformError[uniform] ) {
                if ( Shaders.LOG) Log.e( TAG, "Undefined uniform name: " + uniforms.uniformName[uniform] );
                uniforms.uniformError[uniform] = true;
            }
        }
        else {
            GLES20.glUniform3f( uLocation, value1, value2, value3 );
        }
    }

    /**
     * Always sent when the location is valid; reads 16 floats starting at index 0 of matrix,
     * untransposed.
     */
    public static void setUniformMatrix4x4(int uniform, float[] matrix) {

        if ( activePrIndex == -1 ) return;

        Uniforms uniforms = activeUniforms;
        int uLocation = uniforms.uniformLocation[uniform];

        if ( uLocation == -1 ) {
            if ( ! uniforms.uniformError[uniform] ) {
                if ( Shaders.LOG) Log.e( TAG, "Undefined uniform name: " + uniforms.uniformName[uniform] );
                uniforms.uniformError[uniform] = true;
            }
        }
        else {
            GLES20.glUniformMatrix4fv( uLocation, 1, false, matrix, 0 );
        }
    }

    /**
     * Like the 4x4 setter but reads 9 floats from index 0, with no caching.
     */
    public static void setUniformMatrix3x3(int uniform, float[] matrix) {

        if ( activePrIndex == -1 ) return;

        Uniforms uniforms = activeUniforms;
        int uLocation = uniforms.uniformLocation[uniform];

        if ( uLocation == -1 ) {
            if ( ! uniforms.uniformError[uniform] ) {
                if ( Shaders.LOG) Log.e( TAG, "Undefined uniform name: " + uniforms.uniformName[uniform] );
                uniforms.uniformError[uniform] = true;
            }
        }
        else {
            GLES20.glUniformMatrix3fv( uLocation, 1, false, matrix, 0 );
        }
    }

}
