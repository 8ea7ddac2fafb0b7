/*
 * Stand-in for groupie's item click listener (not served).
 */
package com.xwray.groupie;

import android.support.annotation.NonNull;
import android.view.View;

public interface OnItemClickListener {

    void onItemClick(@NonNull Item item, @NonNull View view);
}
