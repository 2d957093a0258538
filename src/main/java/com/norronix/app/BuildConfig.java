package com.norronix.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "com.norronix.app";

  public static final String BUILD_TYPE = "release";

  public static final int VERSION_CODE = 53;

  public static final String VERSION_NAME = "1.50";

  public static final String RC_API_KEY = "YOUR_RC_API_KEY";

  public static final String AKI_API_BASE_URL = "https://www.streamhub.example/api";
}
