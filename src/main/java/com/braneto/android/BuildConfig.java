package com.braneto.android;

/** 
 * Automatically generated file. DO NOT MODIFY 
 */ 
public final class BuildConfig { 
  public static final boolean DEBUG = false; 
  public static final String APPLICATION_ID = "com.braneto.android.prod"; 
  public static final String BUILD_TYPE = "appStore"; 
  public static final String FLAVOR = "bublProduction"; 
  public static final int VERSION_CODE = 1003003000; 
  public static final String VERSION_NAME = "1.3.3.0"; 
}
