package com.velvalix.yu7dj;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.velvalix.yu7dj";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 101006;
  public static final String VERSION_NAME = "1.1.6";
  public static final String OAK = "YOUR_OAK_KEY";
  public static final String UTSVersion = "38324534424236";
}
