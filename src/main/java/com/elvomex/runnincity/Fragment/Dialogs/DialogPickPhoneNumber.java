package com.elvomex.runnincity.Fragment.Dialogs;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.elvomex.runnincity.Interfaces.OnAlertWithTextClosed;
import com.elvomex.runnincity.R;

import java.util.ArrayList;

/**
 * Lists a contact's phone numbers; tapping one hands it to the listener and closes the dialog.
 */
public class DialogPickPhoneNumber extends DialogFragment {

    private OnAlertWithTextClosed listener;
    private ArrayList<String> phones = new ArrayList<>();

    public static DialogPickPhoneNumber newInstance(OnAlertWithTextClosed listener, ArrayList<String> phones) {
        DialogPickPhoneNumber dialogFragment = new DialogPickPhoneNumber();
        dialogFragment.setListener(listener);
        dialogFragment.phones = phones;
        return dialogFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_pick_phone_number, container, false);
        ListView phoneList = view.findViewById(R.id.LV_Dialog_Phone_Numbers);
        phoneList.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, phones));
        phoneList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View item, int position, long id) {
                dismiss();
                if (listener != null) {
                    listener.onClosed(phones.get(position));
                }
            }
        });
        return view;
    }

    public void setListener(OnAlertWithTextClosed listener) {
        this.listener = listener;
    }
}
