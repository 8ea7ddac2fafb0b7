package com.elvomex.runnincity.Interfaces;

/**
 * Choice made in a two-button dialog.
 */
public interface OnDialogActionClicked {
    void onAgreed();

    void onDeclined();
}
