/*
 * Reorders each model object's alpha-textured triangles so that those whose UV area hits a set bit
 * in the texture's alpha bitmap come first, and records their count per material group in
 * alphaCount. detectFakeAlpha visits the objects, detectFakeAlphaTriangles samples and reorders
 * one object's vertex data and uploads it, and hasAlphaPixels judges one triangle. The upload goes
 * to whatever buffer is bound to GL_ARRAY_BUFFER on the current GL context. The alpha bitmaps are
 * dropped after the last object has been sampled.
 */
package com.brivorio.android.lepton;

import android.opengl.GLES20;
import android.util.Log;

import java.nio.FloatBuffer;
import java.util.Enumeration;

public class FakeAlpha {
	private static boolean DETLOG = false;
	private final static String TAG = "Lepton";
	/**
	 * These are scratch vectors reused by every hasAlphaPixels call instead of being allocated per
	 * triangle.
	 */
	private static float[][] uv = new float[3][2];
	private static float dir1[] = new float[2];
	private static float dir2[] = new float[2];
	private static float UV[] = new float[2];

	public static void detectFakeAlpha() {
		Log.w(TAG, "-------------------- detectFakeAlpha");
		Enumeration<String> e = Lepton.MODEL.objects.keys();
		while (e.hasMoreElements()) {
			LeptonObject o = Lepton.MODEL.objects.get(e.nextElement());
			if (Digger.HAS_DIGGER && Digger.diggerPlanes.contains(o.objID)) {
				continue;
			}
			detectFakeAlphaTriangles(o);
		}

		Log.w(TAG, "-------------------- detectFakeAlpha");
		Enumeration<String> e2 = Lepton.MODEL.textures.keys();
		while (e2.hasMoreElements()) {
			LeptonTexture t = Lepton.MODEL.textures.get(e2.nextElement());
			t.alphaBitmap = null;
		}
	}

	private static void detectFakeAlphaTriangles(LeptonObject o) {
		if (o.isDuplicate) {
			return;
		}
		if (o.isEHL) {
			return;
		}
		if (!o.hasMesh) {
			return;
		}

		if (o.noFakeAlphas) {
			Log.w(TAG, "Object " + o.objID + " has been excluded from fake alpha detection");
			return;
		}

		// isReal is indexed by triangle across the whole object, not per group.
		byte[] isReal = new byte[o.faces];
		int matLen = o.matLen;

		// -1 marks groups that were skipped without sampling.
		o.alphaCount = new int[matLen];
		for (int i = 0; i < matLen; i++) {
			o.alphaCount[i] = -1;
		}

		// Triangles are stored group after group in material order, so this tracks where group foo
		// starts, and every skip must still advance it.
		int matGroupIndex = 0;
		for (int foo = 0; foo < matLen; foo++) {
			int mat = o.mat[foo];
			int matCnt = o.matCount[foo];
			LeptonMaterial m = Lepton.MODEL.materials.get(mat);

			float[] vertexes = o.VERTEX_BUFFER;

			LeptonTexture t = m.texture;
			if (t == null) {
				matGroupIndex += matCnt;
				continue;
			}

			if (t.isASTC) {
				matGroupIndex += matCnt;
				continue;
			}

			if (m.hasSwaps) {
				matGroupIndex += matCnt;
				continue;
			}

			if (Digger.HAS_DIGGER && Digger.diggerImages.contains(t.imageName)) {
				matGroupIndex += matCnt;
				continue;
			}

			if (!t.hasAlpha) {
				matGroupIndex += matCnt;
				continue;
			}

			if (DETLOG) {
				Log.w(TAG, "object.objID=" + o.objID + " matCnt==" + matCnt + " DETLOG=" + DETLOG);
			}

			int cnt = 0;

			boolean uWrap = m.wrapU;
			boolean vWrap = m.wrapV;

			int w = t.alphaWidth;
			int h = t.alphaHeight;

			AlphaBitMap alphaBitmap = t.alphaBitmap;

			int limit = matGroupIndex + matCnt;

			if (DETLOG) {
				Log.d(TAG, "groupIndex=" + matGroupIndex + " groupLim=" + limit + " " + w + "x" + h);
			}

			for (int groupIndex = matGroupIndex; groupIndex < limit; groupIndex++) {
				// A triangle is 3 vertices of 8 floats, with u and v at offsets 3 and 4; du and dv
				// shift them.
				int vert_address = groupIndex * 3 * 8;
				uv[0][0] = vertexes[vert_address + 3] + o.du;
				uv[0][1] = vertexes[vert_address + 4] + o.dv;

				int idx_1 = groupIndex * 3 * 8 + 8;
				uv[1][0] = vertexes[idx_1 + 3] + o.du;
				uv[1][1] = vertexes[idx_1 + 4] + o.dv;

				int idx_2 = groupIndex * 3 * 8 + 8 + 8;
				uv[2][0] = vertexes[idx_2 + 3] + o.du;
				uv[2][1] = vertexes[idx_2 + 4] + o.dv;

				if (DETLOG) {
					Log.d(TAG, "tri=" + groupIndex + " UV " + uv[0][0] + " " + uv[0][1] + "  " + uv[1][0] + " " + uv[1][1] + "  " + uv[2][0] + " "
							+ uv[2][1]);
				}

				if (hasAlphaPixels(uv, alphaBitmap, w, h, uWrap, vWrap)) {
					isReal[groupIndex] = (byte) 1;
					cnt += 1;

					if (DETLOG) {
						Log.d(TAG, "found " + cnt + " alpha triangles");
					}
				}
			}

			// This is a stable partition. For example, a group of 10 with 3 flagged triangles gets
			// those 3 in its first slots and the other 7 after them. When cnt == 0 nothing moves,
			// but the data is still uploaded.
			if (cnt < matCnt) {
				int realI = 0, fakeI = 0;
				float[] realVerts = null, fakeVerts = null;
				if (cnt > 0) {
					realVerts = new float[cnt * 3 * 8];
					fakeVerts = new float[(matCnt - cnt) * 3 * 8];

					realI = 0;
					fakeI = 0;

					for (int i = matGroupIndex; i < limit; i++) {
						if (isReal[i] == 1) {
							for (int j = 0; j < 3 * 8; j++) {
								realVerts[realI * 3 * 8 + j] = vertexes[i * 3 * 8 + j];
							}
							realI += 1;
						} else {
							for (int j = 0; j < 3 * 8; j++) {
								fakeVerts[fakeI * 3 * 8 + j] = vertexes[i * 3 * 8 + j];
							}
							fakeI += 1;
						}
					}

					for (int i = 0; i < realI * 3 * 8; i++) {
						vertexes[matGroupIndex * 3 * 8 + i] = realVerts[i];
					}

					for (int i = 0; i < fakeI * 3 * 8; i++) {
						vertexes[(matGroupIndex + realI) * 3 * 8 + i] = fakeVerts[i];
					}
				}

				o.alphaCount[foo] = cnt;

				// The offsets are in bytes, with 8 floats of 4 bytes per vertex, and the whole
				// object is rewritten.
				GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, o.vertexIndex * 8 * 4, o.faces * 3 * 8 * 4, FloatBuffer.wrap(o.VERTEX_BUFFER));

				Log.d(TAG, "Object " + o.objID + " Found " + cnt + " non-fake alpha triangles matCnt=" + matCnt + " alphaIndex=" + realI + " fakeIndex=" + fakeI);
			} else {
				o.alphaCount[foo] = matCnt;
				Log.d(TAG, "Object " + o.objID + " Found " + matCnt + " non-fake alpha triangles");
			}
			matGroupIndex += matCnt;
		}
	}

	/**
	 * Writes the unit direction from c to b into a and returns the distance; a zero-length
	 * difference stays unnormalized.
	 */
	private static float vec2Subtract(float[] a, float[] b, float[] c) {
		float len;
		a[0] = b[0] - c[0];
		a[1] = b[1] - c[1];
		len = (float) Math.sqrt(a[0] * a[0] + a[1] * a[1]);
		if (len > 0.0) {
			a[0] /= len;
			a[1] /= len;
		}
		return len;
	}

	private static void vec2Add(float[] a, float[] b, float[] c, float d) {
		a[0] = b[0] + c[0] * d;
		a[1] = b[1] + c[1] * d;
	}

	private static boolean hasAlphaPixels(float[][] uv, AlphaBitMap alphaBitmap, int w, int h, boolean uWrap, boolean vWrap) {

		// The sampling step is at most five texels; w = 1024 gives about 0.0049.
		float maxAlphaGridSpacing = 5.0f / w;

		float uvLen1 = vec2Subtract(dir1, uv[1], uv[0]);
		float uvLen2 = vec2Subtract(dir2, uv[2], uv[0]);

		// Degenerate or very long UV edges count as flagged without any sampling.
		if (uvLen1 < 0.001)
			return true;
		if (uvLen2 < 0.001)
			return true;
		if (uvLen1 > 5)
			return true;
		if (uvLen2 > 5)
			return true;

		float d1 = uvLen1 < maxAlphaGridSpacing ? uvLen1 : maxAlphaGridSpacing;
		float d2;
		// Visits points uv0 + s*dir1 + t*dir2 with s/uvLen1 + t/uvLen2 at most 1, which covers the
		// triangle; tLimit shrinks to 0 as s reaches uvLen1.
		for (float s = 0; s <= uvLen1; s += d1) {
			float tLimit = uvLen2 - (s * uvLen2 / uvLen1);
			d2 = tLimit > 0 && tLimit < maxAlphaGridSpacing ? tLimit : maxAlphaGridSpacing;
			for (float t = 0; t <= tLimit; t += d2) {
				vec2Add(UV, uv[0], dir1, s);
				vec2Add(UV, UV, dir2, t);

				if (UV[0] > 1.0f) {
					if (uWrap) {
						UV[0] %= 1;
					} else {
						UV[0] = 1;
					}
				} else if (UV[0] < 0.0f) {
					if (uWrap) {
						// Java's % keeps the sign, so -0.25 stays -0.25 and then becomes 0.75.
						UV[0] %= 1;
						UV[0] += 1;
					} else {
						UV[0] = 0;
					}
				}

				if (UV[1] > 1.0f) {
					if (vWrap) {
						UV[1] %= 1;
					} else {
						UV[1] = 1;
					}
				} else if (UV[1] < 0.0f) {
					if (vWrap) {
						UV[1] %= 1;
						UV[1] += 1;
					} else {
						UV[1] = 0;
					}
				}

				// Rounding can reach w, so the index is clamped to the last column.
				int x = Math.round(UV[0] * w);
				x = x >= w ? w - 1 : x;
				int y = Math.round(UV[1] * h);
				y = y >= h ? h - 1 : y;

				// The search stops at the first set bit.
				if (alphaBitmap.getBit(x, y)) {
					if (DETLOG)
						Log.d(TAG, "Found alpha pixel");
					return true;
				}
			}
		}

		return false;
	}
}
