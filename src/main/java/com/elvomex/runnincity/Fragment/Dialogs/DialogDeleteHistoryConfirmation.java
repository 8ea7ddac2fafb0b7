package com.elvomex.runnincity.Fragment.Dialogs;

import com.elvomex.runnincity.Interfaces.OnDialogActionClicked;
import com.elvomex.runnincity.R;

/**
 * Asks to confirm deleting a run from the history.
 */
public class DialogDeleteHistoryConfirmation extends DialogActionFragment {

    public static DialogDeleteHistoryConfirmation newInstance(OnDialogActionClicked listener) {
        DialogDeleteHistoryConfirmation dialogFragment = new DialogDeleteHistoryConfirmation();
        dialogFragment.setListener(listener);
        return dialogFragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_delete_history_confirmation;
    }
}
