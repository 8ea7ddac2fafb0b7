package com.elvomex.runnincity.Fragment.Dialogs;

import com.elvomex.runnincity.Interfaces.OnDialogActionClicked;
import com.elvomex.runnincity.R;

/**
 * Asks to confirm signing out.
 */
public class DialogConfirmationLogout extends DialogActionFragment {

    public static DialogConfirmationLogout newInstance(OnDialogActionClicked listener) {
        DialogConfirmationLogout dialogFragment = new DialogConfirmationLogout();
        dialogFragment.setListener(listener);
        return dialogFragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_confirmation_logout;
    }
}
