/*
 * Builds an alert that shows the given message and has a positive button, which passes its click
 * to the listener.
 */
package com.pelvizo.memberApp.common.update;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class CommonDialog extends AlertDialog {

    public interface OnClickBottomListener {
        void onPositiveClick();
    }

    public CommonDialog(Context context, String message, boolean cancelable, final OnClickBottomListener listener) {
        super(context);
        setMessage(message);
        setCancelable(cancelable);
        setButton(BUTTON_POSITIVE, "更新", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onPositiveClick();
            }
        });
        // Only cancelable dialogs get a negative button, and its null listener just closes the
        // dialog; an unset button stays hidden, as the forced-update test checks.
        if (cancelable) {
            setButton(BUTTON_NEGATIVE, "取消", (DialogInterface.OnClickListener) null);
        }
    }
}
