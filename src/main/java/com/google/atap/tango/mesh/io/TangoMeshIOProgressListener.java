package com.google.atap.tango.mesh.io;

/**
 * Callback to monitor progress updates of the MeshIO operation.
 */
public interface TangoMeshIOProgressListener {
  /**
   * Provides periodic updates of the progress of the MeshIO operation.
   *
   * @param progress The current progress of the operation.
   * @param total The total of the operation.
   */
  void onProgress(long progress, long total);
}
