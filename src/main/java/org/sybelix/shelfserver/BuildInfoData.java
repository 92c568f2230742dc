package org.sybelix.shelfserver;

/**
 * Build information constants.
 */
public class BuildInfoData {
    /** Full build version. */
    public static final String VERSION = "2.3.2963";
    /** Date of build. */
    public static final String BUILD_DATE = "April 17, 2010 1:07 PM EDT";
    /** Java Home. */
    public static final String JAVA_HOME = "/System/Library/Frameworks/JavaVM.framework/Versions/1.6.0/Home";
    /** Java Version. */
    public static final String JAVA_VERSION = "1.6.0_17-b04-248-10M3025";
    /** Java Vendor. */
    public static final String JAVA_VENDOR = "Apple Inc.";
    /** OS Architecture. */
    public static final String OS_ARCH = "x86_64";
    /** OS Name. */
    public static final String OS_NAME = "Mac OS X";
    /** OS Version. */
    public static final String OS_VERSION = "10.6.3";
    /** Base URL path where updates are located. */
    public static final String UPDATE_URL_BASE = "http://updates.example/webstart/";

}
