/*
 * Holds one face read from an .obj file: three vertex indices, three texture-coordinate indices
 * and three normal indices. Each array starts with length 3, and the setters replace the array
 * reference.
 */
package com.google.atap.tango.mesh.io.obj;

/**
 * Internal class to store the face entries in the .obj file.
 */
class TangoMeshObjFace {
  int[] vertices;
  int[] texCoords;
  int[] normals;

  TangoMeshObjFace() {
    vertices = new int[3];
    texCoords = new int[3];
    normals = new int[3];
  }

  int[] getVertices() {
    return vertices;
  }

  void setVertices(int[] vertices) {
    this.vertices = vertices;
  }

  int[] getTexCoordsIndexes() {
    return texCoords;
  }

  void setTexCoords(int[] texCoords) {
    this.texCoords = texCoords;
  }

  int[] getNormalsIndexes() {
    return normals;
  }

  void setNormals(int[] normals) {
    this.normals = normals;
  }
}
