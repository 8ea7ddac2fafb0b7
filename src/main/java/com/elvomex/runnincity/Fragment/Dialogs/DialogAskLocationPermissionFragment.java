package com.elvomex.runnincity.Fragment.Dialogs;

import com.elvomex.runnincity.Interfaces.OnDialogActionClicked;
import com.elvomex.runnincity.R;

/**
 * Asks to turn location on; agree opens the location settings (done by the caller).
 */
public class DialogAskLocationPermissionFragment extends DialogActionFragment {

    public static DialogAskLocationPermissionFragment newInstance(OnDialogActionClicked listener) {
        DialogAskLocationPermissionFragment dialogFragment = new DialogAskLocationPermissionFragment();
        dialogFragment.setListener(listener);
        return dialogFragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_ask_location_permission_fragment;
    }
}
