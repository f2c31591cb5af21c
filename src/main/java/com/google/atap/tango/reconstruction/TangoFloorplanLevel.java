/*
 * Holds one floorplan level's vertical extent as public minZ and maxZ fields.
 */
package com.google.atap.tango.reconstruction;

public class TangoFloorplanLevel {
    public float minZ;
    public float maxZ;
}
