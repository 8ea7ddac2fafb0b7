package com.elvomex.runnincity.Fragment.Dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.elvomex.runnincity.Interfaces.OnAlertClosed;
import com.elvomex.runnincity.R;

/**
 * Base of the one-button information dialogs: the button (BTN_Dialog_Close in the subclass
 * layout) or a cancel closes the dialog and calls onClosed.
 */
public abstract class DialogInformationFragment extends DialogFragment {

    private OnAlertClosed listener;

    protected abstract int getLayoutId();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutId(), container, false);
        Button close = view.findViewById(R.id.BTN_Dialog_Close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) {
                    listener.onClosed();
                }
            }
        });
        return view;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (listener != null) {
            listener.onClosed();
        }
    }

    public void setListener(OnAlertClosed listener) {
        this.listener = listener;
    }
}
