package com.brivorio.android.lepton.waters;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.brivorio.android.lepton.waters";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "20.0.3";
  public static final int VERSION_CODE = 20;
}
