package com.elvomex.runnincity.Interfaces;

/**
 * The user removed the language at the given index.
 */
public interface onLanguageDeleted {
    void deleteLanguage(int index);
}
