// Stand-in for com.google.atap.tangoservice.TangoConfig of the Tango service client
// (Google's Tango SDK, served by no registry): the settings a connection is made with.
package com.google.atap.tangoservice;

import java.util.HashMap;
import java.util.Map;

public class TangoConfig {
    private final Map<String, Object> mValues = new HashMap<String, Object>();

    public void putBoolean(String key, boolean value) {
        mValues.put(key, value);
    }

    public void putInt(String key, int value) {
        mValues.put(key, value);
    }
}
