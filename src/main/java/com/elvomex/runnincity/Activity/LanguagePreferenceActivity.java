/*
 * Shows the user's preferred languages and lets them be removed or added. The lists are rebuilt on
 * each onResume from Language.LanguageAvailable and the User singleton, so a language added in
 * LanguageAvailablesActivity appears on return. The edit button toggles the adapter's delete mode.
 * While it is on, the delete callback moves a language to the not-selected list but always keeps
 * at least one. saveNewPreferences copies the adapter's items into User and sends a local
 * "language_changed" broadcast. It runs on toolbar navigation, on back, and when leaving delete
 * mode.
 */
package com.elvomex.runnincity.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.listViewDragAnimation.DynamicListView;
import com.elvomex.runnincity.Adapters.ArrayAdapters.LanguageSelectedArrayAdapter;
import com.elvomex.runnincity.Interfaces.onLanguageDeleted;
import com.elvomex.runnincity.Interfaces.onLanguageListChange;
import com.elvomex.runnincity.Model.Language;
import com.elvomex.runnincity.Model.User;
import com.elvomex.runnincity.R;
import com.elvomex.runnincity.Util.AlertCreator;
import com.elvomex.runnincity.Util.Animation.AnimationHandler;

import java.util.ArrayList;

public class LanguagePreferenceActivity extends AppCompatActivity
{

    /**
     * These lists are rebuilt in every onResume and hold no state across visits.
     */
    private ArrayList<String> arrayOfCodeAvailable;
    private ArrayList<Language> arrayOfLanguageAvailable;
    private ArrayList<Language> arrayOfLanguageNotSelected;
    private ArrayList<Language> arrayOfLanguageSelected;

    private DynamicListView mListViewSelected;
    private ListView mListViewNotSelected;

    /**
     * Created in onResume, so the edit button and saveNewPreferences use the instance from the
     * latest resume.
     */
    private LanguageSelectedArrayAdapter mAdapater;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_languages_selected);


        Toolbar toolBar = (Toolbar) findViewById(R.id.Language_tapbar);
        setSupportActionBar(toolBar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves, then calls the superclass back handling directly, which skips this
                // class's onBackPressed so saving runs only once.
                saveNewPreferences();
                LanguagePreferenceActivity.super.onBackPressed();
            }
        });





        final ImageButton BTN_NewLanguage = (ImageButton) findViewById(R.id.BTN_NewLanguage);
        BTN_NewLanguage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The not-selected list is rebuilt in onResume and gains each language deleted
                // since then.
                if (arrayOfLanguageNotSelected.size() != 0) {
                    Intent i = new Intent(LanguagePreferenceActivity.this, LanguageAvailablesActivity.class);
                    startActivity(i);
                } else {
                    AlertCreator.createToast(getApplicationContext().getString(R.string.NO_OTHER_LANGUAGES), LanguagePreferenceActivity.this).show();
                }

            }
        });

        final ImageButton BTN_EditLanguage = (ImageButton) findViewById(R.id.BTN_EditListView);
        BTN_EditLanguage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // onResume sets this to false; it is switched on when edit is used.
                mListViewSelected.setItemsCanFocus(true);

                refreshListViewLayout();

                // The toggle runs later from the list's queue on the UI thread, after this click
                // handling and the layout request above.
                mListViewSelected.post(new Runnable() {
                    @Override
                    public void run() {

                        // Leaving delete mode restores the delete icon, animates the add button
                        // with 0.0F to 1.0F, and saves the list.
                        if (mAdapater.isDeleteMode()) {
                            mAdapater.setDeleteMode(false);
                            BTN_EditLanguage.setImageResource(R.drawable.ic_delete);
                            BTN_EditLanguage.setColorFilter(getResources().getColor(R.color.white));
                            AnimationHandler.fadeIn(BTN_NewLanguage, 300L, 0.0F, 1.0F);
                            saveNewPreferences();

                        }
                        else {
                            // Entering delete mode shows a tick icon and animates the add button
                            // with 1.0F to 0.0F, the reverse of the values used when leaving.
                            mAdapater.setDeleteMode(true);

                            BTN_EditLanguage.setImageResource(R.drawable.ic_tick);
                            BTN_EditLanguage.setColorFilter(getResources().getColor(R.color.white));

                            AnimationHandler.fadeIn(BTN_NewLanguage, 300L, 1.0F, 0.0F);

                        }

                        // Reattaching the adapter and notifying makes every row rebuild so it
                        // reflects the new delete mode.
                        mListViewSelected.setAdapter(mAdapater);
                        ((LanguageSelectedArrayAdapter) mListViewSelected.getAdapter()).notifyDataSetChanged();
                    }
                });

            }
        });
    }


    @Override
    public void onBackPressed()
    {
        // Preferences are saved before the activity finishes.
        saveNewPreferences();
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();


        // Rebuilding here rather than in onCreate lets the screen pick up a language added by
        // LanguageAvailablesActivity when that screen returns.
        arrayOfCodeAvailable = new ArrayList<>();
        arrayOfLanguageAvailable = new ArrayList<>();

        arrayOfLanguageSelected = new ArrayList<>();
        arrayOfLanguageNotSelected = new ArrayList<>();


        for(Language.LanguageAvailable languageAvailable : Language.LanguageAvailable.values())
        {
            arrayOfCodeAvailable.add(languageAvailable.getLanguage().getCode());
        }

        for(String pCode :arrayOfCodeAvailable)
        {
            arrayOfLanguageAvailable.add(new Language(pCode));
        }

        // The adapter, the DynamicListView and the delete listener all work on this same list
        // object returned by User.
        arrayOfLanguageSelected = User.getInstance().getPreferredLanguages();

        for (Language language : arrayOfLanguageAvailable) {
            if (!arrayOfLanguageSelected.contains(language)) {

                arrayOfLanguageNotSelected.add(language);
            }
        }



        mListViewSelected = (DynamicListView) findViewById(R.id.LST_Languages_Selected);


        mAdapater = new LanguageSelectedArrayAdapter(this, R.layout.item_language_list, arrayOfLanguageSelected);
        mAdapater.setListenerDelete(new onLanguageDeleted() {
            @Override
            public void deleteLanguage(int indexElementToRemove) {
                // At least one preferred language must remain
                if(arrayOfLanguageSelected.size()>1){
                    // remove returns the deleted language, which moves to the not-selected list so
                    // the add button works again. For example, with three languages, deleting
                    // index 1 leaves two rows and one more language available to add.
                    arrayOfLanguageNotSelected.add(arrayOfLanguageSelected.remove(indexElementToRemove));
                    // Posted so that the resize, the adapter reset and the setItemId call with the
                    // shortened list happen after the adapter's callback returns.
                    mListViewSelected.post(new Runnable() {
                        @Override
                        public void run() {


                            refreshListViewLayout();

                            mListViewSelected.setAdapter(mAdapater);
                            ((LanguageSelectedArrayAdapter) mListViewSelected.getAdapter()).notifyDataSetChanged();
                            ((LanguageSelectedArrayAdapter) mListViewSelected.getAdapter()).setItemId(arrayOfLanguageSelected);
                        }
                    });
                }
            }
        });


        // The DynamicListView receives the same list as the adapter.
        mListViewSelected.setDataList(arrayOfLanguageSelected);
        mListViewSelected.setAdapter(mAdapater);


        refreshListViewLayout();


        mListViewSelected.setChoiceMode(ListView.CHOICE_MODE_SINGLE);


        mListViewSelected.setItemsCanFocus(false);



        // When the DynamicListView calls reloadData, the adapter is reattached and notified so
        // rows are redrawn from the shared list.
        mListViewSelected.setReloadDataListener(new onLanguageListChange() {
            @Override
            public void reloadData() {
                mListViewSelected.setAdapter(mAdapater);
                ((LanguageSelectedArrayAdapter) mListViewSelected.getAdapter()).notifyDataSetChanged();
            }
        });

    }


    // Sizes the list to fit all selected languages (40dp per row plus 5dp)
    public void refreshListViewLayout(){
        LinearLayout.LayoutParams params;
        // For example, 3 selected languages give 5 + 120 = 125 dp. applyDimension converts this to
        // pixels using the display density, so at density 2.0 it becomes 250 px, cast to int.
        int totalHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5 + 40*(arrayOfLanguageSelected.size()), getResources().getDisplayMetrics());

        params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, totalHeight);
        mListViewSelected.setLayoutParams(params);
    }


    public void saveNewPreferences()
    {
        // This local list shadows the field. It is filled in adapter order, so the saved order is
        // the one currently shown.
        ArrayList<Language> arrayOfLanguageSelected = new ArrayList<>();
        for (int i = 0; i < mListViewSelected.getAdapter().getCount(); i++)
        {
            arrayOfLanguageSelected.add(mAdapater.getItem(i));

            User m_user = User.getInstance();
            // Called once per item, each time with the same growing list, so after the loop User
            // holds all items. With an empty adapter User is not updated, yet the broadcast below
            // is still sent.
            m_user.setPreferredLanguages(arrayOfLanguageSelected);
        }
        // A local broadcast with the action "language_changed" is sent on every save and is
        // delivered only within this app's process.
        final Intent intent = new Intent("language_changed");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
