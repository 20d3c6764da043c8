package com.evribex.bhapticsunity;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  /** Whether the library was built for debugging. */
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  /**
   * This constant is deprecated.
   */
  @Deprecated
  public static final String APPLICATION_ID = "com.evribex.bhapticsunity";
  /** The build type. */
  public static final String BUILD_TYPE = "debug";
  /** Optional build flavor used for this build. */
  public static final String FLAVOR = "";
  /** The version code. */
  public static final int VERSION_CODE = 1;
  /** The version name. */
  public static final String VERSION_NAME = "1.37";
  /** The package name of the library project. */
  public static final String LIBRARY_PACKAGE_NAME = "com.evribex.bhapticsunity";
}
