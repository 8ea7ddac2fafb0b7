/*
 * Robolectric tests of the sign-in and account creation screens against Firebase Auth and Realtime
 * Database, walking from screen to screen by opening the intent each screen recorded. Helpers from
 * AccountTestSupport (account, await, idle, type, click, read) create users, wait for tasks and
 * drive views; with the looper paused, idle gives posted work and callbacks time to run. setUp
 * registers a test contacts provider and grants READ_CONTACTS so the emergency step can pick a
 * contact. Each test checks some of: what ends up under User/<uid>, the field errors and toasts
 * shown, and which screen starts next.
 */
package com.elvomex.runnincity.Activity;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.elvomex.runnincity.Model.User;
import com.elvomex.runnincity.R;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.elvomex.runnincity.AppTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import static com.elvomex.runnincity.Activity.AccountTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SignUpWizardTest {

    @Before
    public void setUp() {
        // Registered under the real contacts authority, so contact lookups by the emergency step
        // resolve against the test data.
        Robolectric.setupContentProvider(AccountTestSupport.Contacts.class, ContactsContract.AUTHORITY);
        // Granted up front so the contact pick runs without a permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
    }

    /** Opens the activity the given one started last, with the intent it used. */
    private static Activity next(Activity from) {
        // getNextStartedActivity removes the intent from the shadow's queue, so each call moves
        // the walk one screen on; the assertion gives a named failure when a screen starts
        // nothing.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("a next screen from " + from.getClass().getSimpleName(), intent);
        return open(intent);
    }

    private static Activity open(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // setup() takes the activity through create, start and resume, as if the system had
            // opened it.
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            idle(500);
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static Activity chooser() {
        // Opens the provider chooser with idCaller set to CALL_FROM_OTHER.
        return open(new Intent(RuntimeEnvironment.getApplication(), LoginProvidersActivity.class).putExtra("idCaller", "CALL_FROM_OTHER"));
    }

    @Test
    public void theWizardAfterALogoutCreatesTheAccountAndStoresOnlyTheNewProfile() {
        // A previous user signed in (profile loaded into the app), then logged out as Home does it.
        String previous = account("marie@example.com", "secret12");
        // An earlier account signs in and gets a profile with fields, such as Height and
        // DateCreation, that the new account must not inherit.
        await(FirebaseAuth.getInstance().signInWithEmailAndPassword("marie@example.com", "secret12"));
        Map<String, Object> profile = new HashMap<>();
        profile.put("Firstname", "Marie");
        profile.put("Height", "168");
        profile.put("EmergencyContactName", "Pierre");
        profile.put("DateCreation", "01/02/2019");
        await(FirebaseDatabase.getInstance().getReference("User/" + previous).updateChildren(profile));
        // Loads that profile into the User singleton, so it is still in memory when the wizard
        // starts.
        User.getInstance().configure(RuntimeEnvironment.getApplication());
        idle(300);
        // Sign-out then anonymous sign-in, the state the wizard starts from here.
        FirebaseAuth.getInstance().signOut();
        FirebaseAuth.getInstance().signInAnonymously();
        idle(200);

        Activity screen = chooser();
        click(screen, R.id.BTN_Login_Providers_Create);
        screen = next(screen);
        type(screen, R.id.TXT_CreateAccountMail, "paul@runners.online");
        type(screen, R.id.TXT_CreateAccountPassword, "runner42");
        click(screen, R.id.BTN_Create_Connect_AccountMail);

        screen = next(screen);
        assertTrue(screen instanceof CA_Step_2_Identity_Activity);
        type(screen, R.id.TXT_CreateAccountFirstname, "Paul");
        type(screen, R.id.TXT_CreateAccountLastname, "Martin");
        click(screen, R.id.IBTN_CreateAccountInfoNext);

        screen = next(screen);
        assertTrue(screen instanceof CA_Step_3_Details_Activity);
        click(screen, R.id.TXT_CreateAccountInfoBirthdate);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months start at 0, so 5 is June; this date is stored as 21/06/1990 below.
        picker.updateDate(1990, 5, 21);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        type(screen, R.id.TXT_CreateAccountInfoWeight, "105");
        click(screen, R.id.BTN_radMale);
        EditText city = screen.findViewById(R.id.place_autocomplete_search_input);
        city.setText("Lyon");
        // The search action makes the screen take the typed city.
        city.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        click(screen, R.id.IBTN_CreateAccountInfoNext);

        screen = next(screen);
        assertTrue(screen instanceof CA_Step_4_Languages_Activity);
        // The last name typed two steps back arrives as an intent extra.
        assertEquals("Martin", screen.getIntent().getStringExtra("lastname"));
        click(screen, R.id.IBTN_CreateAccountInfoNext);

        screen = next(screen);
        assertTrue(screen instanceof CA_Step_5_Emergency_Activity);
        click(screen, R.id.emergency_contact_edittext);
        // The contact pick is answered with id 2 from the test provider; the field then shows its
        // name and phone together, and both are stored apart below.
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "2")));
        idle(300);
        assertEquals("Paul Dupont +33 6 55 66 77 88", ((TextView) screen.findViewById(R.id.emergency_contact_edittext)).getText().toString());
        click(screen, R.id.IBTN_CreateAccountEmergencyValidate);
        // Validating the last step goes to MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        idle(500);

        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        DataSnapshot stored = read("User/" + uid);
        assertEquals("paul@runners.online", stored.child("Mail").getValue());
        assertEquals("Paul", stored.child("Firstname").getValue());
        assertEquals("Martin", stored.child("Lastname").getValue());
        assertEquals("21/06/1990", stored.child("DateOfBirth").getValue());
        assertEquals("105", stored.child("Weight").getValue());
        // The male radio button is stored as "1".
        assertEquals("1", stored.child("Sexe").getValue());
        assertEquals("Lyon", stored.child("LivingCity").getValue());
        assertEquals("Paul Dupont", stored.child("EmergencyContactName").getValue());
        assertEquals("+33 6 55 66 77 88", stored.child("EmergencyContactPhoneNumber").getValue());
        // DateCreation is today's date in dd/MM/yyyy, not the one from the earlier profile.
        assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(new Date()), stored.child("DateCreation").getValue());
        // Height is empty, not the 168 of the earlier profile, so the profile left in memory was
        // not written into the new record.
        assertEquals("", stored.child("Height").getValue());
        // The earlier account's own record is left as it was.
        assertEquals("Marie", read("User/" + previous + "/Firstname").getValue());
    }

    @Test
    public void signInAcceptsLongDomainsAndShowsEachErrorCode() {
        account("lea@club.running", "secret12");
        Activity screen = chooser();
        click(screen, R.id.BTN_Login_Providers_Mail);
        screen = next(screen);

        // An address whose domain has no dot is refused on the screen, with a field error and no
        // sign-in.
        type(screen, R.id.TXT_CreateAccountConnectionMail, "lea@club");
        type(screen, R.id.TXT_CreateAccountPassword, "secret12");
        click(screen, R.id.BTN_Create_Connect_AccountMail);
        assertEquals(screen.getString(R.string.ERROR_INVALID_EMAIL),
                ((TextView) screen.findViewById(R.id.TXT_CreateAccountConnectionMail)).getError().toString());

        // Each row holds an address, a password and the name of the string resource the toast must
        // show.
        String[][] attempts = {{"lea@club.running", "wrong12", "ERROR_INVALID_PASSWORD"}, {"max@club.running", "secret12", "ERROR_UNKNOWN_EMAIL"}};
        for (String[] attempt : attempts) {
            type(screen, R.id.TXT_CreateAccountConnectionMail, attempt[0]);
            type(screen, R.id.TXT_CreateAccountPassword, attempt[1]);
            click(screen, R.id.BTN_Create_Connect_AccountMail);
            // Resolves the resource name to its id; a missing name gives 0, and getString then
            // throws.
            int message = screen.getResources().getIdentifier(attempt[2], "string", screen.getPackageName());
            assertEquals(screen.getString(message), ShadowToast.getTextOfLatestToast());
            // A failed sign-in starts no screen.
            assertNull(shadowOf(screen).getNextStartedActivity());
        }

        type(screen, R.id.TXT_CreateAccountConnectionMail, "lea@club.running");
        type(screen, R.id.TXT_CreateAccountPassword, "secret12");
        click(screen, R.id.BTN_Create_Connect_AccountMail);
        Intent home = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // CLEAR_TASK on the home intent, so going back does not return to the sign-in screens.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertEquals("lea@club.running", FirebaseAuth.getInstance().getCurrentUser().getEmail());

        // an address with a plus, as the keyboard leaves it with a trailing space
        account("lea+trail@club.running", "secret12");
        // Signed out so the next assertion proves this sign-in succeeded on its own.
        FirebaseAuth.getInstance().signOut();
        // The trailing space must be trimmed, since the signed-in address has none.
        type(screen, R.id.TXT_CreateAccountConnectionMail, "lea+trail@club.running ");
        type(screen, R.id.TXT_CreateAccountPassword, "secret12");
        click(screen, R.id.BTN_Create_Connect_AccountMail);
        assertEquals("lea+trail@club.running", FirebaseAuth.getInstance().getCurrentUser().getEmail());
    }

    @Test
    public void signInScreenResetsThePasswordOfTheTypedAddressAndLinksToCreation() {
        account("lea@club.running", "secret12");
        Activity screen = chooser();
        click(screen, R.id.BTN_Login_Providers_Mail);
        screen = next(screen);
        type(screen, R.id.TXT_CreateAccountConnectionMail, "lea@club.running");

        // The reset dialog's field is prefilled with the address typed on the screen.
        click(screen, R.id.BTN_ForgetPassword_LogIn);
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("lea@club.running", ((EditText) shadowOf(dialog).getView()).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(300);
        assertEquals(screen.getString(R.string.SENT_EMAIL_PASSWORD), ShadowToast.getTextOfLatestToast());

        // The creation link forwards the typed address as the "email" extra.
        click(screen, R.id.TXT_Create_Connect_AccountMail);
        Intent create = shadowOf(screen).getNextStartedActivity();
        assertEquals(CA_Step_1_Logins_Activity.class.getName(), create.getComponent().getClassName());
        assertEquals("lea@club.running", create.getStringExtra("email"));
    }

    @Test
    public void detailsStepSavesWhenBirthDateOrWeightIsValidAndAlwaysGoesOn() {
        // A real account, so the step has a uid to write under.
        await(FirebaseAuth.getInstance().createUserWithEmailAndPassword("paul@example.com", "runner42"));
        String stored = "User/" + FirebaseAuth.getInstance().getUid();
        Activity screen = open(new Intent(RuntimeEnvironment.getApplication(), CA_Step_3_Details_Activity.class).putExtra("firstname", "Paul"));
        EditText weight = screen.findViewById(R.id.TXT_CreateAccountInfoWeight);
        // An empty weight gets no error, the three other values get one; in every case the next
        // step still starts and no weight is stored, and no birth date is chosen yet.
        for (String refused : new String[]{"", "250", "7", "1234"}) {
            weight.setText(refused);
            click(screen, R.id.IBTN_CreateAccountInfoNext);
            assertEquals(refused, !refused.isEmpty(), weight.getError() != null);
            assertEquals(refused, CA_Step_4_Languages_Activity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
            assertNull(refused, read(stored + "/Weight").getValue());
        }
        click(screen, R.id.TXT_CreateAccountInfoBirthdate);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Confirming the picker with its preset date is enough to set a birth date.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        weight.setText("180");
        click(screen, R.id.IBTN_CreateAccountInfoNext);
        assertEquals(CA_Step_4_Languages_Activity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // 180 is accepted while 250 and 7 were refused above, so the accepted range's bounds lie
        // between these values.
        assertEquals("180", read(stored + "/Weight").getValue());
        assertNotNull(read(stored + "/DateOfBirth").getValue());
    }

    @Test
    @Config(qualifiers = "pt")
    public void aPhoneLanguageOutsideTheSixOpensTheLanguagesStep() {
        // The @Config qualifier runs this test with a Portuguese locale.
        Activity screen = open(new Intent(RuntimeEnvironment.getApplication(), CA_Step_4_Languages_Activity.class));
        // Opening the step already stores "en,fr," under PREF_LANG in UserPrefs.
        assertEquals("en,fr,", RuntimeEnvironment.getApplication().getSharedPreferences("UserPrefs", 0).getString("PREF_LANG", null));
        click(screen, R.id.IBTN_CreateAccountInfoNext);
        assertEquals(CA_Step_5_Emergency_Activity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
