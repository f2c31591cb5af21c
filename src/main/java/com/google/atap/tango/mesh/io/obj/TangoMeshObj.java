/*
 * Builds a TangoMesh step by step from parsed .obj data. setDimensions must run first, since it
 * sizes and allocates the vertex and face buffers; normal, texture-coordinate and color buffers
 * are created on their first add and sized from numVertices. Faces are counted into a list of face
 * groups, and textures are matched to those groups in order. setFaceGroups then copies the group
 * list into the mesh.
 */
package com.google.atap.tango.mesh.io.obj;

import com.google.atap.tango.mesh.TangoMesh;
import com.google.atap.tango.mesh.TangoMeshFaceGroup;
import com.google.atap.tango.mesh.TangoTexture;
import com.google.atap.tango.mesh.io.TangoMeshFileByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

class TangoMeshObj {
  /**
   * Sizes in bytes, used to size the direct buffers.
   */
  private static final int BYTES_PER_FLOAT = 4;
  private static final int BYTES_PER_INT = 4;

  private TangoMesh mMesh;
  private List<TangoMeshFaceGroup> mFaceGroups;
  /**
   * Index of the last filled slot in mMesh.textures; -1 means none, so the first stored texture
   * goes to slot 0.
   */
  private int mLastAddedTextureId = -1;

  public TangoMeshObj(TangoMesh mesh) {
    mMesh = mesh;
  }

  /**
   * Writes at the buffer's current position, which needs the buffer that setDimensions allocates.
   */
  void addVertex(float[] vertex) {
    for (float vertexElem : vertex) {
      mMesh.vertices.put(vertexElem);
    }
  }

  void addNormal(float[] normal) {
    if (mMesh.normals == null) {
      mMesh.hasNormals = true;
      // For example, 100 vertices give 100 * 3 * 4 = 1200 bytes.
      mMesh.normalsByteBuffer = ByteBuffer.allocateDirect(mMesh.numVertices * 3 * BYTES_PER_FLOAT)
          .order(ByteOrder.nativeOrder());
      mMesh.normals = mMesh.normalsByteBuffer.asFloatBuffer();
    }

    for (float normalElem : normal) {
      mMesh.normals.put(normalElem);
    }
  }

  public void addTexCoords(float[] texCoord) {
    if (mMesh.texCoords == null) {
      mMesh.hasTexCoords = true;
      mMesh.texCoordsByteBuffer =
          ByteBuffer.allocateDirect(mMesh.numVertices * 2 * BYTES_PER_FLOAT)
              .order(ByteOrder.nativeOrder());
      mMesh.texCoords = mMesh.texCoordsByteBuffer.asFloatBuffer();
    }

    for (float texCoordElem : texCoord) {
      mMesh.texCoords.put(texCoordElem);
    }
  }

  void addColor(float[] color) {
    // TODO: Verify the color encoding works as expected.
    if (mMesh.colors == null) {
      mMesh.hasColors = true;
      // The channel count comes from the first color, and each channel takes one byte per vertex.
      mMesh.numColorChannels = color.length;
      mMesh.colors = ByteBuffer.allocateDirect(mMesh.numVertices * mMesh.numColorChannels).order(
          ByteOrder.nativeOrder());
    }

    for (float colorElem : color) {
      mMesh.colors.put(TangoMeshFileByteUtils.convertFloatColorToUByte(colorElem));
    }
  }

  // TODO: note, we are not checking for valid faces which may cause a crash
  void addFace(TangoMeshObjFace face) {
    // Only the vertex indices are stored, three per face; the face's texture and normal indices
    // are not used here.
    mMesh.faces.put(face.vertices[0]);
    mMesh.faces.put(face.vertices[1]);
    mMesh.faces.put(face.vertices[2]);

    // Update the face groups as needed.
    if (mFaceGroups == null) {
      // This should not be possible as this is added by the .obj material file, but there might be
      // some small differences which makes this code valid.
      TangoMeshFaceGroup firstFace = new TangoMeshFaceGroup();
      firstFace.startFace = 0;
      firstFace.numFaces = 1;
      firstFace.textureId = -1;

      mFaceGroups = new ArrayList<TangoMeshFaceGroup>();
      mFaceGroups.add(firstFace);
    } else {
      // Otherwise the face is counted into the most recently added group.
      mFaceGroups.get(mFaceGroups.size() - 1).numFaces += 1;
    }
  }

  void addFaceGroup(int textureId) {
    if (mFaceGroups == null) {
      mFaceGroups = new ArrayList<TangoMeshFaceGroup>();
    }

    final int count = mFaceGroups.size();
    int startFace = 0;
    if (count > 0) {
      TangoMeshFaceGroup lastGroup = mFaceGroups.get(count - 1);
      // The new group starts right after the last group's faces: startFace 4 and numFaces 6 give
      // 10.
      startFace = lastGroup.startFace + lastGroup.numFaces;
    }

    TangoMeshFaceGroup newGroup = new TangoMeshFaceGroup();
    newGroup.startFace = startFace;
    newGroup.numFaces = 0;
    newGroup.textureId = textureId;
    mFaceGroups.add(newGroup);
  }

  void addTexture(TangoTexture texture) {
    // We need at least one face group to be able to add a texture.
    if (mFaceGroups != null && mLastAddedTextureId < mFaceGroups.size() - 1) {
      if (!mMesh.hasTextures) {
        mMesh.hasTextures = true;
        // The array is sized from the group count at the first texture, so groups added later get
        // no slot.
        mMesh.textures = new TangoTexture[mFaceGroups.size()];
      }
      mLastAddedTextureId++;
      mMesh.textures[mLastAddedTextureId] = texture;
    }
  }

  public TangoMesh getMesh() {
    return mMesh;
  }

  public void setDimensions(int numVertices, int numFaces) {
    mMesh.numVertices = numVertices;
    mMesh.numFaces = numFaces;

    mMesh.verticesByteBuffer =
        ByteBuffer.allocateDirect(mMesh.numVertices * 3 * BYTES_PER_FLOAT).order(
            ByteOrder.nativeOrder());
    mMesh.vertices = mMesh.verticesByteBuffer.asFloatBuffer();

    mMesh.facesByteBuffer = ByteBuffer.allocateDirect(numFaces * 3 * BYTES_PER_INT).order(
        ByteOrder.nativeOrder());
    mMesh.faces = mMesh.facesByteBuffer.asIntBuffer();
  }

  public void setFaceGroups() {
    if (mFaceGroups == null) {
      // May crash if we should have faceGroups or if we say we do have them.
      return;
    }
    mMesh.faceGroups = new TangoMeshFaceGroup[mFaceGroups.size()];
    // toArray fills the presized array, which holds the groups in the order they were added.
    mMesh.faceGroups = mFaceGroups.toArray(mMesh.faceGroups);
  }
}
