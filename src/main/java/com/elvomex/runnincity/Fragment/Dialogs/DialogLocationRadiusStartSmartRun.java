package com.elvomex.runnincity.Fragment.Dialogs;

import com.elvomex.runnincity.Interfaces.OnAlertClosed;
import com.elvomex.runnincity.R;

/**
 * Says the user is too far from the start of the route to begin the run.
 */
public class DialogLocationRadiusStartSmartRun extends DialogInformationFragment {

    public static DialogLocationRadiusStartSmartRun newInstance(OnAlertClosed listener) {
        DialogLocationRadiusStartSmartRun dialogFragment = new DialogLocationRadiusStartSmartRun();
        dialogFragment.setListener(listener);
        return dialogFragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_location_radius_start_smart_run;
    }
}
