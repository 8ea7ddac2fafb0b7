/*
 * Shows and edits the signed-in user's profile. It loads the profile through the shared User
 * singleton and writes edits back to the Firebase Realtime Database under User/<uid> each time the
 * activity pauses. onCreate binds the views, hides the form behind a progress bar, starts the
 * fetch and builds the date-of-birth dialog. The fetch callback fills the fields and sets
 * dataFetched, which gates saving so a form that never loaded is not written back. Languages and
 * allergens are edited in other activities and re-read in onResume; the emergency contact comes
 * from the system contact picker after a READ_CONTACTS permission check.
 */
package com.elvomex.runnincity.Activity;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.elvomex.runnincity.AppPropertiesConfiguration;
import com.elvomex.runnincity.Interfaces.OnAlertWithTextClosed;
import com.elvomex.runnincity.Interfaces.onFirebaseRequestComplete;
import com.elvomex.runnincity.Model.User;
import com.elvomex.runnincity.R;
import com.elvomex.runnincity.Util.AlertCreator;
import com.elvomex.runnincity.Util.AlertsManager;
import com.elvomex.runnincity.Util.FirebaseRequestError;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import me.grantland.widget.AutofitHelper;

/**
 * The ProfileActivity is used to display the user's profile data
 */
public class ProfileActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener, View.OnClickListener {

    /**
     * Set only by a successful fetch. onPause saves only when this is true, so leaving before the
     * profile arrives, or after a failed fetch, writes nothing.
     */
    private boolean dataFetched = false;

    /**
     * Stored level string, written back by saveUserInfoData. On this screen only the fetch assigns
     * it, so the value saved is the one loaded, or "0" if nothing was loaded.
     */
    private String userLevelString = "0";
    /**
     * Sex code sent to Firebase: "1" when the male button is checked and "0" for any other checked
     * button. It is empty until the fetch or a radio check sets it.
     */
    private String userSexeInt = "";

    private RadioGroup sexRadioGroup;
    private View contentView;
    private ProgressBar progressView;
    private View emergencyContactContainer;

    private User mUser;

    private EditText TXT_FirstnameProfile;
    private EditText TXT_LastnameProfile;
    private EditText TXT_CityLiveInProfile;
    private EditText TXT_DateOfBirthProfile;
    private EditText TXT_WeightProfile;
    private EditText TXT_HeightProfile;
    private TextView TXT_EmailProfile;
    private TextView TXT_EmergencyContactNameProfile;
    private EditText LB_Languages_Selected;
    private EditText allergensEditText;
    private TextView TXT_Version_Profile;
    private View languagesContainer;
    private TextView BTN_SelectLanguages;
    private ImageButton BTN_HelpInfoEmergencyContact;

    /**
     * Date of birth in dd/MM/yyyy form, which is the form saved to Firebase. The fetch fills it
     * and each date picked in the dialog replaces it; picking 5 March 1990 stores "05/03/1990".
     */
    private String dateOfBirthFirebase;

    private String emailUser;
    private String emergencyContactName;
    private String emergencyContactPhoneNumber;
    /**
     * Request code shared by the READ_CONTACTS permission request and the contact-picker result,
     * so both callbacks switch on the same value.
     */
    static final int PICK_CONTACT = 1;

    private DatePickerDialog toDatePickerDialog;
    /**
     * Display format "dd MMMM yyyy", for example "05 March 1990"; the month name follows the
     * default locale.
     */
    private SimpleDateFormat dateFormatterHumanReading;
    private SimpleDateFormat dateFormatterFirebaseStorage;
    /**
     * Parses stored dates. It uses the same pattern as dateFormatterFirebaseStorage, so any date
     * written by the picker parses back here.
     */
    private final SimpleDateFormat dateFormatterFromString = new SimpleDateFormat("dd/MM/yyyy");
    View allergensTextInput;

    /**
     * Binds views, sets up the toolbar, date dialog and listeners, then starts loading the
     * profile. The fetch callback uses toDatePickerDialog and both formatters, which are assigned
     * further down in this method.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);//Definition des composant
        setContentView (R.layout.activity_profile);
        TXT_FirstnameProfile= (EditText) findViewById (R.id.TXT_FirstnameProfil);
        TXT_LastnameProfile= (EditText) findViewById (R.id.TXT_LastnameProfil);
        TXT_CityLiveInProfile= (EditText) findViewById (R.id.TXT_CityProfil);
        TXT_DateOfBirthProfile=(EditText) findViewById (R.id.TXT_BirthDateProfil);
        TXT_WeightProfile=(EditText) findViewById (R.id.TXT_WeightProfil);
        TXT_HeightProfile=(EditText) findViewById (R.id.TXT_HeightProfil);
        TXT_EmailProfile=(TextView) findViewById (R.id.TXT_EmailProfil);
        TXT_Version_Profile =(TextView) findViewById(R.id.TXT_Version_Profile);
        BTN_SelectLanguages = (TextView) findViewById(R.id.BTN_Languages_Profile);
        TXT_EmergencyContactNameProfile =(TextView) findViewById(R.id.TXT_ContactNameProfil);
        BTN_HelpInfoEmergencyContact = (ImageButton) findViewById(R.id.BTN_InfoEmergencyContact_Profile);
        LB_Languages_Selected=(EditText) findViewById(R.id.LB_LanguagesSelected_Profile);
        languagesContainer = findViewById(R.id.languages_container);
        allergensEditText = (EditText) findViewById(R.id.allergens_editext);
        contentView = findViewById(R.id.view_content);
        progressView = (ProgressBar) findViewById(R.id.view_progress);
        sexRadioGroup = (RadioGroup) findViewById(R.id.sex_radio_group);
        emergencyContactContainer = findViewById(R.id.text_input_emergency_contact);
        allergensTextInput = findViewById(R.id.text_input_allergens);

        AutofitHelper.create(TXT_EmailProfile).setMaxLines(1);

        // Reads the current Firebase user without a null check, so the screen expects a signed-in
        // account. Anonymous accounts have no email, so the email field is hidden for them.
        if (FirebaseAuth.getInstance().getCurrentUser().isAnonymous()) {
            TXT_EmailProfile.setVisibility(View.GONE);
        }

        // The form stays invisible until a successful fetch reveals it; a failed fetch leaves it
        // hidden.
        progressView.setVisibility(View.VISIBLE);
        contentView.setVisibility(View.INVISIBLE);

        //Permet de set la date sur le champs date of birth
        TXT_DateOfBirthProfile.setInputType(InputType.TYPE_NULL);
        // With TYPE_NULL the soft keyboard cannot type into the date field, so the dialog is the
        // only way to change it. This focus request happens before setDateTimeField attaches the
        // focus listener.
        TXT_DateOfBirthProfile.requestFocus();

        emailUser= "";
        Toolbar mActionBarToolbar = (Toolbar) findViewById(R.id.Profile_tapbar);
        setSupportActionBar(mActionBarToolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mActionBarToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //Charger les informations du user
        mUser = User.getInstance();

        //Set la version
        String version = "v 3.1.3, build 132";
        // The version label is a fixed string and is not read from the package.
        TXT_Version_Profile.setText(version);

        //Spinner user design//
        ArrayAdapter<CharSequence> languagesSpinAdapter = ArrayAdapter.createFromResource(this, R.array.userLevel_array, R.layout.item_spinner);
        languagesSpinAdapter.setDropDownViewResource(R.layout.spin_dropdown);
        //////////////////////

        fetchUserInformations();

        // Both formatters use the default locale and must exist before stringToHumanDate or the
        // date dialog callback runs.
        dateFormatterHumanReading = new SimpleDateFormat("dd MMMM yyyy");
        dateFormatterFirebaseStorage = new SimpleDateFormat("dd/MM/yyyy");

        // Creates toDatePickerDialog and wires the date field's click and focus listeners to open
        // it.
        setDateTimeField();

        // Keeps userSexeInt in step with the radio buttons, so the value saved on pause reflects
        // the latest choice.
        sexRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                if (checkedId==R.id.sex_male_radio_button){    userSexeInt ="1";    }
                else{    userSexeInt ="0";    }
            }
        });

        // Each clickable label, container and text field routes to onClick, which groups them by
        // the screen they open.
        emergencyContactContainer.setOnClickListener(this);
        TXT_EmergencyContactNameProfile.setOnClickListener(this);
        BTN_HelpInfoEmergencyContact.setOnClickListener(this);
        languagesContainer.setOnClickListener(this);
        BTN_SelectLanguages.setOnClickListener(this);
        LB_Languages_Selected.setOnClickListener(this);
        findViewById(R.id.text_input_languages).setOnClickListener(this);
        allergensEditText.setOnClickListener(this);
        allergensTextInput.setOnClickListener(this);

        // When the allergens feature is switched off, both the allergen field and its container
        // are hidden, so neither can be tapped.
        if (!AppPropertiesConfiguration.isAllergensFeatureActivated) {
            allergensEditText.setVisibility(View.GONE);
            allergensTextInput.setVisibility(View.GONE);
        }
    }

    /**
     * Several ids share one action, so tapping the label, the container or the text itself opens
     * the same screen.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.BTN_Languages_Profile:
            case R.id.languages_container:
            case R.id.LB_LanguagesSelected_Profile:
            case R.id.text_input_languages: {
                startActivity(new Intent(this, LanguagePreferenceActivity.class));
                break;
            }
            case R.id.allergens_editext:
            case R.id.text_input_allergens: {
                startActivity(new Intent(this, UserAllergyActivity.class));
                break;
            }
            // Picking an emergency contact first checks the contacts permission; the picker opens
            // directly or after the permission is granted.
            case R.id.text_input_emergency_contact:
            case R.id.TXT_ContactNameProfil: {
                checkContactPermission();
                break;
            }
            // The info button only shows the EMERGENCY_INFO string as a toast.
            case R.id.BTN_InfoEmergencyContact_Profile: {
                String emergencyInfoMessage = getResources().getString(R.string.EMERGENCY_INFO);
                Toast informationToast = AlertCreator.createToast(emergencyInfoMessage, this);
                informationToast.show();
                break;
            }
        }
    }

    /**
     * Runs on every pause, including when opening the language, allergy or contact screens and
     * when finishing, so edits are pushed before each of those.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (dataFetched) {
            saveUserInfoData();
        }
    }

    /**
     * Other activities change languages and allergens on the User singleton, so both summaries are
     * re-read each time this screen returns to the front.
     */
    @Override
    protected void onResume() {
        super.onResume();
        LB_Languages_Selected.setText(User.getInstance().getLanguagePreferencesDescription());
        allergensEditText.setText(User.getInstance().getAllergensDescription());
    }

    /**
     * Loads the profile into the form. If no user exists it returns at once; the progress bar then
     * stays visible and dataFetched stays false.
     */
    private void fetchUserInformations() {
        if (!User.getInstance().exists()) {
            return;
        }

        mUser.fetchData(new onFirebaseRequestComplete() {
            @Override
            public void onCompletion(Boolean success)
            {   if (Boolean.FALSE.equals(success)) {
                // A false result takes the same path as a Firebase error; success left null falls
                // through and is treated as loaded.
                showFetchError();
                return;
            }
            // From here on, onPause will save the form.
            dataFetched = true;
            contentView.setVisibility(View.VISIBLE);
            progressView.setVisibility(View.INVISIBLE);

            // Prefers the mail stored in the profile and falls back to the authentication
            // account's email when the stored one is null or empty.
            if (mUser.getMail() != null && !mUser.getMail().equals("")) {
                emailUser= mUser.getMail();   //get the firebase mail
            }
            else {
                emailUser = FirebaseAuth.getInstance().getCurrentUser().getEmail();
            }

            TXT_EmailProfile.setText(emailUser);

            //Set the firsname and last name
            TXT_LastnameProfile.setText(mUser.getLastname());
            TXT_FirstnameProfile.setText(mUser.getFirstname());

            //Set the weight//////
            TXT_WeightProfile.setText(mUser.getWeight());
            TXT_HeightProfile.setText(mUser.getHeight());
            // Converts the stored "05/03/1990" into "05 March 1990" for display; a missing or
            // unparseable date shows as empty.
            TXT_DateOfBirthProfile.setText(stringToHumanDate(mUser.getDateOfBirth()));
            //set Date of birth(Button)
            dateOfBirthFirebase = mUser.getDateOfBirth();
            // Presets the dialog to the stored date. Calendar.MONTH is zero-based like the
            // dialog's month, so March gives 2 in both. A missing or unparseable date falls back
            // to 1 January 1980, where month 0 is January.
            if (dateOfBirthFirebase != null && (!dateOfBirthFirebase.equals("")))
            {
                try {
                    Date userDate = dateFormatterFromString.parse(mUser.getDateOfBirth());
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(userDate);
                    toDatePickerDialog.updateDate(calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DAY_OF_MONTH));
                }
                catch (ParseException e) {
                    Log.d("ERROR", e.getLocalizedMessage());
                    Crashlytics.log(e.getLocalizedMessage());
                    toDatePickerDialog.updateDate(1980, 0, 1);
                }
                catch (NumberFormatException e2) {
                    Log.d("ERROR", e2.getLocalizedMessage());
                    Crashlytics.log(e2.getLocalizedMessage());
                    toDatePickerDialog.updateDate(1980, 0, 1);
                }
            } else {  toDatePickerDialog.updateDate(1980, 0, 1);  }

            //User level
            try {
                // userLevelString takes the stored level as it is. The number check comes after
                // that assignment, and its exception is ignored, so a non-numeric level is still
                // kept.
                userLevelString = mUser.getLevel();
                if (!userLevelString.equals("")) { Integer.valueOf(userLevelString);    }
            }
            catch (NumberFormatException e) {}

            TXT_CityLiveInProfile.setText(mUser.getLivingCity());

            emergencyContactName = mUser.getEmergencyContactName();
            emergencyContactPhoneNumber = mUser.getEmergencyContactPhoneNumber();
            // Null parts become empty, and trim drops the joining space, so a contact with only a
            // name shows just the name.
            String contactText = (emergencyContactName != null ? emergencyContactName : "") + " " + (emergencyContactPhoneNumber != null ? emergencyContactPhoneNumber : "");
            TXT_EmergencyContactNameProfile.setText(contactText.trim());

            // A value other than "1" or "0" leaves both buttons unchecked and is kept as is for
            // saving.
            userSexeInt = mUser.getSexe();
            if      (userSexeInt.equals("1"))  {  sexRadioGroup.check(R.id.sex_male_radio_button);  }
            else if (userSexeInt.equals("0"))  {  sexRadioGroup.check(R.id.sex_female_radio_button);  }

            LB_Languages_Selected.setText(User.getInstance().getLanguagePreferencesDescription());
            allergensEditText.setText(User.getInstance().getAllergensDescription());
            }
            @Override
            public void onFirebaseError(FirebaseRequestError.Error error) {
                showFetchError();
            }
        });
    }

    /**
     * Hides the spinner, but the form stays invisible, so after an error the user sees only the
     * toast and nothing is saved.
     */
    private void showFetchError() {
        progressView.setVisibility(View.INVISIBLE);
        AlertCreator.createToast(getResources().getString(R.string.ERROR), this).show();
    }


    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {}
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {}

    /**
     * Pushes the form to User/<uid> with updateChildren, which changes only the listed keys and
     * leaves the node's other children untouched. It is skipped when no user exists.
     */
    private void   saveUserInfoData()//Enregistrer les données user
    {
        if (!User.getInstance().exists()) {
            return;
        }

        DatabaseReference mDatabaseReference = FirebaseDatabase.getInstance().getReference().child("User/"+ FirebaseAuth.getInstance().getCurrentUser().getUid());
        Map<String, Object> userUpdate = new HashMap<>();
        userUpdate.put("Firstname", TXT_FirstnameProfile.getText().toString());
        userUpdate.put("Lastname", TXT_LastnameProfile.getText().toString());
        userUpdate.put("Height", TXT_HeightProfile.getText().toString());
        userUpdate.put("Weight",TXT_WeightProfile.getText().toString());
        // Mail is taken from the email view's text, which the fetch filled even when that view is
        // hidden for anonymous accounts.
        userUpdate.put("Mail",TXT_EmailProfile.getText().toString());
        // May be null when no date was stored and none was picked.
        userUpdate.put("DateOfBirth",dateOfBirthFirebase);
        userUpdate.put("Level",userLevelString);
        userUpdate.put("LivingCity",TXT_CityLiveInProfile.getText().toString());
        userUpdate.put("Sexe",userSexeInt);
        // PhoneLanguage comes from the LOCALISATION string resource, so it follows the device
        // locale in use when saving.
        userUpdate.put("PhoneLanguage", getResources().getString(R.string.LOCALISATION));
        userUpdate.put("EmergencyContactName", emergencyContactName);
        userUpdate.put("EmergencyContactPhoneNumber",emergencyContactPhoneNumber);
        mDatabaseReference.updateChildren(userUpdate);
    }

    /**
     * Hides the soft keyboard using the window token of the ProfileView layout.
     */
    private void hideKeyboard() // Hide the keyboard
    {   View  view = findViewById(R.id.ProfileView);
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    //Methode pour call le date picker quand on click sur la date
    private void setDateTimeField() {
        // A click opens the dialog when the field already has focus; a first tap that only gives
        // it focus is handled by the focus listener below.
        TXT_DateOfBirthProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(view == TXT_DateOfBirthProfile) {
                    hideKeyboard();
                    toDatePickerDialog.show(); }
            }});
        TXT_DateOfBirthProfile.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Opens the dialog as soon as the field gains focus, hiding any keyboard first.
                if(hasFocus) {
                    hideKeyboard();
                    toDatePickerDialog.show();    }
            }});

        // The dialog starts on today's date; the fetch later moves it to the stored date or to 1
        // January 1980.
        Calendar newCalendar = Calendar.getInstance();
        toDatePickerDialog = new DatePickerDialog(this, R.style.CustomDatePicker, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // The display text and the stored string come from the same Calendar, so they
                // always describe the same day.
                Calendar newDate = Calendar.getInstance();
                newDate.set(year, monthOfYear, dayOfMonth);
                TXT_DateOfBirthProfile.setText(dateFormatterHumanReading.format(newDate.getTime()));
                dateOfBirthFirebase = dateFormatterFirebaseStorage.format(newDate.getTime());
            }
        },newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));

        // Caps the picker at the current moment, so future birth dates cannot be chosen.
        toDatePickerDialog.getDatePicker().setMaxDate(new Date().getTime());
    }

    /**
     * Turns a dd/MM/yyyy string into display form. Null or empty input returns "", and an
     * unparseable value also returns "" after printing the stack trace.
     */
    private String stringToHumanDate (String dateString)
    {
        if (dateString == null) {
            return "";
        }
        else if (dateString.equals("")) {
            return "";
        }
        String humanReadableDate = "";
        try {
            Date date = dateFormatterFromString.parse(dateString);
            humanReadableDate = dateFormatterHumanReading.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return humanReadableDate;
    }

    /////////////////////////
    //// CONTACT MANAGER////
    ///////////////////////
    public void checkContactPermission(){
        // Opens the picker straight away if READ_CONTACTS is already granted; otherwise it asks,
        // and onRequestPermissionsResult continues.
        if(ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED){
            //permission granted
            openContact();
        }else {

            // The answer arrives in onRequestPermissionsResult under PICK_CONTACT.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, PICK_CONTACT);
        }
    }
    public void openContact(){
        // The chosen contact's URI comes back through onActivityResult under PICK_CONTACT.
        startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), PICK_CONTACT);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode){
            case PICK_CONTACT:
                // Opens the picker only when permission is granted; a denial or an empty result
                // does nothing.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    openContact();
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case (PICK_CONTACT):
                // A cancelled pick skips everything, so the current contact name and number stay
                // as they were.
                if (resultCode == Activity.RESULT_OK) {

                    ArrayList<String> phoneNumbersAvailable = new ArrayList<>();

                    Uri contactData = data.getData();
                    // Queries the picked contact's URI; for each row it collects that contact's
                    // phone numbers and takes its display name.
                    Cursor c = getContentResolver().query(contactData, null, null, null, null);
                    while (c.moveToNext()) {
                        String id = c.getString(c.getColumnIndex(ContactsContract.Contacts._ID));
                        String hasNumber = c.getString(c.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
                        // Only contacts flagged as having a number are looked up in the phone
                        // table, matched by contact id.
                        if (hasNumber.equalsIgnoreCase("1")) {
                            //get contact phone number
                            Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",new String[]{id}, null);
                            while (phones.moveToNext()) {
                                //set contact fullname and mobile number
                                String phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

                                // The same number stored more than once appears only once in the
                                // list given to the phone picker.
                                if (!phoneNumbersAvailable.contains(phoneNumber)) {
                                    phoneNumbersAvailable.add(phoneNumber);
                                }
                            }
                            phones.close();
                        }
                        //get contact name
                        String contactName = c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                        // Shows only the name for now; openPickerPhone adds the number once one is
                        // chosen.
                        TXT_EmergencyContactNameProfile.setText(contactName);
                        emergencyContactName = contactName;
                    }
                    c.close();

                    // Called even when no numbers were found, in which case the list passed on is
                    // empty.
                    openPickerPhone(phoneNumbersAvailable);
                }
                break;
        }
    }

    /**
     * With exactly one number it is taken directly; with zero or several numbers the choice goes
     * to the dialog. Until the dialog's callback runs, emergencyContactPhoneNumber keeps its
     * previous value.
     */
    private void openPickerPhone(ArrayList<String> phoneNumbersAvailable) {
        if (phoneNumbersAvailable.size() == 1 ) {
            emergencyContactPhoneNumber = phoneNumbersAvailable.get(0);
            TXT_EmergencyContactNameProfile.setText(emergencyContactName  + " " + emergencyContactPhoneNumber);
        }
        else {
            AlertsManager.showPickPhoneDialog(this, phoneNumbersAvailable, new OnAlertWithTextClosed() {
                @Override
                public void onClosed(String number) {
                    // The number chosen in the dialog becomes the emergency number and is shown
                    // after the name, separated by a space.
                    emergencyContactPhoneNumber = number;
                    TXT_EmergencyContactNameProfile.setText(emergencyContactName  + " " + emergencyContactPhoneNumber);
                }
            });
            LayoutInflater.from(this).inflate(R.layout.wheel_view, null);
        }
    }

}
