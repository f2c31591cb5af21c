package com.google.atap.tango.mesh;

import java.nio.ByteBuffer;

/**
 * A texture of a {@link TangoMesh}: RGB pixels, 3 bytes each.
 */
public class TangoTexture {
    public int width;
    public int height;
    // Pixels per row.
    public int stride;
    public ByteBuffer data;
}
