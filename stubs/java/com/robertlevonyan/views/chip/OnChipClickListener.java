/*
 * Stand-in for the chip widget's click listener (not served).
 */
package com.robertlevonyan.views.chip;

import android.view.View;

public interface OnChipClickListener {

    void onChipClick(View v);
}
