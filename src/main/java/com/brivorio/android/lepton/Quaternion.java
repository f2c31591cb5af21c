/*
 * Turns a rotation quaternion stored as {x, y, z, w} into either a 4x4 rotation matrix or three
 * angles in degrees. Both methods are static, share no state, and read the input as a unit
 * quaternion.
 */
package com.brivorio.android.lepton;

public class Quaternion {
   /**
    * The caller supplies m with at least 16 slots; only the upper-left 3x3 holds rotation terms.
    */
   public static void getRotationMatrix(float[] m, float[] q, boolean isColumnMajor) {
      final float x = q[0];
      final float y = q[1];
      final float z = q[2];
      final float w = q[3];
      // These doubled squares are reused in the diagonal terms; the 1 - 2(a² + b²) form is a
      // rotation only when q has length 1.
      final float sqx2 = 2.0f * x * x;
      final float sqy2 = 2.0f * y * y;
      final float sqz2 = 2.0f * z * z;
      
      // Both branches write the same nine values; each is stored at the transposed index of the
      // other.
      if (isColumnMajor) {
         m[0]  = 1.0f - sqy2 - sqz2;
         m[4]  = 2.0f * (x * y + z * w);
         m[8]  = 2.0f * (x * z - y * w);
         m[12] = 0.0f;
         
         m[1]  = 2.0f * (x * y - z * w);
         m[5]  = 1.0f - sqx2 - sqz2;
         m[9]  = 2.0f * (y * z + x * w);
         m[13] = 0.0f;
         
         m[2]  = 2.0f * (x * z + y * w);
         m[6]  = 2.0f * (y * z - x * w);
         m[10] = 1.0f - sqx2 - sqy2;
         m[14] = 0.0f;
   
         m[3]  = 0.0f;
         m[7]  = 0.0f;
         m[11] = 0.0f;
         m[15] = 1.0f;
      } else {
         m[0]  = 1.0f - sqy2 - sqz2;
         m[1]  = 2.0f * (x * y + z * w);
         m[2]  = 2.0f * (x * z - y * w);
         m[3]  = 0.0f;
         
         m[4]  = 2.0f * (x * y - z * w);
         m[5]  = 1.0f - sqx2 - sqz2;
         m[6]  = 2.0f * (y * z + x * w);
         m[7]  = 0.0f;
         
         m[8]  = 2.0f * (x * z + y * w);
         m[9]  = 2.0f * (y * z - x * w);
         m[10] = 1.0f - sqx2 - sqy2;
         m[11] = 0.0f;
         
         // The translation slots are zero and m[15] is 1, so the matrix only rotates.
         m[12] = 0.0f;
         m[13] = 0.0f;
         m[14] = 0.0f;
         m[15] = 1.0f;
      }
   }
   
   /**
    * For q = {0.7071, 0, 0, 0.7071}, e[0] = atan2(1, 0) = 90 and e[1] = e[2] = 0.
    */
   public static void getAngles(float[] e, float[] q) {
      final float x = q[0];
      final float y = q[1];
      final float z = q[2];
      final float w = q[3];
      final float sqx = x * x;
      final float sqy = y * y;
      final float sqz = z * z;
      
      e[0] = (float)(Math.atan2(2.0f * (w * x + y * z), 1.0f - 2.0f * (sqx + sqy)) * 180.0f / Math.PI);
      // Math.asin returns NaN if rounding or a non-unit q pushes its argument past ±1.
      e[1] = (float)(Math.asin(2.0f * (w * y - z * x)) * 180.0f / Math.PI);
      e[2] = (float)(Math.atan2(2.0f * (w * z + x * y), 1.0f - 2.0f * (sqy + sqz)) * 180.0f / Math.PI);
   }
}
