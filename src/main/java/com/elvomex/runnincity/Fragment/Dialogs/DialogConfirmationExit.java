package com.elvomex.runnincity.Fragment.Dialogs;

import com.elvomex.runnincity.Interfaces.OnDialogActionClicked;
import com.elvomex.runnincity.R;

/**
 * Asks to confirm leaving the app.
 */
public class DialogConfirmationExit extends DialogActionFragment {

    public static DialogConfirmationExit newInstance(OnDialogActionClicked listener) {
        DialogConfirmationExit dialogFragment = new DialogConfirmationExit();
        dialogFragment.setListener(listener);
        return dialogFragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_confirmation_exit;
    }
}
