/*
 * Collects the runner's level from a spinner and a living city from a place autocomplete fragment,
 * and shows the language preferences held by the User singleton. The spinner and place callbacks
 * keep their latest choices in the livingcity and userLevelInt fields. When Next is tapped,
 * saveUsersInformations copies those fields into the singleton and saves it, and then the
 * emergency-contact step opens. Languages are edited in LanguagePreferenceActivity, and onResume
 * re-reads them from the singleton. The screen also animates a progress bar and sets up a toolbar
 * with an up button.
 */
package com.elvomex.runnincity.Activity;

import android.animation.ObjectAnimator;
import android.app.ActivityManager;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlaceAutocomplete;
import com.google.android.gms.location.places.ui.PlaceAutocompleteFragment;
import com.google.android.gms.location.places.ui.PlaceSelectionListener;
import com.elvomex.runnincity.Model.Language;
import com.elvomex.runnincity.Model.User;
import com.elvomex.runnincity.R;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Class to display the Create profile screen.
 * There the users enter their level, language and Location
 */

public class CreateAccountInfoCityActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener {

    //Layout Elements
    private Spinner             SPIN_Level;
    /**
     * The Next button and the button that opens the language picker.
     */
    private ImageButton         IBTN_CreateAccountInfoNext, BTN_SelectLanguages;
    private TextView            LB_Languages_Selected;

    //Other
    private ProgressBar         PB_CreateAccountInfo;
    private ObjectAnimator      progressAnimator;
    /**
     * Stays null until a place is picked, either in the fragment or in the overlay;
     * saveUsersInformations passes it on as it is.
     */
    private String              livingcity;
    /**
     * The zero-based position of the spinner entry, kept as a string; "0" until onItemSelected
     * reports a choice.
     */
    private String              userLevelInt = "0";
    private Toolbar             TB_CreateAccountInfo;
    private ActivityManager     mngr;
    private static final String TAG      = "CreateAccountInfoCityA";
    private ConstraintLayout    CST_CreateAccountPassword;
    private String firstname;
    private PlaceAutocompleteFragment PLC_CityPicker;
    /**
     * Sent with the overlay autocomplete request and matched in onActivityResult to pick out its
     * result.
     */
    private int PLACE_AUTOCOMPLETE_REQUEST_CODE = 1;
    /**
     * Handed to the User only when it is not null; otherwise the singleton keeps the languages it
     * already holds.
     */
    private ArrayList <Language>        preferredLanguages;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_account_info_city);

        /********************************************************/
        /******  Next Button Actions**********************/
        /********************************************************/
        IBTN_CreateAccountInfoNext = findViewById(R.id.IBTN_CreateAccountInfoNext);
        // The values are saved before the next screen starts, so the singleton already holds the
        // city and level when that step opens. No extras are passed with the intent.
        IBTN_CreateAccountInfoNext.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                CreateAccountInfoCityActivity.this.saveUsersInformations();
                Intent intent = new Intent(CreateAccountInfoCityActivity.this, CA_Step_5_Emergency_Activity.class);
                startActivity(intent);
            }
        });

        /********************************************************/
        /******  Progress Bar View Configuration**********************/
        /********************************************************/

        PB_CreateAccountInfo =  findViewById(R.id.PB_CreateAccountInfo);
        //We Define the specific color of the progress bar
        PB_CreateAccountInfo.getProgressDrawable().setColorFilter(0xFF888888, PorterDuff.Mode.SRC_IN);
        // Animates the bar's progress property from 50 to 75 over 1000 ms, moving it on from the
        // earlier step.
        progressAnimator = ObjectAnimator.ofInt(PB_CreateAccountInfo, "progress", 50, 75);
        progressAnimator.setDuration(1000);
        progressAnimator.start();

        /********************************************************/
        /******  Getting Firstname of the person**/
        /********************************************************/
        this.firstname = getIntent().getStringExtra("firstname");

        /********************************************************/
        /******   Setting up Toolbar *************************/
        /********************************************************/
        TB_CreateAccountInfo = (Toolbar) findViewById(R.id.toolbar_languages);
        // The toolbar must be installed as the support action bar first, because the
        // getSupportActionBar calls below configure it.
        setSupportActionBar(TB_CreateAccountInfo);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.INSCRIPTION);
        mngr = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

        /********************************************************/
        /******  Levels Spinner Configuration  *****************/
        /********************************************************/
        //Defining variables to retrieve ids from SPIN elements and arrays
        SPIN_Level =  findViewById(R.id.userLevel_Spinner_SignUp);
        // Create an ArrayAdapter using the string array and the spinner_item layout
        ArrayAdapter<CharSequence> adapterLevel = ArrayAdapter.createFromResource(this, R.array.userLevel_array, R.layout.spinner_item);
        // Specify the layout.xml to use when the list of choices appears
        adapterLevel.setDropDownViewResource(R.layout.spin_dropdown);
        // Apply the adapter to the spinner
        SPIN_Level.setAdapter(adapterLevel);
        // The activity itself is the listener, and onItemSelected tells spinners apart by view id.
        SPIN_Level.setOnItemSelectedListener(this);

        BTN_SelectLanguages = findViewById(R.id.BTN_Languages_SignUp);
        BTN_SelectLanguages.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker returns nothing through this intent; its choices reach this screen
                // through the User singleton, which onResume re-reads.
                Intent intent = new Intent(CreateAccountInfoCityActivity.this, LanguagePreferenceActivity.class);
                startActivity(intent);
            }
        });

        /********************************************************/
        /******  Languages Display and Setup of the list *****************/
        /********************************************************/
        LB_Languages_Selected = (TextView) findViewById(R.id.LB_LanguagesSelected_SignUp);

        /********************************************************/
        /******  Place Picker configuration**********************/
        /********************************************************/
        PLC_CityPicker = (PlaceAutocompleteFragment) getFragmentManager().findFragmentById(R.id.PLC_CityPicker);
        // Builds an autocomplete filter with the given type code and attaches it to the fragment,
        // which narrows the predictions it offers.
        AutocompleteFilter typeFilter = new AutocompleteFilter.Builder()
                .setTypeFilter(5)
                .build();
        PLC_CityPicker.setFilter(typeFilter);
        PLC_CityPicker.setOnPlaceSelectedListener(new PlaceSelectionListener() {
            @Override
            public void onPlaceSelected(Place place) {
                Log.i(TAG, "Place: " + place.getName());
                // Each selection overwrites the previous one, so the last place picked is the one
                // saved.
                livingcity = place.getName().toString();
            }

            @Override
            public void onError(Status status) {
                // Errors are only logged, and livingcity keeps whatever value it had.
                Log.i(TAG, "An error occurred: " + status);
            }
        });

    }

    /**
     * Runs on first display and again on each return from LanguagePreferenceActivity, so the label
     * always shows the latest language choices.
     */
    protected  void onResume(){
        super.onResume();

        /********************************************************/
        /******  /** We retrieve the singleton for the user and set the text to be displayed **************/
        /********************************************************/
        User.getInstance().configure(getApplicationContext());
        // The singleton is configured with the application context before its language description
        // is read.
        LB_Languages_Selected.setText(User.getInstance().getLanguagePreferencesDescription());

    }

    /**
     * Opens the full-screen overlay autocomplete; the chosen place comes back through
     * onActivityResult under PLACE_AUTOCOMPLETE_REQUEST_CODE. If Play Services throws either
     * exception, nothing is launched and the method simply returns.
     */
    private void cityPickerIntentBuild(){
        Intent intent;
        try {
            intent = new PlaceAutocomplete.IntentBuilder(PlaceAutocomplete.MODE_OVERLAY)
                    .build(this);
            startActivityForResult(intent, PLACE_AUTOCOMPLETE_REQUEST_CODE);
        } catch (GooglePlayServicesRepairableException e) {
            // Indicates that Google Play Services is either not installed or not up to date.
        } catch (GooglePlayServicesNotAvailableException e) {
            // Indicates that Google Play Services is not available and the problem is not easily
            // resolvable.
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Results for any other request code are left to the superclass.
        if (requestCode == PLACE_AUTOCOMPLETE_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                // Stores the place name the same way as the fragment listener, e.g. picking a city
                // sets livingcity to that city's name.
                Place place = PlaceAutocomplete.getPlace(this, intent);
                livingcity = place.getName().toString();
                Log.i(TAG, "Place: " + place.getName());
            } else if (resultCode == PlaceAutocomplete.RESULT_ERROR) {
                Status status = PlaceAutocomplete.getStatus(this, intent);
                Log.i(TAG, status.getStatusMessage());

            }
        }
    }

    /**
     * Copies the current city and level into the User singleton and then calls saveUser to persist
     * them. The city may still be null if no place was chosen.
     */
    private void saveUsersInformations(){
        Calendar.getInstance();
        User user = User.getInstance();
        user.setLivingCity(livingcity);
        user.setLevel(userLevelInt);
        if (preferredLanguages != null) {
            user.setPreferredLanguages(preferredLanguages);
        }
        user.saveUser();
    }

    /**
     * Hides the soft keyboard, using the window token of the view with id
     * CST_CreateAccountPassword.
     */
    private void hideKeyboard() {
        //hides keyboard
        View view = this.findViewById(R.id.CST_CreateAccountPassword);
        InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
        //We store the chosen Level of the runner
        switch (adapterView.getId()){
            case R.id.userLevel_Spinner_SignUp:
                // For example, choosing the third entry in the level list stores "2".
                userLevelInt = String.valueOf(position);
                break;
        }
    }

    /**
     * Keeps the last stored level when the selection is cleared.
     */
    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }
}
