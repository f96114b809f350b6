/*
 * Starts the update check when the activity is created and logs its answer; instance holds the
 * most recently created activity.
 */
package com.pelvizo.memberApp;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.pelvizo.memberApp.common.update.TBBUpdateInfoCallback;
import com.pelvizo.memberApp.common.update.TBBUpdateManger;

public class MainActivity extends Activity {

    public static MainActivity instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        // The answer is only logged, and the tests read this log line to know that the check has
        // ended.
        TBBUpdateManger.getInstance(this).requestAppInfo(new TBBUpdateInfoCallback() {
            @Override
            public void doComplete(boolean updated) {
                Log.d("MainActivity", "bundle updated: " + updated);
            }
        });
    }
}
