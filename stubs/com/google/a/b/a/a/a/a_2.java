// Stand-in for the obfuscated install service proxy (com.google.a.b.a.a.a.a_2) of ARCore's bundled
// install code; not served by any registry. Wraps the remote binder as the install service interface.
package com.google.a.b.a.a.a;

import android.os.IBinder;

public class a_2 implements c {

    private final IBinder remote;

    a_2(IBinder remote) {
        this.remote = remote;
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }
}
