package com.brivorio.android.lepton;

import android.util.Log;

import java.util.ArrayList;
import java.util.Hashtable;

public class GlobeLatticeProjection {

    private static String TAG = "Lepton";

    static Hashtable<String, GlobeLatticeProjection> latticeProjections;

    /** Name of this projections system. */
    private String name;

    /** Name of backing mathematical method. */
    private String kind;

    /** Scale for x and y axes. */
    float sX;
    float sY;

    /** Center offset. */
    float cX;
    float cY;
    float cZ;

    public boolean isSphere;
    public boolean isFlat;
    public float[] center = new float[3];

    private float[] matrix;
    private float[] xyz = new float[3];
    private float[] lonLat;
    private float[] inv;

    /**
     * Calling this will create an instance that processes projection information.
     *
     * @param det The provided details of the projection that we are setting up; values may be provided as undefined.
     */
    GlobeLatticeProjection(String[] det) {
        /** If the caller did not pass enough arguments then this will fail. */
        name = det[1];

        kind = det[2];
        UI.printError("kind=" + kind);

        /** Pick shape based on kind. */
        isSphere = false;
        isFlat = false;
        if( kind.equals("sphere")) {
            isSphere = true;
        }
        else if( kind.equals("plate-carree")) {
            isFlat = true;
        }
        else {
            UI.printError(
                "Invalid projection name in lepton.createProjectionSystem(). Sphere assumed.");
            isSphere = true;
            kind = "sphere";
        }

        /** Now try to pick up the actual numbers. */
        try {
            sX = det[3].equals("undefined") ? 1f :
                Float.parseFloat( det[3]);
            sY = det[4].equals("undefined") ? 1f :
                    Float.parseFloat( det[4]);
            cX = det[5].equals("undefined") ? 0f :
                Float.parseFloat( det[5]);
            cY = det[6].equals("undefined") ? 0f :
                Float.parseFloat( det[6]);
            cZ = det[7].equals("undefined") ? 0f :
                Float.parseFloat( det[7]);

            center[0] = cX;
            center[1] = cY;
            center[2] = cZ;
        }
        catch( IllegalArgumentException iae) {
            UI.printError(
                "Invalid parameters in lepton.createProjectionSystem()");
            name = null;
            return;
        }

        UI.printError(
            "createProjectionSystem " + name + " " + kind + " " +
            sX + " " + sY + " " +
            cX + " " + cY + " " + cZ);
    }

    /**
     * Saves up a mathematical implementation of a particular projection type with particular centering and scaling values.
     * Subsequently projections may be produced through this type, converting between Cartesian and LonLat space.
     *
     * Save this up in the projections hashtable.
     */
    public static void createProjectionSystem( String[] det) {
        GlobeLatticeProjection projection = new GlobeLatticeProjection(det);

        if( latticeProjections == null) {
            latticeProjections = new Hashtable<String, GlobeLatticeProjection>();
        }

        if( projection.name != null) {
            latticeProjections.put( projection.name, projection);
        }
    }

    /**
     * Projects lon/lat/height into the given position array.
     */
    float[] transform(float[] position, float lon, float lat, float height) {
        if (isSphere) {
            double lambda = lon / 180f * Math.PI;
            double phi = lat / 180.0 * Math.PI;
            double depth = this.sX * height / 180.0 * Math.PI;

            double cx = Math.sin(lambda);
            double cy = Math.cos(lambda);
            double sx = Math.sin(phi);
            double sy = Math.cos(phi);

            position[0] = (float) (cX + (this.sX + depth) * sy * cx);
            position[1] = (float) (cY + (this.sY + depth) * sx);
            position[2] = (float) (cZ + (this.sX + depth) * sy * cy);
        } else {
            /**
             * Non-sphere version.
             */
            float wrappedLon = lon > 180.0 ? lon - 360f : lon;
            position[0] = (float) (cX + this.sX * wrappedLon / 180.0);
            position[1] = (float) (cY + this.sY * lat / 90.0);
            position[2] = (float) (cZ + height / 360.0);
        }
        return position;
    }

    /**
     * Translates a lon/lat/height point into Cartesian coordinates and passes them to the callback.
     */
    public static void lonLatToXYZ(String[] det) {
        GlobeLatticeProjection projection = latticeProjections.get(det[1]);
        if (projection == null) {
            UI.printError("Invalid projection name " + det[1] + " in lepton.lonLatToXYZ()");
            return;
        }

        float lon;
        float lat;
        float height;

        try {
            lon = Float.parseFloat(det[2]);
            lat = Float.parseFloat(det[3]);
            height = Float.parseFloat(det[4]);
        } catch (IllegalArgumentException iae) {
            UI.printError("Invalid parameters in lonLatToXYZ()");
            return;
        }

        float[] xyz = projection.transform(projection.xyz, lon, lat, height);
        xyz[2] = -xyz[2];
        UI.execute(det[5] + "([" + projection.xyz[0] + "," + projection.xyz[1] + "," + projection.xyz[2] + "])");
    }

    public static void xyzToLonLat(String[] det) {
        GlobeLatticeProjection projection = latticeProjections.get(det[1]);
        if (projection == null) {
            UI.printError("Invalid projection name " + det[1] + " in lepton.xyzToLonLat()");
            return;
        }

        float x;
        float y;
        float z;

        try {
            x = Float.parseFloat(det[2]);
            y = Float.parseFloat(det[3]);
            z = Float.parseFloat(det[4]);
        } catch (IllegalArgumentException iae) {
            UI.printError("Invalid parameters in xyzToLonLat()");
            return;
        }
        /** The origin has no lon/lat. */
        if (x == 0 && y == 0 && z == 0) {
            UI.fireEvent(det[5] + "([undefined,undefined,undefined])");
            return;
        }

        if (!projection.isFlat) {
            UI.printError("lepton.xyzToLonLat() is only available on flat projection");
            return;
        }

        /** Allocate the buffers on first use. */
        if (projection.lonLat == null) {
            projection.lonLat = new float[4];
        }
        if (projection.matrix == null) {
            projection.matrix = new float[16];
        }

        /** Create a neat little transform to go this way. */
        /** Here we fix the Z scaling factor to 1 since there is no Z axis to scale. */
        projection.matrix[0] = projection.sX / 180;
        projection.matrix[5] = projection.sY / 90;
        projection.matrix[10] = 1f;
        projection.matrix[12] = projection.cX;
        projection.matrix[13] = projection.cY;
        projection.matrix[14] = -projection.cZ;
        projection.matrix[15] = 1f;

        /** Getting the inverse matrix. */
        if (projection.inv == null) {
            projection.inv = new float[16];
        }
        MatrUtil.inverse(projection.inv, projection.matrix);

        /** Now create the result value. */
        projection.xyz[0] = x;
        projection.xyz[1] = y;
        projection.xyz[2] = z;

        MatrUtil.multiplyByVec3(projection.lonLat, projection.inv, projection.xyz, 0);
        UI.execute(det[5] + "([" + projection.lonLat[0] + "," + projection.lonLat[1] + "])");
    }

    /**
     * Last rounded coordinates (lon, lat).
     */
    public static float[] rounded = new float[2];

    /**
     * Rounds a point to the center of the lattice dot below it, in the row that contains its latitude.
     */
    public static void lonLatRound( String[] det) {
        GlobeLattice globeLattice = GlobeLattice.globeLattices.get(det[1]);
        if (globeLattice == null) {
            UI.printError("Invalid lattice name in lepton.lonLatRound().");
            return;
        }
        float lon;
        float lat;
        float findLon;
        int row;
        ArrayList<Float> coords;

        try {
            lon = Float.parseFloat(det[2]);
            lat = Float.parseFloat(det[3]);
        } catch (IllegalArgumentException iae) {
            UI.printError("Invalid parameters in lonLatRound()");
            return;
        }

        /** Find row that is candidate for matching column. */
        row = (int) Math.floor((lat - globeLattice.min_lat) / globeLattice.interval_lat);

        /** Get coordinates of containing row. */
        coords = (row >= 0 && row < globeLattice.dotCoords.length) ? globeLattice.dotCoords[row] : null;

        findLon = -1000000f;

        if (coords != null) {
            for (int i = 0; i < coords.size(); i += 2) {
                float a = coords.get(i).floatValue();
                float b = coords.get(i + 1).floatValue();
                if (lon >= a && lon < b) {
                    /** If we find that we exist in that column we set the new values. */
                    lon = a;
                    findLon = b;
                    break;
                }
            }
        }
        if (findLon == -1000000f) {
            Log.e(TAG, "There is no dot below coordinates " + lon + "/" + lat + ".");
            /** There is a possibility that there is no row. */
            rounded[0] = lon;
            rounded[1] = lat;
        } else {
            rounded[0] = (findLon + lon) / 2f;
            rounded[1] =
                    globeLattice.min_lat + row * globeLattice.interval_lat + globeLattice.interval_lat / 2f;
        }
        if (!det[4].equals("undefined")) {
            String callback = det[4] + "([" + rounded[0] + "," + rounded[1] + "])";
            UI.execute(callback);
            Log.d(TAG, "execute:" + callback);
        }
    }

    /**
     * Round off coordinates to the nearest quad center of the named lattice.
     */
    public static void lonLatRoundToQuad( String[] det) {
        GlobeLattice globeLattice = GlobeLattice.globeLattices.get(det[1]);
        if (globeLattice == null) {
            UI.printError("Invalid lattice name in lepton.lonLatRoundToQuad()");
            return;
        }

        float lon;
        float lat;

        try {
            lon = Float.parseFloat(det[2]);
            lat = Float.parseFloat(det[3]);
        } catch (IllegalArgumentException iae) {
            UI.printError("Invalid parameters in lonLatRound()");
            return;
        }
        lonLatRoundToQuad( globeLattice, lon, lat, det[4]);
    }

    public static void lonLatRoundToQuad( GlobeLattice g, float px,
            float py, String statement) {

        GlobeLatticeQuads quads;

        /** We get the quads to start looking for the closest point from. */
        if( g.quadsArray == null) {
            return;
        }

        float findLon, findLat, dist, bestDist;
        int l, kk, lim, k2lim;

        /** Start by designating that even the farthest point should be the best at first. */
        bestDist = 1000000f;

        rounded[0] = px;
        rounded[1] = py;

        /** Let's look through the quads array. */
        for( l = 0, lim = g.quadsArray.size(); l < lim; l++) {
            quads = g.quadsArray.get(l);
            for( kk = 0, k2lim = quads.coords.length/2; kk < k2lim; kk++)
            {
                findLon = quads.centers.get(kk*2 + 0).floatValue();
                findLat = quads.centers.get(kk*2 + 1).floatValue();
                /** Now we see how far away that is. */
                dist = (px-findLon) * (px-findLon) + (py-findLat) * (py-findLat);
                dist = (float)Math.sqrt( dist);
                if( dist < bestDist) {
                    bestDist = dist;
                    rounded[0] = findLon;
                    rounded[1] = findLat;
                }
            }

        }

        /** If the closest center is more than three lon intervals away, keep the original point. */
        if( bestDist > g.interval_lon * 3.0) {
            rounded[0] = px;
            rounded[1] = py;
        }

        if( statement != null && !statement.equals("undefined")) {
            statement += "([" + rounded[0] + "," + rounded[1] + "])";
            UI.execute( statement);
            Log.d( TAG, statement);
        }
    }
}
