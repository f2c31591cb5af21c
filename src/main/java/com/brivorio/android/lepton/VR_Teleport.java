/*
 * Lets a VR user teleport across a floor: it builds a nearly invisible sensor plane over a floor
 * object, checks whether a controller ray aimed at that plane lands too near its edge or is
 * blocked by a scene object, and moves the VR camera to the floor point under the ray.
 * occludedWithObject first calls screenCoordOfBeam with the UV that VR_Controller saved on the
 * pointed sensor's image, then walks the model's objects and tests the ray against each box.
 * teleportTo maps the same saved UV onto the parent floor's box. The static scratch arrays are
 * shared by every method and keep their values between calls.
 */
package com.brivorio.android.lepton;

import android.util.Log;

import java.util.ArrayList;
import java.util.Enumeration;

public class VR_Teleport {
    static private String TAG = "Lepton";
    /**
     * occludedWithObject and pointingToObject turn this into GAP1 = GAP / Lepton.MODEL.mm, so an
     * mm of 1000 gives a margin of 0.3.
     */
    static private float GAP = 300f;  // extra room in the box of collision detection, in mm
    /**
     * These flags never change in this class; with only VRIMAGE_INTERSECTION set,
     * occludedWithObject uses the box-face quad test, and screenCoordOfBeam skips its
     * absolute-position branch.
     */
    static private boolean VRIMAGE_INTERSECTION = true;
    static private boolean EXACT_INTERSECTION = false;
    static private boolean NEW_EXACT_INTERSECTION = false;
    static private float[] absPos = new float[3];
    static private float[] tempMatr0 = new float[16];
    static private float[] tempMatr1 = new float[16];
    /**
     * These are filled per object and overwritten for the next one, so they are only valid right
     * after the loop that computes them.
     */
    static private float[][] corners = new float[8][3];  // absolute coords of bbox corners
    /**
     * occludedWithTriangles reads its first two values as the point under test.
     */
    static private float[] resUV = new float[3];
    /**
     * Each row gives the four corner indices of one box face in order around the face;
     * occludedWithTriangles splits row a,b,c,d into triangles a,b,c and a,c,d.
     */
    static private int[][] faceIndices = new int[][] {
            new int[] {0,2,3,1},
            new int[] {1,3,7,5},
            new int[] {5,4,6,7},
            new int[] {4,0,2,6},
            new int[] {0,1,5,4},
            new int[] {2,3,7,6},
    };

    /**
     * Creates a sensor plane sized to the floor's texture width and depth, passing the floor's ID
     * as the last argument, and registers a sensor on it; the ID "teleport_plane_" plus the floor
     * ID ties the plane to its floor.
     */
    static public void createPlane(LeptonObject floor)
    {
        float w = floor.boxTexWidth;
        float h = floor.boxTexDepth;
        String floorID = floor.objID;

        // create a square with w/h size through createVRImage
        String planeID = "teleport_plane_" + floorID;
        LeptonVRImage plane = LeptonVRImage.createVRImage(new String[] {
            "createVRImage", "3D", planeID, "null", Float.toString(w), Float.toString(h), floorID
        });

        plane.active = true;
        // The plane stays active so it can be pointed at, but an alpha of 0.01 keeps it close to
        // invisible.
        plane.alpha = 0.01f;

        plane.z = 0;
        plane.y = 0;
        plane.x = 0;
        plane.phi = -90;
        plane.psi = 0;
        plane.theta = 0;
        // With the depth test off, floor geometry drawn at the same height does not hide the
        // plane.
        plane.depthTest = false;

        plane.isTeleportPlane = true;

        // The sensor rectangle runs from 0,0 to 1,1, so it covers the whole plane and any pointed
        // spot reports UV values across the full range.
        LeptonVRImage.setVRImageSensor(new String[] {
            "setVRImageSensor", planeID, "floor_sensor",
                "0", "0", "1", "1" // sub-square coordinates, from bottom-left corner
        });
    }

    /**
     * Returns true when the saved pointed UV lies within a margin of the plane's edge; false if
     * the model, scene, pointed sensor, its image or the image's parent is missing.
     */
    static public boolean screenCoordOfBeam(float GAP1, float[] resXYZ) {
        if (Lepton.MODEL == null  ||  Lepton.SCENE == null  ||  VR_Controller.pointsToSensor == null)
            return false;
        LeptonVRImage plane = VR_Controller.pointsToSensor.image;
        if (plane == null  ||  plane.parent == null)
            return false;
        float bottomLeftX = -plane.width/2;
        float bottomLeftZ = -plane.height/2;

        boolean borderCollision = false;
        //uses saved UV coordinates calculated when plane was detected
        float u = plane.pointedUV[0];
        float v = plane.pointedUV[1];

        // The X margin is twice the Z margin; for example, GAP1 0.3 with width 6 and height 3
        // gives slopX 0.1 and slopZ 0.1, so u below 0.1 or above 0.9 counts as a border hit.
        float slopX =  2*GAP1 / plane.width;
        float slopZ =  GAP1 / plane.height;
        if (u < slopX || u > 1-slopX)
            borderCollision = true;
        if (v < slopZ || v > 1-slopZ)
            borderCollision = true;

        //calculate corresponding absolute coordinates
        //v is here a relative coordinate depth, i.e. between 0 and 1
        if (!EXACT_INTERSECTION && !VRIMAGE_INTERSECTION) {
            //TODO this is equivalent of multiply by parent's worldTransform matrix
            absPos[0] = bottomLeftX + u * plane.width;
            absPos[1] = StereoRenderer.FIRST_VR_CAMERA_Y; //parent object y is 0
            absPos[2] = bottomLeftZ + v * plane.height;

            MatrUtil.multiplyByVec3XYZ(resXYZ, plane.parent.worldTransform, absPos[0], absPos[1], absPos[2]);
        }
        return borderCollision;
    }

    /**
     * True when the ray is near the teleport plane's border or passes through the box of any
     * opaque, meshed object; the first object hit ends the search.
     */
    static public boolean occludedWithObject(float[] rayPosition, float[] rayDirection) {
        if (Lepton.MODEL == null  ||  Lepton.SCENE == null  ||  VR_Controller.pointsToSensor == null)
            return false;
        float GAP1 = GAP / Lepton.MODEL.mm;
        // resUV is the target here; a border hit alone is enough to report occlusion.
        boolean teleportCollision = screenCoordOfBeam(GAP1, resUV);
        if (teleportCollision)
            return true;

        ArrayList<LeptonObject> objects = Lepton.MODEL.objectsVector;
        int N = objects.size();
        for (int i=0; i<N; i++) {
            LeptonObject obj = objects.get(i);
            // occluding caches the decision on the object: 0 means not yet classified, 1 means
            // always skipped, 2 means tested. Since it is set only once, later changes to an
            // object's alpha or mesh do not reclassify it.
            if (obj.occluding == 0) {
                // very first encounter with this object
                if (obj.objID.startsWith("camera_point") || obj.objID.toLowerCase().contains("shadow")||
                        obj.objID.contains("ceiling")  ||  obj.isFloor  ||
                        !obj.hasMesh  ||  obj.effectiveAlpha < 1  ||  obj.faces == 2) {
                    obj.occluding = 1;
                } else {
                    obj.occluding = 2;
                }
            } else if (obj.occluding == 1) {
                continue;
            }

            // calculate absolute coords of the pillar-pair or wall-pair corners (bb)
            if (!VRIMAGE_INTERSECTION) {
                for (int j=0; j<8; j++) {
                    float dx = 0;
                    float dz = 0;
                    if (!obj.objID.startsWith("wall")) {
                        // widen corners 0, 1, 4 and 5 of the bb by GAP
                        if (j==0) { dx = -GAP1;  dz = +GAP1; }
                        else if (j==1) { dx = -GAP1;  dz = -GAP1; }
                        else if (j==4) { dx = +GAP1;  dz = +GAP1; }
                        else if (j==5) { dx = +GAP1;  dz = -GAP1; }
                    }
                    MatrUtil.multiplyByVec3XYZ(corners[j], obj.worldTransform, obj.bb[j][0]+dx, obj.bb[j][1], obj.bb[j][2]+dz);
                }
            }

            if (VRIMAGE_INTERSECTION) {
                if (intersectRayWithImage(obj, obj.bb, rayPosition, rayDirection, GAP1))
                    return true;
            } else if (EXACT_INTERSECTION) {
                for (int j=0; j<6; j++) {
                    int[] indices = faceIndices[j];
                    if (NEW_EXACT_INTERSECTION) {
                        boolean squareListed = MatrUtil.intersectRayWithSquare(corners[indices[0]], corners[indices[1]], corners[indices[3]], rayPosition, rayDirection, j == 0);
                        if (squareListed) {
                            Log.w(TAG, "Occluded with " + obj.objID);
                            return true;
                        }
                    } else {
                        boolean squareListed = MatrUtil.rayIntersectsArbitraryQuad(corners[indices[0]], corners[indices[1]], corners[indices[2]], corners[indices[3]], rayPosition, rayDirection);
                        if (squareListed) {
                            Log.w(TAG, "Occluded with " + obj.objID);
                            return true;
                        }
                    }
                }
            } else {
                // estimate intersection with the square, based on two triangles
                for (int j=0; j<6; j++) {
                    boolean occluded = occludedWithTriangles(corners, faceIndices[j], GAP1);
                    if (occluded) {
                        Log.w(TAG, "Occluded with " + obj.objID);
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Builds each box face as a quad in world space from obj.worldTransform and asks
     * MatrUtil.rayIntersectsQuad whether the ray crosses it; null bb gives false.
     */
    static private boolean intersectRayWithImage(LeptonObject obj, float[][] bb, float[] rayPosition, float[] rayDirection, float GAP1) {
        if (bb == null)
            return false;
        // bb[1] is read as the minimum corner and bb[6] as the maximum, except in Z, where the
        // side and bottom sizes use minZ - maxZ and are positive only when bb[1] lies further
        // along Z than bb[6].
        float minX = bb[1][0];
        float maxX = bb[6][0];
        float minY = bb[1][1];
        float maxY = bb[6][1];
        float maxZ = bb[6][2];
        float minZ = bb[1][2];

        for (int i=0; i<6; i++) {
            // estimate corresponding square and plane, and check ray intersection
            System.arraycopy(obj.worldTransform, 0, tempMatr1, 0, 16);
            float w = 0;
            float h = 0;
            // Cases 0 and 2 are the faces at minX and maxX, turned ±90 about Y. Cases 1 and 3 lie
            // at maxZ and minZ. Case 4 is the bottom face at minY, turned 90 about X.
            switch(i) {
                case 0:
                    w = minZ - maxZ;
                    h = maxY - minY;
                    MatrUtil.translateApply(tempMatr1, minX, (maxY + minY)/2, (minZ + maxZ)/2);
                    MatrUtil.rotateYApply(tempMatr1, -90);
                    break;
                case 1:
                    w = maxX - minX;
                    h = maxY - minY;
                    MatrUtil.translateApply(tempMatr1, (maxX + minX)/2, (maxY + minY)/2, maxZ);
                    MatrUtil.rotateXApply(tempMatr1, 180);
                    break;
                case 2:
                    w = minZ - maxZ;
                    h = maxY - minY;
                    MatrUtil.translateApply(tempMatr1, maxX, (maxY + minY)/2, (minZ + maxZ)/2);
                    MatrUtil.rotateYApply(tempMatr1, 90);
                    break;
                case 3:
                    w = maxX - minX;
                    h = maxY - minY;
                    MatrUtil.translateApply(tempMatr1, (maxX + minX)/2, (maxY + minY)/2, minZ);
                    break;
                case 4:
                    // Only the bottom face is widened, by GAP1 on each side; for example, a box 2
                    // wide with GAP1 0.3 gives w = 2.6.
                    w = maxX - minX + 2*GAP1;
                    h = minZ - maxZ + 2*GAP1;
                    MatrUtil.translateApply(tempMatr1, (maxX + minX)/2, minY, (minZ + maxZ)/2);
                    MatrUtil.rotateXApply(tempMatr1, 90);
                    break;
            }
            // Case 5 leaves w and h at zero, so only five faces are tested; inverted or flat faces
            // are skipped the same way.
            if (!(w > 0 && h > 0))
                continue;

            boolean rayIntersectsPlane = MatrUtil.rayIntersectsQuad(absPos, w, h, 0,0, 1,1,
                    tempMatr1, rayPosition, rayDirection, false);
            if (rayIntersectsPlane) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tests resUV against the two triangles of one face; a triangle is tried only when all three
     * of its corners have negative Z.
     */
    static private boolean occludedWithTriangles(float[][] absCoords, int[] faceInd, float GAP1) {
        boolean occluding = false;
        if (absCoords[faceInd[0]][2] < 0  &&  absCoords[faceInd[1]][2] < 0  &&  absCoords[faceInd[2]][2] < 0) {
            occluding = ptInTriangle(resUV, absCoords[faceInd[0]], absCoords[faceInd[1]], absCoords[faceInd[2]]);
        }
        if (!occluding) {
            // check 2nd triangle
            if (absCoords[faceInd[0]][2] < 0  &&  absCoords[faceInd[2]][2] < 0  &&  absCoords[faceInd[3]][2] < 0) {
                occluding = ptInTriangle(resUV, absCoords[faceInd[0]], absCoords[faceInd[2]], absCoords[faceInd[3]]);
            }
        }
        return occluding;
    }

    static private boolean occludedWithFace(float[][] absCoords, int[] faceInd, float GAP1) {
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        float minZ = Float.MAX_VALUE, maxZ = -Float.MAX_VALUE;
        for (int j=0; j<4; j++) {
            int ind = faceInd[j];
            if (absCoords[ind][0] < minX) minX = absCoords[ind][0];
            if (absCoords[ind][0] > maxX) maxX = absCoords[ind][0];
            if (absCoords[ind][1] < minY) minY = absCoords[ind][1];
            if (absCoords[ind][1] > maxY) maxY = absCoords[ind][1];

            if (absCoords[ind][2] < minZ) minZ = absCoords[ind][2];
            if (absCoords[ind][2] > maxZ) maxZ = absCoords[ind][2];
        }
        boolean occluding = (resUV[0] > minX && resUV[0] < maxX  &&  resUV[1] > minY && resUV[1] < maxY);
        occluding = occluding && !(minZ < 0) && !(maxZ > 1);

        if (occluding) Log.w(TAG, "occludedWithFace returns " + occluding + " minZ=" + minZ + " maxZ=" + maxZ);
        return occluding;
    }

    /**
     * Returns the first object passing the filter below whose transformed box has a face hit by
     * the ray, or null.
     */
    static public LeptonObject pointingToObject(float[] rayPosition, float[] rayDirection) {
        if (Lepton.MODEL == null)
            return null;
        float GAP1 = GAP / Lepton.MODEL.mm;

        Enumeration<LeptonObject> objEnum = Lepton.MODEL.objects.elements();
        while (objEnum.hasMoreElements()) {
            LeptonObject obj = objEnum.nextElement();
            // Only objects with exactly this ID prefix are considered, and they must be non-floor,
            // meshed and fully opaque.
            if (!obj.objID.startsWith("Arctic01-19249__obj_0") || obj.isFloor  ||  !obj.hasMesh || obj.effectiveAlpha != 1)
                continue;
            Log.w(TAG, "Check intersection with " + obj.objID);
            for (int i=0; i<8; i++) {
                // Fills the shared corners array with this object's eight box corners in world
                // space; each object overwrites the previous one's.
                MatrUtil.multiplyByVec3(corners[i], obj.worldTransform, obj.bb[i], 0);
            }
            for (int i=0; i<6; i++) {
                if (intersectsFace(null, corners, faceIndices[i], rayPosition, rayDirection, GAP1)) {
                    return obj;
                }
            }
        }

        return null;
    }

    /**
     * Reduces a face to its XY extent, centres that extent on zero, pads it by GAP1 on each side,
     * and tests the ray against that rectangle.
     */
    static private boolean intersectsFace(float[] centroidXYZ, float[][] absVertices, int[] faceInd, float[] rayPosition, float[] rayDirection, float GAP1 ) {
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (int j=0; j<4; j++) {
            int ind = faceInd[j];
            if (absVertices[ind][0] < minX) minX = absVertices[ind][0];
            if (absVertices[ind][0] > maxX) maxX = absVertices[ind][0];
            if (absVertices[ind][1] < minY) minY = absVertices[ind][1];
            if (absVertices[ind][1] > maxY) maxY = absVertices[ind][1];
        }
        float faceCentroidX = (minX + maxX) / 2;
        float faceCentroidY = (minY + maxY) / 2;
        // Example: X corners from 2 to 4 give centroid 3 and a range of -1 to 1, which GAP1 0.3
        // widens to -1.3 to 1.3, so w = 2.6.
        minX -= faceCentroidX;  maxX -= faceCentroidX;
        minY -= faceCentroidY;  maxY -= faceCentroidY;

        minX -= GAP1;  maxX += GAP1;
        minY -= GAP1;  maxY += GAP1;

        float w = maxX - minX;
        float h = maxY - minY;
        boolean listed = MatrUtil.rayIntersectsQuad(resUV, w,h, minX, minY, maxX, maxY,
                centroidXYZ, rayPosition, rayDirection, false);
        Log.w(TAG, "intersectsFace " + minX + " " + maxX + " " + minY + " " + maxY + " returns " + listed);
        return listed;
    }

    /**
     * Moves the VR camera to the floor point matching the sensor's saved UV; the sensor's parent
     * must be non-null and have a bb.
     */
    static public void teleportTo(LeptonVRImage floorSensor) {
        float bottomLeftX = -floorSensor.width/2;
        float bottomLeftZ = -floorSensor.height/2;

        float floorU = floorSensor.pointedUV[0];
        float floorV = floorSensor.pointedUV[1];

        Log.w(TAG, "x0="+(bottomLeftX)+" z0="+(bottomLeftZ)+" w="+floorSensor.width+" h="+floorSensor.height+" u="+floorU+" v="+floorV);
        Log.w(TAG, "plane.worldTransform XYZ: " + floorSensor.worldTransform[12]+" " + floorSensor.worldTransform[13]+" "+floorSensor.worldTransform[14]);
        // The X and Z range is taken from bb corners 0 and 7 offset by the parent's position, with
        // corner 7 giving the low Z and corner 0 the high Z.
        float minX = floorSensor.parent.x + floorSensor.parent.bb[0][0];
        float maxX = floorSensor.parent.x + floorSensor.parent.bb[7][0];
        float minZ = floorSensor.parent.z + floorSensor.parent.bb[7][2];
        float maxZ = floorSensor.parent.z + floorSensor.parent.bb[0][2];

        Log.w(TAG, "Floor "+floorSensor.parent.objID+" minX=" + minX+" maxX="+maxX+" minZ=" + minZ+" maxZ="+maxZ);

        // For example, u = 0.25 over X from -2 to 2 gives -1, and v = 0.5 over Z from -3 to 3
        // gives 0.
        absPos[0] = minX + floorU*(maxX-minX);
        absPos[2] = minZ + floorV*(maxZ-minZ);
        // Height is not taken from the floor; the camera keeps the configured first VR camera
        // height.
        absPos[1] = StereoRenderer.FIRST_VR_CAMERA_Y; //parent object y is 0

        StereoRenderer.setVRCameraPosition(new String[]{
                "setVRCameraPosition",  "scene", Float.toString(absPos[0]), Float.toString(absPos[1]), Float.toString(absPos[2]), "undefined"
        });
    }

    // barycentric test of point p against triangle p0-p1-p2 in the XY plane
    static private boolean ptInTriangle(float[] p, float[]p0, float[]p1, float[]p2) {
        float dx = p[0] - p2[0];
        float dy = p[1] - p2[1];
        float dx21 = p2[0] - p1[0];
        float dy12 = p1[1] - p2[1];
        // d is twice the signed triangle area, and s and t are p's weights scaled by d. For p0
        // 0,0, p1 1,0, p2 0,1 and p 0.25,0.25, d is 1, s is 0.5 and t is 0.25, and s + t is 0.75,
        // which does not exceed d, so p is inside.
        float d = (p0[0] - p2[0]) * dy12 + (p0[1] - p2[1]) * dx21;
        float s = dy12 * dx + dx21 * dy;
        float t = (p2[1] - p0[1]) * dx + (p0[0] - p2[0]) * dy;
        // A negative d means the triangle runs the other way round, so the sign tests are
        // reversed.
        if (d < 0)
            return s <= 0 && t <= 0 && s + t >= d;
        return s >= 0 && t >= 0 && s + t <= d;
    }
}
