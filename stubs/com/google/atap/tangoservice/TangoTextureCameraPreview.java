// Stand-in for com.google.atap.tangoservice.TangoTextureCameraPreview of the Tango service client
// (Google's Tango SDK, served by no registry): a camera preview view. The engine names the type
// only (its getTangoCameraPreview() returns null), so nothing is in it.
package com.google.atap.tangoservice;

public class TangoTextureCameraPreview {
}
