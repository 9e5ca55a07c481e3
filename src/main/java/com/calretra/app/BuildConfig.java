package com.calretra.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.calretra.app";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 2026111603;
  public static final String VERSION_NAME = "2.1.22";
}
