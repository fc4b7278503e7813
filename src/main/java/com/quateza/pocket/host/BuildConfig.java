package com.quateza.pocket.host;

/**
 * BuildConfig — Stable flavor.
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.quateza.pocket.host.p";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "stable";
  public static final int VERSION_CODE = 5;
  public static final String VERSION_NAME = "1.0.19";
  public static final String SHELL_FLAVOR = "android-stable";
  public static final String DISTRIBUTION_TIER = "Stable";
  public static final Boolean RUNTIME_HOOK = false;
}
