package com.google.atap.tango.mesh.io;

/**
 * Provides simple file read/write utilities that aren't available in the Standard Java set.
 */
public class TangoMeshFileByteUtils {
  /**
   * Converts a long to a readable byte string.
   *
   * @param bytes The number of bytes.
   * @return The formatted bytes string.
   */
  public static String formatBytes(long bytes) {
    return formatBytes(bytes, false);
  }

  /**
   * Converts a long to a readable byte string.
   *
   * @param bytes The number of bytes.
   * @param roundToWholeNumbers The flag to round to whole numbers.
   * @return The formatted bytes string.
   */
  public static String formatBytes(long bytes, boolean roundToWholeNumbers) {
    if (bytes < 1024)
      return bytes + " b";
    int exp = (int) (Math.log(bytes) / Math.log(1024));
    String pre = "" + "kmgtpe".charAt(exp - 1);
    if (roundToWholeNumbers)
      return String.format("%.0f %sb", (double) Math.round(bytes / Math.pow(1024, exp)), pre);
    else
      return String.format("%.1f %sb", bytes / Math.pow(1024, exp), pre);
  }

  /**
   * Converts a float (0 to 1) to a 8 bit unsigned byte (xff).
   *
   * @param color The float (0 to 1) to convert.
   * @return 8 bit unsigned byte (x00 to xff).
   */
  public static byte convertFloatColorToUByte(float color) {
    return (byte) (((int) (color * 255.0f)) & 0x00FF);
  }

  /**
   * Converts a byte containing a 8 bit unsigned byte (x00 to xff) to a float (0 to 1).
   *
   * @param color The unsigned byte (x00 to xff) to convert.
   * @return float (0 to 1)
   */
  public static float convertUByteToFloat(byte color) {
    return (color & 0xff) / 255.0f;
  }
}
