/*
 * Accumulates an axis-aligned box from points and decides whether it lies fully off screen.
 * Corners come either from explicit put(i,...) calls or, on the first getCorner, from the current
 * min and max. Culling projects each of the eight corners through a 4x4 matrix and compares them
 * to a static screen range that setScreenRange narrows; static counters, reset by isCulled, record
 * which side each off-screen corner misses.
 */
package com.brivorio.android.lepton;

import android.util.Log;

public class BoundingBox {

  private static String TAG = "Lepton";
  
  /**
   * Infinite starting values make the first put set both min and max.
   */
  public float minX = Float.POSITIVE_INFINITY;
  public float minY = Float.POSITIVE_INFINITY;
  public float minZ = Float.POSITIVE_INFINITY;
  public float maxX = Float.NEGATIVE_INFINITY;
  public float maxY = Float.NEGATIVE_INFINITY;
  public float maxZ = Float.NEGATIVE_INFINITY;
  public float[][] coords = null;

  public void put(int i, float x, float y, float z) {
    // Explicit corner path: the array is made once and slot i holds the point as given.
    if (coords == null) coords = new float[8][3];
    put(x, y, z);
    coords[i] = corner(x, y, z);
  }

  public void put(float x, float y, float z) {

    if (x > maxX) maxX = x;
    if (x < minX) minX = x;

    if (y > maxY) maxY = y;
    if (y < minY) minY = y;

    if (z > maxZ) maxZ = z;
    if (z < minZ) minZ = z;
  }

  /**
   * Corners are cached on the first call, so min and max changed afterward are not reflected.
   */
  public float[] getCorner(int index) {
    if (coords == null) {
      coords = new float[8][3];
      coords[0] = corner(minX, minY, minZ);
      coords[1] = corner(minX, minY, maxZ);
      coords[2] = corner(minX, maxY, minZ);
      coords[3] = corner(minX, maxY, maxZ);
      coords[4] = corner(maxX, minY, minZ);
      coords[5] = corner(maxX, minY, maxZ);
      coords[6] = corner(maxX, maxY, minZ);
      coords[7] = corner(maxX, maxY, maxZ);
    }
    return (coords[index]);
  }


  /// ****************************************
  /// Code for screen culling
  /// ****************************************

  // Screen View Bounding Box

  public static int clipCounter0, clipCounter1, clipCounter2,
      clipCounter3, clipCounter4, clipCounter5;
  private static float cullRange_MinX = -1f;
  private static float cullRange_MaxX =  1f;
  private static float cullRange_MinY = -1f;
  private static float cullRange_MaxY =  1f;

  /**
   * Set the X,Y range of the ScreenCullingView
   * @param mirrorScreen view-area. Any object outside this view-area
   *                     will NOT be rendered; null resets to the full view
   */
  public static void setScreenRange(LeptonObject mirrorScreen) {
    if (mirrorScreen != null) {
      // Clamped so the range never exceeds the normalized device bounds of -1 to 1.
      cullRange_MinX = Math.max(mirrorScreen.mirrorScreenBB_X0, -1f);
      cullRange_MaxX = Math.min(mirrorScreen.mirrorScreenBB_X1,  1f);
      cullRange_MinY = Math.max(mirrorScreen.mirrorScreenBB_Y0, -1f);
      cullRange_MaxY = Math.min(mirrorScreen.mirrorScreenBB_Y1,  1f);
    } else {
      // reset to full view
      cullRange_MinX = -1f;
      cullRange_MaxX =  1f;
      cullRange_MinY = -1f;
      cullRange_MaxY =  1f;
    }
  }

  public static boolean onScreen(float px, float py, float pz, float[] m) {
    // m is read column-major with translation in m[12..14]; dividing by w gives normalized device
    // coordinates.
    float w = m[3]*px+m[7]*py+m[11]*pz+m[15];
    float x = (m[0]*px+m[4]*py+m[8]*pz+m[12])/w;
    float y = (m[1]*px+m[5]*py+m[9]*pz+m[13])/w;
    float z = (m[2]*px+m[6]*py+m[10]*pz+m[14])/w;
    if (Float.isNaN(x) || Float.isNaN(y) || Float.isNaN(z)) {
      // undefined projection counts as visible
      return true;
    } else {
      // Points at or beyond the far plane are kept as visible.
      if (z >= 1.0) return true;

      if (
          x <= cullRange_MaxX && x >= cullRange_MinX &&
              y <= cullRange_MaxY && y >= cullRange_MinY &&
              z <= 1.0f && z >= 0) {
        return true;
      }

      // Count which side a rejected corner lies beyond; each axis adds at most one count.
      if (x > cullRange_MaxX) clipCounter0++;
      else if (x < cullRange_MinX) clipCounter1++;
      if (y > cullRange_MaxY) clipCounter2++;
      else if (y < cullRange_MinY) clipCounter3++;
      if (z > 1.0f) clipCounter4++;
      else if (z < -1.0f) clipCounter5++;
    }
    return false;
  }

  public boolean isCulled(float[] m) {
    clipCounter0 = 0;
    clipCounter1 = 0;
    clipCounter2 = 0;
    clipCounter3 = 0;
    clipCounter4 = 0;
    clipCounter5 = 0;

    if (onScreen(minX, minY, minZ, m)) return false;
    if (onScreen(minX, minY, maxZ, m)) return false;
    if (onScreen(minX, maxY, minZ, m)) return false;
    if (onScreen(minX, maxY, maxZ, m)) return false;
    if (onScreen(maxX, minY, minZ, m)) return false;
    if (onScreen(maxX, minY, maxZ, m)) return false;
    if (onScreen(maxX, maxY, minZ, m)) return false;
    if (onScreen(maxX, maxY, maxZ, m)) return false;

    // The box is culled only when all eight corners miss the same side, because corners outside on
    // different sides can still leave the box crossing the view.
    if (clipCounter0 == 8) return true;
    if (clipCounter1 == 8) return true;
    if (clipCounter2 == 8) return true;
    if (clipCounter3 == 8) return true;
    if (clipCounter4 == 8) return true;
    return (clipCounter5 == 8);
  }

  public void print() {
    Log.w(TAG, minX+" : "+maxX+"  "+minY+" : "+maxY+"  "+minZ+" : "+maxZ);
  }

  /**
   * Returns a new array each call so each stored corner is separate.
   */
  private float[] corner(float x, float y, float z) {
    return new float[] {x, y, z};
  }

}
