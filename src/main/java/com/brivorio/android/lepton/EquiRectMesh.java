/*
 * Builds an interleaved triangle mesh for a unit sphere that maps an equirectangular region of the
 * image onto it. The constructor first derives the ER_* rectangle from the texture sub-rectangle
 * and the on-POT placement. It then walks 36 latitude bands by 72 longitude steps, and vert
 * appends 8 floats per corner.
 */
package com.brivorio.android.lepton;

import android.util.Log;

public class EquiRectMesh {
	private static String TAG = "Lepton";

	private LeptonVRImage image;

	public float[] mesh;
	/**
	 * vcnt is vert's write cursor into mesh and holds the vertex count once the constructor ends;
	 * it is static, so each new mesh resets it.
	 */
	public static int fCount, vcnt;

	public EquiRectMesh(LeptonVRImage image) {
		this.image = image;

		fCount = 5112;
		mesh = new float[fCount * 3 * 8];

		vcnt = 0;

		// With useDV only the top half of the texture is mapped.
		if (image.useDV) {
			image.texLeft = 0;
			image.texTop = 0;
			image.texW = 1;
			image.texH = 0.5f;
		}

		image.ER_X = image.onPOT_X + (image.texLeft * image.onPOT_W);
		image.ER_W = image.onPOT_W * image.texW;
		image.ER_Y = image.onPOT_Y + (image.texTop * image.onPOT_H);
		image.ER_H = image.onPOT_H * image.texH;

		Log.w(TAG, "createSpherical texLeft=" + image.texLeft + " texTop=" + image.texTop + " texW=" + image.texW + " texH=" + image.texH);
		Log.w(TAG, "createSpherical onPOT_X=" + image.onPOT_X + " onPOT_Y=" + image.onPOT_Y + " onPOT_W=" + image.onPOT_W + " onPOT_H=" + image.onPOT_H);
		Log.w(TAG, "createSpherical X=" + image.ER_X + " Y=" + image.ER_Y + " W=" + image.ER_W + " H=" + image.ER_H);

		int THETA_RES = 36;
		int PHI_RES = 72;
		double dt = Math.PI / THETA_RES;
		double dp = 2.0 * Math.PI / PHI_RES;

		double theta = -Math.PI / 2.0;

		for (int i = 0; i < THETA_RES; i++) {
			double nextTheta = theta + dt;
			double phi = 0;

			for (int j = 0; j < PHI_RES; j++) {
				double nextPhi = phi + dp;

				// Bands at a pole drop the triangle whose corners would collapse there: i == 0
				// starts at the south pole and i == 35 ends at the north pole.
				if (i > 0) {
					vert(theta, phi);
					vert(theta, nextPhi);
					vert(nextTheta, phi);
				}

				if (i < 35) {
					vert(theta, nextPhi);
					vert(nextTheta, nextPhi);
					vert(nextTheta, phi);
				}
				phi = nextPhi;
			}
			theta = nextTheta;
		}

		// Each vertex holds 8 floats.
		vcnt /= 8;

		Log.w(TAG, "Created " + vcnt + " vertices");
	}

	private void vert(double theta, double phi) {
		float y = (float) Math.sin(theta);
		float r = (float) Math.cos(theta);
		r = Math.abs(r);

		float x = (float) (r * Math.cos(phi));
		float z = (float) (r * Math.sin(phi));

		mesh[vcnt++] = x;
		mesh[vcnt++] = y;
		mesh[vcnt++] = z;

		// u follows longitude, so phi = pi gives ER_X + ER_W/2; it is held one pixel inside the
		// rectangle's edges.
		float XX = (float) (image.ER_X + (phi / (2.0 * Math.PI)) * image.ER_W);

		if (XX >= image.ER_X + image.ER_W - image.pixelWidth) {
			XX = image.ER_X + image.ER_W - image.pixelWidth;
		} else if (XX <= image.ER_X + image.pixelWidth) {
			XX = image.ER_X + image.pixelWidth;
		}

		if (image.inner) {
			mesh[vcnt++] = 1.0f - XX;
		} else {
			mesh[vcnt++] = XX;
		}
		// v runs from ER_Y + ER_H at the south pole to ER_Y at the north pole.
		mesh[vcnt++] = (float) (image.ER_Y + (1.0f - ((theta + (Math.PI / 2.0)) / Math.PI)) * image.ER_H);

		// On a unit sphere the normal equals the position.
		mesh[vcnt++] = x;
		mesh[vcnt++] = y;
		mesh[vcnt++] = z;
	}
}
