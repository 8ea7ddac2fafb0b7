package com.elvomex.runnincity.Interfaces;

/**
 * The order of the language list changed.
 */
public interface onLanguageListChange {
    void reloadData();
}
