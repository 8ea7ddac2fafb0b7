package com.elvomex.runnincity.Util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

/**
 * Builds toasts and plain alert dialogs; the caller shows them.
 */
public class AlertCreator {

    public static Toast createToast(String message, Context context) {
        return Toast.makeText(context, message, Toast.LENGTH_LONG);
    }

    /**
     * An information dialog with a single button that closes it.
     */
    public static AlertDialog createAlert(String title, String message, String buttonLabel, Context context) {
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(buttonLabel, null)
                .create();
    }

    /**
     * A dialog with a positive and a negative button; a null listener only closes the dialog.
     */
    public static AlertDialog createAlertWithActions(Activity activity, String title, String message,
                                                     String positiveLabel, DialogInterface.OnClickListener positiveListener,
                                                     String negativeLabel, DialogInterface.OnClickListener negativeListener) {
        return new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveLabel, positiveListener)
                .setNegativeButton(negativeLabel, negativeListener)
                .create();
    }
}
