package com.miui.miuibbs;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.miui.enbbs";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "english";
  public static final int VERSION_CODE = 202;
  public static final String VERSION_NAME = "2.0.2";
  public static final String AUTHORITY_API = "api.forum.example";
  public static final String AUTHORITY_MIUI = "forum.example";
  public static final String BUGLY_ID = "YOUR_BUGLY_APP_ID";
  public static final String CHANNEL = "english";
  public static final String SCHEME_BBS = "enbbs";
  public static final String WX_APP_ID = "YOUR_WX_APP_ID";
  public static final String XIAOMI_APPID = "YOUR_XIAOMI_APP_ID";
  public static final String XIAOMI_APPKEY = "YOUR_XIAOMI_APP_KEY";
}
