/*
 * Inflates a three-button rating dialog and wires each button to a fixed sequence. Agree stores
 * the flag, opens the store and dismisses. Decline stores the flag and dismisses. Later only
 * dismisses. The flag is a boolean in the UserPrefs preferences file.
 */
package com.elvomex.runnincity.Fragment.Dialogs;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.elvomex.runnincity.R;

/**
 * Asks the user to rate the app. "Rate" opens the app's store page, "No thanks" declines; both
 * store UserPrefs/RATE_SENT so the question is not asked again. "Later" only closes it.
 */
public class DialogAppRatingFragment extends DialogFragment {

    public static DialogAppRatingFragment newInstance() {
        return new DialogAppRatingFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_app_rating_fragment, container, false);
        Button rate = view.findViewById(R.id.BTN_Dialog_Agree);
        Button decline = view.findViewById(R.id.BTN_Dialog_Decline);
        Button later = view.findViewById(R.id.BTN_Dialog_Later);
        rate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is saved before the store opens, so it is recorded even if the user
                // never returns from the store page.
                saveRateSent();
                openStorePage();
                dismiss();
            }
        });
        decline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveRateSent();
                dismiss();
            }
        });
        later.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }

    private void saveRateSent() {
        // getActivity is called from a click, while the dialog is attached, so it is not null
        // here.
        getActivity().getSharedPreferences("UserPrefs", Context.MODE_PRIVATE)
                .edit().putBoolean("RATE_SENT", true).apply();
    }

    private void openStorePage() {
        String packageName = getActivity().getPackageName();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }
}
