package it.lannorio.androidnoticias;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "it.lannorio.androidnoticias";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "playstorePlaystoreNewAPI";
  public static final int VERSION_CODE = 323;
  public static final String VERSION_NAME = "3.4.5";
  // Field from product flavor: playstore
  public static final String FLAVOR_appstore = "playstore";
  // Field from product flavor: playstoreNewAPI
  public static final String FLAVOR_platform = "playstoreNewAPI";
}
