/*
 * Stand-in for the chip widget's selection listener (not served).
 */
package com.robertlevonyan.views.chip;

import android.view.View;

public interface OnSelectClickListener {

    void onSelectClick(View v, boolean selected);
}
