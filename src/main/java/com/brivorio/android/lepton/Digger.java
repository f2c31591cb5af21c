/*
 * Keeps a static registry of diggers. Each digger renders one model object with an orthographic
 * projection onto a flat plane, drawing into the alpha texture of an image through a framebuffer.
 * createDigger registers a digger by ID and records its image and plane, and setDigger stores a
 * clamped alpha and runs set() until set() succeeds. set() resolves the plane mesh, its UV bounds,
 * its material and the projection. renderDigger then renders, while set and not paused, and
 * restores the screen state afterwards; pauseDigger and resetDigger only set flags that
 * renderDigger reads.
 */
package com.brivorio.android.lepton;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;

public class Digger {
	private static String TAG = "Lepton";

	public static boolean USE_DIGGER = true;
	/**
	 * Becomes true on the first createDigger call; releaseAll does not set it back.
	 */
	public static boolean HAS_DIGGER = false;
	/**
	 * When false, set() switches the plane's material to the AMP composite mode.
	 */
	public static boolean DIGGER_IN_SHADER = false;
	
	/**
	 * Keyed by diggerID, so reusing an ID replaces the earlier digger, while its image stays in
	 * diggerImages.
	 */
	public static Hashtable<String, Digger> diggers = new Hashtable<String, Digger>();
	public static HashSet<String> diggerImages = new HashSet<String>();
	/**
	 * Maps image name to plane ID; if several diggers share an image, the last registration wins.
	 */
	public static Hashtable<String, String> diggerPlanes = new Hashtable<String, String>();
		
	private String diggerID;
	private String objectID;
	private String planeID;
	private String imagename;
	private LeptonObject plane;
	private LeptonObject planeMeshObject;
	private LeptonObject object;
	/**
	 * True only after set() passes every check; until then each valid setDigger call retries
	 * set().
	 */
	private boolean isSet = false;
	/**
	 * Clamped to 0..1 by setDigger and used by setColor as the grey level drawn into the alpha
	 * texture.
	 */
	private float alpha = 0;
	/**
	 * Entry i is true when the plane's bounds have zero extent along axis i (0 = X, 1 = Y, 2 = Z).
	 */
	private boolean[] perpendicular = new boolean[3];
	private float[] projectionTransform = new float[16];
	/**
	 * The value -1 means the framebuffer has not been generated yet; setFBO creates it on first
	 * render.
	 */
	private int[] fbo = new int[1];
	/**
	 * Viewport fields give the pixel rectangle of the alpha texture covered by the plane's UV
	 * bounds.
	 */
	private int viewportX0;
	private int viewportY0;
	private int viewportWidth;
	private int viewportHeight;
	private int alphaTextureID;
	private int alphaTextureWidth;
	private int alphaTextureHeight;
	private LeptonTexture texture;
	private float minU, maxU, minV, maxV = 0;
	private float[] orthographicProjection = new float[16];
	private boolean paused = false;
	private boolean reset = false;
	
	/**
	 * Scratch matrices shared by every digger and overwritten on each renderDigger call.
	 */
	private static float[] tempMatrix0 = new float[16];
	private static float[] tempMatrix1 = new float[16];
	
	
	
	/**
	 * Bounds start inverted so that the vertex scan in set() can replace them; no GL call happens
	 * here.
	 */
	public Digger(String diggerID, String objectID, String planeID, String imagename) {
		this.diggerID = diggerID;
		this.objectID = objectID;
		this.planeID = planeID;
		this.imagename = imagename;
		minU = Float.MAX_VALUE;
		maxU = Float.MIN_VALUE;
		minV = Float.MAX_VALUE;
		maxV = Float.MIN_VALUE;
		fbo[0] = -1;
	}
	
	
	
	/**
	 * Object and plane IDs are not checked here; they are first looked up in set(), on the first
	 * valid setDigger.
	 */
	public static void createDigger(String diggerID, String objectID, String planeID, String imagename) {
		diggers.put(diggerID, new Digger(diggerID, objectID, planeID, imagename));
		diggerImages.add(imagename);
		diggerPlanes.put(imagename, planeID);
		HAS_DIGGER = true;
	}
	
	
	
	/**
	 * Example: "1.5" stores 1, "-0.2" stores 0, and "abc" prints an error and leaves the digger
	 * unchanged. A valid value also unpauses.
	 */
	public static void setDigger(String diggerID, String alpha) {
		Digger digger = diggers.get(diggerID);
		if (digger == null) {
			UI.printError("Invalid diggerID " + diggerID + " in setDigger()");
		} else {
			float a = 0;
			// "undefined" is rejected like any unparsable value
			boolean invalidNumber = alpha.equals("undefined");
			
			if (!invalidNumber) {
				try {
					a = Float.parseFloat(alpha);
				} catch (Exception e) {
					invalidNumber = true;
				}
			}
						
			if (invalidNumber) {
				UI.printError("Invalid alpha " + alpha + " in setDigger()");
			} else {
				if (a < 0) a = 0;
				if (a > 1) a = 1;
				digger.alpha = a;
				digger.paused = false;
				if (!digger.isSet) {
					digger.set();
				}
			}
		}
	}
	
	
	
	/**
	 * Passing "undefined" pauses, and any string other than "true" unpauses.
	 */
	public static void pauseDigger(String diggerID, String paused) {
		Digger digger = diggers.get(diggerID);
		if (digger == null) {
			UI.printError("Invalid diggerID " + diggerID + " in pauseDigger()");
		} else {
			if (paused.equals("undefined")) {
				paused = "true";
			}
			digger.paused = paused.equals("true");
		}
	}
	
	
	
	/**
	 * Only a flag: the image is reloaded on the next renderDigger call that runs while set and not
	 * paused.
	 */
	public static void resetDigger(String diggerID) {
		Digger digger = diggers.get(diggerID);
		if (digger == null) {
			UI.printError("Invalid diggerID " + diggerID + " in resetDigger()");
		} else {
			digger.reset = true;
		}
	}
	
	
	
	/**
	 * Each failure prints an error and returns with isSet false, so set() runs again on the next
	 * valid setDigger.
	 */
	private void set() {
		object = Lepton.MODEL.objects.get(objectID);
		if (object == null) {
			UI.printError("Invalid objectID " + objectID + " in setDigger()");
		} else {
			plane = Lepton.MODEL.objects.get(planeID);
			if (plane == null) {
				UI.printError("Invalid planeID " + planeID + " in setDigger()");
			} else {
				LeptonMaterial material = null;
				planeMeshObject = null;
				// A plane without its own mesh uses its first direct child that has one; deeper
				// descendants are not searched.
				if (!plane.hasMesh) {
					for (int i = 0; plane.children != null && i < plane.children.length; i++) {
						if (plane.children[i].hasMesh) {
							planeMeshObject = plane.children[i];
							break;
						}
					}
				} else {
					planeMeshObject = plane;
				}
				if (planeMeshObject == null) {
					UI.printError("Digger's plane must have a mesh");
					return;
				}
				planeMeshObject.isDiggerPlane = true;

				// At least one flat axis is needed, so that the projection can span the other two.
				boolean obliqueToAllAxes = true;
				for (int i = 0; i < 3; i++) {
					perpendicular[i] = (planeMeshObject.minXYZ[i] == planeMeshObject.maxXYZ[i]);
					if (perpendicular[i]) {
						obliqueToAllAxes = false;
					}
				}
				if (obliqueToAllAxes) {
					UI.printError("Digger's plane must be perpendicular to some axes");
				} else {
					Log.w(TAG, "**** Digger plane mesh " + planeMeshObject.vertices);
					float[] p = planeMeshObject.VERTEX_BUFFER;
					// Each vertex occupies 8 floats: position, then texture coordinates at offsets 3 and 4
					for (int i = 0; i < planeMeshObject.vertices; i++) {
						int j = i * 8;
						float x = p[j];
						float y = p[j+1];
						float z = p[j+2];
						float u = p[j+3];
						float v = p[j+4];
						
						if (u < this.minU) {
							this.minU = u;
						} else if (u > maxU) {
							maxU = u;
						}
						
						if (v < minV) {
							minV = v;
						} else if (v > maxV) {
							maxV = v;
						}
					}

					// Counts only materials with a nonzero matCount; the last such material is the
					// one kept.
					if (planeMeshObject.matLen > 0) {
						int nmat = 0;
						for (int i = 0; i < planeMeshObject.matLen; i++) {
							if (planeMeshObject.matCount[i] > 0) {
								material = Lepton.MODEL.materials.get(planeMeshObject.mat[i]);
								nmat++; 
							}
						}
						if (nmat > 1) {
							UI.printError("Digger's plane must have one only material");
							return;
						}
					}

					// Clamping to the unit square keeps the viewport inside the texture.
					if (minU < 0) minU = 0;
					if (maxU > 1) maxU = 1;
					if (minV < 0) minV = 0;
					if (maxV > 1) maxV = 1;
					
					if (!DIGGER_IN_SHADER && material != null) {
						material.composite = LeptonMaterial.Composite.AMP;
					}

					if (material == null) {
						UI.printError("Digger's plane must have a material");
						return;
					}
					int width = material.texture.alphaWidth;
					int height = material.texture.alphaHeight;
					Log.w(TAG, "this.minU=" + minU + " this.minV=" + minV + "this.maxU=" + maxU + " this.maxV=" + maxV);
					// Example: minU 0.25, maxU 0.75 and a width of 512 give viewportX0 128 and
					// viewportWidth 256.
					viewportX0 = (int)Math.floor(minU * width);
					viewportY0 = (int)Math.floor(minV * height);
					viewportWidth = (int)((maxU - minU) * width);
					viewportHeight = (int)((maxV - minV) * height);

					float left, right, bottom, top, near, far;
					// The flat axis is dropped: flat in X projects onto Y and Z, flat in Y onto X
					// and Z, otherwise onto X and Y.
					if (perpendicular[0]) {
						left = planeMeshObject.minXYZ[1];
						right = planeMeshObject.maxXYZ[1];
						bottom = planeMeshObject.minXYZ[2];
						top = planeMeshObject.maxXYZ[2];
					} else if (perpendicular[1]) {
						left = planeMeshObject.minXYZ[0];
						right = planeMeshObject.maxXYZ[0];
						bottom = planeMeshObject.minXYZ[2];
						top = planeMeshObject.maxXYZ[2];
					} else {
						left = planeMeshObject.minXYZ[0];
						right = planeMeshObject.maxXYZ[0];
						bottom = planeMeshObject.minXYZ[1];
						top = planeMeshObject.maxXYZ[1];						
					}
					
					// A very wide depth range keeps geometry from being clipped along the flat
					// axis.
					near = -1000000;
					far = 100000;
					MatrUtil.loadOrthographic(orthographicProjection, left, right, top, bottom, near, far);

					isSet = true;
				}
			}
		}
	}
	
	
	
	
	/**
	 * Call with a GL context current. The call leaves PROJECTION_MATRIX replaced by the digger
	 * projection.
	 */
	public void renderDigger() {	
		LeptonRenderer.checkGLError("Digger.renderDigger 0");
						
		if (isSet && !paused) {

			if (reset) {
				// Reload the original image into the alpha texture, restoring the previous binding afterwards
				GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
				int[] previousTexID = new int[1];
				GLES20.glGetIntegerv(GLES20.GL_TEXTURE_BINDING_2D, previousTexID, 0);

				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, alphaTextureID);
				Bitmap bitmap = Lepton.MODEL.textures.get(imagename).bitmap;
				GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, previousTexID[0]);

				reset = false;
				Log.w(TAG, "***** Digger " + diggerID + " reset");
			}

			// Project orthographically in the plane's local coordinate system
			MatrUtil.inverse(tempMatrix0, planeMeshObject.worldTransform);
			MatrUtil.multiply(tempMatrix1, tempMatrix0, object.worldTransform);

			// The orthographic matrix is multiplied by the inverse plane world transform, so world
			// positions become plane-local before being projected.
			MatrUtil.multiply(Lepton.PROJECTION_MATRIX, orthographicProjection, tempMatrix0);


			setFBO();
			setColor(alpha);

			// With blending off, each fragment overwrites the texel instead of mixing with what
			// the object drew earlier.
			GLES20.glDisable(GLES20.GL_BLEND);
			GLES20.glColorMask(true, true, true, true);  
			GLES20.glDepthMask(false);
			// Depth writes and depth testing are disabled while the framebuffer is bound, because
			// setFBO attaches a colour texture only.
			GLES20.glDisable(GLES20.GL_DEPTH_TEST);
			
			LeptonMaterial.enableCullFace(true);
			
			// Both flags are raised only around object.render() and are cleared immediately after,
			// so other drawing is unaffected.
			LeptonRenderer.RENDER_DEPTH = true;
			Lepton.RENDER_FOR_DIGGER = true;
			GLES20.glViewport(viewportX0, viewportY0, viewportWidth, viewportHeight);

			object.render();
	
			LeptonRenderer.RENDER_DEPTH = false;
			Lepton.RENDER_FOR_DIGGER = false;
			// Binding framebuffer 0 returns drawing to the default framebuffer, and the depth
			// state is restored for normal rendering.
			GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
			GLES20.glColorMask(true, true, true, true);
			GLES20.glDepthMask(true);
			GLES20.glEnable(GLES20.GL_DEPTH_TEST);
	
			// The screen viewport leaves out the toolbar height at the top.
			GLES20.glViewport(0, 0,
					LeptonRenderer.framebufferWidth,
					LeptonRenderer.framebufferHeight - LeptonRenderer.TOOLBAR_HEIGHT);
	
			LeptonRenderer.checkGLError("Digger.renderDigger 5");
		}
	}
	

	
	/**
	 * On first use, this attaches the image's alpha texture as colour attachment 0 and checks
	 * completeness; an incomplete status is only logged. On every call, texture unit 3 is unbound
	 * so that the texture being rendered into is not also bound for sampling.
	 */
	private void setFBO() {
		if (fbo[0] == -1) {
			GLES20.glGenFramebuffers(1, fbo, 0);
			GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo[0]);

			Log.w(TAG, "***** Get Alpha texture for FBO " + imagename);
			texture = Lepton.MODEL.textures.get(imagename);
			alphaTextureID = texture.getAlphaTexID();
			alphaTextureWidth = texture.alphaWidth;
			alphaTextureHeight = texture.alphaHeight;
			Log.w(TAG, "***** Alpha texture for FBO " + alphaTextureWidth + "x" +  alphaTextureHeight);

			
			GLES20.glFramebufferTexture2D(
					GLES20.GL_FRAMEBUFFER,
				    GLES20.GL_COLOR_ATTACHMENT0,
				    GLES20.GL_TEXTURE_2D,
				    alphaTextureID, 0);

			// check FBO status
			int FBOstatus = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
			if (FBOstatus != GLES20.GL_FRAMEBUFFER_COMPLETE) {
				String status = "FBO ERROR = " + FBOstatus;
				Log.e(TAG, status);
				if (FBOstatus == GLES20.GL_FRAMEBUFFER_INCOMPLETE_ATTACHMENT) {
					status = "GL_FRAMEBUFFER_INCOMPLETE_ATTACHMENT";
				} else if (FBOstatus == GLES20.GL_FRAMEBUFFER_INCOMPLETE_DIMENSIONS) {
					status = "GL_FRAMEBUFFER_INCOMPLETE_DIMENSIONS";
				} else if (FBOstatus == GLES20.GL_FRAMEBUFFER_INCOMPLETE_MISSING_ATTACHMENT) {
					status = "GL_FRAMEBUFFER_INCOMPLETE_MISSING_ATTACHMENT";
				} else if (FBOstatus == GLES20.GL_FRAMEBUFFER_UNSUPPORTED) {
					status = "GL_FRAMEBUFFER_UNSUPPORTED";
				} else {
					status = "GL_FRAMEBUFFER_ERROR_UNKNOWN";
				}
				Log.e(TAG, status);
			}
			
		}

		GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo[0]);
	}
	
	
	
	/**
	 * Uniforms are addressed by bare slot index. The colour slot gets (color, color, color, 1),
	 * and the other listed slots get fixed 0 or 1 values on every render.
	 */
	private void setColor(float color) {
		Uniforms.setUniform4f(2, color, color, color, 1);
		Uniforms.setUniform1i(3, 0);
		Uniforms.setUniform1i(4, 0);	
		Uniforms.setUniform1i(5, 0);	
		Uniforms.setUniform1f(9, 1);	
		Uniforms.setUniform1f(10, 1);	
		Uniforms.setUniform1i(15, 0);	
		Uniforms.setUniform1i(20, 0);	
	}
	
	
	
	/**
	 * Each digger's framebuffer is deleted before the three static tables are emptied.
	 */
	public static void releaseAll() {
		Enumeration<Digger> e = diggers.elements();
		while (e.hasMoreElements()) {
			e.nextElement().release();
		}
		diggers.clear();
		diggerImages.clear();
		diggerPlanes.clear();
	}
	
	
	
	private void release() {
		GLES20.glDeleteFramebuffers(1, fbo, 0);
	}
}
