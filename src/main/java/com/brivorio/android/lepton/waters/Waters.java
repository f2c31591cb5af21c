/*
 * Sets the Waters app's name, file provider, feature flags and content base URL on the shared
 * Lepton activity, then hands creation to it; title removal, ARCore and full-screen apply only
 * outside VR-only mode.
 */
package com.brivorio.android.lepton.waters;

import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.brivorio.android.lepton.ContentManagerQS;
import com.brivorio.android.lepton.Lepton;
import com.brivorio.android.lepton.VR_Activity;

public class Waters extends Lepton
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        APP_NAME = "Waters" ;
        FILE_PROVIDER = "com.brivorio.android.lepton.waters.fileprovider" ;

        INSTART_ENABLED = true ;
        VR_ENABLED = true ;
        if (!VR_Activity.VR_ONLY_MODE) ARCORE_ENABLED = true ;
        ACTUAL_MD5 = !VR_Activity.VR_ONLY_MODE ;

        // Android only accepts window features requested before any content is set, so this stays
        // ahead of super.onCreate.
        if (!VR_Activity.VR_ONLY_MODE) requestWindowFeature(Window.FEATURE_NO_TITLE);

        if (PRODUCTION)
        {
            ContentManagerQS.BASE_URL = "https://cdn.example/5868009" ;
        }
        else
        {
            ContentManagerQS.BASE_URL = "https://cdn.example/5868009" ;
        }

        // Every setting above is assigned before this call, so each is already in place while the
        // base activity's onCreate runs.
        super.onCreate(savedInstanceState);

        if (!VR_Activity.VR_ONLY_MODE) getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
}
