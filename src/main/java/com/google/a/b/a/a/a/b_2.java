package com.google.a.b.a.a.a;

import android.os.IBinder;
import android.os.IInterface;

/**
 * Abstract base class for implementing the install service interface in Java.
 */
public abstract class b_2 extends com.google.a.a.b_2 implements c {

    /**
     * Construct the stub and attach it to the service interface.
     */
    protected b_2() {
        super(null);
    }
    /**
     * Cast an IBinder object into an install service interface. May return null if binder is null.
     */
    public static c a(IBinder binder) {
        if (binder == null) {
            return null;
        }
        IInterface iface = binder.queryLocalInterface("com.google.android.play.core.install.protocol.IInstallService");
        if (iface instanceof c) {
            return (c) iface;
        } else {
            return new a_2(binder);
        }
    }

}
