/*
 * Builds a 32×32 RGBA cube-map light map on the CPU and uploads it to OpenGL ES once. The
 * five-argument constructor samples every texel of the six faces: each texel's cube position is
 * normalized into a direction and lit by the model's non-ambient lights. Diffuse, specular and
 * chrome intensities are packed into the red, green and blue bytes. The no-argument constructor
 * leaves a flat map instead. setLightMap needs a current GL context; its first call uploads the
 * faces, builds mipmaps and frees the byte arrays, and later calls only bind the texture.
 */
package com.brivorio.android.lepton;

import android.opengl.GLES20;

import java.nio.ByteBuffer;

public class LightMap 
{
    private static final String TAG = "Lepton";

	/**
	 * Edge length of each face; each face array holds 32*32 texels of 4 bytes, 4096 bytes in all.
	 */
	private final int LIGHTMAP_SIZE = 32;
	/**
	 * Subtracted from the specular base term to form the chrome term in light(); a texel facing a
	 * light head-on (base 1) gives (1 - 0.6)^2 = 0.16 times the light intensity before scaling.
	 */
	private final float CHROME_BETA = 0.6f;
	/**
	 * One-element array because glGenTextures writes into an array; -1 means no texture has been
	 * generated yet.
	 */
	private int[] texID = new int[1];
	/**
	 * Per-face RGBA pixel data with rows stored bottom-up; set to null once setLightMap has
	 * uploaded them.
	 */
	private byte[] posX, negX, posY, negY, posZ, negZ;	
	/**
	 * Scratch vectors reused by every light() call, so one instance must not compute texels from
	 * two threads at once; EYE is the fixed view direction for the reflected variant.
	 */
	private float[] NORM = new float[3], REFLECT = new float[3], EYE = new float[]{0.0f,0.0f,-1.0f}, DIR = new float[3];
	private float ambient;
	private float diffuse;

	/**
	 * Static, so it tracks the last light-map texture bound on unit 1 across all instances;
	 * bindTexture skips its GL calls when the id matches.
	 */
	public static int currentlyBoundLightMapTexID = -1;
	/**
	 * Guards the one-time upload, since the face arrays are gone afterwards.
	 */
	private boolean loaded;
	private boolean error = false;
	
	/**
	 * ambient and diffuse stay 0 with this constructor.
	 */
	public LightMap() {
		initialize();
	}
	
	public LightMap(float ambient, float diffuse, float gamma, float specular, float chromeGamma) {
		this.ambient = ambient;
		this.diffuse = diffuse;
		initialize(gamma, specular, chromeGamma);
	}
	
	/**
	 * Flat map: every byte is 0, except that the red byte of each texel becomes -1 (0xFF) when
	 * diffuse lighting is baked in.
	 */
	private void initialize() {
		posX = new byte[LIGHTMAP_SIZE*LIGHTMAP_SIZE*4];
		negX = new byte[LIGHTMAP_SIZE*LIGHTMAP_SIZE*4];
		posY = new byte[LIGHTMAP_SIZE*LIGHTMAP_SIZE*4];
		negY = new byte[LIGHTMAP_SIZE*LIGHTMAP_SIZE*4];
		posZ = new byte[LIGHTMAP_SIZE*LIGHTMAP_SIZE*4];
		negZ = new byte[LIGHTMAP_SIZE*LIGHTMAP_SIZE*4];
        if (Lepton.DIFFUSE_IN_LIGHTMAP) {
    		for (int i=0; i<LIGHTMAP_SIZE*LIGHTMAP_SIZE*4; i+=4) {
    			posX[i] = negX[i] = posY[i] = negY[i] = posZ[i] = negZ[i] = -1;
    		}
        }
		texID[0] = -1;
    	loaded = false;
	}
	
	/**
	 * Computes the specular and chrome scale factors once, then fills each face. One coordinate is
	 * fixed at +1 or -1 while the other two step by 2/32 = 0.0625 from one edge, so samples run
	 * from ±1 to ±0.9375 and never reach the far edge.
	 */
	private void initialize(float gamma, float specular, float chromeGamma) {
		Lepton.getTime();
		float splambda = Gamma(gamma, specular);
		float chlambda = chromeGamma(chromeGamma);
		posX = new byte[LIGHTMAP_SIZE*LIGHTMAP_SIZE*4];
		negX = new byte[LIGHTMAP_SIZE*LIGHTMAP_SIZE*4];
		posY = new byte[LIGHTMAP_SIZE*LIGHTMAP_SIZE*4];
		negY = new byte[LIGHTMAP_SIZE*LIGHTMAP_SIZE*4];
		posZ = new byte[LIGHTMAP_SIZE*LIGHTMAP_SIZE*4];
		negZ = new byte[LIGHTMAP_SIZE*LIGHTMAP_SIZE*4];
		texID[0] = -1;
    	loaded = false;

		float pos[] = new float[3];
		// posX is sampled on the plane x = -1, with z running from 1 downward across each row.
		pos[0] = -1;
		for (int j=0; j<LIGHTMAP_SIZE; j++) {
			for (int k=0; k<LIGHTMAP_SIZE; k++) {
				pos[2] = 1.0f - k*2/(float)LIGHTMAP_SIZE;
				pos[1] = -1.0f + j*2/(float)LIGHTMAP_SIZE;
				// Row LIGHTMAP_SIZE-j-1 puts j = 0 in the last row: j = 0, k = 5 gives texel
				// 31*32+5 = 997, bytes 3988 to 3991.
				light(posX, (LIGHTMAP_SIZE-j-1)*LIGHTMAP_SIZE+k, pos, gamma, splambda, chlambda);
			}
		}
		// negX is sampled on the plane x = +1, with z running from -1 upward.
		pos[0] = 1;
		for (int j=0; j<LIGHTMAP_SIZE; j++) {
			for (int k=0; k<LIGHTMAP_SIZE; k++) {
				pos[2] = -1 + k*2/(float)LIGHTMAP_SIZE;
				pos[1] = -1 + j*2/(float)LIGHTMAP_SIZE;
				light(negX, (LIGHTMAP_SIZE-j-1)*LIGHTMAP_SIZE+k, pos, gamma, splambda, chlambda);
			}
		}
		pos[1] = 1;
		for (int j=0; j<LIGHTMAP_SIZE; j++) {
			for (int k=0; k<LIGHTMAP_SIZE; k++) {
				pos[0] = 1.0f - k*2/(float)LIGHTMAP_SIZE;
				pos[2] = 1.0f - j*2/(float)LIGHTMAP_SIZE;
				light(posY, (LIGHTMAP_SIZE-j-1)*LIGHTMAP_SIZE+k, pos, gamma, splambda, chlambda);
			}
		}
		pos[1] = -1;
		for (int j=0; j<LIGHTMAP_SIZE; j++) {
			for (int k=0; k<LIGHTMAP_SIZE; k++) {
				pos[0] = 1.0f - k*2/(float)LIGHTMAP_SIZE;
				pos[2] = -1 + j*2/(float)LIGHTMAP_SIZE;
				light(negY, (LIGHTMAP_SIZE-j-1)*LIGHTMAP_SIZE+k, pos, gamma, splambda, chlambda);
			}
		}
		pos[2] = 1;
		for (int j=0; j<LIGHTMAP_SIZE; j++) {
			for (int k=0; k<LIGHTMAP_SIZE; k++) {
				pos[0] = 1.0f - k*2/(float)LIGHTMAP_SIZE;
				pos[1] = -1 + j*2/(float)LIGHTMAP_SIZE;			
				light(posZ, (LIGHTMAP_SIZE-j-1)*LIGHTMAP_SIZE+k, pos, gamma, splambda, chlambda);
			}
		}
		pos[2] = -1;
		for (int j=0; j<LIGHTMAP_SIZE; j++) {
			for (int k=0; k<LIGHTMAP_SIZE; k++) {
				pos[0] = -1 + k*2/(float)LIGHTMAP_SIZE;
				pos[1] = -1 + j*2/(float)LIGHTMAP_SIZE;			
				light(negZ, (LIGHTMAP_SIZE-j-1)*LIGHTMAP_SIZE+k, pos, gamma, splambda, chlambda);
			}
		}
	}
	
	/**
     *	Calculate a color for a light map point.
     */
	private void light(byte lightMap[], int offset, float pos[], float gamma, float splambda, float chlambda) {
		// Writes diffuse to byte 0, specular to byte 1, chrome to byte 2 and 0xFF to byte 3 at
		// offset*4. Only non-ambient lights whose direction lies in front of the normal add terms.
		float li = 0;
		float[] sp_li = new float[] {0, 0};		
		MatrUtil.vec3Normalize(NORM, pos);
		int lmc = Lepton.MODEL.lights.size();
		// The reflected eye ray depends only on the normal, so it is computed once per texel
		// before the light loop.
		if (Lepton.REFLECTED_LIGHTMAP == 1) reflect(REFLECT, EYE, NORM);
        if (Lepton.DIFFUSE_IN_LIGHTMAP) {
        	li = ambient * Lepton.ambientLightIntensity;
        }
		for (int l=0; l<lmc; l++) {
			LeptonModel.LeptonLight light = Lepton.MODEL.lights.elementAt(l); 
			if (!light.ambient) {
				// The light's position is negated and normalized to give the direction tested
				// against the normal.
				DIR[0] = -light.x;
				DIR[1] = -light.y;
				DIR[2] = -light.z;
				MatrUtil.vec3Normalize(DIR, DIR);
				float diff = MatrUtil.vec3DotProduct(NORM, DIR);
				if (diff > 0.0f) {
                    float t = diff * ((Lepton.DIFFUSE_IN_LIGHTMAP) ? diffuse * light.intensity : light.intensity);
                    // The diffuse sum is clamped at 1 after each light, so later lights cannot
                    // raise it further.
                    li = li + t > 1.0f ? 1.0f : li + t;
                    float spec;
                    // The fourth root widens the highlight: a cosine of 0.5 becomes about 0.84
                    // before gamma is subtracted.
                    if (Lepton.REFLECTED_LIGHTMAP == 1) spec = (float) Math.pow(MatrUtil.vec3DotProduct(REFLECT, DIR), 0.25f);
                    else spec = (float) Math.pow(MatrUtil.vec3DotProduct(NORM, DIR), 0.25f);
                    spec -= gamma;
                    // With base 1 and gamma 0.5, this adds 0.25 times the light intensity.
                    if (spec > 0.0f) sp_li[0] += spec*spec*light.intensity;
                    // Adds gamma back and subtracts CHROME_BETA, so chrome uses the same base with
                    // a fixed threshold.
                    spec += gamma - CHROME_BETA;
                    if (spec > 0.0f) sp_li[1] += spec*spec*light.intensity;
				}
			}
		}
        // Both sums are scaled, then clamped to at most 1; chrome is also clamped at 0.
        sp_li[0] *= splambda;
        sp_li[1] *= chlambda;
        sp_li[0] = sp_li[0] > 1.0f ? 1.0f : sp_li[0];
        sp_li[1] = sp_li[1] > 1.0f ? 1.0f : sp_li[1];
        sp_li[1] = sp_li[1] < 0.0f ? 0.0f : sp_li[1];
		// The floor of value*255 is cast to byte: 1.0 gives 255, stored as -1, which GL reads as
		// unsigned 0xFF.
		byte l = (byte) ((int)(Math.floor(li*255)));
		byte s = (byte) ((int)(Math.floor(sp_li[0]*255)));
		byte c = (byte) ((int)(Math.floor(sp_li[1]*255)));
		byte x = -1;	
		lightMap[offset*4] = l;
		lightMap[offset*4+1] = s;
		lightMap[offset*4+2] = c;
		lightMap[offset*4+3] = x;
	}

	
	private void reflect(float[] ref, float[] rdir, float[] norm) {
		// Sets ref to rdir minus 2(norm·rdir)·norm, mirroring rdir about the unit normal; EYE
		// (0,0,-1) with normal (0,0,1) gives (0,0,1).
		MatrUtil.vec3MultByScalar(ref, norm, MatrUtil.vec3DotProduct(norm, rdir) * 2.0f);
		MatrUtil.vec3Subtract(ref, rdir, ref);
	}
	
    public void bindTexture(int texID) {
    	// Unit 1 is activated and the uniform gets value 1 to match it; this is skipped when the
    	// id is already recorded as bound.
    	if (texID == currentlyBoundLightMapTexID) return;
		GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
	    GLES20.glBindTexture(GLES20.GL_TEXTURE_CUBE_MAP, texID);
		Uniforms.setUniform1i(11, 1);
    	currentlyBoundLightMapTexID = texID;
    }
    
    public void setLightMap() {
    	// The texture name is created lazily on the first call.
    	if (texID[0] == -1) GLES20.glGenTextures(1, texID, 0);
    	bindTexture(texID[0]);

	    if (!loaded) {
			GLES20.glTexImage2D(GLES20.GL_TEXTURE_CUBE_MAP_POSITIVE_X,	0, GLES20.GL_RGBA, LIGHTMAP_SIZE, LIGHTMAP_SIZE, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(posX));
			GLES20.glTexImage2D(GLES20.GL_TEXTURE_CUBE_MAP_NEGATIVE_X,	0, GLES20.GL_RGBA, LIGHTMAP_SIZE, LIGHTMAP_SIZE, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(negX));
			GLES20.glTexImage2D(GLES20.GL_TEXTURE_CUBE_MAP_POSITIVE_Y,	0, GLES20.GL_RGBA, LIGHTMAP_SIZE, LIGHTMAP_SIZE, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(posY));
			GLES20.glTexImage2D(GLES20.GL_TEXTURE_CUBE_MAP_NEGATIVE_Y,	0, GLES20.GL_RGBA, LIGHTMAP_SIZE, LIGHTMAP_SIZE, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(negY));
			GLES20.glTexImage2D(GLES20.GL_TEXTURE_CUBE_MAP_POSITIVE_Z,	0, GLES20.GL_RGBA, LIGHTMAP_SIZE, LIGHTMAP_SIZE, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(posZ));
			GLES20.glTexImage2D(GLES20.GL_TEXTURE_CUBE_MAP_NEGATIVE_Z,	0, GLES20.GL_RGBA, LIGHTMAP_SIZE, LIGHTMAP_SIZE, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(negZ));
			// Generate mipmap levels for the cube map.
			GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_CUBE_MAP);
			// loaded = true keeps later calls from wrapping these now-null arrays.
			negZ = posZ = negY = posY = negX = posX = null;
			loaded = true;
			// Trilinear minification uses the mipmaps generated above; clamping keeps filtering
			// from wrapping across face edges.
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_CUBE_MAP, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_LINEAR);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_CUBE_MAP, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_CUBE_MAP, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_CUBE_MAP, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);	    
		}
	}
	
	public void release() {
		// Deletes the GL texture only if one was generated.
		if (texID[0] != -1) GLES20.glDeleteTextures(1, texID, 0);
	}
		
	/**
	 * Specular scale factor: lambda / (1 - alpha)^2.
	 */
	private float Gamma(float alpha, float lambda) {
		// For alpha = 0.5 and lambda = 1 this gives 1/0.25 = 4; alpha of 1 divides by zero and
		// yields float infinity.
		float gamma = 1.0f / ((1.0f - alpha)*(1.0f - alpha));
		gamma *= lambda;
		return gamma;
	}
	
	private float chromeGamma(float lambda) {
		// With lambda = 1, the chrome sum in light() is multiplied by about 6.25.
		return lambda * 6.250001f;
	}

}
