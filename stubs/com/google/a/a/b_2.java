// Stand-in for the obfuscated Binder stub base (com.google.a.a.b_2) that ARCore's bundled install
// service code extends; not served by any registry. A Binder that answers for its interface descriptor.
package com.google.a.a;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public class b_2 extends Binder implements IInterface {

    protected b_2(String descriptor) {
        attachInterface(this, descriptor);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }
}
