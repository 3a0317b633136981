package com.bribenix.ngp;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.bribenix.ngp";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 101002;
  public static final String VERSION_NAME = "100.010.002";
}
