/*
 * Renders a list of Language objects as rows of item_language_available_list, each showing only
 * the language name. A recycled row reuses its holder from the view tag, and a new row gets one
 * created and tagged.
 */
package com.elvomex.runnincity.Adapters.ArrayAdapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.elvomex.runnincity.Model.Language;
import com.elvomex.runnincity.R;

import java.util.List;

public class LanguageAvailableArrayAdapter extends ArrayAdapter<Language> {

    public LanguageAvailableArrayAdapter(Context context, List<Language> historicObject) {
        // Resource id 0 is passed because getView inflates its own layout.
        super(context, 0, historicObject);

    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_language_available_list, parent, false);
        }

        // The holder stored in the tag saves the findViewById lookup when a row is recycled.
        LanguageCellHolder viewHolder = (LanguageCellHolder) convertView.getTag();
        if (viewHolder == null) {
            viewHolder = new LanguageCellHolder();
            viewHolder.LB_LanguageName = (TextView) convertView.findViewById(R.id.LB_LanguageName_List);
            convertView.setTag(viewHolder);
        }

        Language item = getItem(position);

        viewHolder.LB_LanguageName.setText(item.getName());
        return convertView;
    }

    private class LanguageCellHolder {

        public TextView LB_LanguageName;

    }
}
