/*
 * Shows a dialog with a text field and a button, and hands the typed text to an
 * OnAlertWithTextClosed listener when the button is pressed. The listener is stored in a plain
 * field through newInstance or setListener before the dialog is shown. onCreateView inflates the
 * layout, wires the button, and makes a touch outside cancel the dialog. Cancelling that way
 * dismisses it without calling the listener.
 */
package com.elvomex.runnincity.Fragment.Dialogs;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.elvomex.runnincity.Interfaces.OnAlertWithTextClosed;
import com.elvomex.runnincity.R;

public class DialogWriteFeedback extends DialogFragment {

private static final String TAG = "DialogWriteFeedback";
    private OnAlertWithTextClosed listener;
public static DialogWriteFeedback newInstance(OnAlertWithTextClosed listener) {
    final DialogWriteFeedback dialogFragment = new DialogWriteFeedback();
    dialogFragment.setListener(listener);
    return dialogFragment;
}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

     View view = inflater.inflate(R.layout.dialog_write_feedback,container);

        Button button= (Button) view.findViewById(R.id.location_settings_button);

        final TextView comment = (TextView) view.findViewById(R.id.text_dialog);
     // getDialog() is already non-null here because a DialogFragment creates its dialog before it
     // asks for the content view.
     this.getDialog().setCanceledOnTouchOutside(true);

     button.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
             // The text is read at click time and may be empty; the listener runs before dismiss()
             // closes the dialog.
             listener.onClosed(comment.getText().toString());
             dismiss();
         }
     });

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }


    public OnAlertWithTextClosed getListener() {
        return listener;
    }

    public void setListener(OnAlertWithTextClosed listener) {
        this.listener = listener;
    }
}
