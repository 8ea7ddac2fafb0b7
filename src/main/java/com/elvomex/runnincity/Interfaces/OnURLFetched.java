package com.elvomex.runnincity.Interfaces;

/**
 * Picture URL of the list item at the given position is known.
 */
public interface OnURLFetched {
    void onCompleted(int position);
}
