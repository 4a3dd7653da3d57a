package com.talnotec.scarletinventory;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.talnotec.scarletinventory";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "Scarlet";
  public static final String Client_Name = "Default";
  public static final String Customer = Client_Name;
  public static final String VERSION_NAME = "2.45";
  public static final int VERSION_CODE = 1;
}
