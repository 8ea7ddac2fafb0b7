package com.elvomex.runnincity.Fragment.LanguagesFragment;

import com.elvomex.runnincity.R;

/**
 * Provides static labels for each section, in XML layouts, in strings ressources
 */

public enum  SectionLabels {

    /**
     * Each constant's name doubles as the label string kept in SectionModel. valueOf maps it back
     * here to find the string resource.
     */
    SELECTED_LANGUAGES(R.string.SELECTED_LANGUAGES),

    AVAILABLE_LANGUAGES(R.string.AVAILABLE_LANGUAGES);

    private final int nameIntLink;

    private SectionLabels(int nameID) {
        this.nameIntLink = nameID;
    }

    public int getNameIntLink(){ return nameIntLink;}

}
