/*
 * Keeps the model's mirror list and draws planar reflections with the stencil buffer. Mirrors are
 * built from command arguments into a hashtable keyed by object ID, and a list copied from it is
 * what rendering and ray tests walk. For each visible mirror, renderMirrors marks its pixels in
 * the stencil buffer, builds a reflection matrix and re-renders the whole scene limited to those
 * pixels, with a scissor box around the mirror's screen bounds. It then draws every mirror's
 * tinted surface and frame over the result. The static fields carry per-pass state such as
 * MIRROR_PASS, RENDERED_MIRROR and EXCLUDE_WALL while the reflected scene is drawn.
 */
package com.brivorio.android.lepton;

import android.opengl.GLES20;
import android.util.Log;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

public class LeptonMirror {
	public static String TAG = "Lepton"; 
	/**
	 * Set to the mirror whose reflection is being drawn; it keeps that value after the pass ends.
	 */
	public static LeptonObject RENDERED_MIRROR;
	/**
	 * Wall that carries the current mirror, or null; it stays set after renderMirrors returns.
	 */
	public static LeptonObject EXCLUDE_WALL;
	/**
	 * True only while the reflected scene of one mirror is being rendered.
	 */
	public static boolean MIRROR_PASS;
	/**
	 * Reset to 0 by deleteMirrors; renderMirrors reads each object's own stencilValue instead,
	 * through a local of the same name.
	 */
	public static int stencilValue;
	/**
	 * Scratch vectors for calculateMirrorReflectionTransform; mirrorNorm ends up holding the last
	 * mirror's unit normal.
	 */
	private static float[] mirrorPos       = new float[3];
	public  static float[] mirrorNorm     = new float[3];
	public  static float[] mirrorVec0     = new float[3];
	/**
	 * Column-major 4x4 reflection matrix, holding the result for the last on-screen mirror.
	 */
	public  static float[] mirrorReflectionTransform = new float[16];
	/**
	 * Output buffer for the ray test in distToMirror, whose third entry is returned on a hit.
	 */
	public  static float[] pointedUV = new float[3];
	
	
	/**
	 * Clearing both containers keeps the hashtable and the list in step.
	 */
	public static void deleteMirrors() {
		if (Lepton.MODEL.mirrors != null) {
			Lepton.MODEL.mirrors.clear();
			Lepton.MODEL.mirrorsArray.clear();
		}
		stencilValue = 0;
		Lepton.MODEL.hasMirrors = false;
	}
			
	/**
	 * A mirror whose objID is already present replaces the old one. The list is rebuilt from the
	 * hashtable, so its order follows hashtable enumeration order, not insertion order.
	 */
	public static void boxObjectMirror(String[] cmdArgs) {
		if (Lepton.MODEL.mirrors == null) {
			Lepton.MODEL.mirrors = new Hashtable<String, LeptonObject>();
			Lepton.MODEL.mirrorsArray = new ArrayList<LeptonObject>();
		}
		LeptonObject newBox = LeptonObject.boxObjectMirror(cmdArgs);
		Lepton.MODEL.mirrors.put(newBox.objID, newBox);	
		Lepton.MODEL.mirrorsArray.clear();
		Enumeration<LeptonObject> e = Lepton.MODEL.mirrors.elements(); //Single source of truth (hashtable), array for efficiency
		while (e.hasMoreElements()) {
			LeptonObject obj = e.nextElement();
			Lepton.MODEL.mirrorsArray.add(obj);
		}		
		Lepton.MODEL.hasMirrors = true;
	}

	public static void renderMirrors() {
		// Stencil writes must be on before the clear, or the clear would leave old marks in place.
		GLES20.glDisable(GLES20.GL_BLEND);
		GLES20.glEnable(GLES20.GL_STENCIL_TEST);
		GLES20.glStencilMask(0xFF); //Enable stencil write
		GLES20.glClear(GLES20.GL_STENCIL_BUFFER_BIT);
		// Flags are reset first, so any mirror flagged later in this pass is skipped by the check
		// below.
		for (int i = 0; i < Lepton.MODEL.mirrorsArray.size(); i++) {
			Lepton.MODEL.mirrorsArray.get(i).mirrorStencilRendered = false;
		}
		for (int i = 0; i < Lepton.MODEL.mirrorsArray.size(); i++) {
			LeptonObject object = Lepton.MODEL.mirrorsArray.get(i);
			if (object.alpha == 0) continue; //Optimization
			if (object.mirrorStencilRendered) continue;
			object.initMirrorScreenBB();
			// Each mirror writes and later tests its own stencil value, so mirrors that overlap on
			// screen only show their own reflection.
			int stencilValue = object.stencilValue;
			Shaders.useProgram(11);
			GLES20.glDisable(GLES20.GL_DEPTH_TEST);
			// With color, depth and depth test off, the quad changes only the stencil buffer.
			GLES20.glColorMask(false, false, false, false);
			GLES20.glDepthMask(false);
			GLES20.glStencilOp(GLES20.GL_REPLACE, GLES20.GL_REPLACE, GLES20.GL_REPLACE);  
			object.renderMirrorObject(true); //Render bounding quad (stencil buffer only)
			object.updateMirrorScreenBB(object);
			if (object.mirrorOnWall != null) {
				// Later mirrors on the same wall are stamped into the stencil now, and their
				// screen bounds are merged into this mirror's box, so one scene pass fills them
				// all.
				for (int j = i+1; j < Lepton.MODEL.mirrorsArray.size(); j++) {
					LeptonObject object2 = Lepton.MODEL.mirrorsArray.get(j);
					if (object2.mirrorOnWall == object.mirrorOnWall) {
						object2.renderMirrorObject(true); //Render bounding quad (stencil buffer only)
						object.updateMirrorScreenBB(object2);
					}
				}
			}
			if (object.mirrorOnWall != null) {
				EXCLUDE_WALL = object.mirrorOnWall; //Exclude the wall on which this mirror is placed
			} else {
				EXCLUDE_WALL = null;
			}
			
			// Mirrors whose screen box lies wholly outside clip space get a stencil mark but no
			// reflected scene.
			if (onScreen(object)) {
				calculateMirrorReflectionTransform(object);
			    // A reflection matrix has determinant -1 and reverses triangle winding, so
			    // front-face order is flipped to keep culling right.
			    GLES20.glFrontFace(GLES20.GL_CW);
			   	MIRROR_PASS = true;
			   	RENDERED_MIRROR = object;
	    		// The modelview is restored from the original before transforms are recomputed,
	    		// both here and after the pass, so the reflection is never applied twice.
	    		System.arraycopy(Lepton.MODELVIEW_MATRIX_ORIG, 0, Lepton.MODELVIEW_MATRIX, 0, 16);
				Lepton.SCENE.calculateAllTransforms(false, true);
				GLES20.glStencilOp(GLES20.GL_KEEP, GLES20.GL_KEEP, GLES20.GL_KEEP);
			    GLES20.glColorMask(true, true, true, true);
			    GLES20.glDepthMask(true);
			    GLES20.glEnable(GLES20.GL_DEPTH_TEST);
			    Shaders.useProgram(Shaders.MAIN_SHADER);
			    GLES20.glEnable(GLES20.GL_STENCIL_TEST);
			    GLES20.glStencilMask(0xFF);
			    GLES20.glStencilOp(GLES20.GL_KEEP, GLES20.GL_KEEP, GLES20.GL_KEEP);
			    // Only pixels stamped with this mirror's stencil value receive the reflected
			    // scene.
			    GLES20.glStencilFunc(GLES20.GL_EQUAL, stencilValue, 0xFF);
				setScissor(object);
				// Depth is cleared after the scissor is set, so only the mirror's rectangle loses
				// its depth.
				GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT);
				//REFLECTED SCENE
				Lepton.SCENE.renderScene();
				if (Lepton.OCULUS_DEVICE) VR_Controller.render(VR.stereoPass);
				setScissor(null);
			    GLES20.glFrontFace(GLES20.GL_CCW);
			    MIRROR_PASS = false;
	    		System.arraycopy(Lepton.MODELVIEW_MATRIX_ORIG, 0, Lepton.MODELVIEW_MATRIX, 0, 16);
				Lepton.SCENE.calculateAllTransforms(false, true);
			}
		}
		// The projection is rebuilt before the normal scene continues.
		Lepton.renderer.buildProjection();

		GLES20.glDisable(GLES20.GL_STENCIL_TEST);
		GLES20.glStencilMask(0x00); //Disable stencil writing
		GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT);
		Shaders.useProgram(Shaders.MAIN_SHADER);
		renderMirrorColor(); //Render mirror base color
	}
	
	/**
	 * The normal is the object's local Z axis (matrix column 2) and the position is its
	 * translation column. dist is the plane offset n·p. The 3x3 part is I − 2nnᵀ; for n=(0,0,1)
	 * and p=(0,0,5) the diagonal becomes 1,1,−1 and the translation arguments are (0,0,−10).
	 */
	private static void calculateMirrorReflectionTransform(LeptonObject m) {
	    mirrorPos[0]  = m.localTransform[12];
	    mirrorPos[1]  = m.localTransform[13];
	    mirrorPos[2]  = m.localTransform[14];
	    mirrorVec0[0] = m.localTransform[8];
	    mirrorVec0[1] = m.localTransform[9];
	    mirrorVec0[2] = m.localTransform[10];
	    MatrUtil.vec3Normalize(LeptonMirror.mirrorNorm, mirrorVec0);
	    float dist = MatrUtil.vec3DotProduct(LeptonMirror.mirrorNorm, mirrorPos);
	    float nx = LeptonMirror.mirrorNorm[0];
	    float ny = LeptonMirror.mirrorNorm[1];
	    float nz = LeptonMirror.mirrorNorm[2];
	    	    
	    LeptonMirror.mirrorReflectionTransform[0]  = 1-2*nx*nx;
	    LeptonMirror.mirrorReflectionTransform[1]  = -2*nx*ny;
	    LeptonMirror.mirrorReflectionTransform[2]  = -2*nx*nz;
	    LeptonMirror.mirrorReflectionTransform[3]  = 0;
	    LeptonMirror.mirrorReflectionTransform[4]  = LeptonMirror.mirrorReflectionTransform[1];
	    LeptonMirror.mirrorReflectionTransform[5]  = 1-2*ny*ny;
	    LeptonMirror.mirrorReflectionTransform[6]  = -2*ny*nz;
	    LeptonMirror.mirrorReflectionTransform[7]  = 0;
	    LeptonMirror.mirrorReflectionTransform[8]  = LeptonMirror.mirrorReflectionTransform[2];
	    LeptonMirror.mirrorReflectionTransform[9]  = LeptonMirror.mirrorReflectionTransform[6];
	    LeptonMirror.mirrorReflectionTransform[10] = 1-2*nz*nz;
	    LeptonMirror.mirrorReflectionTransform[11] = 0;
	    LeptonMirror.mirrorReflectionTransform[12] = 0;
	    LeptonMirror.mirrorReflectionTransform[13] = 0;
	    LeptonMirror.mirrorReflectionTransform[14] = 0;
	    LeptonMirror.mirrorReflectionTransform[15] = 1;
	    
	    MatrUtil.translateApply(LeptonMirror.mirrorReflectionTransform, -2*dist*nx, -2*dist*ny, -2*dist*nz);
	}
	
	/**
	 * Transparent mirrors are not skipped here.
	 */
	private static void renderMirrorColor() {
		Shaders.useProgram(11);
		GLES20.glDisable(GLES20.GL_STENCIL_TEST);
		GLES20.glEnable(GLES20.GL_DEPTH_TEST);
		GLES20.glColorMask(true, true, true, true);
		GLES20.glDepthMask(true);
		for (int i = 0; i < Lepton.MODEL.mirrorsArray.size(); i++) {
			GLES20.glEnable(GLES20.GL_BLEND);
			LeptonObject mirror = Lepton.MODEL.mirrorsArray.get(i);
			// Color is premultiplied by alpha: colorR 0.8 with colorA 0.5 sends 0.4.
			Uniforms.setUniform4f(2, mirror.colorR*mirror.colorA, mirror.colorG*mirror.colorA, mirror.colorB*mirror.colorA, mirror.colorA);
			mirror.renderMirrorObject(false);
			if (mirror.frameWidth > 0) {
				mirror.renderMirrorFrame();
			}
		}
		GLES20.glEnable(GLES20.GL_DEPTH_TEST);
		GLES20.glDisable(GLES20.GL_BLEND);
		Shaders.useProgram(Shaders.MAIN_SHADER);
	}
	
	/**
	 * Null, or a far Z bound that is not below 1 (NaN included), turns scissoring and the screen
	 * range off.
	 */
	private static void setScissor(LeptonObject m) {
		if (m == null || !(m.mirrorScreenBB_Z1 < 1)) {
			GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
			BoundingBox.setScreenRange(null); //Disable
			return;
		}
		// Maps NDC to pixels: X0=−0.5 on a 1000-pixel framebuffer gives 250, and an NDC width of
		// 1.0 gives 500, so the scissor becomes x=247, w=506.
		int BB_X0 = (int)((m.mirrorScreenBB_X0 + 1) / 2.0F * LeptonRenderer.framebufferWidth);
		if (BB_X0 < 3) BB_X0 = 3; //Keep the 3-pixel margin inside the framebuffer
		int BB_Y0 = (int)((m.mirrorScreenBB_Y0 + 1) / 2.0F * LeptonRenderer.framebufferHeight);
		if (BB_Y0 < 3) BB_Y0 = 3;
		int BB_W = (int)((m.mirrorScreenBB_X1 - m.mirrorScreenBB_X0) / 2.0F * LeptonRenderer.framebufferWidth);
		if (BB_W > LeptonRenderer.framebufferWidth - 6) BB_W = LeptonRenderer.framebufferWidth - 6;
		int BB_H = (int)((m.mirrorScreenBB_Y1 - m.mirrorScreenBB_Y0) / 2.0F * LeptonRenderer.framebufferHeight);
		if (BB_H > LeptonRenderer.framebufferHeight - 6) BB_H = LeptonRenderer.framebufferHeight - 6;
					
		GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
		GLES20.glScissor(BB_X0-3, BB_Y0-3, BB_W+6, BB_H+6);
		BoundingBox.setScreenRange(m);
		// Logs once every 60 frames.
		if (LeptonRenderer.frameNo % 60 == 0) {
			Log.d(TAG, "setScissor " + (BB_X0-3) + " " + (BB_Y0-3) + " " + (BB_W-6) + " " + (BB_H-6));
			Log.d(TAG, "mirrorScreenBB: " + m.mirrorScreenBB_X0 + " " + m.mirrorScreenBB_X1 + " " + m.mirrorScreenBB_Y0 + " " + m.mirrorScreenBB_Y1 + " " + m.mirrorScreenBB_Z0 + " " + m.mirrorScreenBB_Z1);
		}		
	}
		
	
	/**
	 * False only when the box lies wholly beyond one side of the [-1,1] cube; partial overlap
	 * counts as on screen.
	 */
	private static boolean onScreen(LeptonObject m) {
		boolean result = true;
		if (m.mirrorScreenBB_X0 > 1.0) result = false;
		if (m.mirrorScreenBB_X1 < -1.0) result = false;
		if (m.mirrorScreenBB_Y0 > 1.0) result = false;
		if (m.mirrorScreenBB_Y1 < -1.0) result = false;
		if (m.mirrorScreenBB_Z0 > 1.0) result = false;
		if (m.mirrorScreenBB_Z1 < -1.0) result = false;
		return result;
	}
	
	/**
	 * Mirrors are tested in list order, and the first hit returns pointedUV[2]. The method returns
	 * 0 if no non-transparent mirror is hit.
	 */
	public static float distToMirror(float[] originVec, float[] motionDirVec) {
		boolean result = false;
		for (int i = 0; i < Lepton.MODEL.mirrorsArray.size(); i++) {
			LeptonObject obj = Lepton.MODEL.mirrorsArray.get(i);
			if (obj.alpha == 0) continue;
			result = MatrUtil.rayIntersectsQuad(pointedUV, obj.boxTexWidth, obj.boxTexDepth,
						0,0, 1,1, obj.worldTransform, originVec, motionDirVec, false);
			if (result) return pointedUV[2];
		}
		return 0;
	}

	/**
	 * Issues script commands that create three free-standing mirrors and place and orient them,
	 * logging each command first.
	 */
	public static void test() {
		String cmd;
		cmd = "lepton.exec('boxObjectMirror test0 null 80 80 undefined 2.0 undefined'); lepton.setPosition('test0', -60.0, 0, -60); lepton.setOrientation('test0',-45,0,0);";
		Log.d(LeptonMirror.TAG, "Command=" + cmd);
		UI.execute(cmd);
		cmd = "lepton.exec('boxObjectMirror test1 null 80 80 undefined 2.0 undefined'); lepton.setPosition('test1', 60.0, 0, -60); lepton.setOrientation('test1', 45,0,0);";
		Log.d(LeptonMirror.TAG, "Command=" + cmd);
		UI.execute(cmd);
		cmd = "lepton.exec('boxObjectMirror test2 null 60 80 undefined 2.0 undefined'); lepton.setPosition('test2', 0.0, 0, -90); lepton.setOrientation('test2', 0,0,0);";
		Log.d(LeptonMirror.TAG, "Command=" + cmd);
		UI.execute(cmd);
	}
	
	/**
	 * Same as test, but the three mirrors are attached to named walls and only positioned.
	 */
	public static void test1() {
		String cmd;
		cmd = "lepton.exec('boxObjectMirror test0 wall_9 2 1 undefined 0.01 #406040'); lepton.setPosition(\"test0\", 8.3, 1.7, -14.52)";
		Log.d(LeptonMirror.TAG, "Command=" + cmd);
		UI.execute(cmd);
		cmd = "lepton.exec('boxObjectMirror test1 wall_9 2 1 undefined 0.01 #406040'); lepton.setPosition(\"test1\", 5.6, 1.7, -14.52);";
		Log.d(TAG, "Command=" + cmd);
		UI.execute(cmd);
		cmd = "lepton.exec('boxObjectMirror test3 extra_walls__obj_3 2 1 undefined 0.01 #406040'); lepton.setPosition(\"test3\", 14.3, 1.7, -14.6);";
		Log.d(TAG, "Command=" + cmd);
		UI.execute(cmd);
	}
	
}
