package com.google.atap.tango.mesh;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

/**
 * A triangle mesh: per-vertex positions, normals, colors and texture coordinates, faces as vertex
 * index triples, face groups that share a texture, and the textures.
 *
 * Each buffer holds exactly the data of the mesh: vertices 3 floats per vertex, normals 3,
 * texCoords 2, colors numColorChannels bytes, faces 3 ints (0-based vertex indices) per face.
 * The *ByteBuffer fields are the direct buffers the float/int views are made from.
 */
public class TangoMesh {
    public int numVertices;
    public int numFaces;
    public int numColorChannels;

    public boolean hasNormals;
    public boolean hasColors;
    public boolean hasTexCoords;
    public boolean hasTextures;

    public ByteBuffer verticesByteBuffer;
    public ByteBuffer normalsByteBuffer;
    public ByteBuffer texCoordsByteBuffer;
    public ByteBuffer facesByteBuffer;

    public FloatBuffer vertices;
    public FloatBuffer normals;
    public FloatBuffer texCoords;
    public IntBuffer faces;
    public ByteBuffer colors;

    public TangoMeshFaceGroup[] faceGroups;
    public TangoTexture[] textures;

    // Index of the reconstruction segment this mesh was extracted from.
    public int[] index = new int[3];
}
