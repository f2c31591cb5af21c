// Stand-in for ARCore's com.google.ar.core.ArCoreApk (ARCore is not served by any registry).
// A device supports AR when it declares the AR camera feature (android.hardware.camera.ar).
package com.google.ar.core;

import android.content.Context;
import android.content.pm.PackageManager;

public class ArCoreApk {

    public enum Availability {
        SUPPORTED_INSTALLED(true),
        UNSUPPORTED_DEVICE_NOT_CAPABLE(false);

        private final boolean supported;

        Availability(boolean supported) {
            this.supported = supported;
        }

        public boolean isSupported() {
            return supported;
        }
    }

    private static final ArCoreApk instance = new ArCoreApk();

    public static ArCoreApk getInstance() {
        return instance;
    }

    public Availability checkAvailability(Context context) {
        if (context != null && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_AR))
            return Availability.SUPPORTED_INSTALLED;
        return Availability.UNSUPPORTED_DEVICE_NOT_CAPABLE;
    }
}
