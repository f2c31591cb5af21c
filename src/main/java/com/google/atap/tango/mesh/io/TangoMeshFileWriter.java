package com.google.atap.tango.mesh.io;

import com.google.atap.tango.mesh.TangoMesh;

import java.io.IOException;

/**
 * Interface to support writing a file for a TangoMesh.
 */
public interface TangoMeshFileWriter {
  /**
   * Writes a mesh to an output file path.
   *
   * @param mesh The mesh to write.
   * @param filePath The file path to write the mesh to.
   * @param listener The MeshIO progress listener to receive updates.
   * @throws IOException
   */
  public void writeMesh(TangoMesh mesh, String filePath, TangoMeshIOProgressListener listener)
      throws IOException;

  /**
   * Estimates the size a mesh will take up on disk.
   *
   * @param mesh The mesh to get the size of.
   * @return The resulting file size in bytes.
   */
  public long calculateMeshFileSizeInBytes(TangoMesh mesh);
}
