/*
 * Final account-creation step: the user picks an emergency contact from the address book, and
 * Validate stores it on the User singleton and opens the main screen. Tapping the contact field or
 * the add-contact layout checks READ_CONTACTS and requests it if missing; a grant resumes the flow
 * through onRequestPermissionsResult. The picker result is read through two content queries, the
 * contact row and then its phone rows, and openPickerPhone settles the number directly or through
 * a wheel dialog. emergencyName and emergencyPhone are the shared state those steps fill in and
 * checkInput reads.
 */
package com.elvomex.runnincity.Activity;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.elvomex.runnincity.Model.User;
import com.elvomex.runnincity.R;
import com.wangjie.wheelview.WheelView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class CA_Step_5_Emergency_Activity extends AppCompatActivity{

    //Toolbar
    private Toolbar TB_CreateAccountEmergency;
    //Objects
    private ConstraintLayout CST_CreateAccountEmergency;
    // Buttons
    private Button IBTN_CreateAccountEmergencyValidate;
    private TextView TXT_CreateAccountemergencyCancel;
    // progressBar
    private ProgressBar PB_CreateAccountEmergency;

    // TXT
    private ObjectAnimator progressAnimator;
    private TextView TXT_CreateAccountEmergencyTitle;
    private TextView TXT_ContactNameSignUp;
    private TextView TXT_CreateAccountEmergencyName;
    private TextView TXT_CreateAccountEmergencyNumber;
    private TextInputLayout TXT_CreateAccountEmergencyLayout;
    private TextInputLayout BTN_Add_contact_emergency;

    /**
     * Pattern dd/MM/yyyy, used only to format the current time in saveUsersInformations.
     */
    private SimpleDateFormat dateFormatterFirebaseStorage;

    // Facebook
    private CallbackManager callbackManagerFB;

    private ActivityManager mngr;
    /**
     * This and the strings below are read from intent extras in onCreate and are null when the
     * caller sent none.
     */
    private String email;
    private String weight;
    private String password;
    private String firstname;
    private String lastname;
    private String birthdate;


    private String emergencyContactName;
    private String emergencyPhoneNb;
    private boolean emergencyContactNameOK;
    private boolean emergencyPhoneNbOK;

    private EditText emergency_contact_edittext;

    /**
     * Used both as the contact-picker request code and as the permission request code; the two
     * results arrive in different callbacks, so they do not clash.
     */
    static final int PICK_CONTACT = 1;
    private String emergencyPhone;
    private String emergencyName;

    /**
     * Index into the phone list chosen in the wheel dialog; reset to 0 every time the dialog
     * opens.
     */
    private  int selectedPhoneIndex=0;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ca_emergency);

        TXT_CreateAccountEmergencyTitle = (TextView) findViewById(R.id.TXT_CreateAccountEmergencyTitle);
        TXT_CreateAccountEmergencyName = (TextView) findViewById(R.id.TXT_CreateAccountEmergencyName);
        TXT_CreateAccountEmergencyNumber = (TextView) findViewById(R.id.TXT_CreateAccountEmergencyNumber);

        IBTN_CreateAccountEmergencyValidate = (Button)findViewById(R.id.IBTN_CreateAccountEmergencyValidate);

        // toolbar
        TB_CreateAccountEmergency = (Toolbar) findViewById(R.id.TB_CreateAccountEmergency);

        BTN_Add_contact_emergency = (TextInputLayout) findViewById(R.id.BTN_Add_contact_emergency);

        /****************************************************/
        // make an animation to the progressBar from 80 to 100
        /****************************************************/
        PB_CreateAccountEmergency = (ProgressBar) findViewById(R.id.PB_CreateAccountEmergency);

        emergency_contact_edittext = (EditText)findViewById(R.id.emergency_contact_edittext);

        // SRC_IN keeps the drawable's shape and paints it white.
        PB_CreateAccountEmergency.getProgressDrawable().setColorFilter(
                Color.WHITE, PorterDuff.Mode.SRC_IN);

        progressAnimator = ObjectAnimator.ofInt(PB_CreateAccountEmergency, "progress", 80, 100);
        progressAnimator.setDuration(1000);
        progressAnimator.start();

        dateFormatterFirebaseStorage = new SimpleDateFormat("dd/MM/yyyy");
        // get the data from the previous activity
        email = getIntent().getStringExtra("email");
        password = getIntent().getStringExtra("password");
        firstname = getIntent().getStringExtra("firstname");
        lastname = getIntent().getStringExtra("lastname");
        birthdate = getIntent().getStringExtra("birthdate");
        weight = getIntent().getStringExtra("weight");

        IBTN_CreateAccountEmergencyValidate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                checkInput();
            }
        });


        // Although this is a TextInputLayout, its click runs the same permission check as the
        // contact edit text.
        BTN_Add_contact_emergency.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkContactPermission();
            }
        });


        // toolbar
        setSupportActionBar(TB_CreateAccountEmergency);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.INSCRIPTION);

        mngr = (ActivityManager ) this.getSystemService(ACTIVITY_SERVICE);
        TB_CreateAccountEmergency.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toolbar arrow closes the step without the reverse slide that onBackPressed
                // adds.
                finish();
            }
        });

        emergency_contact_edittext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkContactPermission();
            }
        });

        TextView stepTV = (TextView) findViewById(R.id.step_toolbar_textview);
        stepTV.setText(String.format(getString(R.string.STEP), 5));

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A new list is built for every result and stays empty for other request codes and
        // cancelled picks.
        ArrayList<String> phoneArray = new ArrayList<String>();

        // A cancelled pick skips everything, so the previously chosen name and phone are kept.
        if(requestCode == PICK_CONTACT && resultCode == Activity.RESULT_OK){

            // Get the Uri of the selected contact
            Uri contactUri = data.getData();


            //We declare the cursor
            Cursor cursor = getContentResolver().query(contactUri, null ,null ,null ,null);
            //Iterate over the rows and collect the phone numbers
            while (cursor.moveToNext()){

                // The contact id links this row to its rows in the Phone table.
                String id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));

                // When HAS_PHONE_NUMBER is not "1", no phone query runs and phoneArray stays
                // empty, so openPickerPhone returns early and only the name is shown.
                if (cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)).equalsIgnoreCase("1")){

                    // Selects every Phone row whose CONTACT_ID equals the picked id, passed as a
                    // bound argument.
                    Cursor pCur = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id}, null);

                    while (pCur.moveToNext())
                    {
                        String phone =  pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

                        // Exact duplicates are kept once; for example, two rows that both hold
                        // "0601" give a one-item list, and that single number is used without a
                        // dialog.
                        if(!phoneArray.contains(phone))
                        {
                            phoneArray.add(phone);
                        }

                    }
                    pCur.close();
                }

                // The field shows the name alone until openPickerPhone appends a number.
                emergencyName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

                emergency_contact_edittext.setText(emergencyName);

            }
            cursor.close();

            // Runs after both cursors are closed and works only on the collected strings.
            openPickerPhone(phoneArray);

        }
    }

    public void checkContactPermission(){
        // When the permission is already granted the picker opens at once; otherwise the answer
        // arrives in onRequestPermissionsResult.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED){

            openContact();

        }else{
            //Request the permission READ_CONTACT
            ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.READ_CONTACTS}, PICK_CONTACT);
        }
    }

    public void openContact(){
        // Launch the picker with an intent
        Intent intent = new Intent(Intent.ACTION_PICK,ContactsContract.Contacts.CONTENT_URI);
        startActivityForResult(intent, PICK_CONTACT);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode){
            case  PICK_CONTACT:
                // An empty grantResults, which happens when the request is interrupted, or a
                // denial leaves the screen unchanged.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    openContact();
                }
                break;
        }

    }

    private void openPickerPhone(final ArrayList<String> phoneList) {

        // With no numbers, the field keeps the name-only text and emergencyPhone keeps its earlier
        // value, which is null on a first pick.
        if(phoneList.isEmpty())
        {
            return;
        }

        // A single number is taken directly and no dialog is shown.
        if (phoneList.size() == 1)
        {
            emergencyPhone = phoneList.get(0);
            emergency_contact_edittext.setText(emergencyName + " " + emergencyPhone);
            return;
        }

        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.wheel_view, null);
        WheelView wv = (WheelView) view.findViewById(R.id.main_wv);
        // setOffset(2) and the subtraction of 2 in onSelected go together, so changing one
        // requires changing the other.
        wv.setOffset(2);
        wv.setItems(phoneList);
        wv.setSeletion(0);
        selectedPhoneIndex = 0;
        wv.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
            @Override
            public void onSelected(int selectedIndex, String item) {
                // The field updates live while the wheel scrolls; for example, selectedIndex 3
                // stores 1, so OK picks phoneList.get(1), the second number.
                emergencyPhone = item;
                emergency_contact_edittext.setText(emergencyName + " " + emergencyPhone);
                selectedPhoneIndex = selectedIndex - 2;
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(this);


        // CANCEL has a null listener and only dismisses the dialog, but any number already set by
        // onSelected while scrolling stays in emergencyPhone and the field.
        builder.setTitle("Choose the country").setView(view)
                .setPositiveButton("OK", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        // Keeps the offset arithmetic from reaching get() with a negative index.
                        // selectedPhoneIndex stays 0 (the first number) until onSelected fires.
                        if (selectedPhoneIndex < 0)
                            selectedPhoneIndex = 0;
                        emergencyPhone = phoneList.get(selectedPhoneIndex);
                        emergency_contact_edittext.setText(emergencyName + " " + emergencyPhone);
                    }
                }).setNegativeButton("CANCEL", null).show();
    }

    private void checkInput() {

        // Both flags are set to true immediately before the test, so every call saves and leaves
        // the screen; if no contact was picked, the null name and phone are passed to User
        // unchanged.
        emergencyContactNameOK = true;
        emergencyPhoneNbOK = true;

        // Copies the picker state into the fields that saveUsersInformations stores.
        emergencyContactName = emergencyName;
        emergencyPhoneNb = emergencyPhone;


        if (emergencyContactNameOK && emergencyPhoneNbOK) {
            saveUsersInformations();
            goToApp();
        }
    }

    /**
     * Redirect to the next activity
     */
    private void goToApp() {
        // Go to the next activity
        Intent i = new Intent(CA_Step_5_Emergency_Activity.this, MainActivity.class);
        CA_Step_5_Emergency_Activity.this.startActivity(i);
        // finish closes only this step; nothing here clears the earlier sign-up screens from the
        // task.
        CA_Step_5_Emergency_Activity.this.finish();
    }


    private void saveUsersInformations() {
        Calendar cal;
        cal=Calendar.getInstance();
        // todayDate is the current time in the dd/MM/yyyy pattern and is not passed to User here.
        final String todayDate = dateFormatterFirebaseStorage.format(cal.getTime());

        User user = User.getInstance();
        user.setEmergencyContactName(emergencyContactName);
        user.setEmergencyContactPhoneNumber(emergencyPhoneNb);
        // Same singleton as user above, so saveUser persists the two values just set.
        User.getInstance().saveUser();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super so that the reverse slide replaces the default finish animation.
        overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }
}
