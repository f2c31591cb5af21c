// Stand-in for the obfuscated install service interface (com.google.a.b.a.a.a.c, IInstallService in
// ARCore's bundled install code); not served by any registry.
package com.google.a.b.a.a.a;

import android.os.IInterface;

public interface c extends IInterface {
}
