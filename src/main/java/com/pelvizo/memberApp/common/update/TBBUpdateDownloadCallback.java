/*
 * Receives a download's outcome; only success must be overridden, while progress and failure
 * default to doing nothing.
 */
package com.pelvizo.memberApp.common.update;

public abstract class TBBUpdateDownloadCallback {

    public abstract void onDownloadSuccess();

    public void onDownloadProgress(int current) {
    }

    public void onDownloadFail(Exception e) {
    }
}
