package com.google.atap.tango.mesh;

/**
 * A run of consecutive faces of a {@link TangoMesh} that use the same texture.
 */
public class TangoMeshFaceGroup {
    // First face of the group (face index, not int index).
    public int startFace;
    public int numFaces;
    // Index into TangoMesh.textures, -1 for none.
    public int textureId;
}
