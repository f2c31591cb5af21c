package com.google.atap.tango.mesh.io;

import android.os.Build;
import android.os.StatFs;

import java.io.File;

/**
 * Util functions to help read and write files.
 */
public class TangoMeshFileUtils {
  /**
   * Gets the available size on the partition.
   *
   * @param path The path to the directory where to get the size from (the partition will be the
   *        same).
   * @return The partition size in bytes.
   */
  public static long getAvailablePartitionSizeInBytes(File path) {
    StatFs stat = new StatFs(path.getPath());
    long blockSize = 0;
    long availableBlocks = 0;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
      blockSize = stat.getBlockSizeLong();
      availableBlocks = stat.getAvailableBlocksLong();
    } else {
      blockSize = stat.getBlockSize();
      availableBlocks = stat.getAvailableBlocks();
    }
    return availableBlocks * blockSize;
  }
}
