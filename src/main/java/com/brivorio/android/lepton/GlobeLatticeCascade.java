/*
 * Runs a timed ring effect that spreads outward from a point over lattice, spline or quad objects
 * on a globe. createGlobeLatticeCascade parses a string command into a named cascade kept in
 * GlobeLattice's shared table and list. applyGlobeLatticeCascade finds a target by name, converts
 * the cascade's degree-based width and radius into projected distances, and starts the clock.
 * animateCascades, called each frame, moves the ring of every running cascade, and setUniforms
 * sends the current values to the shader. When the duration ends and keep is false, the targets
 * get a final alpha and are detached.
 */
package com.brivorio.android.lepton;

import android.util.Log;

import java.util.ArrayList;
import java.util.Hashtable;

public class GlobeLatticeCascade {
	private static String TAG = "Lepton";
	/**
	 * Shared by all cascades: raised when a timed animation starts and lowered when one finishes.
	 */
	static int CASCADING_ANIMATIONS_IN_PROGRESS;
	boolean running = false;
	String effect_name;
	float centerLon, centerLat;
	float gradientWidth, gradientWidthUnits;
	float initialAlpha;
	float time;
	boolean keep;
	float radius, radiusUnits;
	/**
	 * rad0 and rad1 are the inner and outer edges of the band, in projected units, set by animate.
	 */
	float rad0;
	float rad1;
	float speed;
	float targetAlpha;
	String color;
	float colorR;
	float colorG;
	float colorB;
	boolean backwards;
	ArrayList<GlobeLatticeCascadeElement> elements;
	float centerXYZ[] = new float[3];
	float temp0[] = new float[3];
	float temp1[] = new float[3];
	// animation progress in [0,1]
	float a;
	/**
	 * Zero means no timed animation has started, which lets apply decide whether to start the
	 * clock.
	 */
	double startAnimationTime = 0;

	GlobeLatticeCascade() {
	}

	/**
	 * Expected params: [1] name, [2] lon, [3] lat, [4] initial alpha, [5] target alpha, [6]
	 * "r,g,b" or "null"/"undefined", [7] width, [8] radius, [9] duration, [10] keep. An existing
	 * name is re-initialised in place rather than duplicated.
	 */
	static public void createGlobeLatticeCascade(String[] params) {
		String effect_name = params[1];
		// Both containers are created together on first use; the list is what animateCascades
		// walks each frame.
		if (GlobeLattice.globeCascades == null) {
			GlobeLattice.globeCascades = new Hashtable<String, GlobeLatticeCascade>();
			GlobeLattice.globeCascadesArray = new ArrayList<GlobeLatticeCascade>();
		}
		GlobeLatticeCascade cascade = GlobeLattice.globeCascades.get(effect_name);
		if (cascade == null) {
			cascade = new GlobeLatticeCascade();
			GlobeLattice.globeCascades.put(effect_name, cascade);
			GlobeLattice.globeCascadesArray.add(cascade);
		}
		float centerLon;
		float centerLat;
		float initialAlpha;
		float targetAlpha;
		float gradientWidth;
		float time;
		String gradientColor;
		float radius;
		try {
			centerLon = Float.parseFloat(params[2]);
			centerLat = Float.parseFloat(params[3]);
			initialAlpha = Float.parseFloat(params[4]);
			targetAlpha = Float.parseFloat(params[5]);
			gradientColor = params[6];
			gradientWidth = Float.parseFloat(params[7]);
			radius = Float.parseFloat(params[8]);
			time = Float.parseFloat(params[9]);
		} catch (Exception e) {
			UI.printError("Invalid parameters in createGlobeLatticeCascade");
			return;
		}
	
		// keep is true only for the exact string "true".
		cascade.init(effect_name, centerLon, centerLat, initialAlpha, targetAlpha, gradientColor, gradientWidth, radius, time, params[10].equals("true"));
	}

	private void init(String effect_name, float centerLon, float centerLat, 
			float initialAlpha, float targetAlpha, 
			String gradientColor, float gradientWidth, float radius, float time, boolean keep) {
		this.effect_name = effect_name;
		this.centerLon = centerLon;
		this.centerLat = centerLat;
		this.gradientWidth = gradientWidth;
		this.initialAlpha = initialAlpha;
		this.targetAlpha = targetAlpha;
		this.radius = radius;		
		this.time = time;
		this.keep = keep;
		
		// The strings "null" and "undefined" mean no color, so setUniforms sends an all-zero
		// color.
		if (!gradientColor.equals("null") && !gradientColor.equals("undefined"))
		{
			this.color = gradientColor;
			String rgb[] = gradientColor.split(",");
			try {
				colorR = Float.parseFloat(rgb[0]);
				colorG = Float.parseFloat(rgb[1]);
				colorB = Float.parseFloat(rgb[2]);
			} catch (Exception e) {
				UI.printError("Invalid color " + gradientColor + " in createGlobeLatticeCascade");
				this.color = null;
			}
		}
		else {
			this.color = null;
		}
		// Redefining drops the old target list and start time, so the cascade must be applied
		// again to run.
		running = false;
		elements = new ArrayList<GlobeLatticeCascadeElement>();
		startAnimationTime = 0;
	}

	/**
	 * Searches lattices, then splines, then quads; the first match wins, and null means no match.
	 */
	static GlobeLatticeProjection getLatticeProjection(String object_name) {
		GlobeLatticeProjection proj = null;
		GlobeLattice object = GlobeLattice.globeLattices.get(object_name);
		if (object != null) {
			proj = object.proj;
		} else {
			GlobeLatticeSpline sobject = GlobeLattice.globeSplines.get(object_name);
			if (sobject != null) {
				proj = sobject.proj;
			} else {
				GlobeLatticeQuads qobject = GlobeLattice.globeQuads
						.get(object_name);
				if (qobject == null)
					return null;
				proj = qobject.proj;
			}

		}
		return proj;
	}
	/**
	 * Same lookup order as getLatticeProjection, but an unknown name is also reported through
	 * UI.printError.
	 */
	private static GlobeLatticeCascadeElement getLatticeElement(String object_name) {
		GlobeLatticeCascadeElement object = GlobeLattice.globeLattices.get(object_name);
		if (object == null) {
			object = GlobeLattice.globeSplines.get(object_name);
			if (object == null) {
				object = GlobeLattice.globeQuads.get(object_name);
			}
		}
		if (object == null)
		{
			UI.printError("Object "+object_name+" not found in applyGlobeLatticeCascade/Gradient");
			return null;
		}
		return object;
	}
	/**
	 * Expected params: [1] cascade name, [2] target object name, [3] "true" to run backwards.
	 */
	static public void applyGlobeLatticeCascade(String[] params) {
		String name = params[1];
		String object_name = params[2];
		boolean backwards = params[3].equals("true");
		GlobeLatticeCascade cascade = GlobeLattice.globeCascades.get(name);
		if (cascade == null) {
			UI.printError("Cascading effect "+name+" not found");
			return;
		}
		
		GlobeLattice object = GlobeLattice.globeLattices.get(object_name);
		if (object != null) {
			cascade.apply(object, object.proj, backwards);
		} else {
			GlobeLatticeSpline sobject = GlobeLattice.globeSplines.get(object_name);
			if (sobject != null) {
				cascade.apply(sobject, sobject.proj, backwards);
			} else {
				GlobeLatticeQuads qobject = GlobeLattice.globeQuads.get(object_name);
				if (qobject == null)
				{
					UI.printError("Object "+object_name+" not found in applyGlobeLatticeCascade/Gradient");
					return;
				}
				cascade.apply(qobject, qobject.proj, backwards);
			}
		}
	}

	/**
	 * Degrees become projected distance: the center and a point shifted north by the width or
	 * radius are projected, and their chord length is taken. With latitude 170 and width 20, 190
	 * is at least 180, so latitude 150 is used instead.
	 */
	private void calculateXYZ(GlobeLatticeProjection proj) {
		Log.d(TAG, "calculateXYZ projection=" + proj);
		proj.transform(centerXYZ, centerLon, centerLat, 0);
		float l = centerLat + gradientWidth;
		if (l >= 180) {
			l = centerLat - gradientWidth;
		}
		proj.transform(temp0, centerLon, l, 0);
		MatrUtil.vec3Subtract(temp1, temp0, centerXYZ);
		gradientWidthUnits = MatrUtil.vec3Length(temp1);

		l = centerLat + radius;
		if (l >= 180) {
			l = centerLat - radius;
		}
		proj.transform(temp0, centerLon, l, 0);
		MatrUtil.vec3Subtract(temp1, temp0, centerXYZ);
		radiusUnits = MatrUtil.vec3Length(temp1);
	}

	private void apply(GlobeLatticeCascadeElement object,
			GlobeLatticeProjection proj, boolean backwards) {

		calculateXYZ(proj);
		// With keep set, every apply restarts the clock.
		if (keep)
		{
			startAnimationTime = 0;
		}
		object.setCascade(this);
		elements.add(object);
		running = true;
		this.backwards = backwards;
		// A duration of zero or less never starts the clock. Example: radiusUnits 2 and time 4
		// give a speed of 0.5 units per time unit.
		if ((startAnimationTime == 0) && (time > 0))
		{
			startAnimationTime = Lepton.getTime();
			speed = radiusUnits / time;
			CASCADING_ANIMATIONS_IN_PROGRESS++;
		}
	}

	public static void animateCascades() {
		if (GlobeLattice.globeCascadesArray != null) {
			for (int i = 0; i < GlobeLattice.globeCascadesArray.size(); i++) {
				GlobeLatticeCascade c = GlobeLattice.globeCascadesArray.get(i);
				if (c.running) {
					c.animate();
				}
			}
		}
	}
	private void animate() {
		// The final alpha is the initial alpha when running backwards, otherwise the target alpha;
		// values of zero or less become 0.001.
		float baseAlpha = (backwards)? initialAlpha:targetAlpha;
		if (baseAlpha<=0) baseAlpha = 0.001f;
		double time = Lepton.getTime();
		// With keep set this branch is skipped, so the cascade keeps running with a held at 1.
		if (((time - startAnimationTime)>this.time) && !keep)
		{
			for(int i=0; i<elements.size(); i++)
			{
				GlobeLatticeCascadeElement element = elements.get(i);
				if (element instanceof GlobeLattice) {
					((GlobeLattice)element).object.alpha = baseAlpha;
				}
				else if (element instanceof GlobeLatticeSpline) {
					((GlobeLatticeSpline)element).alpha = baseAlpha;
				}
				else if (element instanceof GlobeLatticeQuads) {
					((GlobeLatticeQuads)element).alpha = baseAlpha;
				}
				// Each target is unhooked before the list is cleared, so it no longer points at
				// this cascade.
				element.setCascade(null);
			}
			elements.clear();
			running = false;
			CASCADING_ANIMATIONS_IN_PROGRESS--;
			startAnimationTime = 0;
			Log.d(TAG, "Cascade: animation finished");
			return;
		}
		// Example: 1 time unit elapsed of 4 gives a = 0.25; backwards gives 0.75, so with
		// radiusUnits 2 and width 0.3, rad1 = 1.5 and rad0 = 1.2. Early on rad0 can drop below
		// zero.
		a = (float)((time - startAnimationTime)/this.time);
		if (a > 1) a = 1;
		if (backwards) a = 1-a;
		rad1 = a*radiusUnits;
		rad0 = rad1 - gradientWidthUnits;	
	}

	/**
	 * Sends the values from the latest animate call, so it should run after animateCascades in a
	 * frame.
	 */
	public void setUniforms() {
		Uniforms.setUniform1f(Uniforms.cascadeAlpha0, initialAlpha);
		Uniforms.setUniform1f(Uniforms.cascadeAlpha1, targetAlpha);
		Uniforms.setUniform1f(Uniforms.cascadeRad0, rad0);
		Uniforms.setUniform1f(Uniforms.cascadeRad1, rad1);
		Uniforms.setUniform1f(Uniforms.cascadeA, a);
		Uniforms.setUniform4f(Uniforms.cascadeCenterPosition, centerXYZ[0],
				centerXYZ[1], centerXYZ[2], 1);
		if (color != null) {
			// The color goes to uniform slot 2 with alpha 1 when set, or as all zeros when not.
			Uniforms.setUniform4f(2, colorR, colorG, colorB, 1);
		} else {
			Uniforms.setUniform4f(2, 0, 0, 0, 0);
		}
	}

}
