/*
 * Holds the build's version string and a flag derived from it.
 */
package com.brivorio.android.lepton;

public class Version {
    public static String VERSION = "20.0.3";
    /**
     * Checks only the first character, so "20.0.3" gives false.
     */
    public static boolean VERSION_10_OR_Later = VERSION.startsWith("1");
}
