/*
 * Turns a cubic Bezier easing curve from (0,0) to (1,1) into a 101-entry table of y sampled at
 * evenly spaced x, then interpolates that table; named stock curves are built once into a shared
 * static table.
 */
package com.brivorio.android.lepton;

import java.util.Hashtable;

public class Bezier {

	
	static final int BezierNPoints = 100;	
	private float[] value;
	private float step;

	// Bezier timing function
	Bezier(float Cx1, float Cy1, float Cx2, float Cy2) {

		step = 1.0f/BezierNPoints;
		value = new float[BezierNPoints+1];
		
		int pt = 0;
		float nextX = step;
		value[pt++] = 0.0f;
		// Walks t in 0.0001 steps and records y each time x passes the next multiple of 0.01,
		// since x cannot be solved for t directly.
		for (float t = 0.0001f; t<=1.0f; t+=0.0001f) {
			float minus_t = 1-t;
			float c1 = 3*t*minus_t*minus_t;
			float c2 = 3*t*t*minus_t;
			float c3 = t*t*t;
			float y = c1*Cy1+c2*Cy2+c3*1.0f;
			float x = c1*Cx1+c2*Cx2+c3*1;
			if (x >= nextX) {
				value[pt++] = y;
				nextX += step;
			}
		}
		
		while (pt < value.length) value[pt++] = 1;		
	}
	
	public float eval(float t) {
		if (t < 0) return(0);
		if (t >= 1) return(1);
		// For t=0.255: index 25, weight about 0.5, so halfway between entries 25 and 26.
		int index = (int)Math.floor(t/step);
		float weight = (t/step - index);
		float value2 = index<value.length-1?value[index+1]:1;
		return(value[index]*(1.0f-weight)+value2*weight);
	}
	
	// Pre-defined stock values	
	public static Hashtable bezierCurves = new Hashtable();
	static {
		setBezierCurve("linear", 0, 0, 1, 1);  //$NON-NLS-1$
		setBezierCurve("ease", .25f, .1f, .25f, 1); //$NON-NLS-1$
		setBezierCurve("ease-in", .42f, 0, 1, 1); //$NON-NLS-1$
		setBezierCurve("ease-out", 0, 0, .58f, 1); //$NON-NLS-1$
		setBezierCurve("ease-in-out", .42f, 0, .58f, 1); //$NON-NLS-1$
	}
	
	public static void setBezierCurve(String name, float x1, float y1, float x2, float y2) {
		if (x1 < 0) {
			UI.printError("X1 parameter of setBezierCurve must be zero or positive. Zero assumed.");
			x1 = 0;
		}
		bezierCurves.put(name, new Bezier(x1, y1, x2, y2));
	}	
	
}
