/*
 * Receives the answer of requestAppInfo; the tests expect true after a needed bundle update.
 */
package com.pelvizo.memberApp.common.update;

public interface TBBUpdateInfoCallback {
    void doComplete(boolean updated);
}
