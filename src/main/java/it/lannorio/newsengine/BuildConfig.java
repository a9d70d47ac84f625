package it.lannorio.newsengine;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String LIBRARY_PACKAGE_NAME = "it.lannorio.newsengine";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "playstoreNewAPI";
  public static final Boolean DEBUG_MODE = true;
}
