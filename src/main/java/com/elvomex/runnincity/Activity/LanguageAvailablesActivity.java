/*
 * Lets the user add one more preferred language. Each Language.LanguageAvailable constant is
 * turned into a Language built from its code, those already in the user's preferred list are
 * dropped, and the rest are shown. Tapping an entry appends it to the preferred list, stores that
 * list on the User singleton and closes the screen. LanguagePreferenceActivity rebuilds its lists
 * in onResume, so the addition appears there on return.
 */
package com.elvomex.runnincity.Activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.elvomex.runnincity.Adapters.ArrayAdapters.LanguageAvailableArrayAdapter;
import com.elvomex.runnincity.ApplicationRunner;
import com.elvomex.runnincity.Model.Language;
import com.elvomex.runnincity.Model.User;
import com.elvomex.runnincity.R;

import java.util.ArrayList;

public class LanguageAvailablesActivity extends AppCompatActivity
{
    private ArrayList<String> arrayOfCodeAvailable;
    private ArrayList<Language> arrayOfLanguageAvailable;
    private ArrayList<Language> arrayOfLanguageNotSelected;
    private ArrayList<Language> arrayOfLanguageSelected;

    private ListView mListViewNotSelected;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_languages_new);

        Toolbar toolBar = (Toolbar) findViewById(R.id.TapBar_Language_Availables);
        setSupportActionBar(toolBar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        arrayOfCodeAvailable = new ArrayList<>();
        arrayOfLanguageAvailable = new ArrayList<>();

        arrayOfLanguageNotSelected = new ArrayList<>();
        arrayOfLanguageSelected = new ArrayList<>();

        // Languages are rebuilt from their codes rather than reusing the enum's own instances. The
        // filter below therefore depends on List.contains, which compares with Language.equals.
        for(Language.LanguageAvailable languageAvailable : Language.LanguageAvailable.values())
        {
            arrayOfCodeAvailable.add(languageAvailable.getLanguage().getCode());
        }

        for(String pCode :arrayOfCodeAvailable)
        {
            arrayOfLanguageAvailable.add(new Language(pCode));
        }
        final ApplicationRunner mRouteRunner = (ApplicationRunner) getApplication();
        // The selected list comes straight from the User singleton. It is appended to on click and
        // then passed back through setPreferredLanguages.
        arrayOfLanguageSelected = User.getInstance().getPreferredLanguages();

        for (Language tempLang : arrayOfLanguageAvailable)
        {
            if (!arrayOfLanguageSelected.contains(tempLang))
            {
                arrayOfLanguageNotSelected.add(tempLang);
            }
        }

        mListViewNotSelected = (ListView) findViewById(R.id.LST_Languages_Other);
        // Single choice mode applies, though each tap ends the screen anyway.
        mListViewNotSelected.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        ArrayList<Language> mentArray = arrayOfLanguageNotSelected;

        final LanguageAvailableArrayAdapter mAdapterNotSelected = new LanguageAvailableArrayAdapter(this, mentArray);

        mListViewNotSelected.setAdapter(mAdapterNotSelected);
        mListViewNotSelected.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item is read before it is removed at the same position. position indexes the
                // not-selected list that the adapter was built from.
                arrayOfLanguageSelected.add(arrayOfLanguageNotSelected.get(position));
                arrayOfLanguageNotSelected.remove(position);
                mAdapterNotSelected.notifyDataSetChanged();
                // setPreferredLanguages runs before finish so the returning screen reads the new
                // list in its onResume.
                User.getInstance().setPreferredLanguages(arrayOfLanguageSelected);
                finish();
            }
        });

    }


    @Override
    protected void onResume() {
        super.onResume();

    }
}
