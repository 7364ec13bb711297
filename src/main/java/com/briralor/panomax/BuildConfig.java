package com.briralor.panomax;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.briralor.panomax";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 400013;
  public static final String VERSION_NAME = "4.0.6";
}
