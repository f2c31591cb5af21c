/*
 * Holds one polygon's closed flag, layer number, area and list of 2D vertices as public fields,
 * and formats them into a single string.
 */
package com.google.atap.tango.reconstruction;

import java.util.List;

public class TangoPolygon {
    public final static int TANGO_3DR_LAYER_SPACE = 0;
    public final static int TANGO_3DR_LAYER_WALLS = 1;
    public final static int TANGO_3DR_LAYER_FURNITURE = 2;

    public boolean isClosed;
    public int layer;
    public double area;
    public List<float[]> vertices2d;

    @Override
    public String toString() {
        String str = "TangoPolygon[" + (isClosed ? "closed" : "open") + ","
                + layer + "," + area + "|";
        // Only v[0] and v[1] of each vertex are printed, and a null vertex list throws
        // NullPointerException here.
        for(float [] v: vertices2d) {
            str += "(" + v[0] + "," + v[1] + "),";
        }
        str += "]";
        return str;
    }

}
