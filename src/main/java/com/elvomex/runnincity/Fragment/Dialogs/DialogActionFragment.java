/*
 * Holds the inflate-and-wire logic shared by dialogs that have an agree and a decline button. A
 * subclass only supplies getLayoutId, and the outcome goes to an optional OnDialogActionClicked
 * listener held in one field.
 */
package com.elvomex.runnincity.Fragment.Dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.elvomex.runnincity.Interfaces.OnDialogActionClicked;
import com.elvomex.runnincity.R;

/**
 * Base of the two-button dialogs: the agree button calls onAgreed, the decline button and a
 * cancel (back, touch outside) call onDeclined, then the dialog closes. Subclasses give the
 * layout, which holds BTN_Dialog_Agree and BTN_Dialog_Decline.
 */
public abstract class DialogActionFragment extends DialogFragment {

    /**
     * The listener is optional; every use checks it for null, so a dialog without one just closes.
     */
    private OnDialogActionClicked listener;

    protected abstract int getLayoutId();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutId(), container, false);
        Button agree = view.findViewById(R.id.BTN_Dialog_Agree);
        Button decline = view.findViewById(R.id.BTN_Dialog_Decline);
        agree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dismiss runs before the callback, so a listener that opens another dialog does
                // so after this one has started closing.
                dismiss();
                if (listener != null) {
                    listener.onAgreed();
                }
            }
        });
        decline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) {
                    listener.onDeclined();
                }
            }
        });
        return view;
    }

    /**
     * DialogFragment.dismiss does not call onCancel, so a button click sends no second onDeclined;
     * only back presses and outside touches reach here.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (listener != null) {
            listener.onDeclined();
        }
    }

    public OnDialogActionClicked getListener() {
        return listener;
    }

    public void setListener(OnDialogActionClicked listener) {
        this.listener = listener;
    }
}
