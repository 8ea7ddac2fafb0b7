/*
 * Renders the selected languages as numbered rows with a reorder handle and a delete button that
 * appears only in delete mode. Item ids are stable and come from mIdMap, which maps each language
 * code to its index at construction or at the last setItemId call. Because of that, an item keeps
 * its id while the list order changes until setItemId rebuilds the map. A tap on a row's delete
 * button is passed to the onLanguageDeleted listener with that row's position.
 */
package com.elvomex.runnincity.Adapters.ArrayAdapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvomex.runnincity.Interfaces.onLanguageDeleted;
import com.elvomex.runnincity.Model.Language;
import com.elvomex.runnincity.R;
import com.elvomex.runnincity.Util.Animation.AnimationHandler;

import java.util.HashMap;
import java.util.List;

public class LanguageSelectedArrayAdapter extends ArrayAdapter<Language> {

    /**
     * getItemId returns this for positions outside the id map's range.
     */
    final int INVALID_ID = -1;
    /**
     * Maps each language code to an index. With duplicate codes, the later index overwrites the
     * earlier one, so the map can hold fewer entries than the list.
     */
    HashMap<String, Integer> mIdMap = new HashMap<>();
    private onLanguageDeleted listenerDelete;


    private boolean isDeleteMode = false;
    /**
     * This is the same list reference given to super. getView reads names from it directly by
     * position.
     */
    private List<Language> mData;
    private static final long DURATION_ANIMATION_FADE = 300;

    public LanguageSelectedArrayAdapter(Context context, int textViewResourceId, List<Language> objects) {
        super(context, textViewResourceId, objects);
        mData = objects;
        for (int i = 0; i < objects.size(); ++i) {
            mIdMap.put(objects.get(i).getCode(), i);
        }


    }

    public void setListenerDelete(onLanguageDeleted listenerDelete) {
        this.listenerDelete = listenerDelete;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_language_list, parent, false);
        }

        LanguageCellHolder viewHolder = (LanguageCellHolder) convertView.getTag();
        if (viewHolder == null) {
            viewHolder = new LanguageCellHolder();
            viewHolder.LB_LanguageName = (TextView) convertView.findViewById(R.id.LB_LanguageName_List);
            viewHolder.LB_PositionInList = (TextView) convertView.findViewById(R.id.LB_LanguagePosition_List);
            viewHolder.IMG_Reorder = (ImageView) convertView.findViewById(R.id.IMG_Reorder_Language);
            viewHolder.BTN_DeleteLanguage = (ImageButton) convertView.findViewById(R.id.BTN_DeleteLanguage);
            // These visibilities are set once for each inflated view. The delete button starts
            // INVISIBLE and is then shown or hidden by the bind below.
            viewHolder.IMG_Reorder.setVisibility(View.VISIBLE);
            viewHolder.BTN_DeleteLanguage.setVisibility(View.INVISIBLE);
            convertView.setTag(viewHolder);
        }

            AnimationHandler animationHandler = new AnimationHandler();
            viewHolder.LB_LanguageName.setText(mData.get(position).getName());
            // setDeleteMode only stores the flag, so rows change only when getView runs again. In
            // delete mode the button fades in on every bind, and otherwise it is GONE.
            if (isDeleteMode)
                animationHandler.fadeIn(viewHolder.BTN_DeleteLanguage, DURATION_ANIMATION_FADE, 0, 1);
            else
                viewHolder.BTN_DeleteLanguage.setVisibility(View.GONE);


            // The listener is set again on every bind so a recycled row reports its current
            // position. setListenerDelete must be called before any delete button is tapped,
            // because the listener is used without a null check.
            viewHolder.BTN_DeleteLanguage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listenerDelete.deleteLanguage(position);
                }
            });


            // The label is 1-based. Example: position 0 shows "1. ".
            viewHolder.LB_PositionInList.setText(String.valueOf(position + 1).concat(". "));
        return convertView;
    }

    @Override
    public long getItemId(int position) {
        // The range is checked against the id map's size, not the list's size.
        if (position < 0 || position >= mIdMap.size()) {
            return INVALID_ID;
        }
        String item = getItem(position).getCode();
        // Example: for a list built as [fr, en], the map is fr→0 and en→1. If en is moved first
        // without calling setItemId, getItemId(0) still returns 1.
        return mIdMap.get(item);
    }

    /**
     * Rebuilds the code-to-index map from the given list, so ids follow that list's order from now
     * on. The parameter's name matches the field, but only the argument is read.
     */
    public void setItemId(List<Language> mData) {
        mIdMap.clear();
        for (int i = 0; i < mData.size(); ++i) {
            mIdMap.put(mData.get(i).getCode(), i);
        }
    }

    public boolean isDeleteMode() {
        return isDeleteMode;
    }

    public void setDeleteMode(boolean deleteMode) {
        isDeleteMode = deleteMode;
    }

    /**
     * Returning true lets the list view track rows by their getItemId values when the data
     * changes.
     */
    @Override
    public boolean hasStableIds() {
        return true;
    }


    private class LanguageCellHolder {

        public TextView LB_LanguageName;
        public TextView LB_PositionInList;
        public ImageView IMG_Reorder;
        public ImageButton BTN_DeleteLanguage;

    }
}
