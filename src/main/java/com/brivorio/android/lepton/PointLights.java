/*
 * Maintains a static set of up to four point lights and feeds them to the shader. setPointLights
 * chooses between two modes. In manual mode the caller supplies the brightness and positions
 * arrive through addPointLight. In automatic mode calculateLights places four lights over the
 * floor under the camera, and intensity solves for the brightness that gives the floor's minimum
 * corner a target level. Every change rebuilds a flat position array, which setPointLightUniforms
 * uploads, transformed by the scene's world matrix, with ambient, brightness and cutoff values.
 */
package com.brivorio.android.lepton;

import android.util.Log;

import java.util.Enumeration;
import java.util.Hashtable;

public class PointLights {
	
	static private String TAG = "Lepton";
	/**
	 * Matches the 4 * 3 slot limit that addPointLight writes into pointLightsArray.
	 */
	static private final int MAX_LIGHTS = 4;
	
	/**
	 * Flat x, y, z triples for up to four lights; slots without a light hold -10000001f. Null
	 * until the first light is added.
	 */
	private static float[] pointLightsArray;
	private static int pointLightsCount;
	
	static class PointLight {
		float x;
		float y;
		float z;
		
		PointLight(float x1, float y1, float z1) {
			x = x1;
			y = y1;
			z = z1;
		}
	}
	
	/**
	 * Lights keyed by id; re-adding an id replaces its position.
	 */
	private static Hashtable<String, PointLight> pointLights = new Hashtable<String, PointLight>();
	private static float pointLightAmbient;
	private static float pointLightIntensity;
	
	/**
	 * Kept as the raw string, "undefined" included, so resetAuto can replay the call.
	 */
	private static String pointLightsHeight;
	private static float pointLightDarkest;
	/**
	 * Set to 1000 / MODEL.mm; world distances are divided by it to get falloff units.
	 */
	private static float pointLightDistScale;
	
	/**
	 * Scratch buffers shared by the uniform setters.
	 */
	private static float[] tempMatrix0 = new float[16];
	private static float[] tempMatrix1 = new float[16];

	/**
	 * A height of "undefined" leaves h at -1, which selects manual mode; a positive height selects
	 * automatic placement. Any parse failure reports an error and leaves all state untouched.
	 */
	public static void setPointLights(String amb, String dark, String height) {
		float a,d,h=-1f;
		try { 
			a = Float.parseFloat(amb);
			d = Float.parseFloat(dark);
			if (!height.equals("undefined"))
				h = Float.parseFloat(height);
		} catch (Exception e) {
			UI.printError("Invalid arguments of setPointLights " + amb + " "+dark+ " "+height);
			return;
		}
		
		// Full ambient with no point-light contribution means the effect is off, so both flags are
		// cleared.
		if (a >= 1 && d <= 0) {
			Lepton.POINT_LIGHTS_ENABLED = false;
			Lepton.POINT_LIGHTS_AUTO = false;
			return;
		}
		
		pointLightAmbient = a;
		pointLightsHeight = height;
		// In auto mode d is the target level of the floor's darkest point; in manual mode it is
		// used directly as the light brightness.
		if (h > 0) {
			pointLightDarkest = d;
			Lepton.POINT_LIGHTS_AUTO = true;
		} else {
			pointLightIntensity = d;
			Lepton.POINT_LIGHTS_AUTO = false;
		}

		pointLightDistScale = 1000f / Lepton.MODEL.mm;
		Log.w(TAG, "setPointLights "+pointLightAmbient + " " + pointLightIntensity + " " + h);
		Lepton.POINT_LIGHTS_ENABLED = true;
		
		// Runs after pointLightDistScale is set, which calculateLights and intensity depend on.
		if (h > 0)
			calculateLights(h);
	}

	public static void addPointLight(String id, String xs, String ys, String zs) {
    	// In automatic mode positions come only from calculateLights, so manual adds are ignored.
    	if (Lepton.POINT_LIGHTS_AUTO)
    		return;
    	
    	float px, py, pz;
    	try { 
			px = Float.parseFloat(xs);
			py = Float.parseFloat(ys);
			pz = Float.parseFloat(zs);
		} catch (Exception e) {
			UI.printError("Invalid arguments of addPointLight " + xs + " "+ys+ " "+zs);
			return;
		}
    	addPointLight(id, px, py, pz);
	}
	
	public static void addPointLight(String id, float x, float y, float z) {
		PointLight pl = pointLights.get(id);
    	// Unchanged positions skip the rebuild.
    	if (pl == null || pl.x != x || pl.y != y || pl.z != z) {
    		pointLights.put(id, new PointLight(x, y, z));
	    	pointLightsArray = new float[3 * 5];
	    	pointLightsCount = 0;
			Log.w(TAG, "Point light set to "+x+" " + y + " " + z);
			// The array is rebuilt from the whole table; when more than four lights exist, which
			// ones are kept follows Hashtable enumeration order, and one error is printed per
			// extra light.
			Enumeration<PointLight> plsLeft = pointLights.elements(); 
			int p = 0;
			while(plsLeft.hasMoreElements()) {
				pl = plsLeft.nextElement();
				if (p >= 4 * 3)
					UI.printError("Too many point lights");
				else {
					pointLightsArray[p++] = pl.x;
					pointLightsArray[p++] = pl.y;
					pointLightsArray[p++] = pl.z;
				}
			}
			// Empty slots are padded with a far-off position.
			for (; p < 4 * 3;) {
				pointLightsArray[p++] = -10000001f;
				pointLightsArray[p++] = -10000001f;
				pointLightsArray[p++] = -10000001f;
			}
    	}
	}
	
	/* setPointLitObjects() 명령은 지정된 객체가 PointLights 효과가 있거나 없을 것 설정한다. */
	public static void setPointLitObjects(String id, String mode) {
		// Any mode other than "true" turns the effect off.
		boolean pointLit = mode.equals("true");
		if (Lepton.MODEL == null)
			return;
		
		LeptonObject obj = Lepton.MODEL.objects.get(id);
		if (obj != null)
			obj.isPointLit = pointLit;
		else {
			// With no exact id match, id is treated as a regular expression and applied to every
			// object id.
			Enumeration<LeptonObject> iter = Lepton.MODEL.objects.elements(); 
			while(iter.hasMoreElements()) {
				obj = iter.nextElement();
				if (obj.objID.matches(id))
					obj.isPointLit = pointLit;
			}
		}
	}

	private static void calculateLights(float h) {
		float camX = 0, camY = 0, camZ = 0;
		
		if (Lepton.VR_CLIENT && Lepton.VR_ENABLED) {
			camX = StereoRenderer.vrCameraCurrentPos[0];
			camY = StereoRenderer.vrCameraCurrentPos[1];
			camZ = StereoRenderer.vrCameraCurrentPos[2];
		} else {
			Log.w(TAG, "CAMERA:" +LeptonView.CAMERA.x + " " + LeptonView.CAMERA.y + " " + LeptonView.CAMERA.z);
			// Orbit camera: the eye sits dist from the target, with phi as elevation and theta as
			// azimuth in degrees; e.g. phi 0, theta 0 puts the eye at target z minus dist.
			if (LeptonView.CAMERA_MODE == 1 || LeptonRenderer.VR_EMULATION) {
		    	float cosPhi = (float) Math.cos(LeptonView.CAMERA.phi * Math.PI / 180);
		    	camX = LeptonView.CAMERA.x + LeptonView.CAMERA.dist * cosPhi * (float)Math.sin(LeptonView.CAMERA.theta * Math.PI / 180);
				camY = LeptonView.CAMERA.y + LeptonView.CAMERA.dist * (float)Math.sin(LeptonView.CAMERA.phi * Math.PI / 180);
				camZ = LeptonView.CAMERA.z - LeptonView.CAMERA.dist * cosPhi * (float)Math.cos(LeptonView.CAMERA.theta * Math.PI / 180);
			} else {
				camX = LeptonView.CAMERA.x;
				camY = LeptonView.CAMERA.y;
				camZ = LeptonView.CAMERA.z;
			}
		}
		Log.w(TAG, "cam:" +camX + " " + camY + " " + camZ);
		Enumeration<LeptonObject> iter = Lepton.MODEL.objects.elements();
		float floorY = 0;
		float minDist = 1000000f;
		float floorMinX = 0;
		float floorMaxX = 0;
		float floorMinZ = 0;
		float floorMaxZ = 0;
		while(iter.hasMoreElements()) {
			LeptonObject obj = iter.nextElement();

			if (obj.isFloor) {
				// Bounding-box corners 0 and 7 give the floor's X and Z extent, offset by the
				// object's position.
				float minx = obj.x + obj.bb[0][0];
				float maxx = obj.x + obj.bb[7][0];
				float minz = obj.z + obj.bb[7][2];
				float maxz = obj.z + obj.bb[0][2];
				Log.w(TAG, "Floor " + obj.objID + " minX="+minx+" maxX="+maxx+" minZ="+minz+" maxZ="+maxz);

				// Among floors whose XZ box contains the camera, the one whose origin is nearest
				// in XZ wins.
				if (camX >= minx && camX <= maxx && camZ >= minz && camZ <= maxz) {
					Log.w(TAG, "***** Floor found");
					float dist = (float) Math.sqrt((obj.x - camX) * (obj.x - camX) + (obj.z - camZ) * (obj.z - camZ));
					Log.w(TAG, "***** Floor found dist="+dist);
					if (dist < minDist) {
						minDist = dist;
						floorMinX = minx;
						floorMinZ = minz;
						floorMaxX = maxx;
						floorMaxZ = maxz;
						floorY = obj.y;
						Log.w(TAG, "***** minDist found");
					}
				}
			}
		}
		// With no floor under the camera, no lights are placed and the brightness keeps its
		// previous value.
		if (minDist < 1000000f) {
			float width = floorMaxX - floorMinX;
			float height = floorMaxZ - floorMinZ;
			
			float stepX, stepZ;
			float numX, numZ;
			
			// The longer side is cut into 6 steps and the shorter into 4. E.g. width 12, depth 8:
			// stepX 2, stepZ 2, lights at x = min+2 and min+10, z = min+2 and min+6. A square
			// floor takes the else branch.
			if (width > height) {
				stepX = width / 6;
				stepZ = height / 4;
				numX = 5;
				numZ = 3;
			} else {
				stepX = width / 4;
				stepZ = height / 6;
				numX = 3;
				numZ = 5;
			}
			
			Log.w(TAG, "stepX=" + stepX + " stepZ="+stepZ);
			// Add sources
			float y =  1000f * h / Lepton.MODEL.mm + floorY;
			// Even j takes the near X column and odd j the far one; j 0 and 1 take the near Z row
			// and 2 and 3 the far one, giving four corners.
			for (int j = 0; j < 4; j++) {
				float px;

				if (j % 2 == 0) {
					px = floorMinX + stepX;
				} else {
					px = floorMinX + numX * stepX;
				}

				float pz;

				if (j < 2) {
					pz = floorMinZ + stepZ;
				} else {
					pz = floorMinZ + numZ * stepZ;
				}
				Log.w(TAG, "lepton.addPointLight light"+j+" " + px + " " + y + " " + pz);
				// Fixed ids light0 to light3 overwrite the previous auto lights.
				addPointLight("light"+j, px, y, pz);
			}
			
			// Light intensity at the floor's minimum corner
			pointLightIntensity = intensity(floorMinX, floorY, floorMinZ, pointLightDarkest);
		}
	}

	// Calculate light intensity (albedo factor) that produces light lum at the specified coordinates
	private static float intensity(float x, float y, float z, float lum) {
		// Up vector; each light contributes by the cosine between its ray and vertical.
		float[] light = {0, 1, 0};
		float[] tmpVec = new float[3];
		float[] tmp2 = new float[3];
		float dist;
		float cosRay;
		Enumeration<PointLight> plsLeft = pointLights.elements(); 
		float f = 0;
		while (plsLeft.hasMoreElements()) {
			PointLight pl = plsLeft.nextElement();
			tmpVec[0] = pl.x - x;
			tmpVec[1] = pl.y - y;
			tmpVec[2] = pl.z - z;
			// Distance in falloff units, clamped to at least 1, so one light contributes at most
			// its cosine.
			dist = MatrUtil.vec3Length(tmpVec) / pointLightDistScale;
			if (dist < 1) dist = 1;
			
			MatrUtil.vec3Normalize(tmp2, tmpVec);
			cosRay = MatrUtil.vec3DotProduct(tmp2, light);
			cosRay = cosRay / dist;
			
			// Lights at or below the point add nothing.
			if (cosRay > 0) f += cosRay;
		}
		// Solves ambient + brightness * f = lum. E.g. one light straight above at distance 2 gives
		// f = 0.5; with lum 0.3 and ambient 0.1 the brightness is 0.4.
		return (lum - pointLightAmbient)/ f;
	}
	
	// Recalculate the automatic point lights with the stored settings
	public static void resetAuto() {
		Log.w(TAG, "***** Reset auto point lights");
		// Replays the stored settings, recomputing the auto lights for the camera's current
		// position.
		setPointLights(""+pointLightAmbient, ""+pointLightDarkest,pointLightsHeight);
	}
	
	static public void setNormalMatrix(LeptonObject o) {
		// Combines the scene world transform with the object's normal transform into uniform slot
		// 5.
		MatrUtil.multiply(tempMatrix1, Lepton.SCENE.worldTransform, o.normalTransform);
		Uniforms.setUniformMatrix4x4(5, tempMatrix1); // Normal matrix
	}
	static public void setPointLightUniforms() {
		// Nothing to upload until addPointLight has built the array.
		if (pointLightsArray == null)
			return;
		
		final int ambientLight = 8;
		final int lightBrightness = 7;
		final int lightCutoff = 6;
		
		Uniforms.setUniform1f(ambientLight, pointLightAmbient);
		Uniforms.setUniform1f(lightBrightness, pointLightIntensity);
		// The cutoff is the inverse scale, MODEL.mm / 1000.
		Uniforms.setUniform1f(lightCutoff, 1/pointLightDistScale);
		
		float[] normalMatrix = Lepton.SCENE.worldTransform;
		
		// All four slots are uploaded, padding included, each position moved by the world
		// transform into slots 9 to 12.
		for (int i = 0; i < MAX_LIGHTS; i++) {
			MatrUtil.multiplyByVec3XYZ(tempMatrix0, normalMatrix, pointLightsArray[i * 3],
					pointLightsArray[i * 3 + 1], pointLightsArray[i * 3 + 2]);
			Uniforms.setUniform3f(9 + i, tempMatrix0[0], tempMatrix0[1], tempMatrix0[2]);
		}
	}
}
