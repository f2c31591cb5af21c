package com.google.atap.tango.mesh.io;

import java.util.ArrayList;
import java.util.List;

/**
 * Util functions for supported extension types.
 */
public final class TangoMeshFileType {
  public static final int OBJ = 0;
  public static final int PLY = 1;
  public static final int UNSUPPORTED_EXTENSION = -1;

  private TangoMeshFileType() {
  }

  /**
   * Determines the {@link TangoMeshFileType} that corresponds to an extension.
   *
   * @param format The format String (ind example .obj or .ply).
   * @return The corresponding ID, or {@link TangoMeshFileType#UNSUPPORTED_EXTENSION} if undefined.
   */
  public static int getFileExtension(String format) {
    if (format.equals(".ply")) {
      return PLY;
    } else if (format.equals(".obj")) {
      return OBJ;
    }
    return UNSUPPORTED_EXTENSION;
  }

  public static String[] getSupportedFileTypeExtensions() {
    List<String> supportedExtensionList = new ArrayList<String>();
    int i = 0;
    while (TangoMeshFileType.isMeshFileType(i)) {
      supportedExtensionList.add(getFileExtension(i));
      i++;
    }
    return supportedExtensionList.toArray(new String[supportedExtensionList.size()]);
  }

  /**
   * Determines the extension that corresponds to a {@link TangoMeshFileType} entry.
   *
   * @param formatId The format id.
   * @return The extension string that corresponds to the format id.
   */
  public static String getFileExtension(int formatId) {
    switch (formatId) {
      case PLY:
        return ".ply";
      case OBJ:
        return ".obj";
      default:
        return null;
    }
  }

  /**
   * Verifies if a certain int is within the range of available file type selections.
   *
   * @param formatId The format id to check.
   * @return True if formatId corresponds to a mesh format and False otherwise.
   */
  static boolean isMeshFileType(int formatId) {
    return (formatId >= 0 && formatId <= TangoMeshFileType.PLY);
  }
}
