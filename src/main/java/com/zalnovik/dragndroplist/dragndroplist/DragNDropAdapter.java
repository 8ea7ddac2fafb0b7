/*
 * Joins a list adapter with the drag-and-drop callbacks, and adds an int that names the drag
 * handle.
 */
package com.zalnovik.dragndroplist.dragndroplist;

import android.widget.ListAdapter;

public interface DragNDropAdapter extends ListAdapter, DragNDropListView.OnItemDragNDropListener {

  int getDragHandler();

}
