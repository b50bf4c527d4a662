package me.telnoro.telnoro;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "me.telnoro.telnoro";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "dist";
  public static final int VERSION_CODE = 5126;
  public static final String VERSION_NAME = "11.0.0";
}
