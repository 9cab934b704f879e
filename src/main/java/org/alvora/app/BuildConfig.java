package org.alvora.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "org.alvora.app";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 162;
  public static final String VERSION_NAME = "1.6.2-debug";
  public static final String ALVORA_API_TOKEN = "";
  public static final String ALVORA_RECEIPT_KEY_ID = "";
  public static final String ALVORA_RECEIPT_PUBLIC_KEY_DER_BASE64 = "";
}
