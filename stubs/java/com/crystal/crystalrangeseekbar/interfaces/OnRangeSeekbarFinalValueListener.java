/*
 * Stand-in for crystalrangeseekbar's final-value listener (not served): called when a thumb is released.
 */
package com.crystal.crystalrangeseekbar.interfaces;

public interface OnRangeSeekbarFinalValueListener {

    void finalValue(Number minValue, Number maxValue);
}
