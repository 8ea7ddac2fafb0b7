/*
 * Builds the language lists for the two sections. All available languages come from
 * Language.LanguageAvailable, in enum order. The selected list is the user's preferred languages.
 * The not-selected list is every available language that is not in the selected list. Getters
 * return null until initialisationRefreshOfArrays runs, and each run replaces all four lists.
 * saveNewPreferences writes a new selection to the User singleton and, when given an Activity,
 * broadcasts "language_changed" locally.
 */
package com.elvomex.runnincity.Fragment.LanguagesFragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;

import com.facebook.FacebookSdk;
import com.elvomex.runnincity.Model.Language;
import com.elvomex.runnincity.Model.User;

import java.util.ArrayList;

public class ListsLanguages {

    public ArrayList<String> getArrayOfCodeAvailable() {
        return arrayOfCodeAvailable;
    }

    public ArrayList<Language> getArrayOfLanguageAvailable() {
        return arrayOfLanguageAvailable;
    }

    public ArrayList<Language> getArrayOfLanguageNotSelected() {
        return arrayOfLanguageNotSelected;
    }

    public ArrayList<Language> getArrayOfLanguageSelected() {
        return arrayOfLanguageSelected;
    }

    public ListsLanguages() {
    }

    private ArrayList<Language> arrayOfLanguageSelected;

    private ArrayList<Language> arrayOfLanguageNotSelected;

    private ArrayList<Language> arrayOfLanguageAvailable;

    private ArrayList<String> arrayOfCodeAvailable;

    public void initialisationRefreshOfArrays(Object myObject){

        arrayOfCodeAvailable = new ArrayList<String>();
        arrayOfLanguageAvailable = new ArrayList<Language>();
        arrayOfLanguageNotSelected= new ArrayList<Language>();
        arrayOfLanguageSelected= new ArrayList<Language>();

        for (Language.LanguageAvailable name : Language.LanguageAvailable.values()) {
           arrayOfCodeAvailable.add(name.getLanguage().getCode());
        }

        for (String code : arrayOfCodeAvailable) {

            arrayOfLanguageAvailable.add(new Language(code));
        }

        // Set up the selected DataSet
        arrayOfLanguageSelected= User.getInstance().getPreferredLanguages();


        // Set up the data not selected for the user
        for(Language l: arrayOfLanguageAvailable)
        {
            // Uses Language equality. Example: available [fr,en,es] and selected [en] give
            // not-selected [fr,es]. A selected code that is not in the enum appears in neither
            // derived list.
            if(!arrayOfLanguageSelected.contains(l))
            {
                arrayOfLanguageNotSelected.add(l);
            }
        }

    }

    public void saveNewPreferences(Object myObject,ArrayList<Language> listSelectedLanguages ){
        // FragmentActivity extends Activity, so it takes this branch and the next one handles only
        // other Activities. Null or a non-Activity sends no broadcast but still reaches the final
        // two calls.
        if(myObject!=null && myObject instanceof FragmentActivity){
            Context appContext = ((FragmentActivity) myObject).getApplicationContext();
            User.getInstance().setPreferredLanguages(listSelectedLanguages);

            // SEND BROADCAST TO NOTIFY CHANGE OF LANGUAGES
            Intent intent = new Intent("language_changed");
            // You can also include some extra data.
            LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);

        }else if(myObject!=null && myObject instanceof Activity){
            Context appContext = ((Activity) myObject).getApplicationContext();
            User.getInstance().setPreferredLanguages(listSelectedLanguages);
            // Reset the access to singleton
            User.getInstance().configure(FacebookSdk.getApplicationContext());
            User.getInstance().setPreferredLanguages(listSelectedLanguages);

            // SEND BROADCAST TO NOTIFY CHANGE OF LANGUAGES
            Intent intent = new Intent("language_changed");
            // You can also include some extra data.
            LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
        }

        // Runs on every path, so the preferences are set again after configure even when no
        // broadcast was sent.
        User.getInstance().configure(FacebookSdk.getApplicationContext());

        User.getInstance().setPreferredLanguages(listSelectedLanguages);

    }


}
