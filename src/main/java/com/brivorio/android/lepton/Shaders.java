/*
 * Holds the GLSL ES source of every rendering program as named strings, compiles and links them
 * into OpenGL ES 2.0 programs, and switches between them by index. Before compiling, each source
 * gets a #version line plus one #define per entry of the shared preproc table, so scene settings
 * choose shader branches at compile time rather than per draw. loadProperProgram compares those
 * defines with the scene state and, on a mismatch or a forced reload, rewrites them and rebuilds
 * everything through loadPrograms, which calls loadShaders once per source pair. useProgram then
 * activates a program, remembers its index to skip repeats, and sets per-program sampler units and
 * default uniforms through Uniforms. The GL calls need the thread that owns the current GL
 * context.
 */
package com.brivorio.android.lepton;

import android.opengl.GLES20;
import android.util.Log;

import java.util.Enumeration;
import java.util.Hashtable;

// The shaders usually contain preprocessor variables to disable unnecessary code depending on scene requirements. This is
// done via the Hashtable 'preproc', whose values are taken over as constants in the define list. Note that those variables have
// to be reset with setPreprocessorVariable() if there's a scene change.  
public class Shaders 
{
	// A selection of shaders that exist
	public final static int MAIN_SHADER = 0;
	/**
	 * Each constant is an index into program[] and into Uniforms.uniform[], and is also the value
	 * loadShaders checks to decide which attribute names get which locations.
	 */
	public final static int DEPTH_SHADER = 1;
	public final static int DLDP_MAIN_SHADER = 2;
	public final static int DLDP_DEPTH_SHADER = 3;
	public final static int TEXTURE_SHADER = 4;  // Displays a single texture
	public final static int VIDEO_SHADER = 5;  // Displays a video texture
	public final static int SHADOW_SHADER = 6;  // Paints a constant color into the shadow map
	public final static int FLOOR_SHADER = 7;  // Shows shadows on the floor
	public final static int REFLECTION_SHADER = 8;  // Renders reflected objects
	public final static int TANGO_SHADER = 9;  // Renders the AR camera frame
	public final static int TANGO_DEPTH_SHADER = 10;  // Renders the depth texture as grayscale
	public final static int ARCORE_FEATURE_SHADER = 11;  // Super simple, used to visualize ARCore features
	public final static int IMAGEBG_SHADER = 12;  // Image backgrounds, mixing two textures
	public final static int POINT_LIGHT_SHADER = 13;  // For point lights
	public final static int CONTROLLER_SHADER = 14;  // Minimal texture application shader for the controller model
	public final static int LATTICE_SHADER = 15;
	public final static int SPLINE_SHADER = 16;
	public final static int GREENSCREEN_SHADER = 17;

	/**
	 * Sizes program[], so it must stay greater than the largest index above (17); a new shader
	 * constant needs this raised as well.
	 */
	public final static int NUM_SHADERS = 18;

	/**
	 * GL program handles indexed by the constants above. They are 0 until loadPrograms builds them
	 * and are replaced on every reload, so a handle read from here is only good until the next
	 * rebuild.
	 */
	public static int[] program;
	/**
	 * -1 means no program is recorded as active. useProgram compares against it to skip redundant
	 * switches, and each reload path sets it back to -1 so the next useProgram really binds the
	 * new handle.
	 */
	public static int activeProgramIndex = -1;

	/**
	 * Macro name to value text, shared by every stage. Because the vertex and fragment stages of
	 * one program are built from the same table, matching guards such as #if !REFLECTED_LIGHTMAP
	 * around fragPosition always agree between them.
	 */
	private static Hashtable<String, String> preproc;
	/**
	 * Source text keyed by a file-like name; loadPrograms refers to sources by these exact keys,
	 * so renaming a key means changing its loadShaders call too.
	 */
	private static Hashtable<String, String> shaderText;

	private static String TAG = "Lepton";
	/**
	 * Read only in the static initializer to choose one of two point-light source pairs; changing
	 * it later has no effect on the stored text.
	 */
	private static boolean FAST_POINT_LIGHTS;
	/**
	 * Turns on the per-program handle lines in loadPrograms and the link-status line in
	 * loadShaders; link failures are logged whether or not it is set.
	 */
	public static boolean LOG = false;

	/**
	 * Runs once at class load: allocates the handle array and both tables and fills shaderText.
	 * Nothing is compiled here; compilation waits for loadPrograms or reloadMain, which need a GL
	 * context.
	 */
	static 
	{
        // All slots start at 0, and glIsProgram(0) is false, so the first loadPrograms run deletes
        // nothing.
        program = new int[NUM_SHADERS]; 
        
        // Starts empty; getPreprocessorVariable fails for any name until setPreprocessorVariable
        // has stored it.
        preproc = new Hashtable<String, String>();
        shaderText = new Hashtable<String, String>();

        // Vertex stage shared by MAIN_SHADER and VIDEO_SHADER. texCoord is uv scaled by texW,texH
        // and then shifted by du,dv: uv 0.5, texW 0.5 and du 0.25 give 0.25 + 0.25 = 0.5. The
        // normal is transformed with w = 0 so the translation part of modelViewMatrix does not
        // move it.
        shaderText.put("VertexShader.glsl", 
           "precision highp float;\r\n" +
           "attribute vec4 position;\r\n" +
           "attribute vec2 uv;\r\n" +
           "attribute vec3 norm;\r\n" +
           "uniform mat4 modelViewMatrix;\r\n" +
           "uniform mat4 modelViewProjectionMatrix;\r\n" +
           "uniform float du, dv, texW, texH;\r\n" +
           "varying vec2 texCoord;\r\n" +
           "varying vec3 normal;\r\n" +
           "#if !REFLECTED_LIGHTMAP\r\n" + 
           "varying vec4 fragPosition;\r\n" +
           "#endif\r\n" +
           " \r\n" +
           "void main()\r\n" +
           "{\r\n" +
           "    gl_Position = modelViewProjectionMatrix * position;\r\n" +
           "#if !REFLECTED_LIGHTMAP\r\n" + 
           "    fragPosition = modelViewMatrix * position;\r\n" +
           "#endif\r\n" +
           "    normal = (modelViewMatrix*vec4(norm.x,norm.y,norm.z,0.0)).xyz;\r\n" +
           "texCoord = vec2(du,dv) + uv*vec2(texW,texH);\r\n" +
           "}\r\n");

        // Main fragment stage; colors stay premultiplied, since texture rgb is multiplied by its
        // own alpha and by color.a. REFLECTED_LIGHTMAP, NORMALIZE_NORMALS, DIFFUSE_IN_LIGHTMAP,
        // USE_ISLIT_UNIFORM, FILTERS, ISLIT, FOG and GRADIENT are tested but not defined in this
        // text, so each must come from the preproc header. The cube map gives diffuse, specular
        // and chrome levels in r, g, b; with specular 0.6, chrome 0.2 and color.a 0.5, sl is 0.2,
        // added to rgb and to alpha, which is clamped to 1. Here fogAlpha 1 means no fog.
        shaderText.put("LeptonShader.glsl",
           "#extension GL_OES_EGL_image_external : require\r\n" + 
           "\r\n" + 
           "// Set relating var properly in vertex shader as well\r\n" +
           "#define VAR_REFL_ALPHA 1\r\n" + 
           "\r\n" + 
           "//varying lowp vec4 colorVarying;\r\n" +
           "#define DUMMY 0\r\n" +
           "#define VIEW_NORMALS 0\r\n" +
           "#define VIEW_DEPTH 0\r\n" +
           "// Have to use highp to avoid moires\r\n" +
           "precision highp float;\r\n" +
           "#define CHROME_BETA 0.6\r\n" +
           "uniform vec4 color; // Material alpha is in color.a\r\n" +
           "uniform bool isTextured;\r\n" +
           "uniform bool isLit;\r\n" +
           "uniform bool isFiltered;\r\n" +
           "uniform bool hasAlphaTexture;\r\n" +
           "uniform float ambient;\r\n" +
           "uniform float diffuse;\r\n" +
           "uniform sampler2D tex;\r\n" +
           "uniform sampler2D alphaTex;\r\n" +
           "uniform samplerCube cubeMap;\r\n" +
           "uniform sampler2D filterTex;\r\n" +
           "\r\n" +
           "varying vec2 texCoord;\r\n" +
           "varying vec3 normal; \r\n" +
           "\r\n" +
           "#if !REFLECTED_LIGHTMAP\r\n" + 
           "varying vec4 fragPosition;\r\n" +
           "#endif\r\n" +
           "\r\n" +
           "uniform float ambientLightIntensity;\r\n" +
           "\r\n" +
           "#define diffuseLevel L.r\r\n" +
           "#define specularLevel L.g\r\n" +
           "#define chromeLevel L.b\r\n" +
           "\r\n" +
           "\r\n" +
           "// Reflection\r\n" +
           "uniform bool reflection;\r\n" +
           "uniform bool gradient;\r\n" +
           "\r\n" +
           "#if VAR_REFL_ALPHA\r\n" +
           "varying float reflectionAlpha;\r\n" +
           "#else\r\n" +
           "uniform vec4 reflectionPar;\r\n" +
           "#endif\r\n" +
           "\r\n" +
           "uniform vec4 bgcolor;\r\n" +
           "\r\n" +
           "// DLDP\r\n" +
           "uniform int isDLDP;\r\n" +
           "uniform sampler2D outerDepthLayer;\r\n" +
           "\r\n" +
           "#define W 0.0009765625\r\n" +
           "#define H 0.0013020833\r\n" +
           "\r\n" +
           "// Gradient\r\n" +
           "\r\n" +
           "uniform sampler2D gradientTex;\r\n" +
           "uniform float frameWidthInv;\r\n" +
           "uniform float frameHeightInv;\r\n" +
           "uniform float fogNear; \r\n" +
           "uniform float fogFar; \r\n" +
           "uniform float fogZNear; \r\n" +
           "uniform float fogZFar; \r\n" +
           "\r\n" +
           "uniform bool isVideo;\r\n" +
           "uniform samplerExternalOES videoTex;\r\n" +
           "uniform mat4 STMatrix;\r\n" +
           "\r\n" +
           "uniform bool impliedAlpha;\r\n" +
           "uniform bool blend;\r\n" +
           "\r\n" +
           "// INCLUDE UNIFORMS HERE\r\n" +
           "\r\n" +
           "void main()\r\n" +
           "{\r\n" +
           "#if DUMMY         \r\n" +
           "    gl_FragColor = vec4( 1.0, 1.0, 0.0, 1.0);\r\n" +
           "#else\r\n" +
           "    vec4 currColor;\r\n" +
           "    vec4 L;\r\n" +
           "    if ( isTextured ) // Regular texture. Getting rid of isTextured doesn't provide any performance benefits\r\n" +
           "    {\r\n" +
           "    \tif ( isVideo )\r\n" +
           "    \t{\r\n" + 
		   "			vec2 t = (STMatrix*vec4(clamp(texCoord.s,0.0,1.0), 1.0-clamp(texCoord.t,0.0,1.0), 0.0, 1.0)).st;\r\n" +
           "//\t\t\tt.t = 1.0-t.t;\r\n" +
           "    		currColor.rgb = texture2D(videoTex, t).rgb*color.a;\r\n" +
           "    		currColor.a = color.a;\r\n" +
           "    	}\r\n" +
           "    	else\r\n" +
           "    	{\r\n" + 
		   "	        currColor = texture2D(tex,texCoord);\r\n" +
		   "	        currColor.rgb *= currColor.a*color.a;\r\n" +
		   "	        if ( hasAlphaTexture )\r\n" +
		   "	        {\r\n" +
		   "	            currColor.a = texture2D(alphaTex,texCoord).r * color.a;\r\n" +
		   "	        }\r\n" +
		   "	        else\r\n" +
		   "	        {\r\n" +
		   "	        	currColor.a *= color.a; \r\n" +
		   "	        }\r\n" +
		   "   	}\r\n" +
           "    }\r\n" +
           "    else\r\n" +
           "        currColor = color;\r\n" +
           "        \r\n" +
           "	if ( impliedAlpha )\r\n" +
           "		currColor.a = max(currColor.r,max(currColor.g,currColor.b)); // Imply alpha from RGB values\r\n" +
           "        \r\n" +
           "#if FILTERS         \r\n" +
           "    if ( isFiltered )\r\n" +
           "    {\r\n" +
           "        currColor.r = texture2D( filterTex, vec2(currColor.r,0) ).r;\r\n" +
           "        currColor.g = texture2D( filterTex, vec2(currColor.g,0) ).g;\r\n" +
           "        currColor.b = texture2D( filterTex, vec2(currColor.b,0) ).b;\r\n" +
           "    }\r\n" +
           "#endif\r\n" +
           "#if ISLIT\r\n" +
           "#if USE_ISLIT_UNIFORM\r\n" +
           "    if ( isLit )\r\n" +
           "#endif    \r\n" +
           "    {\r\n" +          
           "\t#if REFLECTED_LIGHTMAP\r\n" +          
		   "		#if NORMALIZE_NORMALS\r\n" +
		   "			// This explicit normalization is only needed on Mali T-604 of Nexus 10\r\n" +
           "        	L = textureCube( cubeMap, normalize(normal) );\r\n" +
		   "		#else\r\n" +
           "        	L = textureCube( cubeMap, normal );\r\n" +
           "        #endif\r\n" + 
           "        \r\n" +
           "\t\t#if DIFFUSE_IN_LIGHTMAP        \r\n" +
           "    	    currColor.rgb *=  diffuseLevel;\r\n" +
           "        #else\r\n" +
           "	        currColor.rgb *=  min(ambient + diffuse*diffuseLevel, 1.0);\r\n" +
           "		#endif\r\n" +           
           "	#else\r\n" +    
           "        if ( ambient<0.95 ) // If ambient component is too high no need to calculate diffuse. The sum will be higher than 1.0 anyway.\r\n" +
           "        {\r\n" +
           "            diffuseLevel = textureCube( cubeMap, normal ).r;\r\n" +
           "            currColor.rgb *=  min(ambient + diffuse*diffuseLevel, 1.0);\r\n" +
           "        }\r\n" +
           "    #endif\r\n" +
           "	#if !REFLECTED_LIGHTMAP\r\n" +          
           "        vec3 eye = normalize(fragPosition.xyz);\r\n" +
           "        L.rgb = textureCube( cubeMap, reflect(eye,normalize(normal)) ).rgb;\r\n" +
           "    #endif\r\n" +
           "    \r\n" +
           "        float sl = (specularLevel-chromeLevel)*color.a; // Fade specular/chrome effects when alpha<1\r\n" +
           "        currColor.rgb += sl;\r\n" +
           "        currColor.a = clamp( currColor.a+abs(sl), 0.0, 1.0);\r\n" +
           "    }\r\n" +
           "#endif\r\n" +
           "\r\n" +
           "// INCLUDE SHADERS HERE\r\n" +
           "#if FOG \r\n" +
           "	float depth = gl_FragCoord.z*2.0 - 1.0; \r\n" +
           "	depth = 2.0 * fogZNear * fogZFar / (fogZFar + fogZNear - depth * (fogZFar - fogZNear)); \r\n" +
           "	float relDepth = (depth-fogZNear/0.25)/(fogZFar/4.0-fogZNear/0.25); \r\n" +
           "	relDepth  /= 0.8; // Just heuristics, don't know why this is necessary. TODO \r\n" +
           "	float fogAlpha = 1.0 - clamp( (relDepth-fogNear)/(fogFar-fogNear), 0.0, 1.0); \r\n" +
           "	#if GRADIENT \r\n" + 
           "currColor.rgb = mix( texture2D( gradientTex, vec2( gl_FragCoord.x*frameWidthInv, gl_FragCoord.y*frameHeightInv ) ).rgb, currColor.rgb, fogAlpha )*currColor.a; \r\n" +
           "	#else \r\n" +
           "currColor.rgb = mix( bgcolor.rgb, currColor.rgb, fogAlpha )*currColor.a; \r\n" +
           "	#endif \r\n" +
           "	if ( blend )\r\n" +
		   " 	{\r\n" + 
		   " 		currColor.a *= fogAlpha; \r\n" +
		   " 		currColor.rgb *= fogAlpha; \r\n" +
		   " 	}\r\n" + 
           "#endif \r\n" +
           "\r\n" +
           "    gl_FragColor = currColor;\r\n" +
           "    \r\n" +
           "    \r\n" +
           "#if VIEW_NORMALS\r\n" +
           "    vec3 n = normal;\r\n" +
           "//    vec3 n = normalize(normal);\r\n" +
           "    gl_FragColor.xyz = abs(n.xyz);\r\n" +
           "    gl_FragColor.a = 1.0;\r\n" +
           "#endif\r\n" +
           " \r\n" +
           "#if VIEW_DEPTH\r\n" +
           "    gl_FragColor.r = gl_FragCoord.z;\r\n" +
           "    gl_FragColor.g = gl_FragCoord.z;\r\n" +
           "    gl_FragColor.b = gl_FragCoord.z;\r\n" +
           "    gl_FragColor.a = 1.0;\r\n" +
           "#endif\r\n" +
           "\r\n" +
           "//\t\tfloat w = textureCube( cubeMap, normal ).r;\r\n" +
           "//        gl_FragColor = vec4(w,w,w,1.0);\r\n" +
           "\r\n" +
           "//    gl_FragColor.r = texCoord.s;\r\n" +
           "//    gl_FragColor.g = texCoord.t;\r\n" +
           "//    gl_FragColor.b = 0.0;\r\n" +
           "\r\n" +
           "#endif\r\n" +
           "}\r\n");
        
        // Vertex stage of REFLECTION_SHADER. screenPosition maps clip xy to 0..1 for gradient
        // lookups (ndc -1 gives 0, +1 gives 1), and fragPosition is view-space height normalized
        // by minY and rangeY: y 3, minY 1 and rangeY 4 give 0.5. The normal is passed through
        // untransformed.
        shaderText.put("ReflectionVertex.glsl", 
	        "precision highp float; \r\n" +
	        "attribute vec4 position; \r\n" +
	        "attribute vec2 uv; \r\n" +
	        "attribute vec3 norm; \r\n" +
	        "uniform mat4 reflectionModelViewProjectionMatrix; \r\n" +
	        "uniform mat4 modelViewMatrix;\r\n" +
	        "uniform float du, dv; \r\n" +
	        "uniform float minY, rangeY; \r\n" +
	        "varying vec2 texCoord; \r\n" +
	        "varying vec3 normal; \r\n" +
	        "varying float fragPosition; \r\n" +
	        "varying vec2 screenPosition; \r\n" +
	        "void main() \r\n" +
	        "{ \r\n" +
	        "    vec4 scrP; \r\n" +
	        "    gl_Position = scrP = reflectionModelViewProjectionMatrix * position; \r\n" +
	        "    screenPosition = scrP.xy/scrP.w*0.5+0.5; \r\n" +
	        "    float y = (modelViewMatrix*position).y; \r\n" +
	        "    fragPosition = (y-minY)/rangeY; \r\n" +
	        "    texCoord = uv + vec2(du,dv); \r\n" +
	        "    normal = norm; \r\n" +
	        "} \r\n");
        
        // Fades reflected color toward the background by reflectionAlpha = clamp(x*h + y, 0, z)
        // squared; x -1, y 1, z 1 and h 0.25 give 0.75 and then 0.5625. The fog depth line turns
        // gl_FragCoord.z back into eye distance: z 0 gives fogZNear and z 1 gives fogZFar. Unlike
        // the main shader, fogAlpha here is the fog amount, so the mix uses 1.0 - fogAlpha. Output
        // alpha is always 1.
        shaderText.put("ReflectionFragment.glsl", 
   	        "precision highp float; \r\n" +
   	        "uniform vec4 color; // Material alpha is in color.a \r\n" +
   	        "uniform bool isFiltered; \r\n" +
   	        "uniform sampler2D tex; \r\n" +
   	        "uniform sampler2D filterTex; \r\n" +
   	        "uniform bool gradient; \r\n" +
   	        "uniform vec4 reflectionPar; \r\n" +
   	        "uniform vec4 bgcolor; \r\n" +
   	        "uniform sampler2D gradientTex; \r\n" +
   	        "uniform float frameWidthInv; \r\n" +
   	        "uniform float frameHeightInv; \r\n" +
   	        "uniform float fogNear; \r\n" +
   	        "uniform float fogFar; \r\n" +
   	        "uniform float fogZNear; \r\n" +
   	        "uniform float fogZFar; \r\n" +
   	        "varying vec2 texCoord; \r\n" +
   	        "varying vec3 normal; \r\n" +
   	        "varying float fragPosition; \r\n" +
   	        "varying vec2 screenPosition; \r\n" +
   	        "void main() \r\n" +
   	        "{ \r\n" +
   	        "    vec4 currColor; \r\n" +
   	        "    vec3 L; \r\n" +
   	        "    currColor = texture2D(tex,texCoord) * color ; // TODU check for white texture for untextured. // Pre-multiply by alpha. If it is untextured material texture2D(tex,texCoord)==[1,1,1,1] \r\n" +
   	        "#if FILTERS \r\n" +
   	        "    if ( isFiltered ) \r\n" +
   	        "    { \r\n" +
   	        "        currColor.r = texture2D( filterTex, vec2(currColor.r,0) ).r; \r\n" +
   	        "        currColor.g = texture2D( filterTex, vec2(currColor.g,0) ).g; \r\n" +
   	        "        currColor.b = texture2D( filterTex, vec2(currColor.b,0) ).b; \r\n" +
   	        "    } \r\n" +
   	        "#endif \r\n" +
   	        "    float reflectionAlpha = clamp( reflectionPar.x*fragPosition + reflectionPar.y , 0.0, reflectionPar.z ); \r\n" +
   	        "    reflectionAlpha *= reflectionAlpha; \r\n" +
    	    "    #if GRADIENT \r\n" +
    	    "    \tcurrColor.rgb = mix( texture2D( gradientTex, screenPosition ).rgb, currColor.rgb, reflectionAlpha ); \r\n" +
	        "	#else \r\n" +
    	    "       currColor.rgb = mix( bgcolor.rgb, currColor.rgb, reflectionAlpha ); \r\n" +
	        "	#endif \r\n" +
	        "#if FOG \r\n" +
	        "	float depth = gl_FragCoord.z*2.0 - 1.0; \r\n" +
	        "	depth = 2.0 * fogZNear * fogZFar / (fogZFar + fogZNear - depth * (fogZFar - fogZNear)); \r\n" +
	        "	float relDepth = (depth-fogZNear/0.25)/(fogZFar/4.0-fogZNear/0.25); \r\n" +
	        "	relDepth  /= 0.8; // Just heuristics, don't know why this is necessary. TODO \r\n" +
	        "	float fogAlpha = clamp( (relDepth-fogNear)/(fogFar-fogNear), 0.0, 1.0); \r\n" +
	        "	#if GRADIENT \r\n" + 
    	    "		currColor.rgb = mix( texture2D( gradientTex, screenPosition ).rgb, currColor.rgb, 1.0-fogAlpha ); \r\n" +
	        "	#else \r\n" +
    	    "		currColor.rgb = mix( bgcolor.rgb, currColor.rgb, 1.0-fogAlpha ); \r\n" +
	        "	#endif \r\n" +
	        "#endif \r\n" +
   	        "	gl_FragColor.rgb = currColor.rgb; \r\n" +
   	        "    gl_FragColor.a = 1.0; \r\n" +
   	        "} \r\n");

        // Writes view-space z, normalized between minZ and maxZ, into the color. With ACCU_MEASURE
        // the value is scaled by 15 and split, so 0.5 becomes 7.5, g gets 7/15 and b gets 0.5;
        // otherwise b alone holds the normalized value. ACCU_MEASURE must come from preproc.
        shaderText.put("DepthVertex.glsl", 
	        "precision highp float;\r\n" +
	        " \r\n" +
	        "attribute vec4 position;\r\n" +
	        "uniform mat4 modelViewProjectionMatrix;\r\n" +
	        "uniform mat4 modelViewMatrix;\r\n" +	        
	        "\r\n" +
	        "uniform float minZ;\r\n" +
	        "uniform float maxZ;\r\n" +
	        "varying vec4 depthColor;\r\n" +
	        "  \r\n" +
	        "void main()\r\n" +
	        "{\r\n" +
	        "\tgl_Position = modelViewProjectionMatrix * position;\r\n" +
	        "    vec4 pos = modelViewMatrix * position;\r\n" +
	        "#if ACCU_MEASURE\r\n" +
	        "    float d = (pos.z-minZ)/(maxZ-minZ);\r\n" +
	        "    d *= 15.0;\r\n" +
	        " //   int intd = int(d*255.0);\r\n" +
	        "    \r\n" +
	        "    float d0 = floor(d)/15.0;\r\n" +
	        "    float d1 = fract(d);\r\n" +
	        "    depthColor = vec4(0.0,d0,d1,0.0);\r\n" +
	        "#else\r\n" +
	        "    depthColor = vec4(0.0,0.0,(pos.z-minZ)/(maxZ-minZ),0.0);\r\n" +
	        "#endif\r\n" +
	        "}\r\n");
        
        // Outputs the interpolated depth color unchanged, so all depth encoding happens in the
        // vertex stage.
        shaderText.put("DepthFragment.glsl",
	        "precision highp float;\r\n" +
	        "varying vec4 depthColor;\r\n" +
	        "void main()\r\n" + 
	        "{ \r\n" + 
	        "    gl_FragColor = depthColor;\r\n" +
	        "} \r\n");
        
        // Vertex stage of TEXTURE_SHADER; texCoord is uv shifted by texDU,texDV with no scaling.
        shaderText.put("TextureVertex.glsl",
   	        "attribute vec4 position;\r\n" +
   	        "attribute vec2 uv;\r\n" +
   	        "uniform mat4 modelViewProjectionMatrix;\r\n" +
   	        "uniform float texDU, texDV;\r\n" +
   	        "varying vec2 texCoord;\r\n" +
   	        "\r\n" +
   	        "void main()\r\n" + 
   	        "{\r\n" + 
   	        "    gl_Position = modelViewProjectionMatrix * position;\r\n" +
   	        "    texCoord = uv+vec2(texDU,texDV);\r\n" +
   	        "}\r\n");       

        // Multiplies all four channels by texColor, so a texColor alpha of 0.5 halves the sampled
        // alpha as well as tinting.
        shaderText.put("TextureFragment.glsl", 
   	        "precision highp float;\r\n" +
   	        "varying vec2 texCoord;\r\n" +
   	        "uniform sampler2D textureTex;\r\n" +
   	        "uniform vec4 texColor;\r\n" +
   	        "void main()\r\n" +
   	        "{\r\n" +
   	        "    gl_FragColor = texture2D(textureTex, texCoord)*texColor;\r\n" +
   	        "}\r\n");
        
        // Passes position straight through as clip coordinates, so the quad must already be given
        // in the -1..1 range; no matrix is applied.
        shaderText.put("TangoVertex.glsl", 
   	        "precision highp float;\r\n" +
   	        "attribute vec4 position;\r\n" +
   	        "attribute vec2 uv;\r\n" +
   	        "varying vec2 texCoord;\r\n" +
   	        "\r\n" +
   	        "void main()\r\n" +
   	        "{\r\n" +
   	        "    gl_Position =  position;\r\n" +
   	        "    texCoord = uv;\r\n" +
   	        "}\r\n");       
        
        // Samples the external camera image with t flipped. Multiplying the whole vec4 by alpha
        // fades rgb and alpha together, which suits premultiplied blending.
        shaderText.put("TangoFragment.glsl", 
   	        "#extension GL_OES_EGL_image_external : require\r\n" +
   	        "precision highp float;\r\n" +
   	        "uniform samplerExternalOES tangoTexture;\r\n" +
   	        "uniform float alpha;\r\n" +
   	        "varying vec2 texCoord;\r\n" +
   	        "void main() {\r\n" +
   	        "  gl_FragColor = texture2D(tangoTexture,vec2(texCoord.s,1.0-texCoord.t))*alpha;\r\n" +
   	        "//  gl_FragColor = vec4(1.0,0.0,0.0,1.0);\r\n" +
   	        "}");       

        // Uses a_Position and a_TexCoord instead of position and uv; loadShaders binds only the
        // name position for this index, so these attributes get locations chosen by the linker.
        shaderText.put("TangoDepthVertex.glsl", 
	        "attribute vec4 a_Position;\n" +
	        "attribute vec2 a_TexCoord;\n" +
	        "varying vec2 v_TexCoord;\n" +
	        "void main() {\n" +
	        "  v_TexCoord = vec2(a_TexCoord.x,1.0-a_TexCoord.y);\n" +
	        "  gl_Position = a_Position;\n" +
	        "}");       

        
        // Maps sampled depth to gray with near as white: near 0.5, far 4.5 and depth 1.5 give
        // 0.25, inverted to 0.75. A depth of exactly 0.0 is drawn black instead.
        shaderText.put("TangoDepthFragment.glsl", 
	        "precision mediump float;\n" +
	        "varying vec2 v_TexCoord;\n" +
	        "uniform sampler2D depthTexture;\n" +
	        "uniform float near;\n" +
	        "uniform float far;\n" +
	        "void main() {\n" +
	        "  float depth = texture2D(depthTexture,vec2(v_TexCoord.s,1.0-v_TexCoord.t)).r;\n" +
	        "  float color = (depth-near)/(far-near);\n" +
	        "  color = 1.0 - clamp( color, 0.0, 1.0 );\n" +
	        "  if ( depth==0.0 ) \n" +
	        "      gl_FragColor = vec4( 0.0, 0.0, 0.0, 1.0 );\n" +
	        "  else  \n" +
	        "      gl_FragColor = vec4( color, color, color, 1.0 );\n" +
	        "}");       

        
        // Fragment stage of VIDEO_SHADER, paired with the shared VertexShader source; it samples
        // the external video texture at texCoord directly, without the STMatrix step the main
        // shader's video path uses.
        shaderText.put("VideoFragment.glsl", 
	        "#extension GL_OES_EGL_image_external : require\r\n" +
	        "precision mediump float;\r\n" +
	        "varying vec2 texCoord;\r\n" +
	        "uniform samplerExternalOES videoTex;\r\n" +
	        "\r\n" +
	        "void main()\r\n" +
	        "{\r\n" +
	        "    gl_FragColor = texture2D(videoTex, texCoord);\r\n" +
	        "}\r\n" +
	        "\r\n" +
	        "\r\n");

        // Only transforms position; the shadow pass needs no other attribute.
        shaderText.put("ShadowVertex.glsl",
   	        "attribute vec4 position;\r\n" +
   	        "uniform mat4 modelViewProjectionMatrix;\r\n" +
   	        "void main()\r\n" +
   	        "{\r\n" +
   	        "     gl_Position = modelViewProjectionMatrix * position;\r\n" +
   	        "}\r\n");

        // Marks covered shadow-map texels with r = 0.5, which is the channel FloorFragment sums.
        shaderText.put("ShadowFragment.glsl", 
	        "void main()\r\n" +
	        "{\r\n" +
	        "     gl_FragColor = vec4(0.5, 1.0, 1.0, 1.0 );\r\n" +
	        "}\r\n");
        
        // Builds eight shadow-map tap coordinates around the projected point, two per vec4 in st
        // and pq, so four varyings carry eight samples. coord.st is divided by w first for
        // perspective. Offsets are odd multiples of rad/7 in s and three times that in t.
        shaderText.put("FloorVertex.glsl", 
	        "precision mediump float; \r\n" +
	        "attribute vec4 position; \r\n" +
	        "uniform mat4 modelViewProjectionMatrix; \r\n" +
	        "uniform mat4 shadowTransformMatrix; \r\n" +
	        "varying vec4 shadowCoord0; \r\n" +
	        "varying vec4 shadowCoord1; \r\n" +
	        "varying vec4 shadowCoord2; \r\n" +
	        "varying vec4 shadowCoord3; \r\n" +        
	        "const float v = 0.047; // (12.0/255.0) \r\n" +
	        "const float rad = 0.005; \r\n" +
	        "const float multiplier = v/8.0; \r\n" +
	        "const float rad1 = rad/7.0; \r\n" +
	        "const float rad3 = rad1*3.0; \r\n" +
	        "const float rad5 = rad1*5.0; \r\n" +
	        "const float rad7 = rad1*7.0; \r\n" +
	        "const float trad1 = 3.0*rad1; \r\n" +
	        "const float trad3 = 3.0*rad3; \r\n" +
	        "const float trad5 = 3.0*rad5; \r\n" +
	        "const float trad7 = 3.0*rad7; \r\n" +
	        "void main () \r\n" +
	        "{ \r\n" +
	        "    vec4 coord = shadowTransformMatrix*position; \r\n" +
	        "    coord.st = coord.st/coord.w; \r\n" +
	        "    shadowCoord0.st = vec2( coord.s-rad7, coord.t-trad1); \r\n" +
	        "    shadowCoord0.pq = vec2( coord.s+rad3, coord.t+trad7 ); \r\n" +
	        "    shadowCoord1.st = vec2(  coord.s+rad7, coord.t-trad7); \r\n" +
	        "    shadowCoord1.pq = vec2( coord.s+rad1, coord.t-trad3 ); \r\n" +
	        "    shadowCoord2.st = vec2( coord.s-rad1, coord.t+trad3); \r\n" +
	        "    shadowCoord2.pq = vec2( coord.s+rad5, coord.t+trad1 ); \r\n" +
	        "    shadowCoord3.st = vec2( coord.s-rad3, coord.t-trad5); \r\n" +
	        "    shadowCoord3.pq = vec2( coord.s-rad5, coord.t+trad5 ); \r\n" +
	        "    gl_Position = modelViewProjectionMatrix * position; \r\n" +
	        "} \r\n");

        // With SOLID 0 as defined here, three taps are summed first and the other five are read
        // only if that sum is positive, so points whose first three taps are empty skip five
        // lookups and output alpha 0. Output is black with alpha sh; if all eight taps read 0.5,
        // sh = 8 * 0.5 * 0.005875 = 0.0235 times shadowFadingAlpha.
        shaderText.put("FloorFragment.glsl",
	        "#define SOLID 0 \r\n" +
	        "precision mediump float; \r\n" +
	        "uniform sampler2D shadowMap; \r\n" +
	        "varying vec4 shadowCoord0; \r\n" +
	        "#if !SOLID \r\n" +
	        "uniform float shadowFadingAlpha; \r\n" +
	        "varying vec4 shadowCoord1; \r\n" +
	        "varying vec4 shadowCoord2; \r\n" +
	        "varying vec4 shadowCoord3; \r\n" +
	        "const float v = 0.047; // (12.0/255.0) \r\n" +
	        "const float multiplier = 0.005875; // v/8.0; \r\n" +
	        "#endif \r\n" +
	        "void main () \r\n" +
	        "{ \r\n" +
	        "#if !SOLID \r\n" +
	        "	float sh = \r\n" +
	        "                 texture2D( shadowMap, shadowCoord0.st ).r \r\n" +
	        "               + texture2D( shadowMap, shadowCoord0.pq ).r \r\n" +
	        "               + texture2D( shadowMap, shadowCoord1.st ).r; \r\n" +
	        "	if ( sh > 0.0 ) \r\n" +
	        "	{ \r\n" +
	        "     	 sh = ( sh + texture2D( shadowMap, shadowCoord1.pq ).r \r\n" +
	        "               + texture2D( shadowMap, shadowCoord2.st ).r \r\n" +
	        "               + texture2D( shadowMap, shadowCoord2.pq ).r \r\n" +
	        "               + texture2D( shadowMap, shadowCoord3.st ).r \r\n" +
	        "               + texture2D( shadowMap, shadowCoord3.pq ).r )*multiplier*shadowFadingAlpha; \r\n" +
	        "    }  \r\n" +
	        "	gl_FragColor = vec4(0.0,0.0,0.0,sh); \r\n" +
	        "#else \r\n" +
	        "	if ( texture2D(shadowMap, shadowCoord0.st).r==0.0 ) \r\n" +
	        "	    gl_FragColor = vec4(1.0,1.0,0.0,1.0); \r\n" +
	        "	else \r\n" +
	        "	    gl_FragColor = vec4(0.5,0.5,0.5,1.0); \r\n" +
	        "#endif \r\n" +
	        "} \r\n");       
        
        // Draws points 10 pixels wide; w is forced to 1, so any w stored in the position attribute
        // is ignored.
        shaderText.put("FeatureVertex.glsl", 
			"precision mediump float; \n" + 
			"attribute vec4 position;\r\n" +
			"uniform mat4 modelViewProjectionMatrix;\r\n" +
	        "void main()\r\n" +
	        "{\r\n" +
	        "     gl_Position = modelViewProjectionMatrix * vec4(position.xyz,1.0);\r\n" +
	        "    gl_PointSize = 10.0;\r\n" +
	        "}\r\n");

		// Paints every point with the single color uniform.
		shaderText.put("FeatureFragment.glsl", 
			"precision mediump float; \n" + 
			"uniform vec4 color;\r\n" +
			"void main()\r\n" +
			"{\r\n" +
			"     gl_FragColor = color; // Chartreuse color\r\n" +
			"}\r\n");

		// uvTransform works on uv as a homogeneous vec4, so one matrix can scale, flip and offset
		// the background image.
		shaderText.put("ImageBGVertex.glsl", 
			"precision mediump float; \n" + 
			"attribute vec4 position; \n" + 
			"attribute vec2 uv; \n" + 
			"uniform mat4 modelViewProjectionMatrix; \n" + 
			" uniform mat4 uvTransform; \n" + 
			" varying vec2 texCoord; \n" + 
			"void main() \n" + 
			"{ \n" + 
			"gl_Position =  modelViewProjectionMatrix*position; \n" + 
			"texCoord = (uvTransform * vec4(uv.s, uv.t, 0.0, 1.0)).st; \n" + 
			"} \n");
		
		// Crossfades two textures by alpha: 0 shows only primaryTex, 1 only secondaryTex, and 0.25
		// gives 75 percent primary.
		shaderText.put("ImageBGFragment.glsl", 
			"precision mediump float; \n" + 
			"varying vec2 texCoord; \n" + 
			"uniform sampler2D primaryTex; \n" + 
			"uniform sampler2D secondaryTex; \n" + 
			"uniform float alpha; \n" + 
			"void main() \n" + 
			"{ \n" + 
			"vec4 primary = texture2D(primaryTex, texCoord); \n" + 
			"vec4 secondary = texture2D(secondaryTex, texCoord); \n" + 
			"gl_FragColor = mix(primary, secondary, alpha); \n" + 
			"} \n");

		// Stores one of two point-light source pairs under the same two keys, so loadPrograms
		// needs no branch of its own.
		if ( FAST_POINT_LIGHTS )
		{
			// Per-vertex variant: direction and clamped distance to pointLight entries 0 to 5 are
			// computed per vertex and interpolated. Distance is length divided by distScale,
			// clamped to 1..100.
			shaderText.put("PointLightVertex.glsl", 
			"precision highp float; \n" + 
			"attribute vec4 position; \n" + 
			"attribute vec2 uv; \n" + 
			"attribute vec3 norm; \n" + 
			"uniform mat4 modelViewMatrix; \n" + 
			"uniform mat4 modelViewProjectionMatrix; \n" + 
			"uniform mat4 normalMatrix; \n" + 
			"varying vec2 texCoord; \n" + 
			"varying vec3 normal; \n" +             
			"uniform vec3 pointLight[7]; \n" + 
			"uniform float distScale; \n" +
			"varying vec3 dir0; \n" + 
			"varying float dist0; \n" + 
			"varying vec3 dir1; \n" + 
			"varying float dist1; \n" + 
			"varying vec3 dir2; \n" + 
			"varying float dist2; \n" + 
			"varying vec3 dir3; \n" + 
			"varying float dist3; \n" + 
			"varying vec3 dir4; \n" + 
			"varying float dist4; \n" + 
			"varying vec3 dir5; \n" + 
			"varying float dist5; \n" + 
			"void main() \n" + 
			"{ \n" + 
			"	gl_Position = modelViewProjectionMatrix * position; \n" + 
			"	normal = (normalMatrix*vec4(norm.x,norm.y,norm.z,0.0)).xyz; \n" + 
			"	texCoord = uv; \n" + 
			"	vec4 fragPosition = modelViewMatrix * position; \n" + 
			"	dir0 = pointLight[0]-fragPosition.xyz; \n" +
			"	dist0 = clamp(length(dir0)/distScale,1.0,100.0); \n" +
			"	dir1 = pointLight[1]-fragPosition.xyz; \n" +
			"	dist1 = clamp(length(dir1)/distScale,1.0,100.0); \n" +
			"	dir2 = pointLight[2]-fragPosition.xyz; \n" +
			"	dist2 = clamp(length(dir2)/distScale,1.0,100.0); \n" +
			"	dir3 = pointLight[3]-fragPosition.xyz; \n" +
			"	dist3 = clamp(length(dir3)/distScale,1.0,100.0); \n" +
			"	dir4 = pointLight[4]-fragPosition.xyz; \n" +
			"	dist4 = clamp(length(dir4)/distScale,1.0,100.0); \n" +
			"	dir5 = pointLight[5]-fragPosition.xyz; \n" +
			"	dist5 = clamp(length(dir5)/distScale,1.0,100.0); \n" +
			"} \n");

			// Adds, for each of the six lights, n·dir over its distance clamped to 0..1, then
			// scales rgb by ambientPointLight plus pointLightIntensity times the sum, clamped to
			// 0..1. Alpha is forced to 1, so results are opaque.
			shaderText.put("PointLightFragment.glsl", 
			"precision highp float; \n" + 
			"uniform vec4 color; // Material alpha is in color.a \n" + 
			"uniform float ambientPointLight; \n" + 
			"uniform float pointLightIntensity; \n" + 
			"uniform sampler2D tex; \n" + 
			"varying vec2 texCoord; \n" + 
			"varying vec3 normal; \n" +
			"uniform bool isTextured; \n" +
			"varying vec3 dir0; \n" + 
			"varying float dist0; \n" + 
			"varying vec3 dir1; \n" + 
			"varying float dist1; \n" + 
			"varying vec3 dir2; \n" + 
			"varying float dist2; \n" + 
			"varying vec3 dir3; \n" + 
			"varying float dist3; \n" + 
			"varying vec3 dir4; \n" + 
			"varying float dist4; \n" + 
			"varying vec3 dir5; \n" + 
			"varying float dist5; \n" + 
			"void main() \n" + 
			"{ \n" + 
			"	vec4 currColor; \n" + 
			"	if ( isTextured ) \n" + 
			"		currColor = texture2D(tex,texCoord)*color; \n" + 
			"	else \n" + 
			"		currColor = color;  \n" +            
			"	float sum = 0.0; \n" + 
			"	vec3 n; \n" + 
			"	vec3 dir; \n" + 
			"	n = normalize(normal); \n" +
			"		dir = normalize(dir0); \n" + 
			"		sum += clamp( dot(dir,n)/dist0, 0.0, 1.0); \n" +
			"		dir = normalize(dir1); \n" + 
			"		sum += clamp( dot(dir,n)/dist1, 0.0, 1.0); \n" +
			"		dir = normalize(dir2); \n" + 
			"		sum += clamp( dot(dir,n)/dist2, 0.0, 1.0); \n" +
			"		dir = normalize(dir3); \n" + 
			"		sum += clamp( dot(dir,n)/dist3, 0.0, 1.0); \n" +
			"		dir = normalize(dir4); \n" + 
			"		sum += clamp( dot(dir,n)/dist4, 0.0, 1.0); \n" +
			"		dir = normalize(dir5); \n" + 
			"		sum += clamp( dot(dir,n)/dist5, 0.0, 1.0); \n" +
			"	currColor.rgb *= clamp( (ambientPointLight+pointLightIntensity*sum), 0.0, 1.0 ); \n" +
			"	currColor.a = 1.0; \n" + 
			"	gl_FragColor = currColor; \n" + 
			"} \n");
		}
		else
		{
			// Per-fragment variant: the vertex stage only passes view-space position, the
			// transformed normal and uv.
			shaderText.put("PointLightVertex.glsl", 
			"precision highp float; \n" + 
			"attribute vec4 position; \n" + 
			"attribute vec2 uv; \n" + 
			"attribute vec3 norm; \n" + 
			"uniform mat4 modelViewMatrix; \n" + 
			"uniform mat4 modelViewProjectionMatrix; \n" + 
			"uniform mat4 normalMatrix; \n" + 
			"varying vec2 texCoord; \n" + 
			"varying vec3 normal; \n" +             
			"varying vec4 fragPosition; \n" + 
			"void main() \n" + 
			"{ \n" + 
			"	gl_Position = modelViewProjectionMatrix * position; \n" + 
			"	fragPosition = modelViewMatrix * position; \n" + 
			"	normal = (normalMatrix*vec4(norm.x,norm.y,norm.z,0.0)).xyz; \n" + 
			"	texCoord = uv; \n" + 
			"} \n");

			// Sums light from pointLight[0] to pointLight[3]; each term is max(n·dir, 0) divided
			// by length times distScale clamped to 1..100, so a light straight along the normal at
			// length 5 with distScale 0.4 contributes 1/2 = 0.5. Alpha is forced to 1.
			shaderText.put("PointLightFragment.glsl", 
			"precision highp float; \n" + 
			"uniform vec4 color; // Material alpha is in color.a \n" + 
			"uniform float ambientPointLight; \n" + 
			"uniform float pointLightIntensity; \n" + 
			"uniform float distScale; \n" +
			"uniform sampler2D tex; \n" + 
			"varying vec2 texCoord; \n" + 
			"varying vec3 normal; \n" +
			"varying vec4 fragPosition; \n" + 
			"uniform vec3 pointLight[10]; \n" + 
			"uniform bool isTextured; \n" +
			"void main() \n" + 
			"{ \n" + 
			"	vec4 currColor; \n" + 
			"	if ( isTextured ) \n" + 
			"		currColor = texture2D(tex,texCoord)*color; \n" + 
			"	else \n" + 
			"		currColor = color;  \n" +            
			"	float sum = 0.0; \n" + 
			"	vec3 n; \n" + 
			"	vec3 dir; \n" + 
			"	vec3 pos; \n" + 
			"	n = normalize(normal); \n" +
			"		pos = fragPosition.xyz; \n" + 
			"		dir = pointLight[0]-pos; \n" +
			"		sum += max(dot(normalize(dir),n),0.0)/clamp(length(dir)*distScale,1.0,100.0); \n" +
			"		dir = pointLight[1]-pos; \n" +
			"		sum += max(dot(normalize(dir),n),0.0)/clamp(length(dir)*distScale,1.0,100.0); \n" +
			"		dir = pointLight[2]-pos; \n" +
			"		sum += max(dot(normalize(dir),n),0.0)/clamp(length(dir)*distScale,1.0,100.0); \n" +
			"		dir = pointLight[3]-pos; \n" +
			"		sum += max(dot(normalize(dir),n),0.0)/clamp(length(dir)*distScale,1.0,100.0); \n" +
			"	currColor.rgb *= clamp( (ambientPointLight+pointLightIntensity*sum), 0.0, 1.0 ); \n" +
			"	currColor.a = 1.0; \n" + 
			"	gl_FragColor = currColor; \n" + 
			"} \n");
		}
			
			// normalTransform is a mat3 applied directly to norm, so normals get no translation.
			shaderText.put("ControllerVertex.glsl", 
				"precision highp float; \n" + 
				"attribute vec4 position; \n" + 
				"attribute vec2 uv; \n" + 
				"attribute vec3 norm;\r\n" +
				"uniform mat4 modelViewProjectionMatrix; \n" + 
				" uniform mat3 normalTransform; \n" + 
				" varying vec2 texCoord; \n" + 
				"varying vec3 normal; \n" +
				"void main() \n" + 
				"{ \n" + 
				"	gl_Position =  modelViewProjectionMatrix*position; \n" + 
				"	texCoord = uv; \n" + 
				"	normal = normalTransform*norm; \n" +
				"} \n");
			
			// Adds a fixed highlight to the texture: 0.3 times the square of how closely the
			// reflected view ray lines up with a constant light direction; no other lighting is
			// applied.
			shaderText.put("ControllerFragment.glsl", 
				"precision mediump float; \n" + 
				"varying vec2 texCoord; \n" + 
				"varying vec3 normal; \n" + 
				"uniform sampler2D primaryTex; \n" + 
				"const vec3 eye = vec3( 0.0, 0.0, -1.0 );\n" +
				"const vec3 light = vec3( -1.0, -2.0, -1.0 );\n" +
				"const float spec = 0.3;\n" +
				"void main() \n" + 
				"{ \n" + 
				"vec4 color = texture2D(primaryTex, texCoord); \n" + 
				"vec3 reflectDir = reflect( eye, normalize(normal) ); \n" + 
				"float d = max( dot( reflectDir, normalize(light) ), 0.0 ); \n" + 
				"color.rgb += spec*pow(d,2.0); \n" + 
				"gl_FragColor = color; \n" + 
				"} \n");
			
			// Scales each quad about its own center attribute by quadScale (1 keeps the size, 0.5
			// halves it around center), while fragPosition keeps the unscaled position, so the
			// fragment stage's distance fade does not change with quadScale.
			shaderText.put("LatticeVertex.glsl", 
				"precision highp float; \n" +
				" attribute vec4 position; \n" +
				" attribute vec2 uv; \n" +
				" attribute vec3 center; \n" +
				" uniform mat4 modelViewProjectionMatrix; \n" +
				" uniform float du, dv; \n" +
				" uniform float quadScale; \n" +
				" varying vec2 texCoord; \n" +
				" varying vec4 fragPosition; \n" +
				" \n" +
				" void main() \n" +
				" { \n" +
				" 	vec3 scaledPos = center + (position.xyz-center)*quadScale;\n" +
                " 	vec4 scaledVec4 = vec4( scaledPos.x, scaledPos.y, scaledPos.z, 1.0 );  \n" +
				" 	gl_Position = modelViewProjectionMatrix * scaledVec4; \n" +
				" 	fragPosition = position; \n" +
				" 	texCoord = uv + vec2(du,dv); \n" +
				" } \n");		

			// With a >= 0 the alpha depends on distance from centerPosition: alpha1 inside rad0,
			// alpha0 beyond rad1, linear between; rad0 1, rad1 3 and dist 2 give b 0.5 and the
			// average of both. If color.a > 0 that factor instead mixes toward color.rgb and
			// leaves alpha whole. Negative a skips the fade and tints by color. Output is
			// premultiplied and scaled by quadAlpha.
			shaderText.put("LatticeFragment.glsl",
				"precision highp float; \n" +
				" varying vec2 texCoord; \n" +
				" varying vec4 fragPosition; \n" +
				" uniform sampler2D latticeTex; \n" +
				" uniform vec4 color; \n" +
				" uniform float alpha0; \n" +
				" uniform float alpha1; \n" +
				" uniform float rad0; \n" +
				" uniform float rad1; \n" +
				" uniform float a; \n" +
				" uniform float quadAlpha; \n" +
				" uniform vec4 centerPosition; \n" +
				" void main() \n" +
				" { \n" +
				" 	vec4 currColor = texture2D(latticeTex,texCoord); \n" +
				" 	float cascadeAlpha = 1.0; \n" +
				" 	if ( a>=0.0 ) \n" +
				" 	{ \n" +
				" 		float dist = length(fragPosition-centerPosition); \n" +
				" 		if ( dist<=rad0 ) \n" +
				" 			cascadeAlpha = alpha1; \n" +
				" 		else \n" +
				" 		if ( dist>=rad1 ) \n" +
				" 			cascadeAlpha = alpha0; \n" +
				" 		else \n" +
				" 		{ \n" +
				" 			float b = (dist-rad0)/(rad1-rad0); \n" +
				" 			cascadeAlpha = alpha1*(1.0-b)+alpha0*b; \n" +
				" 		} \n" +
				" 		if ( color.a>0.0 ) \n" +
				" 		{ \n" +
				" 			currColor.rgb = mix( currColor.rgb, color.rgb, cascadeAlpha ); \n" +
				" 			cascadeAlpha = 1.0; \n" +
				" 		} \n" +
				" 		currColor.a *= cascadeAlpha; \n" +
				" 		currColor.rgb *= currColor.a; \n" +
				" 	} \n" +
				" 	else \n" +
				" 	{ \n" +
				" 		currColor.rgb *= currColor.a; \n" +
				" 		currColor *= color;  \n" +
				" 	} \n" +
				" 	gl_FragColor = currColor*quadAlpha; \n" +
				" } \n");		

			// The texture offset is scaled per vertex by kUV, so du,dv can scroll some vertices
			// and leave others fixed; alphaSpline carries a per-vertex opacity to the fragment
			// stage.
			shaderText.put("SplineVertex.glsl", 
				"//  Vertex shader for spline rendering \n" +
				"precision highp float; \n" +
				" attribute vec4 position; \n" +
				" attribute vec2 uv; \n" +
				" attribute vec2 kUV; \n" +
				" attribute float alphaSpline; \n" +
				" uniform mat4 modelViewProjectionMatrix; \n" +
				" uniform float du, dv; \n" +
				" varying vec2 texCoord; \n" +
				" varying float alpha; \n" +
				" void main() \n" +
				" { \n" +
				" 	gl_Position = modelViewProjectionMatrix * position; \n" +
				" 	texCoord = uv + vec2(du*kUV.x,dv*kUV.y); \n" +
				" 	alpha = alphaSpline; \n" +
				" } \n" );		

			// Multiplies the sample by color and by the interpolated alpha, then premultiplies rgb
			// by the result.
			shaderText.put("SplineFragment.glsl", 
				"precision highp float; \n" +
				" uniform sampler2D tex; \n" +
				" uniform vec4 color; \n" +
				" varying vec2 texCoord; \n" +
				" varying float alpha; \n" +
				" void main() \n" +
				" { \n" +
				" 	vec4 currColor = texture2D(tex,texCoord)*color; \n" +
				" 	currColor.a *= alpha; \n" +
				" 	currColor.rgb *= currColor.a; \n" +
				" 	gl_FragColor = currColor; \n" +
				" } \n" );

			// Vertex stage of GREENSCREEN_SHADER; it passes uv through unchanged.
			shaderText.put("VertexShaderGreenscreen2.0.glsl", 
				"precision mediump float; \n" +
				" attribute vec4 position; \n" +
				" attribute vec2 uv; \n" +
				" attribute vec3 norm; \n" +
				" uniform mat4 modelViewProjectionMatrix; \n" +
				" varying  vec2 texCoord; \n" +
				" void main() \n" +
				" { \n" +
				" 	gl_Position = modelViewProjectionMatrix * position; \n" +
				" 	texCoord = uv; \n" +
				" } \n" );		

			// Keys out pixels near chromaKey in chroma space: RGBtoUV gives two chroma values
			// offset by 0.5, and only chromaKey.rg is compared. The mask clamp((distance -
			// similarity)/smoothness, 0, 1)^1.5 becomes alpha; distance 0.3, similarity 0.2 and
			// smoothness 0.2 give 0.5^1.5, about 0.35. Below 0.9 the color is pulled toward its
			// luma by the spill mask. As in the main video path, t is flipped before STMatrixGS.
			shaderText.put("GreenscreenShader2.0.glsl", 
				"#extension GL_OES_EGL_image_external : require\r\n" +
				"precision mediump float; \n" +
				" varying vec2 texCoord; \n" +
				"//out vec4 fragColor; \n" +
				" uniform samplerExternalOES videoTexGS;\r\n" +
				"uniform vec3 chromaKey; \n" +
				" uniform float similarity; \n" +
				" uniform float smoothness; \n" +
				" uniform float spill; \n" +
				" uniform mat4 STMatrixGS;\r\n" +
				"// From https://github.com/libretro/glsl-shaders/blob/master/nnedi3/shaders/rgb-to-yuv.glsl \n" +
				" vec2 RGBtoUV(vec3 rgb) \n" +
				" {  \n" +
				" 	return vec2(  \n" +
				" 		 rgb.r*-0.169 + rgb.g*-0.331 + rgb.b*0.5 + 0.5,  \n" +
				" rgb.r*0.5 + rgb.g*-0.419 + rgb.b*-0.081 + 0.5  \n" +
				" 	);  \n" +
				" }  \n" +
				" vec4 ProcessChromaKey(vec4 rgba) \n" +
				"{  \n" +
				" 	float chromaDist = distance(RGBtoUV(rgba.rgb), chromaKey.rg );  \n" +
				" 	float baseMask = chromaDist - similarity; \n" +
				" 	float fullMask = pow(clamp(baseMask / smoothness, 0.0, 1.0), 1.5); \n" +
				" 	rgba.a = fullMask; \n" +
				" 	if ( fullMask<0.9 ) \n" +
				" 	{ \n" +
				" 		float spillVal = pow(clamp(baseMask / spill, 0.0, 1.0), 1.5); \n" +
				" 		float desat = clamp(rgba.r*0.2126 + rgba.g*0.7152 + rgba.b*0.0722, 0.0, 1.0 ); \n" +
				" 		rgba.rgb = mix(vec3(desat, desat, desat), rgba.rgb, spillVal); \n" +
				" 	} \n" +
				" 	return rgba; \n" +
				" } \n" +
				" void main() \n" +
				"{ \n" +
				"\tvec2 t = (STMatrixGS*vec4(clamp(texCoord.s,0.0,1.0), 1.0-clamp(texCoord.t,0.0,1.0), 0.0, 1.0)).st;\r\n" +
				"	vec4 currColor = texture2D(videoTexGS,t); \n" +
				" 	gl_FragColor = ProcessChromaKey(currColor); \n" +
				"} \n" );		
	}

	/**
	 * Stores the value as decimal text for the next header build; programs already linked keep
	 * their old defines until loadPrograms or reloadMain recompiles them. Setting an existing name
	 * replaces its value.
	 */
	public static void setPreprocessorVariable( String variable, int value )
	{
		preproc.put( variable, value+"" );
	}

	/**
	 * The name must have been set first: a missing entry yields null, and Integer.parseInt(null)
	 * throws NumberFormatException.
	 */
	public static int getPreprocessorVariable( String variable )
	{
		String v = preproc.get( variable );
		return Integer.parseInt(v);
	}

	/**
	 * Every program switch goes through here. Because of the early return on a matching index,
	 * code that replaces handles must reset activeProgramIndex to -1 first, as resetProgram,
	 * reloadMain and loadPrograms do.
	 */
	public static void useProgram( int prIndex )
	{
		if ( prIndex == activeProgramIndex )
			return;

		// prIndex must lie in 0..NUM_SHADERS-1, since it indexes both program[] and
		// Uniforms.uniform[].
		activeProgramIndex = prIndex;
        GLES20.glUseProgram( program[activeProgramIndex] );

		// Hands the current handle and index to this program's Uniforms entry on every real
		// switch, so that entry always sees the handle from the latest link.
		Uniforms.uniform[activeProgramIndex].getUniformLocations( program[activeProgramIndex], activeProgramIndex );

		// Only four programs get setup here. The first argument is an index into Uniforms' table;
		// for the 1i calls the second is the texture unit the sampler reads. Setup repeats on each
		// activation because uniform values belong to a program and a newly linked program starts
		// with all uniforms at 0.
		if ( prIndex==Shaders.MAIN_SHADER )
		{
			// Bind samplers to their texture units
			Uniforms.setUniform1i( 6, 0 );
			Uniforms.setUniform1i( 11, 1 );
			Uniforms.setUniform1i( 7, 2 );
			Uniforms.setUniform1i( 16, 7 );
			Uniforms.setUniform1i( 18, 5 );
			Uniforms.setUniform1i( 25, 6 );

			// Four float uniforms are reset to these values on each activation of the main
			// program.
			Uniforms.setUniform1f( 12, 0.0f );
			Uniforms.setUniform1f( 13, 0.0f );
			Uniforms.setUniform1f( 29, 1.0f );
			Uniforms.setUniform1f( 30, 1.0f );
            
			// Post-process uniforms are gathered only for the main program, and only when the
			// feature is on and post shaders exist.
			if ( Lepton.POST_PROC_SHADERS && ShaderPostProc.postShaders!=null )
				ShaderPostProc.getUniforms();
		} 
		else if ( prIndex==Shaders.REFLECTION_SHADER )
		{
			// Uses the same index-to-unit pairs, 6 to unit 0 and 7 to unit 2, as the main program.
			Uniforms.setUniform1i( 6, 0 );
			Uniforms.setUniform1i( 7, 2 );
		} 
		else if ( prIndex==Shaders.POINT_LIGHT_SHADER )
			Uniforms.setUniform1i( 4, 0 );
		else if ( prIndex==Shaders.VIDEO_SHADER )
			Uniforms.setUniform1i( 18, 5 );
	}

	/**
	 * Forces a rebind of whichever program was active. If none was, p is -1, useProgram(-1) meets
	 * the early return, and nothing is bound.
	 */
	public static void resetProgram()
	{
		int p;
		p = activeProgramIndex;
		activeProgramIndex = -1;
		// Uniforms.activePrIndex is cleared too, matching loadPrograms, so both records restart
		// together.
		Uniforms.activePrIndex = -1;
		useProgram( p );
	}

	/**
	 * Rebuilds programs only when the compiled defines no longer match the scene or a reload is
	 * forced. All five names must already be in preproc, or getPreprocessorVariable throws before
	 * any check.
	 */
	public static void loadProperProgram()
	{
		int filters = getPreprocessorVariable( "FILTERS" );
		int dudv = getPreprocessorVariable( "DUDV" );
		int gradient = getPreprocessorVariable( "GRADIENT" );
		int fog = getPreprocessorVariable( "FOG" );
		int isLit = getPreprocessorVariable( "ISLIT" );
		
		Log.w(TAG, "***** loadProperProgram() preproc fog="+fog+" (Fog.FOG_ENABLED?1:0)="+(Fog.FOG_ENABLED?1:0));
		
		// Nothing to do if the compiled programs already match the current scene settings
		if ( !VR.RELOAD_SHADERS && filters==Lepton.MODEL.hasFilterMaterials && (gradient==(Gradient.IS_SET?1:0)) && dudv==Lepton.MODEL.hasDUDV && fog==(Fog.FOG_ENABLED?1:0) && isLit==((LeptonMaterial.SCENE_UNLIT)?0:1) )
			return;

		// Copies scene state into preproc: ISLIT is the inverse of SCENE_UNLIT, and GRADIENT and
		// FOG are booleans turned into 1 or 0. For example, turning fog on after a load with FOG 0
		// makes the check above compare 0 with 1 and reach this point.
		setPreprocessorVariable( "FILTERS", Lepton.MODEL.hasFilterMaterials );
		setPreprocessorVariable( "DUDV", Lepton.MODEL.hasDUDV );
		setPreprocessorVariable( "GRADIENT", Gradient.IS_SET?1:0 );
		setPreprocessorVariable( "FOG", Fog.FOG_ENABLED?1:0 );
		setPreprocessorVariable( "ISLIT", ((LeptonMaterial.SCENE_UNLIT)?0:1) );

		Log.w(TAG, "***** Load shaders");
		Log.w("Shaders", "***** Load shaders");
		// Recompiles every program with the new header; loadPrograms also clears both active-index
		// records.
		loadPrograms( );

		// Runs after the new handles exist and before useProgram, which calls into
		// Uniforms.uniform[...].
		Uniforms.init();

		if ( VR.RELOAD_SHADERS )
		{
			Uniforms.activePrIndex = -1;
			activeProgramIndex = -1;
		}
		// Leaves the main program active; since loadPrograms cleared activeProgramIndex, this call
		// is not skipped.
		Shaders.useProgram( Shaders.MAIN_SHADER );

		// The flag is cleared only after a full rebuild, so a forced reload happens once and later
		// calls return early while the scene is unchanged.
		VR.RELOAD_SHADERS = false;
	}

	/*
	 * This method must be called on OpenGL thread!
	 */
	public static void reloadMain()
	{
		// Only the main handle is replaced; other programs keep their old defines, so this applies
		// preproc changes to MAIN_SHADER alone.
		if( GLES20.glIsProgram(program[MAIN_SHADER]) )
			GLES20.glDeleteProgram( program[MAIN_SHADER] );
		program[MAIN_SHADER] = loadShaders( MAIN_SHADER, "VertexShader.glsl", "LeptonShader.glsl");
		Log.e(TAG, "Reloaded program[MAIN_SHADER]="+program[MAIN_SHADER]);

		Uniforms.init();
		// The handle changed, so the cached index is dropped to keep useProgram from returning
		// early.
		activeProgramIndex = -1;
		Shaders.useProgram( Shaders.MAIN_SHADER );
	}

	/*
	 * This method must be called on OpenGL thread!
	 */
	public static void loadPrograms()
	{
		// Each block repeats one pattern: delete the old handle if it is a live program, then
		// compile and link a new one from the current preproc header.
		if ( GLES20.glIsProgram(program[MAIN_SHADER]) )
			GLES20.glDeleteProgram( program[MAIN_SHADER] );
		program[MAIN_SHADER] = loadShaders( MAIN_SHADER, "VertexShader.glsl", "LeptonShader.glsl");
		if (LOG)
		Log.w(TAG, "program[MAIN_SHADER]="+program[MAIN_SHADER]);

		if( GLES20.glIsProgram(program[REFLECTION_SHADER]) )
			GLES20.glDeleteProgram( program[REFLECTION_SHADER] );
		program[REFLECTION_SHADER] = loadShaders( REFLECTION_SHADER, "ReflectionVertex.glsl", "ReflectionFragment.glsl");
		if (LOG)
		Log.w(TAG, "program[REFLECTION_SHADER]="+program[REFLECTION_SHADER]);
        
		if( GLES20.glIsProgram(program[TEXTURE_SHADER]) )
			GLES20.glDeleteProgram( program[TEXTURE_SHADER] );
		program[TEXTURE_SHADER] = loadShaders( TEXTURE_SHADER, "TextureVertex.glsl", "TextureFragment.glsl");
		if (LOG)
		Log.w(TAG, "program[TEXTURE_SHADER]="+program[TEXTURE_SHADER]);

		if( GLES20.glIsProgram(program[TANGO_SHADER]) )
			GLES20.glDeleteProgram( program[TANGO_SHADER] );
		program[TANGO_SHADER] = loadShaders( TANGO_SHADER, "TangoVertex.glsl", "TangoFragment.glsl");
		if (LOG)
		Log.w(TAG, "program[TANGO_SHADER]="+program[TANGO_SHADER]);

		// The depth-visualizing program is built only when Lepton.REAL_OCCLUSION is set; otherwise
		// its slot keeps its current value.
		if ( Lepton.REAL_OCCLUSION )
		{
			if( GLES20.glIsProgram(program[TANGO_DEPTH_SHADER]) )
				GLES20.glDeleteProgram( program[TANGO_DEPTH_SHADER] );
			program[TANGO_DEPTH_SHADER] = loadShaders( TANGO_DEPTH_SHADER, "TangoDepthVertex.glsl", "TangoDepthFragment.glsl");
			if (LOG)
			Log.w(TAG, "program[TANGO_DEPTH_SHADER]="+program[TANGO_DEPTH_SHADER]);
		}
		
		if( GLES20.glIsProgram(program[DEPTH_SHADER]) )
			GLES20.glDeleteProgram( program[DEPTH_SHADER] );
		program[DEPTH_SHADER] = loadShaders( DEPTH_SHADER, "DepthVertex.glsl", "DepthFragment.glsl");
		if (LOG)
		Log.w(TAG, "program[DEPTH_SHADER]="+program[DEPTH_SHADER]);
        
		if( GLES20.glIsProgram(program[VIDEO_SHADER]) )
			GLES20.glDeleteProgram( program[VIDEO_SHADER] );
		// Reuses the main vertex source; loadShaders binds position to 0 for this index and leaves
		// uv and norm to the linker.
		program[VIDEO_SHADER] = loadShaders( VIDEO_SHADER, "VertexShader.glsl", "VideoFragment.glsl");
		if (LOG)
		Log.w(TAG, "program[VIDEO_SHADER]="+program[VIDEO_SHADER]);
        
        
		if( GLES20.glIsProgram(program[SHADOW_SHADER]) )
			GLES20.glDeleteProgram( program[SHADOW_SHADER] );
		program[SHADOW_SHADER] = loadShaders( SHADOW_SHADER, "ShadowVertex.glsl", "ShadowFragment.glsl");
		if (LOG)
		Log.w(TAG, "program[SHADOW_SHADER]="+program[SHADOW_SHADER]);
        
        
		if( GLES20.glIsProgram(program[FLOOR_SHADER]) )
			GLES20.glDeleteProgram( program[FLOOR_SHADER] );
		program[FLOOR_SHADER] = loadShaders( FLOOR_SHADER, "FloorVertex.glsl", "FloorFragment.glsl");
		if (LOG)
		Log.w(TAG, "program[FLOOR_SHADER]="+program[FLOOR_SHADER]);
        
        
        if( GLES20.glIsProgram(program[ARCORE_FEATURE_SHADER]) )
            GLES20.glDeleteProgram( program[ARCORE_FEATURE_SHADER] );
        program[ARCORE_FEATURE_SHADER] = loadShaders( ARCORE_FEATURE_SHADER, "FeatureVertex.glsl", "FeatureFragment.glsl");
        if (LOG)
        Log.w(TAG, "program[ARCORE_FEATURE_SHADER]="+program[ARCORE_FEATURE_SHADER]);
        
        
		if( GLES20.glIsProgram(program[POINT_LIGHT_SHADER]) )
			GLES20.glDeleteProgram( program[POINT_LIGHT_SHADER] );
		program[POINT_LIGHT_SHADER] = loadShaders( POINT_LIGHT_SHADER, "PointLightVertex.glsl", "PointLightFragment.glsl");
		if (LOG)
		Log.w(TAG, "program[POINT_LIGHT_SHADER]="+program[POINT_LIGHT_SHADER]);

        
		if( GLES20.glIsProgram(program[IMAGEBG_SHADER]) )
			GLES20.glDeleteProgram( program[IMAGEBG_SHADER] );
		program[IMAGEBG_SHADER] = loadShaders( IMAGEBG_SHADER, "ImageBGVertex.glsl", "ImageBGFragment.glsl");
		if (LOG)
		Log.w(TAG, "program[IMAGEBG_SHADER]="+program[IMAGEBG_SHADER]);

        
		if( GLES20.glIsProgram(program[CONTROLLER_SHADER]) )
			GLES20.glDeleteProgram( program[CONTROLLER_SHADER] );
		program[CONTROLLER_SHADER] = loadShaders( CONTROLLER_SHADER, "ControllerVertex.glsl", "ControllerFragment.glsl");
		if (LOG)
		Log.w(TAG, "program[CONTROLLER_SHADER]="+program[CONTROLLER_SHADER]);

		if( GLES20.glIsProgram(program[LATTICE_SHADER]) )
			GLES20.glDeleteProgram( program[LATTICE_SHADER] );
		program[LATTICE_SHADER] = loadShaders( LATTICE_SHADER, "LatticeVertex.glsl", "LatticeFragment.glsl");
		if (LOG)
		Log.w(TAG, "program[LATTICE_SHADER]="+program[LATTICE_SHADER]);

		if( GLES20.glIsProgram(program[SPLINE_SHADER]) )
			GLES20.glDeleteProgram( program[SPLINE_SHADER] );
		program[SPLINE_SHADER] = loadShaders( SPLINE_SHADER, "SplineVertex.glsl", "SplineFragment.glsl");

		if( GLES20.glIsProgram(program[GREENSCREEN_SHADER]) )
			GLES20.glDeleteProgram( program[GREENSCREEN_SHADER] );
		program[GREENSCREEN_SHADER] = loadShaders( GREENSCREEN_SHADER, "VertexShaderGreenscreen2.0.glsl", "GreenscreenShader2.0.glsl");

		if (LOG)
		Log.w(TAG, "program[SPLINE_SHADER]="+program[SPLINE_SHADER]);

		// Every handle may have changed, so both records are cleared and the next useProgram call
		// binds for real.
		Uniforms.activePrIndex = -1;
		activeProgramIndex = -1;
	}

	/**
	 * Builds the final source text, then optionally passes it through ShaderPostProc; for preproc
	 * {FOG=1} the result starts with "#version 100", then "#define FOG 1", then the stored text.
	 */
	private static String getShaderText( String filename )
	{
		try 
		{		
			String text = shaderText.get(filename);
			// The #version directive must be the first line of GLSL ES source, so the defines are
			// placed after it.
			String header = "#version 100\n";

			// Hashtable enumeration order is unspecified, so define order can vary between runs;
			// each define stands alone, so order does not change the result.
			for ( Enumeration<String> e = preproc.keys(); e.hasMoreElements(); )
			{
				String s = e.nextElement();
				header += "#define "+s+" "+preproc.get( s )  + "\n";
			}

			text = header + text;

			// Post-processing sees the full text including the header, so the same define values
			// apply to any code it adds.
			if ( Lepton.POST_PROC_SHADERS )
			{
				text = ShaderPostProc.addPostShaders( text );
			}

			return text;

		}
		catch (Exception e) 
		{
			// Any exception during assembly is logged with the name and yields an empty source,
			// leaving compileShader and the link step to report the failure.
			Log.e(TAG, "Exception on reading shader " + filename);
			return "";
		}
	}

	/**
	 * Compiles one stage and returns the handle even if compilation failed. A non-empty info log,
	 * warnings or errors, is printed with the whole source so the generated header can be checked;
	 * the real pass/fail check is the link status in loadShaders.
	 */
	private static int compileShader( String text, int type )
	{
		int shader = GLES20.glCreateShader(type);

		// Add the source code to the shader and compile it
		GLES20.glShaderSource(shader, text);
		GLES20.glCompileShader(shader);
		final String log = GLES20.glGetShaderInfoLog(shader);
		if ( !log.equals("") ) 
		{
			Log.e(TAG, "Shader Compilation Log:\n" + log);
			Log.e(TAG, "Source Code:");
			Log.e(TAG, text);
		}

		return shader;
	}

	/**
	 * shader is one of the index constants and is used only to choose attribute bindings; the
	 * program handle is returned whether or not linking succeeded.
	 */
	public static int loadShaders( int shader, String vertexShaderName, String fragmentShaderName) 
	{
		Log.w(TAG, "Load shaders "+vertexShaderName+" "+fragmentShaderName);

		int program = GLES20.glCreateProgram();             // create empty OpenGL ES Program

		// Both stages are assembled from the same preproc state, since nothing changes preproc
		// between these two calls.
		String vertexText = getShaderText( vertexShaderName );
		String fragmentText = getShaderText( fragmentShaderName );

		int vertexShader, fragmentShader;

		vertexShader = compileShader( vertexText, GLES20.GL_VERTEX_SHADER );
		fragmentShader = compileShader( fragmentText, GLES20.GL_FRAGMENT_SHADER );

		GLES20.glAttachShader(program, vertexShader);   // add the vertex shader to program
		GLES20.glAttachShader(program, fragmentShader); // add the fragment shader to program
		// Bindings take effect only if made before glLinkProgram. position is fixed at 0 for every
		// program and uv at 1; location 2 holds norm, center or kUV depending on the index, and
		// these index sets do not overlap, so no program binds two names to 2.
		GLES20.glBindAttribLocation(program, 0, "position");
		if ( shader==Shaders.MAIN_SHADER || shader==Shaders.TEXTURE_SHADER || shader==Shaders.REFLECTION_SHADER || shader==Shaders.TANGO_SHADER 
				|| shader==Shaders.IMAGEBG_SHADER || shader==Shaders.POINT_LIGHT_SHADER || shader==Shaders.CONTROLLER_SHADER 
				|| shader==Shaders.LATTICE_SHADER  || shader==Shaders.GREENSCREEN_SHADER || shader==Shaders.SPLINE_SHADER )
			GLES20.glBindAttribLocation(program, 1, "uv");
		if ( shader==Shaders.MAIN_SHADER || shader==Shaders.REFLECTION_SHADER || shader==Shaders.POINT_LIGHT_SHADER  || shader==Shaders.CONTROLLER_SHADER) 
			GLES20.glBindAttribLocation(program, 2, "norm");
		if ( shader==Shaders.LATTICE_SHADER ) 
			GLES20.glBindAttribLocation(program, 2, "center");
		// The spline program needs a fourth location for its per-vertex alpha.
		if ( shader==Shaders.SPLINE_SHADER ) {
			GLES20.glBindAttribLocation(program, 2, "kUV");
			GLES20.glBindAttribLocation(program, 3, "alphaSpline");
		}

		
		GLES20.glLinkProgram(program);                  // create OpenGL program executables
        int[] linkStatus = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus,0);
        // Link status is logged on failure even when LOG is off.
        if ( LOG || linkStatus[0] != GLES20.GL_TRUE ) 
        {
        	Log.w(TAG, "Shader "+program+" Link Status = " + ( linkStatus[0]==GLES20.GL_TRUE ?  "OK" : "Error" ) );
        }

        // The program info log is printed after every link, success or not, and may be empty.
        String infoLog = GLES20.glGetProgramInfoLog(program);
		if ( infoLog!=null )
		{
			Log.w(TAG, infoLog);
		}
        
		return program;
	}

}
