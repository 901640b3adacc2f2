package com.obsatro.malibu;

import com.obsatro.logger.Logger;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.obsatro.bandit";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 17;
  public static final String VERSION_NAME = "1.6.9.025b152";
  public static final String PRODUCT_ID = "758B98DA";
  public static final Logger.LogLevel MINIMUM_LOG_LEVEL = Logger.LogLevel.INFO;
}
