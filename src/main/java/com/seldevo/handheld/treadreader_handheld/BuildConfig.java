package com.seldevo.handheld.treadreader_handheld;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "";
    public static final String APPLICATION_ID = "com.seldevo.handheld.treadreader_handheld";
    public static final String VERSION_NAME = "11.53.1.4 (45bb7e7)";
    public static final String SHOW_CONTI_INPUTS = "1";
    public static final String TREADMANAGER_URL = "https://scanner-api-prod.example";
    public static final int VERSION_CODE = 202;
}
