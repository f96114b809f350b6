/*
 * Holds string constants for the update code, including the password the tests encrypt bundle zips
 * with, and the mutable server address.
 */
package com.pelvizo.memberApp.common.update;

public class Define {
    public static final String AppPreferencesKey = "TBBUpdatePreferences";
    public static final String AppVersionKey = "bundleVersion";
    public static final String ApkLocalVerPreferencesKey = "apkLocalVersion";
    public static final String AppIsFirstLaunch = "isFirstLaunch";
    public static final String BundlePWD = "tbb-bundle-2026";

    /** The update server's address: this machine unless set otherwise. */
    public static String BaseUrl = "http://localhost:8080";

    /**
     * Reads BaseUrl on every call, so when the tests reassign it to their own port, later requests
     * go there.
     */
    public static String getApiUpdate() {
        return BaseUrl + "/app/update";
    }
}
