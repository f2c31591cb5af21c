// Stand-in for com.google.atap.tangoservice.experimental.TangoImageBuffer of the Tango service
// client (Google's Tango SDK, served by no registry): one camera image.
package com.google.atap.tangoservice.experimental;

import java.nio.ByteBuffer;

public class TangoImageBuffer {
    public ByteBuffer data;
    public long frameNumber;
    // Seconds.
    public double timestamp;
    public int width;
    public int height;
    public int stride;
    public int format;
}
