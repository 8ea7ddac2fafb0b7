/*
 * Holds one section of the languages screen: a label string, the list of Language items shown in
 * it and the layout type of its nested list; the adapter reads this list through the getter and
 * changes it in place.
 */
package com.elvomex.runnincity.Fragment.LanguagesFragment;

import com.elvomex.runnincity.Model.Language;

import java.util.ArrayList;

public class SectionModel {

    private String sectionLabel;
    private ArrayList<Language> itemArrayList;
    private RecyclerViewType recyclerViewType;

    public SectionModel(String sectionLabel, ArrayList<Language> itemArrayList, RecyclerViewType recyclerViewType) {
        this.sectionLabel = sectionLabel;
        this.itemArrayList = itemArrayList;
        this.recyclerViewType = recyclerViewType;
    }

    public RecyclerViewType getRecyclerViewType() {
        return recyclerViewType;
    }

    public String getSectionLabel() {
        return sectionLabel;
    }

    public ArrayList<Language> getItemArrayList() {
        return itemArrayList;
    }

}
