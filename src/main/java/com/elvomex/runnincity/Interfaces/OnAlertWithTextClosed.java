package com.elvomex.runnincity.Interfaces;

/**
 * A dialog that asks for text was closed with the given text.
 */
public interface OnAlertWithTextClosed {
    void onClosed(String text);
}
