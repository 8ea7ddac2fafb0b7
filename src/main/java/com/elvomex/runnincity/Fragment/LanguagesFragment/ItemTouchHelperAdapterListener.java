/*
 * Callback that receives the whole selected-languages list after a change.
 */
package com.elvomex.runnincity.Fragment.LanguagesFragment;

import com.elvomex.runnincity.Model.Language;

import java.util.ArrayList;

public interface ItemTouchHelperAdapterListener {
    void onListSelectedLanguagesChange(ArrayList<Language> list);
}
