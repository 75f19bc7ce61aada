package com.meltatec.mpm.shell;

/** Automatically generated build configuration. */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.meltatec.children";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "childrenCnProd";
  public static final String FLAVOR_env = "prod";
  public static final String FLAVOR_brand = "children";
  public static final String FLAVOR_market = "cn";
  public static final String BRAND = "children";
  public static final int VERSION_CODE = 13020;
  public static final String VERSION_NAME = "5.9.2";
  public static final String MEIZU_APP_ID = "";
  public static final String MEIZU_APP_KEY = "";
}
