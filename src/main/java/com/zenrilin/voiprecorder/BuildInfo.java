/*
 * Compile-time constants describing a release build with debugging off, read as static fields.
 */
package com.zenrilin.voiprecorder;

public final class BuildInfo {

    // Build configuration constants.
    public static final boolean DEBUG = false;
    public static final String PACKAGE_NAME = "com.zenrilin.voiprecorder";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 17;
    public static final String VERSION_NAME = "2.2";
}
