/*
 * Layout kinds a section can request for its list.
 */
package com.elvomex.runnincity.Fragment.LanguagesFragment;

public enum RecyclerViewType {

    LINEAR_VERTICAL,
    LINEAR_HORIZONTAL,
    GRID

}
