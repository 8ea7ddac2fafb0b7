package com.elvomex.runnincity.Fragment.Dialogs;

import com.elvomex.runnincity.Interfaces.OnDialogActionClicked;
import com.elvomex.runnincity.R;

/**
 * Says the location permission is missing; agree opens the app settings (done by the caller).
 */
public class DialogAskLocationPermissionMissingFragment extends DialogActionFragment {

    public static DialogAskLocationPermissionMissingFragment newInstance(OnDialogActionClicked listener) {
        DialogAskLocationPermissionMissingFragment dialogFragment = new DialogAskLocationPermissionMissingFragment();
        dialogFragment.setListener(listener);
        return dialogFragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_ask_location_permission_missing_fragment;
    }
}
