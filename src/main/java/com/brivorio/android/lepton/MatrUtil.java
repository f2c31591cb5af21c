/*
 * Column-major 4x4 float matrix and 3-float vector helpers for a renderer. The load* builders
 * overwrite a whole matrix: identity, translation, scale, axis rotations, perspective,
 * orthographic and frustum. The *Apply methods post-multiply an existing matrix in place; the rest
 * form products, inverses and vector transforms. Matrices are 16-element arrays indexed as
 * column*4+row, so the translation sits in 12..14 and a point is transformed as mat times (x, y,
 * z, 1). Three ray tests build on these and keep their intermediates in static arrays shared by
 * all calls, so calls running at once on different threads would overwrite each other's values.
 * multiply and multiply4x3 also bump LeptonRenderer.MATRIX_MULT_COUNT.
 */
package com.brivorio.android.lepton;

import android.util.Log;

public class MatrUtil {

    /**
     * Tag for every log line written by printMatrix and intersectRayWithSquare.
     */
    private static String TAG = "Lepton";

    private static float[] rotationTransform = new float[16];
    /**
     * Holds the inverse of the quad's world transform during rayIntersectsQuad and is overwritten
     * on every call.
     */
    private static float[] inverseWorldTransform = new float[16];
    /**
     * Scratch vectors for rayIntersectsQuad: u is P1 - P0 in the quad's local frame, u1 that
     * segment scaled to the hit, and intersection the local hit point.
     */
    private static float[] u = new float[3];
    private static float[] P0 = new float[3];
    private static float[] P1 = new float[3];
    private static float[] u1 = new float[3];
    private static float[] intersection = new float[3];
    private static float[] minusZ = { 0, 0, -1, 0 };
    /**
     * Local +Z normal, so rayIntersectsQuad intersects the plane z = 0 of the quad's own frame.
     */
    private static float[] N = { 0, 0, 1 };

    private static int sec = 0;

    /**
     * Euclidean length of the first three components; any further elements of v are ignored.
     */
    public static float vec3Length(float[] v) {
        return (float) Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
    }

    /**
     * The length is computed before any write, so result may be the same array as v; a zero vector
     * gives 0/0 and fills result with NaN.
     */
    public static void vec3Normalize(float[] result, float[] v) {
        float len = vec3Length(v);
        result[0] = v[0] / len;
        result[1] = v[1] / len;
        result[2] = v[2] / len;
    }

    public static float vec3DotProduct(float[] a, float[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }

    /**
     * Computes a × b. result must be a different array from a and b, because result[0] is written
     * before a[0] and b[0] are read again for result[1] and result[2].
     */
    public static void vec3CrossProduct(float[] result, float[] a, float[] b) {
        result[0] = a[1] * b[2] - b[1] * a[2];
        result[1] = a[2] * b[0] - b[2] * a[0];
        result[2] = a[0] * b[1] - b[0] * a[1];
    }

    public static void vec3CrossProduct2(float[] result, float[] a, float[] b) {
        result[0] = a[1] * b[2] - b[1] * a[2]; // x = a.y * b.z - b.y * a.z;
        result[1] = a[2] * b[0] - b[2] * a[0]; // y = a.z * b.x - b.z * a.x;
        result[2] = a[0] * b[1] - b[0] * a[1]; // z = a.x * b.y - b.x * a.y;
    }

    /**
     * Each component is read just before it is written, so here, as in vec3Subtract and
     * vec3MultByScalar, result may be the same array as an input.
     */
    public static void vec3Add(float[] result, float[] a, float[] b) {
        result[0] = a[0] + b[0];
        result[1] = a[1] + b[1];
        result[2] = a[2] + b[2];
    }

    public static void vec3Subtract(float[] result, float[] a, float[] b) {
        result[0] = a[0] - b[0];
        result[1] = a[1] - b[1];
        result[2] = a[2] - b[2];
    }

    public static void vec3MultByScalar(float[] result, float[] v, float scalar) {
        result[0] = v[0] * scalar;
        result[1] = v[1] * scalar;
        result[2] = v[2] * scalar;
    }

    /**
     * Writes all 16 entries, so mat needs no prior contents; the diagonal 0, 5, 10, 15 becomes 1.
     */
    public static void loadIdentity(float[] mat) {
        mat[15] = 1.0f;
        mat[10] = 1.0f;
        mat[5] = 1.0f;
        mat[0] = 1.0f;
        mat[14] = 0.0f;
        mat[13] = 0.0f;
        mat[12] = 0.0f;
        mat[11] = 0.0f;
        mat[9] = 0.0f;
        mat[8] = 0.0f;
        mat[7] = 0.0f;
        mat[6] = 0.0f;
        mat[4] = 0.0f;
        mat[3] = 0.0f;
        mat[2] = 0.0f;
        mat[1] = 0.0f;
    }

    /**
     * Identity with the offset placed in column 3 (entries 12, 13, 14), which multiplyByVec adds
     * to every transformed point.
     */
    public static void loadTranslate(float[] mat, float x, float y, float z) {
        mat[15] = 1.0f;
        mat[10] = 1.0f;
        mat[5] = 1.0f;
        mat[0] = 1.0f;
        mat[11] = 0.0f;
        mat[9] = 0.0f;
        mat[8] = 0.0f;
        mat[7] = 0.0f;
        mat[6] = 0.0f;
        mat[4] = 0.0f;
        mat[3] = 0.0f;
        mat[2] = 0.0f;
        mat[1] = 0.0f;

        mat[12] = x;
        mat[13] = y;
        mat[14] = z;
    }

    /**
     * The scale sits on diagonal entries 0, 5 and 10, and every other entry except 15 is cleared,
     * so any earlier translation is lost.
     */
    public static void loadScale(float[] mat, float sx, float sy, float sz) {
        mat[15] = 1.0f;

        mat[0] = sx;
        mat[5] = sy;
        mat[10] = sz;

        mat[14] = 0.0f;
        mat[13] = 0.0f;
        mat[12] = 0.0f;
        mat[11] = 0.0f;
        mat[9] = 0.0f;
        mat[8] = 0.0f;
        mat[7] = 0.0f;
        mat[6] = 0.0f;
        mat[4] = 0.0f;
        mat[3] = 0.0f;
        mat[2] = 0.0f;
        mat[1] = 0.0f;
    }

    /**
     * The angle is in radians and goes straight to Math.cos, unlike the rotate*Apply methods,
     * which take degrees. Column 1 becomes (0, cos, sin) and column 2 (0, -sin, cos); with π/2,
     * mat[6] = 1 and mat[9] = -1.
     */
    public static void loadRotateX(float[] mat, float angle) {
        mat[15] = 1.0f;

        mat[10] = mat[5] = (float) Math.cos(angle);
        mat[6] = (float) Math.sin(angle);
        mat[9] = -mat[6];
        mat[0] = 1.0f;

        mat[14] = 0.0f;
        mat[13] = 0.0f;
        mat[12] = 0.0f;
        mat[11] = 0.0f;
        mat[8] = 0.0f;
        mat[7] = 0.0f;
        mat[4] = 0.0f;
        mat[3] = 0.0f;
        mat[2] = 0.0f;
        mat[1] = 0.0f;
    }

    /**
     * Radians. Column 0 becomes (cos, 0, sin) and column 2 (-sin, 0, cos), the same matrix
     * rotateYApply multiplies by.
     */
    public static void loadRotateY(float[] mat, float angle) {
        mat[15] = 1.0f;

        mat[0] = mat[10] = (float) Math.cos(angle);
        mat[2] = (float) Math.sin(angle);
        mat[8] = -mat[2];
        mat[5] = 1.0f;

        mat[14] = 0.0f;
        mat[13] = 0.0f;
        mat[12] = 0.0f;
        mat[11] = 0.0f;
        mat[9] = 0.0f;
        mat[7] = 0.0f;
        mat[6] = 0.0f;
        mat[4] = 0.0f;
        mat[3] = 0.0f;
        mat[1] = 0.0f;
    }

    /**
     * Radians. Column 0 becomes (cos, sin, 0) and column 1 (-sin, cos, 0), so with π/2 the x axis
     * maps to (0, 1, 0).
     */
    public static void loadRotateZ(float[] mat, float angle) {
        mat[15] = 1.0f;

        mat[0] = mat[5] = (float) Math.cos(angle);
        mat[1] = (float) Math.sin(angle);
        mat[4] = -mat[1];
        mat[10] = 1.0f;

        mat[14] = 0.0f;
        mat[13] = 0.0f;
        mat[12] = 0.0f;
        mat[11] = 0.0f;
        mat[9] = 0.0f;
        mat[8] = 0.0f;
        mat[7] = 0.0f;
        mat[6] = 0.0f;
        mat[3] = 0.0f;
        mat[2] = 0.0f;
    }

    /**
     * Post-multiplies mat by a translation: the offset runs through the existing columns 0..2 and
     * is added to column 3, so it is expressed in mat's own axes. For example, on a 2x scale
     * matrix, translateApply(mat, 1, 0, 0) adds 2 to mat[12]. Row 3 is updated too, which keeps
     * projective matrices consistent.
     */
    public static void translateApply(float[] mat, float x, float y, float z) {
        mat[12] += mat[0] * x + mat[4] * y + mat[8] * z;
        mat[13] += mat[1] * x + mat[5] * y + mat[9] * z;
        mat[14] += mat[2] * x + mat[6] * y + mat[10] * z;
        mat[15] += mat[3] * x + mat[7] * y + mat[11] * z;
    }

    /**
     * Post-multiplies by a scale: columns 0, 1 and 2 are scaled by sx, sy and sz. Column 3 is left
     * alone, so the scale acts before mat's existing translation.
     */
    public static void scaleApply(float[] mat, float sx, float sy, float sz) {
        mat[0] *= sx;
        mat[4] *= sy;
        mat[8] *= sz;
        mat[1] *= sx;
        mat[5] *= sy;
        mat[9] *= sz;
        mat[2] *= sx;
        mat[6] *= sy;
        mat[10] *= sz;
        mat[3] *= sx;
        mat[7] *= sy;
        mat[11] *= sz;
    }

    /**
     * Post-multiplies mat by the loadRotateX matrix for an angle in degrees, converted with
     * Lepton.DEG_TO_RAD; only columns 1 and 2 change. An angle of exactly 0 returns at once.
     */
    public static void rotateXApply(float[] mat, float angle) {
        if (angle == 0)
            return;

        double rad = angle * Lepton.DEG_TO_RAD;
        float aCos = (float) Math.cos(rad);
        float aSin = (float) Math.sin(rad);

        // The old column 1 is kept in locals because each mat[4..7] is overwritten before the
        // matching column 2 entry, which still needs the old value, is computed.
        float a10 = mat[4];
        float a11 = mat[5];
        float a12 = mat[6];
        float a13 = mat[7];

        mat[4] = a10 * aCos + mat[8] * aSin;
        mat[8] = mat[8] * aCos - a10 * aSin;
        mat[5] = a11 * aCos + mat[9] * aSin;
        mat[9] = mat[9] * aCos - a11 * aSin;
        mat[6] = a12 * aCos + mat[10] * aSin;
        mat[10] = mat[10] * aCos - a12 * aSin;
        mat[7] = a13 * aCos + mat[11] * aSin;
        mat[11] = mat[11] * aCos - a13 * aSin;
    }

    /**
     * Same scheme with the loadRotateY matrix: columns 0 and 2 are mixed, and column 0 is saved
     * first.
     */
    public static void rotateYApply(float[] mat, float angle) {
        if (angle == 0)
            return;

        double rad = angle * Lepton.DEG_TO_RAD;
        float aCos = (float) Math.cos(rad);
        float aSin = (float) Math.sin(rad);

        float a00 = mat[0];
        float a01 = mat[1];
        float a02 = mat[2];
        float a03 = mat[3];

        mat[0] = a00 * aCos + mat[8] * aSin;
        mat[8] = mat[8] * aCos - a00 * aSin;
        mat[1] = a01 * aCos + mat[9] * aSin;
        mat[9] = mat[9] * aCos - a01 * aSin;
        mat[2] = a02 * aCos + mat[10] * aSin;
        mat[10] = mat[10] * aCos - a02 * aSin;
        mat[3] = a03 * aCos + mat[11] * aSin;
        mat[11] = mat[11] * aCos - a03 * aSin;
    }

    /**
     * Same scheme with the loadRotateZ matrix: columns 0 and 1 are mixed, and column 0 is saved
     * first.
     */
    public static void rotateZApply(float[] mat, float angle) {
        if (angle == 0)
            return;

        double rad = angle * Lepton.DEG_TO_RAD;
        float aCos = (float) Math.cos(rad);
        float aSin = (float) Math.sin(rad);

        float a00 = mat[0];
        float a01 = mat[1];
        float a02 = mat[2];
        float a03 = mat[3];

        mat[0] = a00 * aCos + mat[4] * aSin;
        mat[4] = mat[4] * aCos - a00 * aSin;
        mat[1] = a01 * aCos + mat[5] * aSin;
        mat[5] = mat[5] * aCos - a01 * aSin;
        mat[2] = a02 * aCos + mat[6] * aSin;
        mat[6] = mat[6] * aCos - a02 * aSin;
        mat[3] = a03 * aCos + mat[7] * aSin;
        mat[7] = mat[7] * aCos - a03 * aSin;
    }

    /**
     * Builds the axis-angle rotation for an angle in degrees about (x, y, z). The axis is
     * normalized first, so any nonzero length works, while a zero axis divides by zero and gives
     * NaN entries. For axis (0, 0, 1) the result reduces to the loadRotateZ matrix for the same
     * angle in radians.
     */
    public static void loadRotateNew(float[] mat, float angle, float x, float y, float z) {
        angle = (float) (angle * Math.PI / 180.0f);
        float c = (float) Math.cos(angle);
        float s = (float) Math.sin(angle);
        float oneMinusC = 1 - c;
        float l = (float) Math.sqrt(x * x + y * y + z * z);
        float rx = x / l;
        float ry = y / l;
        float rz = z / l;

        mat[0] = oneMinusC * rx * rx + c;
        mat[1] = oneMinusC * rx * ry + s * rz;
        mat[2] = oneMinusC * rx * rz - s * ry;
        mat[3] = 0;

        mat[4] = oneMinusC * rx * ry - s * rz;
        mat[5] = oneMinusC * ry * ry + c;
        mat[6] = oneMinusC * ry * rz + s * rx;
        mat[7] = 0;

        mat[8] = oneMinusC * rx * rz + s * ry;
        mat[9] = oneMinusC * ry * rz - s * rx;
        mat[10] = oneMinusC * rz * rz + c;
        mat[11] = 0;

        mat[12] = 0;
        mat[13] = 0;
        mat[14] = 0;
        mat[15] = 1;
    }

    /**
     * Post-multiplies mat by the axis-angle rotation. It overwrites LeptonRenderer.tempMatr before
     * reading mat, so mat must not be that array. multiply4x3 keeps only the affine part, so any
     * projective row in mat becomes 0, 0, 0, 1.
     */
    public static void rotateApply(float[] mat, float angle, float x, float y, float z) {
        MatrUtil.loadRotateNew(LeptonRenderer.tempMatr, angle, x, y, z);
        MatrUtil.multiply4x3(LeptonRenderer.tempMatr1, mat, LeptonRenderer.tempMatr);
        System.arraycopy(LeptonRenderer.tempMatr1, 0, mat, 0, 16);
    }

    /**
     * fov is the vertical field of view in degrees (0.017453292519943295 is π/180), and fd is the
     * cotangent of half of it. With fov 90, fd = 1, and an aspect of 2 gives mat[0] = 0.5.
     */
    public static void loadPerspective(float[] mat, float fov, float aspect, float Znear, float Zfar)
    {
        float fd = 1.0f / (float) Math.tan(fov * 0.017453292519943295 / 2.0);
        // With Znear 1 and Zfar 3, a1 = 4 / -2 = -2 and a2 = 6 / -2 = -3. Eye depth -1 then maps
        // to (2 - 3) / 1 = -1 and depth -3 to (6 - 3) / 3 = 1 after dividing by w.
        float a1 = (Zfar + Znear) / (Znear - Zfar);
        float a2 = (2 * Zfar * Znear) / (Znear - Zfar);

        mat[0]  = fd/aspect;
        mat[1]  = 0.0f;
        mat[2]  = 0.0f;
        mat[3]  = 0.0f;

        mat[4]  = 0.0f;
        mat[5]  = fd;
        mat[6]  = 0.0f;
        mat[7]  = 0.0f;

        mat[8]  = 0.0f;
        mat[9]  = 0.0f;
        mat[10] = a1;
        // mat[11] = -1 together with mat[15] = 0 makes clip w equal to minus the eye-space z,
        // which multiplyProjectionByVec3 divides by.
        mat[11] = -1.0f;

        mat[12] = 0.0f;
        mat[13] = 0.0f;
        mat[14] = a2;
        mat[15] = 0.0f;
    }

    /**
     * Maps x in [l, r], y in [b, t] and z from -n to -f linearly onto [-1, 1]. For example, l = 0
     * and r = 4 give m00 = 0.5 and m30 = -1, so x = 0 goes to -1 and x = 4 to 1. Equal bounds
     * divide by zero.
     */
    public static void loadOrthographic(float[] mat, float l, float r, float b, float t, float n, float f)
    {
        float m00, m11, m22;
        float m30, m31, m32;

        m00 = 2.0f / (r - l);
        m11 = 2.0f / (t - b);
        m22 = -2.0f / (f - n);

        m30 = -(r + l) / (r - l);
        m31 = -(t + b) / (t - b);
        m32 = -(f + n) / (f - n);

        mat[0]  = m00;
        mat[1]  = 0.0f;
        mat[2]  = 0.0f;
        mat[3]  = 0.0f;

        mat[4]  = 0.0f;
        mat[5]  = m11;
        mat[6]  = 0.0f;
        mat[7]  = 0.0f;

        mat[8]  = 0.0f;
        mat[9]  = 0.0f;
        mat[10] = m22;
        mat[11] = 0.0f;

        mat[12] = m30;
        mat[13] = m31;
        mat[14] = m32;
        mat[15] = 1.0f;
    }

    /**
     * Parameters come in the order l, t, r, b, not the l, r, b, t of loadOrthographic, so callers
     * pass top before right. Like loadPerspective, it sets mat[11] = -1 and mat[15] = 0; with n =
     * 1 and f = 3, mat[10] = -2 and mat[14] = -3.
     */
    public static void loadFrustum(float[] mat, float l, float t, float r, float b, float n, float f) {
        mat[0] = 2 * n / (r - l);
        mat[1] = 0.0f;
        mat[2] = 0.0f;
        mat[3] = 0.0f;

        mat[4] = 0.0f;
        mat[5] = 2 * n / (t - b);
        mat[6] = 0.0f;
        mat[7] = 0.0f;

        mat[8] = (r + l) / (r - l);
        mat[9] = (t + b) / (t - b);
        mat[10] = (f + n) / (n - f);
        mat[11] = -1;

        mat[12] = 0.0f;
        mat[13] = 0.0f;
        mat[14] = 2 * f * n / (n - f);
        mat[15] = 0.0f;
    }

    /**
     * Transforms the point v with w taken as 1, reading only v[0..2], and writes all four
     * homogeneous components without dividing by w, so result needs four elements. result must not
     * be v, because x is written before it is read for later rows.
     */
    public static void multiplyByVec(float[] result, float[] mat, float[] v) {
        result[0] = mat[0] * v[0] + mat[4] * v[1] + mat[8] * v[2] + mat[12];
        result[1] = mat[1] * v[0] + mat[5] * v[1] + mat[9] * v[2] + mat[13];
        result[2] = mat[2] * v[0] + mat[6] * v[1] + mat[10] * v[2] + mat[14];
        result[3] = mat[3] * v[0] + mat[7] * v[1] + mat[11] * v[2] + mat[15];
    }

    /**
     * Same as multiplyByVec, but reads the point at v[offset..offset+2] and evaluates only rows 0
     * to 2, so no w is produced.
     */
    public static void multiplyByVec3(float[] result, float[] mat, float[] v, int offset) {
        result[0] = mat[0] * v[offset + 0] + mat[4] * v[offset + 1] + mat[8] * v[offset + 2] + mat[12];
        result[1] = mat[1] * v[offset + 0] + mat[5] * v[offset + 1] + mat[9] * v[offset + 2] + mat[13];
        result[2] = mat[2] * v[offset + 0] + mat[6] * v[offset + 1] + mat[10] * v[offset + 2] + mat[14];
    }

    public static void multiplyByVec3XYZ(float[] result, float[] mat, float x, float y, float z) {
        result[0] = mat[0] * x + mat[4] * y + mat[8] * z + mat[12];
        result[1] = mat[1] * x + mat[5] * y + mat[9] * z + mat[13];
        result[2] = mat[2] * x + mat[6] * y + mat[10] * z + mat[14];
    }

    /**
     * Reads the point at vecOffset and writes at resOffset; the two ranges must not overlap, since
     * an x written early would be read again for y and z.
     */
    public static void multiplyByVec3Offset(float[] result, int resOffset, float[] mat, float[] v, int vecOffset) {
        result[resOffset + 0] = mat[0] * v[vecOffset + 0] + mat[4] * v[vecOffset + 1] + mat[8] * v[vecOffset + 2] + mat[12];
        result[resOffset + 1] = mat[1] * v[vecOffset + 0] + mat[5] * v[vecOffset + 1] + mat[9] * v[vecOffset + 2] + mat[13];
        result[resOffset + 2] = mat[2] * v[vecOffset + 0] + mat[6] * v[vecOffset + 1] + mat[10] * v[vecOffset + 2] + mat[14];
    }

    /**
     * Computes result = mat1·mat2 in column-major order, so applying result to a point applies
     * mat2 first and then mat1. All 32 inputs are copied into locals before any write, so result
     * may be the same array as mat1 or mat2.
     */
    public static void multiply(float[] result, float[] mat1, float[] mat2) {
        // OpenGL matrices are column major (not the usual row major) format
        float a00 = mat1[0], a01 = mat1[1], a02 = mat1[2], a03 = mat1[3];
        float a10 = mat1[4], a11 = mat1[5], a12 = mat1[6], a13 = mat1[7];
        float a20 = mat1[8], a21 = mat1[9], a22 = mat1[10], a23 = mat1[11];
        float a30 = mat1[12], a31 = mat1[13], a32 = mat1[14], a33 = mat1[15];

        float b00 = mat2[0], b01 = mat2[1], b02 = mat2[2], b03 = mat2[3];
        float b10 = mat2[4], b11 = mat2[5], b12 = mat2[6], b13 = mat2[7];
        float b20 = mat2[8], b21 = mat2[9], b22 = mat2[10], b23 = mat2[11];
        float b30 = mat2[12], b31 = mat2[13], b32 = mat2[14], b33 = mat2[15];

        // Cache only the current line of the second matrix
        result[0] = b00 * a00 + b01 * a10 + b02 * a20 + b03 * a30;
        result[1] = b00 * a01 + b01 * a11 + b02 * a21 + b03 * a31;
        result[2] = b00 * a02 + b01 * a12 + b02 * a22 + b03 * a32;
        result[3] = b00 * a03 + b01 * a13 + b02 * a23 + b03 * a33;

        // The b locals are reused for the next column of mat2; the columns they held are already
        // written, so reassigning them loses nothing.
        b00 = b10;
        b01 = b11;
        b02 = b12;
        b03 = b13;
        result[4] = b00 * a00 + b01 * a10 + b02 * a20 + b03 * a30;
        result[5] = b00 * a01 + b01 * a11 + b02 * a21 + b03 * a31;
        result[6] = b00 * a02 + b01 * a12 + b02 * a22 + b03 * a32;
        result[7] = b00 * a03 + b01 * a13 + b02 * a23 + b03 * a33;

        b00 = b20;
        b01 = b21;
        b02 = b22;
        b03 = b23;
        result[8] = b00 * a00 + b01 * a10 + b02 * a20 + b03 * a30;
        result[9] = b00 * a01 + b01 * a11 + b02 * a21 + b03 * a31;
        result[10] = b00 * a02 + b01 * a12 + b02 * a22 + b03 * a32;
        result[11] = b00 * a03 + b01 * a13 + b02 * a23 + b03 * a33;

        b00 = b30;
        b01 = b31;
        b02 = b32;
        b03 = b33;
        result[12] = b00 * a00 + b01 * a10 + b02 * a20 + b03 * a30;
        result[13] = b00 * a01 + b01 * a11 + b02 * a21 + b03 * a31;
        result[14] = b00 * a02 + b01 * a12 + b02 * a22 + b03 * a32;
        result[15] = b00 * a03 + b01 * a13 + b02 * a23 + b03 * a33;

        // Counts every full and 4x3 product in a static counter on LeptonRenderer.
        LeptonRenderer.MATRIX_MULT_COUNT++;
    }

    /**
     * Multiplies as if both matrices were affine: it uses only their upper 3×3 blocks and
     * translations and forces the bottom row to 0, 0, 0, 1. result may share mat1's array but not
     * mat2's, because result[13] and result[14] read mat2[12] after result[12] has been written.
     */
    public static void multiply4x3(float[] result, float[] mat1, float[] mat2) {
        // OpenGL matrices are column major (not the usual row major) format
        float a00 = mat1[0], a01 = mat1[1], a02 = mat1[2];
        float a10 = mat1[4], a11 = mat1[5], a12 = mat1[6];
        float a20 = mat1[8], a21 = mat1[9], a22 = mat1[10];

        float b00 = mat2[0], b01 = mat2[1], b02 = mat2[2];
        float b10 = mat2[4], b11 = mat2[5], b12 = mat2[6];
        float b20 = mat2[8], b21 = mat2[9], b22 = mat2[10];

        // Cache only the current line of the second matrix
        result[0] = b00 * a00 + b01 * a10 + b02 * a20;
        result[1] = b00 * a01 + b01 * a11 + b02 * a21;
        result[2] = b00 * a02 + b01 * a12 + b02 * a22;
        result[3] = 0;

        b00 = b10;
        b01 = b11;
        b02 = b12;
        result[4] = b00 * a00 + b01 * a10 + b02 * a20;
        result[5] = b00 * a01 + b01 * a11 + b02 * a21;
        result[6] = b00 * a02 + b01 * a12 + b02 * a22;
        result[7] = 0;

        b00 = b20;
        b01 = b21;
        b02 = b22;
        result[8] = b00 * a00 + b01 * a10 + b02 * a20;
        result[9] = b00 * a01 + b01 * a11 + b02 * a21;
        result[10] = b00 * a02 + b01 * a12 + b02 * a22;
        result[11] = 0;

        // The translation column is mat1's 3×3 applied to mat2's translation, plus mat1's
        // translation. A pure mat1 shift of (5, 0, 0) on a mat2 shift of (1, 0, 0) gives 6 in
        // result[12].
        result[12] = a00 * mat2[12] + a10 * mat2[13] + a20 * mat2[14] + mat1[12];
        result[13] = a01 * mat2[12] + a11 * mat2[13] + a21 * mat2[14] + mat1[13];
        result[14] = a02 * mat2[12] + a12 * mat2[13] + a22 * mat2[14] + mat1[14];
        result[15] = 1;

        LeptonRenderer.MATRIX_MULT_COUNT++;
    }

    /**
     * Inverts by cofactors: out first receives the adjugate, and det comes from expanding mat's
     * first entries against it. out must be a different array from mat, because later lines read
     * mat entries that earlier writes would have replaced. A singular matrix has det 0, and the
     * division then fills out with infinities or NaN.
     */
    public static void inverse(float[] out, float[] mat) {
        out[0]  = mat[5]  * mat[10] * mat[15] - mat[5]  * mat[14] * mat[11] - mat[6]  * mat[9] * mat[15] + mat[6]  * mat[13] * mat[11] + mat[7]  * mat[9] * mat[14] - mat[7]  * mat[13] * mat[10];
        out[1]  = -mat[1]  * mat[10] * mat[15] + mat[1]  * mat[14] * mat[11] + mat[2]  * mat[9] * mat[15] - mat[2]  * mat[13] * mat[11] - mat[3]  * mat[9] * mat[14] + mat[3]  * mat[13] * mat[10];
        out[2]  = mat[1]  * mat[6] * mat[15] - mat[1]  * mat[14] * mat[7] - mat[2]  * mat[5] * mat[15] + mat[2]  * mat[13] * mat[7] + mat[3]  * mat[5] * mat[14] - mat[3]  * mat[13] * mat[6];
        out[3]  = -mat[1]  * mat[6] * mat[11] + mat[1]  * mat[10] * mat[7] + mat[2]  * mat[5] * mat[11] - mat[2]  * mat[9] * mat[7] - mat[3]  * mat[5] * mat[10] + mat[3]  * mat[9] * mat[6];
        out[4]  = -mat[4]  * mat[10] * mat[15] + mat[4]  * mat[14] * mat[11] + mat[6]  * mat[8] * mat[15] - mat[6]  * mat[12] * mat[11] - mat[7]  * mat[8] * mat[14] + mat[7]  * mat[12] * mat[10];
        out[5]  = mat[0]  * mat[10] * mat[15] - mat[0]  * mat[14] * mat[11] - mat[2]  * mat[8] * mat[15] + mat[2]  * mat[12] * mat[11] + mat[3]  * mat[8] * mat[14] - mat[3]  * mat[12] * mat[10];
        out[6]  = -mat[0]  * mat[6] * mat[15] + mat[0]  * mat[14] * mat[7] + mat[2]  * mat[4] * mat[15] - mat[2]  * mat[12] * mat[7] - mat[3]  * mat[4] * mat[14] + mat[3]  * mat[12] * mat[6];
        out[7]  = mat[0]  * mat[6] * mat[11] - mat[0]  * mat[10] * mat[7] - mat[2]  * mat[4] * mat[11] + mat[2]  * mat[8] * mat[7] + mat[3]  * mat[4] * mat[10] - mat[3]  * mat[8] * mat[6];
        out[8]  = mat[4]  * mat[9] * mat[15] - mat[4]  * mat[13] * mat[11] - mat[5]  * mat[8] * mat[15] + mat[5]  * mat[12] * mat[11] + mat[7]  * mat[8] * mat[13] - mat[7]  * mat[12] * mat[9];
        out[9]  = -mat[0]  * mat[9] * mat[15] + mat[0]  * mat[13] * mat[11] + mat[1]  * mat[8] * mat[15] - mat[1]  * mat[12] * mat[11] - mat[3]  * mat[8] * mat[13] + mat[3]  * mat[12] * mat[9];
        out[10] = mat[0]  * mat[5] * mat[15] - mat[0]  * mat[13] * mat[7] - mat[1]  * mat[4] * mat[15] + mat[1]  * mat[12] * mat[7] + mat[3]  * mat[4] * mat[13] - mat[3]  * mat[12] * mat[5];
        out[11] = -mat[0]  * mat[5] * mat[11] + mat[0]  * mat[9] * mat[7] + mat[1]  * mat[4] * mat[11] - mat[1]  * mat[8] * mat[7] - mat[3]  * mat[4] * mat[9] + mat[3]  * mat[8] * mat[5];
        out[12] = -mat[4]  * mat[9] * mat[14] + mat[4]  * mat[13] * mat[10] + mat[5]  * mat[8] * mat[14] - mat[5]  * mat[12] * mat[10] - mat[6]  * mat[8] * mat[13] + mat[6]  * mat[12] * mat[9];
        out[13] = mat[0]  * mat[9] * mat[14] - mat[0]  * mat[13] * mat[10] - mat[1]  * mat[8] * mat[14] + mat[1]  * mat[12] * mat[10] + mat[2]  * mat[8] * mat[13] - mat[2]  * mat[12] * mat[9];
        out[14] = -mat[0]  * mat[5] * mat[14] + mat[0]  * mat[13] * mat[6] + mat[1]  * mat[4] * mat[14] - mat[1]  * mat[12] * mat[6] - mat[2]  * mat[4] * mat[13] + mat[2]  * mat[12] * mat[5];
        out[15] = mat[0]  * mat[5] * mat[10] - mat[0]  * mat[9] * mat[6] - mat[1]  * mat[4] * mat[10] + mat[1]  * mat[8] * mat[6] + mat[2]  * mat[4] * mat[9] - mat[2]  * mat[8] * mat[5];

        float det = mat[0] * out[0] + mat[1] * out[4] + mat[2] * out[8] + mat[3] * out[12];

        // Dividing the adjugate by det finishes the inverse. For a scale of 2 on x, y and z,
        // out[0] is 4 and det is 8, giving 0.5.
        for (int i = 0; i < 4*4; ++i) {
            out[i] /= det;
        }
    }

    /**
     * These four single-row helpers return just the y or z coordinate of mat·(v, 1), matching one
     * line of multiplyByVec.
     */
    public static float multiplyByVecZ(float[] mat, float[] v) {
        return mat[2] * v[0] + mat[6] * v[1] + mat[10] * v[2] + mat[14];
    }

    public static float multiplyByVecY(float[] mat, float[] v) {
        return mat[1] * v[0] + mat[5] * v[1] + mat[9] * v[2] + mat[13];
    }

    public static float multiplyByXYZ_Y(float[] mat, float x, float y, float z) {
        return mat[1] * x + mat[5] * y + mat[9] * z + mat[13];
    }

    public static float multiplyByXYZ_Z(float[] mat, float x, float y, float z) {
        return mat[2] * x + mat[6] * y + mat[10] * z + mat[14];
    }

    /**
     * Full homogeneous product using v[3] as w, so a direction with w = 0 ignores the translation
     * column.
     */
    public static void multiplyByVec4(float[] result, float[] mat, float[] v) {
        result[0] = mat[0] * v[0] + mat[4] * v[1] + mat[8] * v[2] + mat[12] * v[3];
        result[1] = mat[1] * v[0] + mat[5] * v[1] + mat[9] * v[2] + mat[13] * v[3];
        result[2] = mat[2] * v[0] + mat[6] * v[1] + mat[10] * v[2] + mat[14] * v[3];
        result[3] = mat[3] * v[0] + mat[7] * v[1] + mat[11] * v[2] + mat[15] * v[3];
    }

    /**
     * Transforms (v, 1) and divides x, y and z by the resulting w. For a perspective matrix w is
     * -z, so a point at eye depth 0 divides by zero.
     */
    public static void multiplyProjectionByVec3(float[] result, float[] mat, float[] v) {
        float w = mat[3] * v[0] + mat[7] * v[1] + mat[11] * v[2] + mat[15];

        result[0] = (mat[0] * v[0] + mat[4] * v[1] + mat[8] * v[2] + mat[12]) / w;
        result[1] = (mat[1] * v[0] + mat[5] * v[1] + mat[9] * v[2] + mat[13]) / w;
        result[2] = (mat[2] * v[0] + mat[6] * v[1] + mat[10] * v[2] + mat[14]) / w;
    }

    public static void multiplyProjectionByXYZ(float[] result, float[] mat, float x, float y, float z) {
        float w = mat[3] * x + mat[7] * y + mat[11] * z + mat[15];

        result[0] = (mat[0] * x + mat[4] * y + mat[8] * z + mat[12]) / w;
        result[1] = (mat[1] * x + mat[5] * y + mat[9] * z + mat[13]) / w;
        result[2] = (mat[2] * x + mat[6] * y + mat[10] * z + mat[14]) / w;
    }

    /**
     * Multiplies by the transpose of mat's upper 3×3, reading rows where the other transforms read
     * columns, and ignores translation. For a pure rotation the transpose is the inverse, so this
     * turns a vector back; three floats are written at outputOffset.
     */
    public static void matMulInverseNP(float x, float y, float z, float[] mat, float[] output, int outputOffset) {
        output[outputOffset + 0] = mat[0]  * x + mat[ 1] * y + mat[ 2] * z;
        output[outputOffset + 1] = mat[4]  * x + mat[ 5] * y + mat[ 6] * z;
        output[outputOffset + 2] = mat[8]  * x + mat[ 9] * y + mat[10] * z;
    }

    /**
     * Integer.toHexString shows a negative int as its unsigned 32-bit pattern, so -1 gives
     * ffffffff and 255 gives ff.
     */
    public static String decimalToHexString(int decimal) {
        if (decimal < 0) {
            return Integer.toHexString(decimal - 1 + 1);
        }
        else {
            return Integer.toHexString(decimal);
        }
    }

    /**
     * Logs one line per matrix row; because storage is column-major, each line takes every fourth
     * element, and the translation appears in the last column.
     */
    public static void printMatrix(String title, float[] mat) {
        Log.d(TAG, title);
        Log.d(TAG, mat[0] + " " + mat[4] + " " + mat[8] + " " + mat[12]);
        Log.d(TAG, mat[1] + " " + mat[5] + " " + mat[9] + " " + mat[13]);
        Log.d(TAG, mat[2] + " " + mat[6] + " " + mat[10] + " " + mat[14]);
        Log.d(TAG, mat[3] + " " + mat[7] + " " + mat[11] + " " + mat[15]);
    }

    /**
     * Tests a ray against a W × H rectangle centred on the origin of its own z = 0 plane, with
     * worldTransform placing that frame in the world. Both ray points are moved into the quad
     * frame by the inverse, so the plane is fixed. pivot receives normalized (u, v) coordinates.
     * pivot[2] gets the local distance from p0, set only when the point is within [u1, u2] × [v1,
     * v2]. The result is true only if the point is also at s ≥ 0.
     */
    public static boolean rayIntersectsQuad(float[] pivot, float W, float H, float u1, float v1, float u2, float v2, float[] worldTransform, float[] p0, float[] p1, boolean onlyFront) {

        inverse(MatrUtil.inverseWorldTransform, worldTransform);

        multiplyByVec3 (MatrUtil.P0, MatrUtil.inverseWorldTransform, p0, 0);
        multiplyByVec3 (MatrUtil.P1, MatrUtil.inverseWorldTransform, p1, 0);
        vec3Subtract (MatrUtil.u, MatrUtil.P1, MatrUtil.P0);
        // s is the parameter along P0→P1 at which local z reaches 0, that is -P0.z / u.z. P0 z = 4
        // and P1 z = 2 give u.z = -2 and s = 2, twice the segment length past P0.
        float s = -vec3DotProduct(MatrUtil.N,MatrUtil.P0) / vec3DotProduct(MatrUtil.N,MatrUtil.u);

        vec3MultByScalar(MatrUtil.u1, MatrUtil.u,s);

        vec3Add(MatrUtil.intersection,MatrUtil.u1,MatrUtil.P0);

        // hit point in normalized quad coordinates
        pivot[0] = (MatrUtil.intersection[0] + W * 0.5f) / W;
        // With W = 2 and H = 2, a local hit at (0.5, 0.5) gives pivot (0.75, 0.25). x runs left to
        // right, while y is flipped so that a larger local y means a smaller v.
        pivot[1] = 1 -(MatrUtil.intersection[1] + H * 0.5f) / H;

        boolean hit = false;
        // Bounds are inclusive; when the point lands outside, pivot[2] keeps its previous value.
        if(pivot[0] >= u1 && pivot[0] <= u2 && pivot[1] >= v1 && pivot[1] <= v2) {
            pivot[2] = MatrUtil.vec3Length(MatrUtil.u1);
            // A negative s puts the plane behind p0, so even an in-bounds point counts as a miss.
            hit = s >= 0;
        }

        return hit;
    }

    /**
     * Scratch vectors for the two world-space quad tests below.
     */
    private static float[] R = new float[3];
    private static float[] S = new float[3];
    private static float[] dS21 = new float[3];
    private static float[] dS31 = new float[3];
    private static float[] dMS1 = new float[3];
    private static float[] norm = new float[3];
    private static float[] M = new float[3];
    private static float[] dR = new float[3];

    /**
     * Tests the ray from p0 through p1 against a rectangle with corner q1 and edges q1→q2 and
     * q1→q3, all in world space. It finds the plane through the three corners, moves along the
     * unit direction to it, then projects the hit onto each edge. The projection test matches the
     * quad's extent when the two edges are perpendicular.
     */
    public static boolean rayIntersectsArbitraryQuad(float[] q1, float[] q2, float[] q3, float[] q4, float[] p0, float[] p1) {

        float x1 = q1[0];
        float y1 = q1[1];
        float z1 = q1[2];
        float x2 = q2[0];
        float y2 = q2[1];
        float z2 = q2[2];
        float x3 = q3[0];
        float y3 = q3[1];
        float z3 = q3[2];

        // plane through q1, q2, q3: a*x + b*y + c*z + d = 0
        float a = y1 * (z2 - z3) + y2 * (z3 - z1) + y3 * (z1 - z2);
        // (a, b, c) is (q2 - q1) × (q3 - q1) written out, and d = -(a, b, c)·q1; collinear corners
        // make all four zero.
        float b = z1 * (x2 - x3) + z2 * (x3 - x1) + z3 * (x1 - x2);
        float c = x1 * (y2 - y3) + x2 * (y3 - y1) + x3 * (y1 - y2);
        float d = -(x1 * (y2 * z3 - y3 * z2) + x2 * (y3 * z1 - y1 * z3) + x3 * (y1 * z2 - y2 * z1));

        vec3Subtract(MatrUtil.R, p1, p0);
        // w is the unit ray direction, so t below is a distance along the ray measured from p0.
        vec3Normalize(MatrUtil.w, MatrUtil.R);
        //the ray direction of the ray segment defined by two points
        float t = -(a * p0[0] + b * p0[1] + c * p0[2] + d) / (a * w[0] + b * w[1] + c * w[2]);
        // w is reused for the hit point. A ray parallel to the plane makes the denominator 0 and t
        // infinite or NaN.
        w[0] = p0[0] + w[0] * t;
        w[1] = p0[1] + w[1] * t;
        w[2] = p0[2] + w[2] * t;

        //project vertical offset from line
        vec3Subtract(MatrUtil.R, MatrUtil.w, q1);
        // R is the hit relative to q1, and its dot product with edge S lies in [0, |S|²] exactly
        // when the hit projects onto that edge. For q1 = (0,0,0), q2 = (2,0,0) and hit (1, 0.5,
        // 0), rads = 2 and dist = 4, so the first edge passes.
        vec3Subtract(MatrUtil.S, q2, q1);
        float rads = MatrUtil.vec3DotProduct(MatrUtil.R, MatrUtil.S);
        float dist = MatrUtil.vec3DotProduct(MatrUtil.S, MatrUtil.S);

        if(rads < 0.0 || rads > dist) {
            return false;
        }

        // The second edge q1→q3 reuses S. With q3 = (0,1,0), the same hit gives rads = 0.5 and
        // dist = 1, so it counts as inside.
        vec3Subtract(MatrUtil.S, q3, q1);
        rads = MatrUtil.vec3DotProduct(MatrUtil.R, MatrUtil.S);
        dist = MatrUtil.vec3DotProduct(MatrUtil.S, MatrUtil.S);

        if(rads < 0.0 || rads > dist) {
            return false;
        }

        return true;
    }

    /**
     * Holds the unit ray direction, then the hit point, in rayIntersectsArbitraryQuad.
     */
    private static float[] w = new float[3];

    /**
     * Same rectangle test as rayIntersectsArbitraryQuad, but the hit is parameterised along P0 -
     * P1 from P0 with an unnormalized normal. With debug set, the inputs and the hit point are
     * logged at warning level.
     */
    public static boolean intersectRayWithSquare(float[] sq1, float[] sq2, float[] sq3, float[] P0, float[] P1, boolean debug) {
        boolean in = true;

        if(debug) {
            Log.w(TAG, "pos=" + P0[0] + " " + P0[1] + " " + P0[2] + " dir=" + P1[0] + " " + P1[1] + " " + P1[2]);
            Log.w(TAG, "S1=" + sq1[0] + " " + sq1[1] + " " + sq1[2]);
            Log.w(TAG, "S2=" + sq2[0] + " " + sq2[1] + " " + sq2[2]);
            Log.w(TAG, "S3=" + sq3[0] + " " + sq3[1] + " " + sq3[2]);
        }

        vec3Subtract(dS21, sq2, sq1);
        vec3Subtract(dS31, sq3, sq1);
        // norm is the unnormalized plane normal; its length cancels in s = d / D.
        vec3CrossProduct(norm, dS21, dS31);

        vec3Subtract(dR, P0, P1);
        // D = norm·(P0 - P1) is zero when the ray runs parallel to the plane.
        float D = vec3DotProduct(norm, dR);
        Math.abs(D);

        vec3Subtract(R, P0, sq1);
        // Example: plane z = 0 with norm (0, 0, 1), P0 z = 4 and P1 z = 2 give dR.z = 2, D = 2 and
        // d = -4. So s = -2, and M.z = 4 + 2·(-2) = 0.
        float d = -vec3DotProduct(norm, R);

        float s = d / D;
        M[0] = P0[0] + dR[0] * s;
        M[1] = P0[1] + dR[1] * s;
        M[2] = P0[2] + dR[2] * s;

        if(debug) Log.w(TAG, "M=" + M[0] + " " + M[1] + " " + M[2] + " t=" + s);

        vec3Subtract(dMS1, M, sq1);

        // Projections of the hit onto both edges, compared below with the squared edge lengths.
        float u1 = vec3DotProduct(dMS1, dS21);
        float u2 = vec3DotProduct(dMS1, dS31);

        float len1 = MatrUtil.vec3DotProduct(dS21, dS21);
        float len2 = MatrUtil.vec3DotProduct(dS31, dS31);

        // The negated form makes a NaN projection, as a parallel ray can produce, fail the test
        // and return false.
        if(!(u1 >= 0) || !(u1 <= len1)) {
            in = false;
        }
        else if(!(u2 >= 0) || !(u2 <= len2)) {
            in = false;
        }

        return in;
    }

    /**
     * Reads a column-major rotation at mat[i..i+15] and writes three angles in degrees to xyz. sy
     * is the length of column 0's x and y entries; below 1e-6, column 0 lies almost along z, a
     * second formula is used and z is fixed at 0. For example, loadRotateZ with π/2 gives sy = 1
     * and z = 90.
     */
    public static void rotationMatrixToEulerAngles(float[] mat, float[] xyz, int i) {
        float sy = (float)Math.sqrt(mat[i + 0]*mat[i + 0] + mat[i + 1]*mat[i + 1]);

        boolean singular = sy < 1e-6f;

        float x,y,z;

        if (!singular)
        {
            x = (float) Math.atan2(-mat[i + 2] , sy);
            y = (float) Math.atan2(mat[i + 6] , mat[i + 10]);
            z = (float) Math.atan2(mat[i + 1], mat[i + 0]);
        }
        else
        {
            x = (float) Math.atan2(-mat[i + 2], sy);
            y = (float) Math.atan2(-mat[i + 9], mat[i + 5]);
            z = 0;
        }
        // 57.29578 is 180/π, converting the atan2 radians to degrees.
        xyz[0] = x * 57.29578f;
        xyz[1] = y * 57.29578f;
        xyz[2] = z * 57.29578f;
    }

    /**
     * Rotates v about the axis (x, y, z) through the origin by a degrees, using loadRotateNew's
     * matrix written row by row. result must not be v. Java's % keeps the sign, so 720.05 leaves
     * 0.05 and copies v unchanged, while 359.95 still rotates.
     */
    public static void vec3RotateAround(float[] result, float[] v, float a, float x, float y, float z) {
        if(Math.abs(a % 360.0) < 0.1) {
            result[0] = v[0];
            result[1] = v[1];
            result[2] = v[2];
            return;
        }

        double rad = a * Lepton.DEG_TO_RAD;
        float c = (float) Math.cos(rad);
        float s = (float) Math.sin(rad);
        float t = 1 - c;
        float l = (float) Math.sqrt(x * x + y * y + z * z);
        float rx = x / l;
        float ry = y / l;
        float rz = z / l;

        float r00 = t * rx * rx + c;
        float r01 = t * rx * ry - rz * s;
        float r02 = t * rx * rz + ry * s;

        float r10 = t * rx * ry + rz * s;
        float r11 = t * ry * ry + c;
        float r12 = t * ry * rz - rx * s;

        float r20 = t * rx * rz - ry * s;
        float r21 = t * ry * rz + rx * s;
        float r22 = t * rz * rz + c;

        result[0] = r00 * v[0] + r01 * v[1] + r02 * v[2];
        result[1] = r10 * v[0] + r11 * v[1] + r12 * v[2];
        result[2] = r20 * v[0] + r21 * v[1] + r22 * v[2];
    }
}
