/*
 * Stand-in for crystalrangeseekbar's change listener (not served): called while the range changes.
 */
package com.crystal.crystalrangeseekbar.interfaces;

public interface OnRangeSeekbarChangeListener {

    void valueChanged(Number minValue, Number maxValue);
}
