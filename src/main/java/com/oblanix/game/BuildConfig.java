package com.oblanix.game;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.oblanix.game";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 3017;
  public static final String VERSION_NAME = "4.7.1";
}
