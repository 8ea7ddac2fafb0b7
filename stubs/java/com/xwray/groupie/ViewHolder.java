/*
 * Stand-in for groupie's ViewHolder (not served): a plain RecyclerView holder of one item's view and the item
 * it was last bound to.
 */
package com.xwray.groupie;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class ViewHolder extends RecyclerView.ViewHolder {

    Item item;

    public ViewHolder(@NonNull View itemView) {
        super(itemView);
    }

    /** The item this holder was last bound to. */
    public Item getItem() {
        return item;
    }
}
