/*
 * Third account-creation screen, collecting sex, birthdate, weight and living city after the names
 * chosen in step 2. The birthdate field accepts no typing: a DatePickerDialog writes a display
 * string into it and keeps a dd/MM/yyyy copy in dateOfBirthFirebase. The city comes from a Places
 * autocomplete fragment limited to cities, and sex is recorded by the radio group listener.
 * Pressing Next checks birthdate text and weight, saves the collected values onto User when at
 * least one check passed, and starts step 4 with every value as an extra. Toolbar up and the back
 * key both close the screen.
 */
package com.elvomex.runnincity.Activity;

import android.animation.ObjectAnimator;
import android.app.ActivityManager;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlaceAutocompleteFragment;
import com.google.android.gms.location.places.ui.PlaceSelectionListener;
import com.elvomex.runnincity.Model.User;
import com.elvomex.runnincity.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class CA_Step_3_Details_Activity extends AppCompatActivity {

    /**
     * Layout items
     */
    private RadioButton BTN_radMale, BTN_radFemale;
    private RadioGroup Radio_BTN_Group;
    private TextView TXT_CreateAccountInfoTitle;
    private Toolbar TB_CreateAccountInfo;
    private TextInputLayout TXT_CreateAccountInfoLayout;
    private TextInputLayout TXT_CreateAccountInfoWeightLayout;
    private TextInputEditText TXT_CreateAccountInfoWeight;
    private TextInputEditText TXT_CreateAccountInfoHeight;
    private Button IBTN_CreateAccountInfoNext;
    private AppCompatEditText TXT_CreateAccountInfoBirthdate;
    private TextView TXT_Emergency_Info;
    private TextView LB_Languages_Selected;

    /**
     * Layouts values
     */
    private String firstname;
    private String lastname;
    private String weight;
    /**
     * Starts as "" and changes only when a place is picked, so "" is what gets saved when no city
     * was chosen.
     */
    private String livingcity = "";
    /**
     * Recomputed from scratch on each checkInput call, together with birthdateOK.
     */
    private boolean weightOK;
    private boolean birthdateOK;


    /*
     * User details
     */
    private String userLevelInt = "0";
    /**
     * Stays "" until a radio button is checked; then "1" for the male button and "0" for any other
     * id.
     */
    private String userSexeInt = "";

    /**
     * City choice
     */
    private TextView TXT_CityChoice;
    private PlaceAutocompleteFragment PLC_CityPicker;

    /* *
     Date
     */
    private SimpleDateFormat dateFormatterHumanReading;
    private SimpleDateFormat dateFormatterFirebaseStorage;
    /**
     * Assigned only in the date picker callback, so it stays null until a date is picked.
     */
    private String dateOfBirthFirebase;
    private String birthdate;

    /* *
     Progress bar
     */
    private ProgressBar PB_CreateAccountInfo;
    private ObjectAnimator progressAnimator;
    private ActivityManager mngr;
    private static final String TAG = "CA_Step_3_Details_Activity";
    /**
     * Account credentials from previous view
     */
    private String email;
    private String password;
    private DatePickerDialog datePickerDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ca_details);

        /**
         * CLOSE VIRTUAL KEYBOARD IF TOUCHSCREEN IS TOUCHED
         */
        findViewById(R.id.CST_CreateAccountInformations).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                hideKeyboard();
            }
        });

        BTN_radMale = (RadioButton) findViewById(R.id.BTN_radMale);
        BTN_radFemale = (RadioButton) findViewById(R.id.BTN_radFemale);
        Radio_BTN_Group = (RadioGroup) findViewById(R.id.RBTN_GR_Sex);
        /**
         * GET RADIO BTN SELECT
         */
        Radio_BTN_Group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // Check which radio button has been selected
                hideKeyboard();
                // i is the id of the checked button; the else branch also takes -1, which the
                // group reports when its selection is cleared.
                if (i == R.id.BTN_radMale) {
                    userSexeInt = "1";
                } else {
                    userSexeInt = "0";
                }
            }
        });

        /**
         * FIND VIEWS
         */
        TXT_CreateAccountInfoTitle = (TextView) findViewById(R.id.TXT_CreateAccountInfoTitle);
        TB_CreateAccountInfo = (Toolbar) findViewById(R.id.toolbar_languages);
        TXT_CreateAccountInfoLayout = (TextInputLayout) findViewById(R.id.TXT_CreateAccountInfoLayout);
        TXT_CreateAccountInfoWeightLayout = (TextInputLayout) findViewById(R.id.TXT_CreateAccountInfoWeightLayout);
        TXT_CreateAccountInfoWeight = (TextInputEditText) findViewById(R.id.TXT_CreateAccountInfoWeight);
        IBTN_CreateAccountInfoNext = (Button) findViewById(R.id.IBTN_CreateAccountInfoNext);
        TXT_CreateAccountInfoBirthdate = (AppCompatEditText) findViewById(R.id.TXT_CreateAccountInfoBirthdate);
        LB_Languages_Selected = (TextView) findViewById(R.id.LB_LanguagesSelected_SignUp);
        TextView stepTextView = (TextView) findViewById(R.id.step_toolbar_textview);
        String textWithStepNb = String.format(getString(R.string.STEP), 3);
        stepTextView.setText(textWithStepNb);

        PB_CreateAccountInfo = (ProgressBar) findViewById(R.id.PB_CreateAccountInfo);
        PB_CreateAccountInfo.getProgressDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        // Animate Progressbar
        progressAnimator = ObjectAnimator.ofInt(PB_CreateAccountInfo, "progress", 40, 60);
        // Runs the bar from 40, where step 2's animation stops, to 60.
        progressAnimator.setDuration(1000);
        progressAnimator.start();

        /**
         * Date formatter
         */
        dateFormatterHumanReading = new SimpleDateFormat(
                "dd MMMM yyyy");
        // One date in two formats: "dd MMMM yyyy" with the full month name for the field and
        // "dd/MM/yyyy" for storage. Both use the default locale, so the month name follows the
        // device language.
        dateFormatterFirebaseStorage = new SimpleDateFormat(
                "dd/MM/yyyy");
        /**
         * BIRTHDATE
         */
        TXT_CreateAccountInfoBirthdate.setInputType(InputType.TYPE_NULL);
        // TYPE_NULL stops the keyboard from editing the field, leaving the picker as the only
        // input. Focus is taken before setDateTimeField installs the focus listener, so that
        // listener does not react to this first focus.
        TXT_CreateAccountInfoBirthdate.requestFocus();
        // Must run before any click or focus on the field, because its listeners use the
        // datePickerDialog created at the end of this call.
        setDateTimeField();

        // GET PREVIOUS CHOOSEN INFORMATIONS
        email = getIntent().getStringExtra("email");
        password = getIntent().getStringExtra("password");
        firstname = getIntent().getStringExtra("firstname");
        lastname = getIntent().getStringExtra("lastname");

        // COMPLETE TITLE WITH NAME
        String title = getString(R.string.PERSONAL_INFORMATIONS_TITLE, firstname);
        // The title resource is formatted with the first name passed from step 2.
        TXT_CreateAccountInfoTitle.setText(title);

        // CHECK DATA
        IBTN_CreateAccountInfoNext.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Check birthdate and weight
                checkInput();
            }
        });

        // TOOLBAR
        setSupportActionBar(TB_CreateAccountInfo);
        // The up arrow's click goes to the navigation listener set below, which finishes this
        // activity.
        getSupportActionBar().setHomeButtonEnabled(true); // enable the button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true); // show the left caret
        getSupportActionBar().setTitle(R.string.INSCRIPTION);

        /**
         * SAVE ACTIVITYMANAGER
         */
        mngr = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

        /**
         * CANCEL ACTIVITY
         */
        TB_CreateAccountInfo.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                CA_Step_3_Details_Activity.this.finish();
            }
        });

        /**
         * CITY PICKER
         */
        PLC_CityPicker = (PlaceAutocompleteFragment) getFragmentManager().findFragmentById(R.id.PLC_CityPicker);
        // TYPE_FILTER_CITIES limits suggestions to cities.
        AutocompleteFilter typeFilter = new AutocompleteFilter.Builder()
                .setTypeFilter(AutocompleteFilter.TYPE_FILTER_CITIES)
                .build();
        PLC_CityPicker.setFilter(typeFilter);
        Integer color = getResources().getColor(R.color.MainColor);
        Integer white = getResources().getColor(R.color.white);

        // Restyles the fragment's own views: child 0 of its root LinearLayout is cast to the
        // search icon, and the EditText with id place_autocomplete_search_input is recolored.
        // These casts rely on the library's internal layout and throw if it differs.
        LinearLayout linearLayout = (LinearLayout) PLC_CityPicker.getView();
        ImageView imageView = (ImageView) linearLayout.getChildAt(0);
        imageView.setColorFilter(getResources().getColor(R.color.white));

        // now get editText from this linear layout
        EditText editText = (EditText) PLC_CityPicker.getView().findViewById(R.id.place_autocomplete_search_input);
        editText.setTextSize(14);
        editText.setHintTextColor(white);
        editText.setTextColor(white);
        editText.setBackgroundColor(color);
        editText.setSingleLine();
        editText.setLinkTextColor(white);

        PLC_CityPicker.setHint(getString(R.string.title_search_switch_city_activity));
        PLC_CityPicker.setUserVisibleHint(true);
        PLC_CityPicker.setOnPlaceSelectedListener(new PlaceSelectionListener() {
            @Override
            public void onPlaceSelected(Place place) {
                Log.i(TAG, "Place: " + place.getName());
                // Only the place name is kept; setText("") then empties the search box, so the
                // chosen city is not shown after selection.
                livingcity = place.getName().toString();
                // Reset text
                PLC_CityPicker.setText("");
            }

            @Override
            public void onError(Status status) {
                // Errors are only logged; livingcity keeps its earlier value.
                Log.i(TAG, "An error occurred: " + status);
            }
        });

        /**
         * SET THE PROPER STEP IN EACH STEP BUTTON
         */
        TextView stepTextView1 = (TextView) findViewById(R.id.step_toolbar_textview);
        String textWithStepNb1 = String.format(getString(R.string.STEP), 3);
        stepTextView1.setText(textWithStepNb1);
    }

    /* *
     Handle user input on the details screen
     */
    private void checkInput() {
        // Both flags are cleared first so a result from an earlier press cannot carry over.
        birthdateOK = false;
        weightOK = false;
        birthdate = TXT_CreateAccountInfoBirthdate.getText().toString();
        weight = TXT_CreateAccountInfoWeight.getText().toString();

        // An empty birthdate sets no error message; a filled one clears any earlier error.
        if (birthdate == null || birthdate.equals("")) {
            birthdateOK = false;
        } else {
            birthdateOK = true;
            TXT_CreateAccountInfoBirthdate.setError(null);
        }

        // Weight rules by example: "" fails without a message. "1234" (more than three characters)
        // and "7" (fewer than two) get the generic message. "250" gets the exaggerate message.
        // "75" and "150" pass.
        if (weight == null || weight.equals("")) {
            weightOK = false;
        } else if (weight.length() > 3) {
            weightOK = false;
            TXT_CreateAccountInfoWeight.setError(getResources().getString(R.string.ERR_WEIGHT_EXAGGERATE_GENERIC));
        } else if (Integer.parseInt(weight) > 200) {
            // parseInt is reached only for one to three characters, so the value cannot overflow
            // an int. Example: "200" passes this test and "201" fails it.
            weightOK = false;
            TXT_CreateAccountInfoWeight.setError(getResources().getString(R.string.ERR_WEIGHT_EXAGGERATE));
        } else if (weight.length() < 2) {
            weightOK = false;
            TXT_CreateAccountInfoWeight.setError(getResources().getString(R.string.ERR_WEIGHT_EXAGGERATE_GENERIC));
        } else {
            weightOK = true;
            TXT_CreateAccountInfoWeight.setError(null);
        }
        // Launch next activity
        Intent intent = new Intent(CA_Step_3_Details_Activity.this, CA_Step_4_Languages_Activity.class);
        // userLevelInt is always "0" here because nothing on this screen changes it; userSexeInt
        // is "" if no radio button was checked.
        intent.putExtra("email", email);
        intent.putExtra("password", password);
        intent.putExtra("firstname", firstname);
        intent.putExtra("lastname", lastname);
        intent.putExtra("birthdate", birthdate);
        intent.putExtra("weight", weight);
        intent.putExtra("userSexeInt", userSexeInt);
        intent.putExtra("userLevelInt", userLevelInt);
        // SAVE INFORMATIONS
        if(birthdateOK || weightOK){
            // One passing check is enough to save. Example: a picked birthdate with an empty
            // weight still saves, and weight is stored as "".
            saveUsersInformations();
        }

        startActivity(intent);
        // Replaces the default transition with right_in/left_out; the back press uses the reverse
        // pair.
        CA_Step_3_Details_Activity.this.overridePendingTransition(R.anim.right_in, R.anim.left_out);

    }

    /*
     * Save user's informations
     */
    private void saveUsersInformations() {

        // Get date
        Calendar calendar = Calendar.getInstance();
        String dateOfCreation = dateFormatterFirebaseStorage.format(calendar.getTime());
        // Writes this step's values onto the object from User.getInstance(), the same call step 2
        // uses, and then calls saveUser. The birthdate saved is the dd/MM/yyyy copy from the
        // picker, not the text shown in the field.
        User user = User.getInstance();
        user.setWeight(weight);
        user.setDateOfBirth(dateOfBirthFirebase);
        user.setLevel(userLevelInt);
        user.setSexe(userSexeInt);
        user.setLivingCity(livingcity);
        user.saveUser();
    }


    /**
     * BIRTHDATE PICKER
     */
    private void setDateTimeField() {
        // The click and focus listeners are installed first and read datePickerDialog only when
        // they fire, after this method has assigned it at its end.
        TXT_CreateAccountInfoBirthdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view == TXT_CreateAccountInfoBirthdate) {
                    hideKeyboard();
                    // A transparent window background leaves only the Holo picker panel drawn.
                    datePickerDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    // Get Current Date
                    Calendar c = Calendar.getInstance();
                    int mYear = c.get(Calendar.YEAR);
                    int mMonth = c.get(Calendar.MONTH);
                    int mDay = c.get(Calendar.DAY_OF_MONTH);
                    // Not allow selection of future dates
                    datePickerDialog.getDatePicker().setMaxDate(c.getTimeInMillis());
                    // The maximum date is reset to the current time on every click, just before
                    // the dialog opens.
                    datePickerDialog.show();
                }
            }
        });
        TXT_CreateAccountInfoBirthdate.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // b is true when focus is gained; losing focus does nothing. This path opens the
                // dialog without resetting the maximum date or the background.
                if (b) {
                    hideKeyboard();
                    datePickerDialog.show();
                }
            }
        });
        // The dialog opens on today's date.
        Calendar newCalendar = Calendar.getInstance();
        int mYear = newCalendar.get(Calendar.YEAR);
        int mMonth = newCalendar.get(Calendar.MONTH);
        int mDay = newCalendar.get(Calendar.DAY_OF_MONTH);


        // Holo light dialog theme with minimum width, shown over the transparent window background
        // set in the click listener.
        int theme = android.R.style.Theme_Holo_Light_Dialog_MinWidth;
        datePickerDialog = new DatePickerDialog(CA_Step_3_Details_Activity.this, theme, new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                hideKeyboard();
                Calendar newDate = Calendar.getInstance();
                // monthOfYear is zero-based like Calendar.MONTH, so it passes straight to set.
                // Example: month 4 and day 9 give "09 <month name> <year>" in the field and
                // "09/05/<year>" for storage. The time of day stays at the current time, which
                // neither format shows.
                newDate.set(year, monthOfYear, dayOfMonth);
                /* *
                 * Handle human reading date (picker and text field)
                 */
                TXT_CreateAccountInfoBirthdate.setText(dateFormatterHumanReading.format(newDate.getTime()));
                /**
                 * Handle firebase format date
                 */
                dateOfBirthFirebase = dateFormatterFirebaseStorage.format(newDate.getTime());
            }

        }, mYear, mMonth, mDay);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after super.onBackPressed so the closing screen uses the left_in/right_out pair,
        // the reverse of the forward slide.
        overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }

    private void hideKeyboard() {
        View view = findViewById(R.id.CST_CreateAccountInformations) ;
        // The root layout supplies the window token; flag 0 hides the keyboard even if it was
        // shown explicitly.
        InputMethodManager imm = (InputMethodManager) getSystemService(this.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
