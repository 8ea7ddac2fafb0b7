/*
 * Robolectric tests of the profile screen against the backend that AppDriver starts before each
 * test. A test either seeds a signed-up user's profile or signs in anonymously, then builds
 * ProfileActivity, checks the fields it fills from the stored profile, and edits them through its
 * widgets and dialogs. Leaving or pausing the screen should write the edits back, which the tests
 * read under User/<uid>. The looper is paused, so ProfileTestSupport.idle() must run after each
 * step that posts work before the result is asserted.
 */
package com.elvomex.runnincity.Activity;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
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
import com.elvomex.runnincity.ProfileTestSupport;
import com.elvomex.runnincity.R;
import com.elvomex.runnincity.Util.AlertsManager;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.elvomex.runnincity.AppTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ProfileActivityTest {

    /**
     * Set by signUpWithProfile and used to build the User/<uid> paths read back in the assertions;
     * it stays null in tests that never call that helper.
     */
    private String uid;

    @Before
    public void setUp() throws Exception {
        AppDriver.startBackend();
    }

    /**
     * Creates the account first and only then seeds its profile, because the uid returned by
     * signUp keys the stored record. The values here are the expected inputs of the assertions in
     * both tests that use it.
     */
    private void signUpWithProfile() {
        uid = ProfileTestSupport.signUp("anne@example.com");
        Map<String, Object> profile = new HashMap<>();
        profile.put("Mail", "anne@example.com");
        profile.put("Firstname", "Anne");
        profile.put("Lastname", "Martin");
        profile.put("Weight", "60");
        profile.put("Height", "170");
        profile.put("DateOfBirth", "05/03/1990");
        profile.put("LivingCity", "Lyon");
        // The first test expects "0" to check the female radio button, and a click on the male
        // button to store "1".
        profile.put("Sexe", "0");
        profile.put("EmergencyContactName", "Paul");
        profile.put("EmergencyContactPhoneNumber", "0601020304");
        Map<String, Object> allergens = new HashMap<>();
        // The allergens are a nested map keyed by allergen code; the first test expects this
        // single entry to be displayed as Birch.
        allergens.put("AL2", true);
        profile.put("Allergens", allergens);
        ProfileTestSupport.seedProfile(uid, profile);
    }

    /**
     * Throws ClassCastException if the view with this id is not a TextView, and
     * NullPointerException if the activity has no such view.
     */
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
        // Keeps the last MainActivity found among the screens the driver opened; if none was
        // reached, home stays null and the next line fails with NullPointerException.
        for (Activity screen : driver.screens) {
            if (screen instanceof MainActivity) home = (MainActivity) screen;
        }
        NavigationView drawer = home.findViewById(R.id.nav_view);
        // Calls the drawer's selection handler directly rather than clicking the menu, then checks
        // that the intent it started targets ProfileActivity.
        home.onNavigationItemSelected(drawer.getMenu().findItem(R.id.nav_profile));
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), next.getComponent().getClassName());

        // The screen is built from the intent Home really started. setup() runs create, start and
        // resume, and idle() then lets the profile read finish before the fields are checked.
        ActivityController<ProfileActivity> controller = Robolectric.buildActivity(ProfileActivity.class, next).setup();
        ProfileTestSupport.idle();
        ProfileActivity profile = controller.get();
        assertEquals(View.VISIBLE, profile.findViewById(R.id.view_content).getVisibility());
        assertEquals("anne@example.com", text(profile, R.id.TXT_EmailProfil));
        assertEquals("Anne", text(profile, R.id.TXT_FirstnameProfil));
        assertEquals("Martin", text(profile, R.id.TXT_LastnameProfil));
        assertEquals("60", text(profile, R.id.TXT_WeightProfil));
        assertEquals("170", text(profile, R.id.TXT_HeightProfil));
        // The stored day/month/year text is shown with the month name, so 05/03/1990 becomes 05
        // March 1990.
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
        // DatePicker months count from zero, so 6 selects July. The stored value at the end is
        // therefore 14/07/1991, and the field shows 14 July 1991.
        picker.updateDate(1991, 6, 14);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ProfileTestSupport.idle();
        assertEquals("14 July 1991", text(profile, R.id.TXT_BirthDateProfil));

        // The back press followed by the full pause, stop and destroy sequence is what should
        // persist the edits. The reads below happen only after destroy, and Lastname and Mail
        // check that untouched fields are kept.
        profile.onBackPressed();
        controller.pause().stop().destroy();
        assertEquals("Anne-Marie", ProfileTestSupport.read("User/" + uid + "/Firstname"));
        assertEquals("61", ProfileTestSupport.read("User/" + uid + "/Weight"));
        assertEquals("1", ProfileTestSupport.read("User/" + uid + "/Sexe"));
        assertEquals("14/07/1991", ProfileTestSupport.read("User/" + uid + "/DateOfBirth"));
        assertEquals("Martin", ProfileTestSupport.read("User/" + uid + "/Lastname"));
        assertEquals("anne@example.com", ProfileTestSupport.read("User/" + uid + "/Mail"));
    }

    @Test
    public void anAnonymousUserHasNoEmailRow() {
        // An anonymous account has no email address, so the email row is expected to be GONE while
        // the other fields stay visible.
        FirebaseAuth.getInstance().signInAnonymously();
        ProfileTestSupport.idle();
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, new Intent()).setup().get();
        ProfileTestSupport.idle();
        assertEquals(View.GONE, profile.findViewById(R.id.TXT_EmailProfil).getVisibility());
        assertEquals(View.VISIBLE, profile.findViewById(R.id.TXT_FirstnameProfil).getVisibility());
    }

    @Test
    public void emergencyContactPickedFromTheAddressBookWithSeveralNumbers() {
        signUpWithProfile();
        // Registers the test contacts provider under the contacts authority, so the screen's query
        // for the picked contact is answered in-process.
        Robolectric.setupContentProvider(AccountTestSupport.Contacts.class, ContactsContract.AUTHORITY);
        // With the permission already granted, the click goes straight to the pick intent instead
        // of asking for access.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        ActivityController<ProfileActivity> controller = Robolectric.buildActivity(ProfileActivity.class, new Intent()).setup();
        ProfileTestSupport.idle();
        ProfileActivity profile = controller.get();

        profile.findViewById(R.id.TXT_ContactNameProfil).performClick();
        Intent pick = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Uri contact = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "1");
        // Returns the chosen contact, whose id is 1, as the pick result. The screen then finds two
        // numbers for it and shows the choice dialog tagged with AlertsManager's simple name.
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(contact));
        ProfileTestSupport.idle();

        DialogFragment dialog = (DialogFragment) profile.getSupportFragmentManager()
                .findFragmentByTag(AlertsManager.class.getSimpleName());
        ListView numbers = dialog.getView().findViewById(R.id.LV_Dialog_Phone_Numbers);
        assertEquals(2, numbers.getAdapter().getCount());
        // Position 1 picks the second of the two listed numbers; the field then shows the
        // contact's name and number separated by a space.
        numbers.performItemClick(null, 1, 1);
        ProfileTestSupport.idle();
        assertEquals("Marie Curie +33 4 72 00 00 00", text(profile, R.id.TXT_ContactNameProfil));

        // A pause alone, with no back press, is expected to save the new emergency contact name
        // and number separately.
        controller.pause();
        assertEquals("Marie Curie", ProfileTestSupport.read("User/" + uid + "/EmergencyContactName"));
        assertEquals("+33 4 72 00 00 00", ProfileTestSupport.read("User/" + uid + "/EmergencyContactPhoneNumber"));
    }
}
