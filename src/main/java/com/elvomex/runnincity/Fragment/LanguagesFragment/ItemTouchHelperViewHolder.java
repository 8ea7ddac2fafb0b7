package com.elvomex.runnincity.Fragment.LanguagesFragment;

/**
 * Lets a row show that it is being dragged or swiped, then clear that state afterwards.
 */
public interface ItemTouchHelperViewHolder {

/**
 * Called when an item is first registered as being moved or swiped.
 * Implementations should update the item view to indicate it's active state.
 */
   void onItemSelected();


/**
 * Called when the move or swipe has completed, and the active item
 * state should be cleared.
 */
      void onItemClear();
}
