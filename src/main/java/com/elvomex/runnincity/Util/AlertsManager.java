package com.elvomex.runnincity.Util;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.elvomex.runnincity.Fragment.Dialogs.DialogConfirmationLogout;
import com.elvomex.runnincity.Fragment.Dialogs.DialogLocationRadiusStartSmartRun;
import com.elvomex.runnincity.Fragment.Dialogs.DialogNavigationErrorNoInternet;
import com.elvomex.runnincity.Fragment.Dialogs.DialogPickPhoneNumber;
import com.elvomex.runnincity.Fragment.Dialogs.DialogWriteFeedback;
import com.elvomex.runnincity.Interfaces.OnAlertClosed;
import com.elvomex.runnincity.Interfaces.OnAlertWithTextClosed;
import com.elvomex.runnincity.Interfaces.OnDialogActionClicked;

import java.util.ArrayList;

/**
 * Central place from which the app's dialogs are shown.
 */

public class AlertsManager {

    /**
     * Several dialogs share this tag, so a FragmentManager lookup by tag cannot tell them apart.
     * The no-internet dialog uses its own tag string instead.
     */
    private static final String TAG = AlertsManager.class.getSimpleName();


    /**
     * Will display the dialog that current navigation is not available due to missing network connection
     */
    public static void showNavigationNoInternetDialog(Activity activity, OnAlertClosed listener){
        // init fragment manager that will be used for display
        FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();
        // The cast requires a FragmentActivity. Any other Activity throws ClassCastException here,
        // and the same holds for every method in this class.
        DialogNavigationErrorNoInternet dialogAskPermission = DialogNavigationErrorNoInternet.newInstance(listener);
        // show dialog informing that navigation is unavailable
        dialogAskPermission.show(fm, "fragment_ask_permission_location");
    }

    /**
     * Will display dialog that current location is too far to start the run.
     * @param activity activity from which the method was called
     * @param listener listener that will handle button click
     */
    public static void showUserTooFarDialog(Activity activity, OnAlertClosed listener){
        // init fragment manager
        FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();
        // This is shown under the shared TAG, unlike the no-internet dialog, which has its own tag
        // string.
        DialogLocationRadiusStartSmartRun locationRadiusDialog = DialogLocationRadiusStartSmartRun.newInstance(listener);
        // show dialog informing that location is to far
        locationRadiusDialog.show(fm, TAG);
    }

    /**
     * Will display the dialog that will let user write a comment
     * @param activity activity from which the command was clicked
     * @param listener listener that will handle click on dialog button
     */
    public static void showWriteCommentDialog(Activity activity, OnAlertWithTextClosed listener){
        // init fragment manager
        FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();
        // create fragment using static create method
        DialogWriteFeedback dialogWriteFeedback = DialogWriteFeedback.newInstance(listener);
        // display created dialog
        dialogWriteFeedback.show(fm, TAG);
    }

    /**
     * Should display the dialog that will give the user possibility to choose which phone number to call
     * @param activity instance of activity from which the alert was called from
     * @param phones list of phone numbers to display
     * @param listener listener that implements "on dialog closed" logic
     */
    public static void showPickPhoneDialog(Activity activity, ArrayList<String> phones, OnAlertWithTextClosed listener) {
        // init fragment manager
        FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();
        // The listener comes first and the phone list second in the factory call. Keep this order
        // if the factory signature changes.
        DialogPickPhoneNumber pickPhoneNumberDialog = DialogPickPhoneNumber.newInstance(
                listener,
                phones
        );
        // display the dialog
        pickPhoneNumberDialog.show(fm, TAG);
    }

    /**
     * Will display the logout confirmation dialog
     * @param activity instance of the activity from which the alert was displayed from
     * @param listener listener that handles the dialog actions
     */
    public static void showLogOutConfirmationDialog(Activity activity, OnDialogActionClicked listener) {
        // init fragment manager
        FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();
        // This dialog takes an OnDialogActionClicked listener, unlike the other dialogs here,
        // which take alert-closed listeners.
        DialogConfirmationLogout dialogConfirmationLogout = DialogConfirmationLogout.newInstance(listener);
        // display the dialog
        dialogConfirmationLogout.show(fm, TAG);
    }

}
