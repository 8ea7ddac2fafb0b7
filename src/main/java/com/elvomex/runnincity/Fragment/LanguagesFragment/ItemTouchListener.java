/*
 * Called by the adapter whenever row 0 binds, with its language, foreground view and holder.
 */
package com.elvomex.runnincity.Fragment.LanguagesFragment;

import android.view.View;

import com.elvomex.runnincity.Model.Language;

public interface ItemTouchListener {
public void onTouchItemToAnimation(int position, final Language mItem, final View viewForeground,final ItemRecyclerViewAdapter.ItemViewHolder itemViewHolder);
}
