package com.fennotra.salestrail.standalone.recorder;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.fennotra.salestrail.standalone.recorder";

  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.7.6";

  public static final int VERSION_CODE = 20;
}
