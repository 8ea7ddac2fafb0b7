package com.elvomex.runnincity.Fragment.Dialogs;

import com.elvomex.runnincity.Interfaces.OnAlertClosed;
import com.elvomex.runnincity.R;

/**
 * Says the navigation needs a network connection.
 */
public class DialogNavigationErrorNoInternet extends DialogInformationFragment {

    public static DialogNavigationErrorNoInternet newInstance(OnAlertClosed listener) {
        DialogNavigationErrorNoInternet dialogFragment = new DialogNavigationErrorNoInternet();
        dialogFragment.setListener(listener);
        return dialogFragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_navigation_error_no_internet;
    }
}
