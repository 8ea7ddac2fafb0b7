/*
 * Shows Language items in a drag-and-drop list and reorders them through an index map instead of
 * moving items in the backing list. The constructor builds an identity map. Each overridden lookup
 * turns a displayed position into a backing-list index through that map before it hands off to
 * ArrayAdapter. onItemDrop rewrites the map after each drop, so the next getView shows the new
 * order.
 */
package com.zalnovik.dragndroplist.dragndroplist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.elvomex.runnincity.Model.Language;
import com.elvomex.runnincity.R;

import java.util.List;

public class LanguageDragNDropAdapter extends ArrayAdapter<Language> implements DragNDropAdapter {

  private int mHandler;
  /**
   * Maps each displayed position to an index in the backing list. setup sizes it once, from the
   * list size at construction.
   */
  private int[] mPosition;

    private List<Language> mList;

    public LanguageDragNDropAdapter(Context context, List<Language> items, int handler) {

      super(context, 0, items);

      mHandler = handler;

        this.mList = items;

      setup(mList.size());
    }

  private void setup(int length) {

    mPosition = new int[length];

    // The map starts as the identity, so displayed position i shows item i.
    for (int i = 0; i < length; i++) {
      mPosition[i] = i;
    }
  }

  @Override
  public View getDropDownView(int position, View convertView, ViewGroup parent) {

    return super.getDropDownView(mPosition[position], convertView, parent);
  }

  @Override
  public int getItemViewType(int position) {

    return super.getItemViewType(mPosition[position]);
  }

  @Override
  public long getItemId(int position) {

    return super.getItemId(mPosition[position]);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {

    View view = convertView;

    if (view == null) {

      LayoutInflater inflater = LayoutInflater.from(getContext());

        view = inflater.inflate(R.layout.item_language_list, parent, false);

    }

    // Recycled rows keep their TextView lookups in the tag, so findViewById runs only when a row
    // is first built.
    LanguageCellHolder holder = (LanguageCellHolder) view.getTag();

    if(holder == null) {

      holder = new LanguageCellHolder();
      holder.LB_LanguageName = (TextView) view.findViewById(R.id.LB_LanguageName_List);
      holder.LB_PositionInList  =(TextView) view.findViewById(R.id.LB_LanguagePosition_List);

      view.setTag(holder);
    }

    Language item = getItem(mPosition[position]);
    holder.LB_LanguageName.setText(item.getName());
    // The label uses the displayed position plus one, so it shows the rank after reordering:
    // position 0 reads "1. ".
    holder.LB_PositionInList.setText(String.valueOf(position+1) + ". ");

    return view;
  }

  @Override
  public boolean isEnabled(int position) {
    return super.isEnabled(mPosition[position]);
  }

  @Override
  public int getCount() {

    return mList.size();
  }

  public void onItemDrag(DragNDropListView parent, View view, int position, long id) {
  }

  public void onItemDrop(DragNDropListView parent, View view, int startPosition, int endPosition, long id) {

    // Saves the dragged item's index before the shift overwrites its slot.
    int position = mPosition[startPosition];

    // Example: with map [0,1,2,3] and a drag from 1 to 3, slots 1 and 2 take their right
    // neighbours, giving [0,2,3,3]. Slot 3 then gets the saved 1, so the map becomes [0,2,3,1].
    // When the two positions are equal, both loops are skipped and the same value is written back.
    if (startPosition < endPosition) {

      for (int i = startPosition; i < endPosition; i++) {
        mPosition[i] = mPosition[i+1];
      }

    } else if (endPosition < startPosition) {

      for (int i = startPosition; i > endPosition; i--) {
        mPosition[i] = mPosition[i-1];
      }
    }

    mPosition[endPosition] = position;
  }

  public int getDragHandler() {

    return mHandler;
  }


    private class LanguageCellHolder{

        public TextView LB_LanguageName;
        public TextView LB_PositionInList;
    }
}
