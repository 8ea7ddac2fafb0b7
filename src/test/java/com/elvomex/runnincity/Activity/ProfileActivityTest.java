package com.elvomex.runnincity.Activity;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.elvomex.runnincity.AppDriver;
import com.elvomex.runnincity.Issue7;
import com.elvomex.runnincity.R;
import com.elvomex.runnincity.Util.AlertsManager;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ProfileActivityTest {

    private String uid;

    @Before
    public void setUp() throws Exception {
        AppDriver.startBackend();
    }

    private void signUpWithProfile() {
        uid = Issue7.signUp("anne@example.com");
        Map<String, Object> profile = new HashMap<>();
        profile.put("Mail", "anne@example.com");
        profile.put("Firstname", "Anne");
        profile.put("Lastname", "Martin");
        profile.put("Weight", "60");
        profile.put("Height", "170");
        profile.put("DateOfBirth", "05/03/1990");
        profile.put("LivingCity", "Lyon");
        profile.put("Sexe", "0");
        profile.put("EmergencyContactName", "Paul");
        profile.put("EmergencyContactPhoneNumber", "0601020304");
        Map<String, Object> allergens = new HashMap<>();
        allergens.put("AL2", true);
        profile.put("Allergens", allergens);
        Issue7.seedProfile(uid, profile);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void profileOpenedFromHomeIsShownEditedAndSavedWhenLeft() throws Exception {
        signUpWithProfile();
        AppDriver.setPosition(45.7640, 4.8357);
        AppDriver driver = new AppDriver();
        driver.launch(AppDriver.launcherIntent());
        driver.follow(8000);
        MainActivity home = null;
        for (Activity screen : driver.screens) {
            if (screen instanceof MainActivity) home = (MainActivity) screen;
        }
        NavigationView drawer = home.findViewById(R.id.nav_view);
        home.onNavigationItemSelected(drawer.getMenu().findItem(R.id.nav_profile));
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), next.getComponent().getClassName());

        ActivityController<ProfileActivity> controller = Robolectric.buildActivity(ProfileActivity.class, next).setup();
        Issue7.idle();
        ProfileActivity profile = controller.get();
        assertEquals(View.VISIBLE, profile.findViewById(R.id.view_content).getVisibility());
        assertEquals("anne@example.com", text(profile, R.id.TXT_EmailProfil));
        assertEquals("Anne", text(profile, R.id.TXT_FirstnameProfil));
        assertEquals("Martin", text(profile, R.id.TXT_LastnameProfil));
        assertEquals("60", text(profile, R.id.TXT_WeightProfil));
        assertEquals("170", text(profile, R.id.TXT_HeightProfil));
        assertEquals("05 March 1990", text(profile, R.id.TXT_BirthDateProfil));
        assertEquals("Lyon", text(profile, R.id.TXT_CityProfil));
        assertTrue(((RadioButton) profile.findViewById(R.id.sex_female_radio_button)).isChecked());
        assertEquals("Paul 0601020304", text(profile, R.id.TXT_ContactNameProfil));
        assertEquals("EN", text(profile, R.id.LB_LanguagesSelected_Profile));
        assertEquals("Birch", text(profile, R.id.allergens_editext));

        ((EditText) profile.findViewById(R.id.TXT_FirstnameProfil)).setText("Anne-Marie");
        ((EditText) profile.findViewById(R.id.TXT_WeightProfil)).setText("61");
        profile.findViewById(R.id.sex_male_radio_button).performClick();
        profile.findViewById(R.id.TXT_BirthDateProfil).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(1991, 6, 14);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Issue7.idle();
        assertEquals("14 July 1991", text(profile, R.id.TXT_BirthDateProfil));

        profile.onBackPressed();
        controller.pause().stop().destroy();
        assertEquals("Anne-Marie", Issue7.read("User/" + uid + "/Firstname"));
        assertEquals("61", Issue7.read("User/" + uid + "/Weight"));
        assertEquals("1", Issue7.read("User/" + uid + "/Sexe"));
        assertEquals("14/07/1991", Issue7.read("User/" + uid + "/DateOfBirth"));
        assertEquals("Martin", Issue7.read("User/" + uid + "/Lastname"));
        assertEquals("anne@example.com", Issue7.read("User/" + uid + "/Mail"));
    }

    @Test
    public void anAnonymousUserHasNoEmailRow() {
        FirebaseAuth.getInstance().signInAnonymously();
        Issue7.idle();
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, new Intent()).setup().get();
        Issue7.idle();
        assertEquals(View.GONE, profile.findViewById(R.id.TXT_EmailProfil).getVisibility());
        assertEquals(View.VISIBLE, profile.findViewById(R.id.TXT_FirstnameProfil).getVisibility());
    }

    /** The address book: one contact, id 7, with two numbers. */
    public static class AddressBook extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            if (uri.toString().startsWith(ContactsContract.CommonDataKinds.Phone.CONTENT_URI.toString())) {
                MatrixCursor phones = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER});
                if (args != null && "7".equals(args[0])) {
                    phones.addRow(new Object[]{"0611111111"});
                    phones.addRow(new Object[]{"0722222222"});
                }
                return phones;
            }
            MatrixCursor contact = new MatrixCursor(new String[]{ContactsContract.Contacts._ID,
                    ContactsContract.Contacts.HAS_PHONE_NUMBER, ContactsContract.Contacts.DISPLAY_NAME});
            contact.addRow(new Object[]{"7", "1", "Claire Dubois"});
            return contact;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void emergencyContactPickedFromTheAddressBookWithSeveralNumbers() {
        signUpWithProfile();
        Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        ActivityController<ProfileActivity> controller = Robolectric.buildActivity(ProfileActivity.class, new Intent()).setup();
        Issue7.idle();
        ProfileActivity profile = controller.get();

        profile.findViewById(R.id.TXT_ContactNameProfil).performClick();
        Intent pick = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Uri contact = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7");
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(contact));
        Issue7.idle();

        DialogFragment dialog = (DialogFragment) profile.getSupportFragmentManager()
                .findFragmentByTag(AlertsManager.class.getSimpleName());
        ListView numbers = dialog.getView().findViewById(R.id.LV_Dialog_Phone_Numbers);
        assertEquals(2, numbers.getAdapter().getCount());
        numbers.performItemClick(null, 1, 1);
        Issue7.idle();
        assertEquals("Claire Dubois 0722222222", text(profile, R.id.TXT_ContactNameProfil));

        controller.pause();
        assertEquals("Claire Dubois", Issue7.read("User/" + uid + "/EmergencyContactName"));
        assertEquals("0722222222", Issue7.read("User/" + uid + "/EmergencyContactPhoneNumber"));
    }
}
