/*
 * Loads an ASTC texture image and uploads its mip levels to the currently bound OpenGL ES 2D
 * texture. init() reads the file bytes and parses the header into size, block and format fields.
 * load() or loadNonPOT() then walks the mip data after the header and uploads it. On success,
 * load() drops the bytes, and the static byte counter tracks file data that is still held. The
 * error flag makes a failed load a no-op on later calls.
 */
package com.brivorio.android.lepton;

import android.opengl.GLES20;
import android.util.Log;

import java.nio.ByteBuffer;

public class ASTC {

  private static String TAG = "Lepton";

  /////////////// Test defitinions
  // Test one mip level -1 means no test
  public static int TEST = -1;

  /**
   * Grows by each parsed file's length in init() and shrinks only when load() succeeds and
   * releases the bytes.
   */
  public static long ASTCbytesAllocated = 0;



  // mapping between texture type and OpenGL type
  static int[] astcBlocks = {
      0x93B0, 4, 4,
      0x93B1, 5, 4,
      0x93B2, 5, 5,
      0x93B3, 6, 5,
      0x93B4, 6, 6,
      0x93B5, 8, 5,
      0x93B6, 8, 6,
      0x93B7, 8, 8,
      0x93B8, 10, 5,
      0x93B9, 10, 6,
      0x93BA, 10, 8,
      0x93BB, 10, 10,
      0x93BC, 12, 10,
      0x93BD, 12, 12
  };

  ////////// Dynamic variables
  public boolean found = false;

  private int[] texID = new int[1];

  public byte[] imageData;

  public int width, height;
  private int internalFormat;
  private int blockWidth;
  private int blockHeight;
  private int mipmapCount;
  private int headerSize;

  public String imageName;
  public boolean loaded;
  public boolean error;
  private String imagePath;

  /**
   * Reusable copy buffer that only grows, so later, smaller mip levels need no new allocation.
   */
  private byte[] temp = null;

  private LeptonTexture texture = null;

  public boolean hasAlpha = false;

  /** Keeps the image data and parses the header when data is given */
  public ASTC(LeptonTexture texture, String imageName, byte[] imageData) {
    this.texture = texture;
    this.imageName = imageName;
    imagePath = imageName;
    this.imageData = imageData;
    // With null data, parsing is put off until load() or loadNonPOT() calls init().
    if (imageData != null) init();
  }

  public void init() {

    try {
      if (imageData == null) this.imageData = ContentManagerQS.loadFileBytes(imagePath,
          Lepton.LEPTON_VIEWER || Lepton.INSTART_MODE);
      else this.imageData = this.imageData;

      found = (this.imageData != null);

      if (found) {

        // Header fields are little-endian 32-bit integers at fixed byte offsets; height is read
        // before width.
        int dataFormat = headerGetField(8);
        height = headerGetField(24);
        width = headerGetField(28);
        mipmapCount = headerGetField(44);
        // Mip data starts after a fixed 52-byte header plus the variable length stored at offset
        // 48.
        headerSize = 52 + headerGetField(48);
        // The format value minus 0x1B picks a row of three ints in astcBlocks; for example, 0x1B
        // gives row 0, which is 0x93B0 with 4x4 blocks. A value outside the table throws, and the
        // catch below sets error.
        internalFormat = ASTC.astcBlocks[3 * (dataFormat - 0x1B)];
        blockWidth = ASTC.astcBlocks[3 * (dataFormat - 0x1B) + 1];
        blockHeight = ASTC.astcBlocks[3 * (dataFormat - 0x1B) + 2];
        loaded = true;
        // The alpha flag is copied to the owning texture so it knows about transparency before any
        // upload.
        hasAlpha = (headerGetByte(66) == 1);
        if (texture != null) texture.hasAlpha = hasAlpha;
        Log.e(TAG, "ASTC image " + imagePath + " found hasAlpha=" + hasAlpha + " length=" + this.imageData.length);
      }
    } catch (Exception e) {
      Log.e(TAG, "Exception " + e + " on loading file " + imagePath);
      // A set error flag makes load() and loadNonPOT() return at once.
      error = true;
    }

    if (imageData != null) ASTCbytesAllocated += imageData.length;
  }

  ////////////////  Load textures from raw file
  public void load() {

    if (error) return;

    if (imageData == null) init();

    // The flag stays set unless the whole loop finishes, so any exception leaves the image marked
    // as failed.
    error = true;

    int mipWidth = width, mipHeight = height, offset = headerSize;
    double time = Lepton.getTime();
    try {

      int level = 0;

      for (int i = 0; i < mipmapCount; i++) {

        int size = compressedSize(mipWidth, mipHeight);

        if (size < 16) size = 16; // at least one block

        // Each level is copied to the start of temp because the GL call reads from the buffer's
        // start.
        if (temp == null || temp.length < size) temp = new byte[size];

        // Level 0 of a large image is dropped while the data offset still moves past it; level is
        // not incremented, so the next mip becomes GL level 0.
        if (i == 0 && LeptonVRImage.DOWNSCALE_BITMAPS_16M && (this.width > 2048 || this.height > 2048)) {
          Log.e(TAG, "***** Skip level " + i + " for " + imageName + this.width + "x" + this.height);
        } else {
          System.arraycopy(imageData, offset, temp, 0, size);
          ByteBuffer pixels = ByteBuffer.wrap(temp);

          // In test mode only the mip whose index equals TEST is uploaded, always as level 0.
          if (TEST >= 0) {
            if (i == TEST) GLES20.glCompressedTexImage2D(GLES20.GL_TEXTURE_2D, 0, internalFormat, mipWidth, mipHeight, 0, size, pixels);
          } else {
            GLES20.glCompressedTexImage2D(GLES20.GL_TEXTURE_2D, level++, internalFormat, mipWidth, mipHeight, 0, size, pixels);
          }
        }

        // Sizes follow the block math at each halving, so 100x60 with 6x5 blocks uses 3264 bytes,
        // then 50x30 uses 9*6*16=864.
        offset += size;
        if (mipWidth > 1) mipWidth /= 2;
        if (mipHeight > 1) mipHeight /= 2;
      }

      Log.w(TAG, "ASTC Image loaded: " + imagePath + " " + width + "x" + height + " mipmapCount=" + mipmapCount + " internalFormat=" + Integer.toHexString(internalFormat) + " time=" + (Lepton.getTime() - time));
      error = false;
      // The file bytes are dropped after upload, so a second load() would call init() and read the
      // file again.
      ASTCbytesAllocated -= imageData.length;

      imageData = null;
      temp = null;

    } catch (Exception e) {
      Log.e(TAG, "Decoding error on ASTC image " + imageName + " Error: " + e);
      e.printStackTrace(System.err);
    }
    LeptonRenderer.checkGLError("ASTC POT");
  }

  // bytes of a w x h image: one 16-byte block per started block
  private int compressedSize(int w, int h) {
    // Partial blocks count as whole blocks: 100x60 with 6x5 blocks gives 17*12 blocks of 16 bytes,
    // 3264 bytes.
    return ((w + blockWidth - 1) / blockWidth) * ((h + blockHeight - 1) / blockHeight) * 16;
  }

  ////////////////  Load non-POT ASTC textures from raw file
  public void loadNonPOT(int potWidth, int potHeight) {
    if (error) return;

    error = true;
    if (imageData == null) init();

    Log.w(TAG, "Decode non-POT ASTC image " + imageName + " " + width + "x" + height + "  POT:" + potWidth + "x" + potHeight + "  mipmap=" + mipmapCount + " block=" + blockWidth + "x" + blockHeight);

    int mipWidth = width, mipHeight = height, offset = headerSize;
    double time = Lepton.getTime();

    Log.w(TAG, "Decode non-POT ASTC image call glCompressedTexImage2D");
    // This sets aside POT-sized storage for level 0 with no data; each image level is then written
    // centred inside it.
    GLES20.glCompressedTexImage2D(GLES20.GL_TEXTURE_2D, 0, internalFormat, potWidth, potHeight, 0, compressedSize(potWidth, potHeight), null);
    Log.w(TAG, "Decode non-POT ASTC image call glCompressedTexImage2D DONE");

    try {

      for (int level = 0; level < mipmapCount; level++) {

        int size = compressedSize(mipWidth, mipHeight);

        if (size < 16) break; // stop below one block

        if (temp == null || temp.length < size) temp = new byte[size];

        System.arraycopy(imageData, offset, temp, 0, size);

        ByteBuffer pixels = ByteBuffer.wrap(temp);
        Log.w(TAG, "glCompressedTexSubImage2D mipmap=" + level + " size=" + size + " " + (potWidth - width) / 2 + " " + (potHeight - height) / 2 + " " + width + " " + height);
        // GL level sizes come from the POT size shifted by level, while mipWidth and mipHeight
        // track the source image, so the two shrink on their own.
        int levelWidth = Math.max(1, potWidth >> level), levelHeight = Math.max(1, potHeight >> level);
        if (level > 0) GLES20.glCompressedTexImage2D(GLES20.GL_TEXTURE_2D, level, internalFormat, levelWidth, levelHeight, 0, compressedSize(levelWidth, levelHeight), null);
        // The image is centred in the level: for a 300-wide image in 512, the x offset is
        // (512-300)/2 = 106.
        GLES20.glCompressedTexSubImage2D(GLES20.GL_TEXTURE_2D, level, (levelWidth - mipWidth) / 2, (levelHeight - mipHeight) / 2, mipWidth, mipHeight, internalFormat, size, pixels);
        offset += size;
        if (mipWidth > 1) mipWidth /= 2;
        if (mipHeight > 1) mipHeight /= 2;
        Log.w(TAG, "glCompressedTexSubImage2D mipmap=" + level + " size=" + size + " " + (potWidth - width) / 2 + " " + (potHeight - height) / 2 + " " + width + " " + height + " DONE");
      }
      Log.w(TAG, "ASTC Image loaded: " + imagePath + " " + width + "x" + height + " mipmapCount=" + mipmapCount + " internalFormat=" + Integer.toHexString(internalFormat) + " time=" + (Lepton.getTime() - time));
      error = false;

    } catch (Exception e) {
      Log.e(TAG, "Decoding error on ASTC image " + imageName + " Error: " + e);
      e.printStackTrace(System.err);
    }
    LeptonRenderer.checkGLError("ASTC non-POT");
  }

  /**
   * Assembles four bytes least-significant first, masking each to avoid sign extension.
   */
  private int headerGetField(int offset) {
    return ((imageData[offset] & 0xFF) +
        ((imageData[offset + 1] & 0xFF) << 8) +
        ((imageData[offset + 2] & 0xFF) << 16) +
        ((imageData[offset + 3] & 0xFF) << 24) );
  }

  private int headerGetByte(int offset) {
    return imageData[offset] & 0xFF;
  }

}
