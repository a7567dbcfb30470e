package com.obnomex.epaper;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "de.die.harke.mobil";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "DH";
  public static final int VERSION_CODE = 1920000554;
  public static final String VERSION_NAME = "3.1.16";
  public static final boolean CMP_ENABLED = true;
}
