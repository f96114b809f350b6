/*
 * Names event types; the tests expect BundleUpdateNeeded after a needed bundle update.
 */
package com.pelvizo.memberApp.manger;

public class TBBEventDefine {
    public static final String BundleUpdateNeeded = "BundleUpdateNeeded";
}
