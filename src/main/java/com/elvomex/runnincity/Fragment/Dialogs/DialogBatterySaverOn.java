package com.elvomex.runnincity.Fragment.Dialogs;

import com.elvomex.runnincity.Interfaces.OnDialogActionClicked;
import com.elvomex.runnincity.R;

/**
 * Warns that the battery saver may stop the guidance; agree opens the battery saver settings (done by the caller).
 */
public class DialogBatterySaverOn extends DialogActionFragment {

    public static DialogBatterySaverOn newInstance(OnDialogActionClicked listener) {
        DialogBatterySaverOn dialogFragment = new DialogBatterySaverOn();
        dialogFragment.setListener(listener);
        return dialogFragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_battery_saver_on;
    }
}
