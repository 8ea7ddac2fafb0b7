package com.elvomex.runnincity.Interfaces;

import com.elvomex.runnincity.Model.Language;

/**
 * Events of the languages list fragment, sent to its host.
 */
public interface OnListFragmentInteractionListener {
    void onListFragmentInteraction(Language language);

    void onPremierItemInteraction(Object item);

    void onClickFragmentInteraction(boolean state);
}
