/*
 * Keeps one shared view transform that pans and zooms the scene to a requested rectangle, whose
 * values arrive as string tokens through setViewBox. set turns the rectangle into a target scale
 * and offset, then either applies them at once or records a starting point for an animation.
 * applyTransform advances any running animation on each call and multiplies the caller's matrix by
 * the transform in place. Each transform update raises the hasBeenChanged counter by three, and
 * each query lowers it by one.
 */
package com.brivorio.android.lepton;

import android.util.Log;

public class ViewBox {
	private static String TAG = "Lepton";
	
	public static ViewBox VIEWBOX;
	
	private static int hasBeenChanged = 0;

	/**
	 * Returns false before any view box exists; otherwise true while the counter is positive,
	 * using up one count per call.
	 */
	public static boolean hasBeenChanged() {
		if (VIEWBOX == null)
			return false;
		boolean res = ViewBox.hasBeenChanged > 0;
		if (ViewBox.hasBeenChanged > 0)
			ViewBox.hasBeenChanged--;
		return res;
	}

	/**
	 * Reads tokens 1 to 5 and ignores token 0; "exp" gives a 0.001 duration, and "undefined" gives
	 * zero, which makes the view jump.
	 */
	public static void setViewBox(String[] a) {
		Log.w(TAG, "***** setViewBox " + a[1] + " " + a[2] + " " + a[3] + " " + a[4] + " " + a[5] + " ");
		if (VIEWBOX == null)
			VIEWBOX = new ViewBox();
		float x = Float.parseFloat(a[1]);			
		float y = Float.parseFloat(a[2]);			
		float w = Float.parseFloat(a[3]);			
		float h = Float.parseFloat(a[4]);
		float t = 0;
		if (a[5].equals("exp")) {
			t = 0.001f;
		} else 		if (!a[5].equals("undefined"))
			t = Float.parseFloat(a[5]);			
		VIEWBOX.set(x, y, w, h, t);
	}

	/**
	 * Starts as identity; only entries 0 and 5 (scale) and 12 and 13 (offset) are ever rewritten.
	 */
	private float transform[] = new float[16];
	private float tempMatr1[] = new float[16];
	
	private float targetScale = 1;
	private float targetDX = 0;
	private float targetDY = 0;
	private float currentScale = 1;
	private float currentDX = 0;
	private float currentDY = 0;
	private float startScale = 1;
	private float startDX = 0;
	private float startDY = 0;
	private float time = 0;
	/**
	 * A value above zero marks an animation in progress, and zero means idle.
	 */
	private double startTime = 0;
	private double lastTime = 0;
	
	public static boolean INTERPOLATE_VIEWBOX = false;
	public static float INTERPOLATE_VIEWBOX_BASE = 0.05f;
	
	public ViewBox() {
		MatrUtil.loadIdentity(transform);
	}

	// <orx,ory,orw,orh,dur>
	private void  set(float x, float y, float w, float h, float animationTime) {
		float aspectRatio = (float)LeptonRenderer.framebufferWidth/(float)LeptonRenderer.framebufferHeight;
		// Example: on a 1920x1080 framebuffer with w=h=0.5, faspect is about 1.78 and the screen
		// is landscape, so targetScale becomes h, 0.5.
		float faspect = (float)LeptonRenderer.framebufferWidth*w/((float)LeptonRenderer.framebufferHeight*h);
		// Flips y so it is measured from the bottom; y=0.2 and h=0.3 give 0.5, so targetDY is
		// (0.5+0.15)*2-1, which is 0.3.
		float ywebgl = 1f-y-h;
		if (aspectRatio >= 1) { // landscape
			if (faspect > 1) {
				targetScale = h;
			} else {
				targetScale = faspect;
			}
			targetDX = ((x+w/2)*2 - 1);
			targetDY = ((ywebgl+h/2)*2 - 1);
		} else { // portrait
			if (faspect > 1) {
				targetScale = 1/faspect;
			} else {
				targetScale = w;
			}
			targetDX = ((x+w/2)*2 - 1);
			targetDY = ((ywebgl+h/2)*2 - 1);
		}
		if (animationTime > 0) {
			time = animationTime;
			startTime = Lepton.getTime();
			lastTime = startTime;
			// Starting from the current values lets a new request begin from wherever a running
			// animation has reached.
			startDX = currentDX;
			startDY = currentDY;
			startScale = currentScale;
		} else {
			setTransform(targetScale, targetDX, targetDY);
		}
		UI.setSceneStable(false);
	}

	private void setTransform(float scale, float dx, float dy) {
		currentScale = scale;
		currentDX = dx;
		currentDY = dy;
		transform[0] = scale;
		transform[5] = scale;
		transform[12] =  dx;
		transform[13] =  dy;
		hasBeenChanged += 3; // reported as changed for the next 3 queries
	}

	public void applyTransform(float[] matrix) {
		if (startTime > 0) animate();
		MatrUtil.multiply(tempMatr1, transform, matrix);
		System.arraycopy(tempMatr1, 0, matrix, 0, 16);
	}

	private void animate() {
		if (INTERPOLATE_VIEWBOX)
			animateDecay();
		else
			animateLinear();
	}

	private void animateDecay() {
		double now = Lepton.getTime();
		double dt = now - lastTime;
		// With the 0.05 base, one time unit leaves 5% of the remaining distance.
		double alpha = Math.pow(INTERPOLATE_VIEWBOX_BASE, dt);
		lastTime = now;
		double s =  alpha*currentScale + (1-alpha)*targetScale;
		double dx = alpha*currentDX + (1-alpha)*targetDX;
		double dy = alpha*currentDY + (1-alpha)*targetDY;
		Log.w(TAG, "animate alpha=" + alpha + " dx=" + dx + " dy=" + dy + " s=" + s + " dt=" + dt + " this.currentDX=" + this.currentDX + " this.currentDY=" + this.currentDY);

		// Only the offsets are tested, so the scale snaps to its target once they are close.
		if (Math.abs(targetDX-currentDX) < 0.001 && Math.abs(targetDY-currentDY) < 0.001) { // close enough, just jump to the endpoint
			startTime = 0;
			setTransform(targetScale, targetDX, targetDY);
			return;
		}
			
		setTransform((float)s, (float)dx, (float)dy);
	}
	
	private void animateLinear() {
		double now = Lepton.getTime();
		double t = now - startTime;
		// Example: with a duration of 2 and 0.5 elapsed, p1 is 0.25, so a scale moving from 1 to
		// 0.5 becomes 0.875.
		double p1 = t/time;
		if (p1 > 1) {
			startTime = 0;
			setTransform(targetScale, targetDX, targetDY);
			LeptonRenderer.DETECT_HOTSPOTS_ON_FRAME = 2;
			return;
		} else {
			double p0 = 1-p1;
			double s = startScale*p0 + targetScale*p1;
			double dx = startDX*p0 + targetDX*p1;
			double dy = startDY*p0 + targetDY*p1;
			setTransform((float)s, (float)dx, (float)dy);
		}
	}
}
