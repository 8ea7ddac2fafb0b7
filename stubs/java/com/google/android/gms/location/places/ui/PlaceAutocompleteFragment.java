/*
 * Stand-in for the Places autocomplete fragment (Places service not available): a LinearLayout of a
 * search icon and an EditText (id place_autocomplete_search_input, looked up by name in the app's
 * resources). When the user confirms the typed text (IME action), the listener gets a Place of
 * that name; there are no suggestions.
 */
package com.google.android.gms.location.places.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.location.places.AutocompleteFilter;

public class PlaceAutocompleteFragment extends Fragment {

    private EditText input;
    private CharSequence hint;
    private CharSequence text;
    private AutocompleteFilter filter;
    private PlaceSelectionListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(inflater.getContext());
        layout.setOrientation(LinearLayout.HORIZONTAL);
        ImageView icon = new ImageView(inflater.getContext());
        icon.setImageResource(android.R.drawable.ic_menu_search);
        layout.addView(icon);
        input = new EditText(inflater.getContext());
        int id = getResources().getIdentifier("place_autocomplete_search_input", "id",
                inflater.getContext().getPackageName());
        input.setId(id != 0 ? id : View.generateViewId());
        input.setSingleLine();
        input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        input.setHint(hint);
        input.setText(text);
        // Confirming any non-empty trimmed text selects a place of that name, and the listener's
        // onError is never called here; the Places fragment instead has the user pick one of its
        // predictions.
        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                String name = v.getText().toString().trim();
                if (name.isEmpty() || listener == null) {
                    return false;
                }
                listener.onPlaceSelected(new TypedPlace(name));
                return true;
            }
        });
        layout.addView(input, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        return layout;
    }

    public void setFilter(AutocompleteFilter filter) {
        // The filter is only kept and changes nothing here, whereas the Places fragment limits its
        // predictions by it.
        this.filter = filter;
    }

    public void setOnPlaceSelectedListener(PlaceSelectionListener listener) {
        this.listener = listener;
    }

    public void setHint(CharSequence hint) {
        this.hint = hint;
        if (input != null) {
            input.setHint(hint);
        }
    }

    public void setText(CharSequence text) {
        this.text = text;
        if (input != null) {
            input.setText(text);
        }
    }
}
