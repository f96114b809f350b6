/*
 * Shows the update prompt and a horizontal download progress bar, moving each UI change onto the
 * main thread so that callers may run on any thread. showAlert builds a new dialog on each call.
 * The shared instance keeps the single progress dialog that showLoadApkView creates and
 * setProgressValue updates, so showLoadApkView must be called first.
 */
package com.pelvizo.memberApp.common.update;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;

public class TBBUpdateAlert {

    static TBBUpdateAlert instance = new TBBUpdateAlert();
    ProgressDialog progressDialog;

    public static TBBUpdateAlert getInstance() {
        return instance;
    }

    public static void showAlert(final Activity activity, final String info, final boolean cancelable, final CommonDialog.OnClickBottomListener listener) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new CommonDialog(activity, info, cancelable, listener).show();
            }
        });
    }

    public void showLoadApkView(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog = new ProgressDialog(activity);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setMax(100);
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        });
    }

    public void setProgressValue(final int value) {
        // Posts through the main looper rather than an activity; when posted from the same thread
        // after showLoadApkView, this task runs after the dialog exists.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                progressDialog.setProgress(value);
            }
        });
    }
}
