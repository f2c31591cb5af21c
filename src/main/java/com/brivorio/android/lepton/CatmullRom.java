/*
 * Turns a flat array of points, four floats each (x, y, z and a fourth value), into a denser point
 * list. calculate() fills the first segment, and the last one when more than two points exist, by
 * straight-line subdivision. With subdivision off it copies the first point instead. Each inner
 * segment gets Catmull-Rom cubic interpolation of x, y and z and linear interpolation of the
 * fourth value. Every step appends to one shared list that getSpline() copies out, and nothing
 * clears that list, so a second calculate() call appends a second copy.
 */
package com.brivorio.android.lepton;

import java.util.ArrayList;

public class CatmullRom {
	private static String TAG = "Lepton";
	public static float CATMULL_ROM_STEP = 0.2f;

	private float[] src;
	private int pointCount;
	private int segmentCount;
	private float STEP;
	private ArrayList<Float> spline;
	boolean subdiv;
	
	CatmullRom(float[] src, float step)
	{
		this(src, step, true);
	}
	
	
	CatmullRom(float[] src, float step, boolean sub)
	{
		this.src = src;
		// Four floats make one point, so 12 floats give 3 points; floats beyond the last multiple
		// of four are ignored.
		pointCount = src.length / 4;
		segmentCount = 0;
		STEP = step;
		spline = new ArrayList();
		subdiv = sub;
	}
	
	float[] getSpline() 
	{
		float [] tmp = new float[spline.size()];
		for(int j=0; j<tmp.length; j++) {
			tmp[j] = spline.get(j);
		}
		return tmp;
	};

	/**
	 * Builds the spline points from the source points
	 * @return number of generated points
	 */
	public int calculate() 
	{
		int i=0;
		segmentCount = 0;
		
		// subdivide the first segment
		if (subdiv) {
			subdivide(true, 0);
		} else {
			spline.add(src[0]);
			spline.add(src[1]);
			spline.add(src[2]);
			spline.add(src[3]);
		}
		// The segment from point i to i+1 uses points i-1 and i+2 as control points, so 5 points
		// run i = 1 and 2.
		for (i=1; i<=(pointCount-3); i++)
		{
			calculateSegment(i-1, i, i+1, i+2);
		}
		// subdivide the last one
		if (pointCount > 2 && subdiv)
			subdivide(false, (pointCount-2)*4);
		// The last point is appended exactly once here, because neither segment routine emits its
		// own end point.
		spline.add(src[(pointCount-1)*4+0]); 
		spline.add(src[(pointCount-1)*4+1]); 
		spline.add(src[(pointCount-1)*4+2]); 
		spline.add(src[(pointCount-1)*4+3]); 
		
		return ++segmentCount;
	};
		 
		/**
		 * Subdivides the segment at start linearly, depending on the length of the segment and STEP value.
		 * If multiplyTwo is set to true, the end point of the segment is left out.
		 * @param multiplyTwo 
		 */
		private void subdivide(boolean multiplyTwo, int start)
		{
			float x, y, z, d;
			
			float delta_x = src[start+4]-src[start+0];
			float delta_y = src[start+5]-src[start+1];
			float delta_z = src[start+6]-src[start+2];
			
			float delta_w = src[start+7]-src[start+3];
			
			float seg_len = (float) Math.sqrt(delta_x*delta_x + delta_y*delta_y + delta_z*delta_z);
			// A length of 1.0 with STEP 0.2 gives floor(5) + 1 = 6 steps, each 1/6 apart.
			int n = (int) Math.floor(seg_len/STEP)+1; 
			
			float delta_j = 1.0f/n;
			float right_border = 1.0f;
			if (multiplyTwo == true) right_border = 0.99f;  // Don't add last point of tail. That would cause doubling
		
			for (float param=0.0f; param<right_border; param+=delta_j) 
			{
				x = src[start+0] +delta_x*param;
				y = src[start+1] +delta_y*param;   
				z = src[start+2] +delta_z*param;
				
				d = src[start+3] +delta_w*param;
				
				spline.add(x);  
				spline.add(y); 
				spline.add(z); 
				spline.add(d);
				segmentCount++;
			}
		}
	
	
	private void calculateSegment(int p0, int p1, int p2, int p3)
	{
	float x0, x1, x2, x3, y0, y1, y2, y3, z0, z1, z2, z3, wa, wb, wc, wd;	
        
	x0=src[p0*4 +0]; x1=src[p1*4+0]; x2=src[p2*4+0]; x3=src[p3*4+0];  
	y0=src[p0*4 +1]; y1=src[p1*4+1]; y2=src[p2*4+1]; y3=src[p3*4+1];  
	z0=src[p0*4 +2]; z1=src[p1*4+2]; z2=src[p2*4+2]; z3=src[p3*4+2]; 
	wa=src[p0*4 +3]; wb=src[p1*4+3]; wc=src[p2*4+3]; wd=src[p3*4+3];
	
	float seg_len = (float) Math.sqrt((x1-x2)*(x1-x2) + (y1-y2)*(y1-y2) + (z1-z2)*(z1-z2));
	// Emitted params run from 0 to (n-1)/n, leaving point p2 for the next step; a length of 0.5
	// with STEP 0.2 gives n = 2 and params 0 and 0.5.
	int n = (int) Math.floor(seg_len/STEP); 
	 
	float delta_j = 1.0f/n;
	float param=0.0f; 
	float x, y, z, e;
	for (int j=1; j<=n; j++) {
		x = interpolateCubic(param,x0,x1,x2,x3);
		y = interpolateCubic(param,y0,y1,y2,y3);   
		z = interpolateCubic(param,z0,z1,z2,z3);
		e = (1-param)*wb+param*wc;  // w is interpolated linearly
		spline.add(x);  
		spline.add(y); 
		spline.add(z); 
		spline.add(e);
		param+=delta_j;
		
		segmentCount++;
	}
		}

	private float interpolateCubic(float t, float x0, float x1, float x2, float x3)
	{
		// At t = 0 this returns x1 and at t = 1 it returns x2, so the curve passes through both
		// inner points.
		return 0.5f * ((2.0f*x1) + 
		        (-x0+x2)*t + 
		        (2.0f*x0-5.0f*x1+4.0f*x2-x3)*t*t + 
		        (-x0+3.0f*x1-3.0f*x2+x3)*t*t*t); 
	}

}
