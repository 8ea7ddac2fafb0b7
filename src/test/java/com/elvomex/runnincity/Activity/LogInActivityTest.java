/*
 * Exercises LogInActivity end to end with helpers from AccountTestSupport. It covers e-mail
 * sign-in and its error messages, three-panel account creation, the password rules, password
 * reset, the skip and languages exits for each caller, and Twitter and Facebook sign-in. Before
 * each test, setUp installs a contacts provider, grants contact reading and fetches Points. Each
 * test opens the screen with an idCaller extra, drives it by clicking and typing, and idles so
 * callbacks run. It then checks the current Firebase user, toasts, visible panels, whether the
 * screen finishes and what was written under User/ plus the uid.
 */
package com.elvomex.runnincity.Activity;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.elvomex.runnincity.R;
import com.elvomex.runnincity.Model.Point.Points;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.wangjie.wheelview.WheelView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.elvomex.runnincity.AppTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.elvomex.runnincity.Activity.AccountTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class LogInActivityTest {

    @Before
    public void setUp() {
        // Contacts queries under the standard contacts authority are answered by
        // AccountTestSupport.Contacts, which the emergency-contact step reads through ACTION_PICK.
        Robolectric.setupContentProvider(AccountTestSupport.Contacts.class, ContactsContract.AUTHORITY);
        // Contact reading is granted up front, so the screen does not stop to ask for it during
        // the contact step.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Points.fetchData is started before every test and followed by an idle, all before any
        // screen is opened.
        Points.fetchData(null);
        idle(500);
    }

    /** Started as IntroSliderActivity starts it. */
    private LogInActivity open(String idCaller) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LogInActivity.class);
        // A null idCaller leaves the extra out entirely, and the skip test uses that as a case of
        // its own.
        if (idCaller != null) intent.putExtra("idCaller", idCaller);
        LogInActivity activity = Robolectric.buildActivity(LogInActivity.class, intent).setup().get();
        idle(200);
        return activity;
    }

    /**
     * Opens the sign-in panel, fills both fields, validates, then idles so the authentication
     * callbacks reach the screen before the test asserts.
     */
    private void logIn(Activity activity, String email, String password) {
        click(activity, R.id.BTN_LogIn);
        type(activity, R.id.TXT_EmailLogin, email);
        type(activity, R.id.TXT_PasswordLogin, password);
        click(activity, R.id.BTN_Validate_Login);
        idle(1500);
    }

    @Test
    public void signInWithEmailFromTheIntroSliderClosesTheLoginScreen() {
        account("marie@example.com", "secret12");
        LogInActivity activity = open("CALL_FROM_CAROUSSEL");

        // The address is typed with surrounding spaces, but the signed-in e-mail has none, so the
        // screen trims the input before signing in.
        logIn(activity, " marie@example.com ", "secret12");

        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        assertEquals("marie@example.com", user.getEmail());
        // When the caller is CALL_FROM_CAROUSSEL, a successful sign-in finishes the screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void eachSignInErrorCodeShowsItsOwnMessage() {
        account("marie@example.com", "secret12");
        LogInActivity activity = open("CALL_FROM_OTHER");

        // An unknown address, a wrong password and a malformed address each map to a separate
        // string resource. BTN_Invalidate_Login is clicked between attempts because logIn starts
        // by clicking BTN_LogIn again.
        logIn(activity, "nobody@example.com", "secret12");
        assertEquals(activity.getString(R.string.ERROR_UNKNOWN_EMAIL), ShadowToast.getTextOfLatestToast());
        click(activity, R.id.BTN_Invalidate_Login);
        logIn(activity, "marie@example.com", "wrong12");
        assertEquals(activity.getString(R.string.ERROR_INVALID_PASSWORD), ShadowToast.getTextOfLatestToast());
        click(activity, R.id.BTN_Invalidate_Login);
        logIn(activity, "marie.example.com", "secret12");
        assertEquals(activity.getString(R.string.ERROR_INVALID_EMAIL), ShadowToast.getTextOfLatestToast());
        // None of the three attempts signs anyone in or closes the screen.
        assertFalse(activity.isFinishing());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void createAnAccountOverTheThreePanelsStoresTheProfileAndTheCreationPoints() {
        LogInActivity activity = open("CALL_FROM_OTHER");
        // First panel: an e-mail plus a matching password. Validating it brings up the
        // basic-information panel.
        click(activity, R.id.BTN_Create);
        type(activity, R.id.TXT_EmailSignUp, "paul@example.agency");
        type(activity, R.id.TXT_PasswordSignUp, "runner42");
        type(activity, R.id.TXT_PasswordConfirmSignUp, "runner42");
        click(activity, R.id.BTN_Validate_SignUp_MDP);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.VIEW_LogIn_BasicInformations).getVisibility());

        type(activity, R.id.TXT_FirstnameSignUp, "Paul");
        type(activity, R.id.TXT_LastnameSignUp, "Martin");
        type(activity, R.id.TXT_CitySignUp, "Lyon");
        type(activity, R.id.TXT_WeightSignUp, "72");
        type(activity, R.id.TXT_HeightSignUp, "180");
        // The birth date comes from a date picker dialog rather than from typing.
        click(activity, R.id.TXT_BirthDateSignUp);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so month 2 is stored as 03 in DateOfBirth, in
        // day/month/year form.
        picker.updateDate(1985, 2, 14);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ((Spinner) activity.findViewById(R.id.userLevel_Spinner_SignUp)).setSelection(2);
        ((Spinner) activity.findViewById(R.id.userSexe_Spinner_SignUp)).setSelection(2);
        idle(200);
        // Validating basic information moves on to the emergency-contact panel.
        click(activity, R.id.BTN_Validate_Login_Basic);

        // The emergency contact from the address book: a contact with two numbers opens the wheel.
        click(activity, R.id.TXT_ContactNameSignUp);
        // Tapping the contact field starts ACTION_PICK for a result, and the test answers with row
        // 1 of the fake contacts provider.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "1")));
        idle(200);
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("the wheel dialog: " + dialog, dialog instanceof android.support.v7.app.AlertDialog);
        android.support.v7.app.AlertDialog wheel = (android.support.v7.app.AlertDialog) dialog;
        // The wheel's first child holds the item views. Child 3 is clicked to select a number, and
        // OK then copies the contact's name and the selected number into the form.
        WheelView numbers = wheel.findViewById(R.id.main_wv);
        ((android.view.ViewGroup) numbers.getChildAt(0)).getChildAt(3).performClick();
        wheel.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Marie Curie", ((TextView) activity.findViewById(R.id.TXT_ContactNameSignUp)).getText().toString());
        assertEquals("+33 4 72 00 00 00", ((TextView) activity.findViewById(R.id.TXT_PhoneNumberContactSignUp)).getText().toString());
        // Validating the last panel creates the account and writes the profile, and the idle lets
        // those writes complete before they are read back.
        click(activity, R.id.BTN_Validate_Login_Emergency);
        idle(1500);

        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        assertEquals("paul@example.agency", user.getEmail());
        DataSnapshot stored = read("User/" + user.getUid());
        assertEquals("Paul", stored.child("Firstname").getValue());
        assertEquals("Martin", stored.child("Lastname").getValue());
        assertEquals("Lyon", stored.child("LivingCity").getValue());
        assertEquals("14/03/1985", stored.child("DateOfBirth").getValue());
        // The spinners are not stored the same way: Level holds the selected position 2 as is,
        // while Sexe holds 1 for position 2.
        assertEquals("2", stored.child("Level").getValue());
        assertEquals("1", stored.child("Sexe").getValue());
        assertEquals("+33 4 72 00 00 00", stored.child("EmergencyContactPhoneNumber").getValue());
        assertNotNull(stored.child("DateCreation").getValue());
        // Only the first child under Points is checked, and its Key must be P0.
        DataSnapshot point = stored.child("Points").getChildren().iterator().next();
        assertEquals("P0", point.child("Key").getValue());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void thePasswordRuleWantsSixCharactersWithADigitAndTheSameConfirmation() {
        LogInActivity activity = open("CALL_FROM_OTHER");
        click(activity, R.id.BTN_Create);
        // Each row holds a password, its confirmation and the expected string resource name. The
        // rows cover no digit, only five characters, a mismatched confirmation and both fields
        // empty.
        String[][] refused = {{"runner", "runner", "ERROR_WEAK_MDP"}, {"run42", "run42", "ERROR_WEAK_MDP"},
                {"runner42", "runner43", "ERROR_CONFIRMATION_PASSWORD"}, {"", "", "ERROR_MISSING_EMAIL_PASS"}};
        for (String[] attempt : refused) {
            type(activity, R.id.TXT_EmailSignUp, "paul@example.com");
            type(activity, R.id.TXT_PasswordSignUp, attempt[0]);
            type(activity, R.id.TXT_PasswordConfirmSignUp, attempt[1]);
            click(activity, R.id.BTN_Validate_SignUp_MDP);
            // The resource name is turned into an id at run time, so the table can hold plain
            // names.
            int message = activity.getResources().getIdentifier(attempt[2], "string", activity.getPackageName());
            assertEquals(activity.getString(message), ShadowToast.getTextOfLatestToast());
            // A refused attempt keeps the first creation panel on screen, so the next row retypes
            // over the same fields.
            assertEquals(View.VISIBLE, activity.findViewById(R.id.VIEW_Create_RITC_Account).getVisibility());
        }
    }

    @Test
    public void resetPasswordSendsTheMailForAKnownAddressOnly() {
        account("marie@example.com", "secret12");
        LogInActivity activity = open("CALL_FROM_OTHER");
        click(activity, R.id.BTN_LogIn);

        // The reset dialog is used twice: a known address gets the sent-mail message, and an
        // unknown one gets the internet-connection error message.
        for (String address : new String[]{"marie@example.com", "nobody@example.com"}) {
            click(activity, R.id.BTN_ForgetPassword_LogIn);
            android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // The dialog's custom view is the EditText itself, so it can be cast directly.
            EditText input = (EditText) shadowOf(dialog).getView();
            input.setText(address);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle(300);
            String expected = address.startsWith("marie") ? activity.getString(R.string.SENT_EMAIL_PASSWORD)
                    : activity.getString(R.string.ERROR_INTERNET_CONNECTION);
            assertEquals(expected, ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void skipAndLanguagesLeaveByTheCallersExits() {
        LogInActivity activity = open("CALL_FROM_OTHER");
        // The languages button starts LanguagePreferenceActivity.
        click(activity, R.id.BTN_Languages_SignUp);
        assertEquals(LanguagePreferenceActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Skip from CALL_FROM_SPLASH starts MainActivity. Every other caller, including a missing
        // extra, finishes the screen, and CALL_FROM_NAVIGATION also sets RESULT_OK.
        String[] callers = {"CALL_FROM_CAROUSSEL", "CALL_FROM_OTHER", null, "CALL_FROM_NAVIGATION", "CALL_FROM_SPLASH"};
        for (String caller : callers) {
            LogInActivity screen = open(caller);
            click(screen, R.id.BTN_Skip_Login);
            if ("CALL_FROM_SPLASH".equals(caller)) {
                assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
            } else {
                assertTrue(caller + " closes the screen", screen.isFinishing());
            }
            if ("CALL_FROM_NAVIGATION".equals(caller)) {
                assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
            }
        }
    }

    @Test
    public void twitterSignInFetchesTheEmailThenTheProfileFormStoresTheUser() {
        LogInActivity activity = open("CALL_FROM_OTHER");
        // The Twitter button completes sign-in with no further input from the test, and the
        // signed-in user carries the provider's e-mail.
        click(activity, R.id.BTN_Twitter_Connect_logIN);
        idle(2000);

        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        assertEquals("runner.twitter@example.com", user.getEmail());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.VIEW_Create_RITC_Account).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.TXT_PasswordSignUp).getVisibility());
        // The password field is hidden, so validating the first panel without a password moves on
        // to the basic-information panel.
        click(activity, R.id.BTN_Validate_SignUp_MDP);
        type(activity, R.id.TXT_FirstnameSignUp, "Lea");
        click(activity, R.id.BTN_Validate_Login_Basic);
        click(activity, R.id.BTN_Validate_Login_Emergency);
        idle(1500);

        DataSnapshot stored = read("User/" + user.getUid());
        // Mail is filled from the provider's e-mail, since no e-mail field was typed in this flow.
        assertEquals("runner.twitter@example.com", stored.child("Mail").getValue());
        assertEquals("Lea", stored.child("Firstname").getValue());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void twitterEmailOfAnotherAccountRemovesTheNewAccountAndWarns() throws Exception {
        // An e-mail account with the same address exists beforehand, and account returns its uid
        // for the check at the end.
        String owner = account("runner.twitter@example.com", "secret12");
        LogInActivity activity = open("CALL_FROM_OTHER");
        click(activity, R.id.BTN_Twitter_Connect_logIN);
        idle(2000);
        idleRealTime(1500);

        // The Twitter sign-in is undone: there is no current user, and an alert names the
        // conflicting address.
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        android.app.AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.EXISTING_ACCOUNT, "runner.twitter@example.com"),
                shadowOf(alert).getMessage().toString());
        // The e-mail account is still there and nothing was written for the removed one.
        await(FirebaseAuth.getInstance().signInWithEmailAndPassword("runner.twitter@example.com", "secret12"));
        // Signing in with the password reaches the earlier uid, which shows the existing account
        // was left in place.
        assertEquals(owner, FirebaseAuth.getInstance().getCurrentUser().getUid());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void facebookSignInWithoutFirebaseEmailAsksGraphThenTheProfileFormStoresTheUser() throws Exception {
        // The graph profile for this token is registered before sign-in. It holds an e-mail,
        // names, a gender, a birthday in month/day/year form and a location name.
        facebookGraphProfile("fb-token-3", "{\"id\":\"fb-user-fb-token-3\",\"email\":\"camille@example.com\","
                + "\"first_name\":\"Camille\",\"last_name\":\"Roux\",\"gender\":\"female\",\"birthday\":\"07/25/1992\","
                + "\"location\":{\"id\":\"1\",\"name\":\"Lyon, France\"}}");
        LogInActivity activity = open("CALL_FROM_OTHER");
        click(activity, R.id.BTN_Facebook_Connect_logIN);

        // The login result grants all four permissions and declines none.
        facebookLoginResult(activity, "fb-token-3", list("public_profile", "email", "user_birthday", "user_location"), list());
        // Two polls, each up to 40 times at 100 ms: first for the basic panel, then for the first
        // name, which the graph answer fills in later.
        for (int i = 0; i < 40 && activity.findViewById(R.id.VIEW_LogIn_BasicInformations).getVisibility() != View.VISIBLE; i++) {
            idleRealTime(100);
        }
        for (int i = 0; i < 40 && ((TextView) activity.findViewById(R.id.TXT_FirstnameSignUp)).getText().length() == 0; i++) {
            idleRealTime(100);
        }

        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        assertEquals("camille@example.com", user.getEmail());
        assertEquals("Lyon, France", ((TextView) activity.findViewById(R.id.TXT_CitySignUp)).getText().toString());
        click(activity, R.id.BTN_Validate_Login_Basic);
        click(activity, R.id.BTN_Validate_Login_Emergency);
        idle(1500);

        DataSnapshot stored = read("User/" + user.getUid());
        assertEquals("camille@example.com", stored.child("Mail").getValue());
        assertEquals("Camille", stored.child("Firstname").getValue());
        assertEquals("Roux", stored.child("Lastname").getValue());
        // The graph birthday arrives as month/day/year and is stored as day/month/year.
        assertEquals("25/07/1992", stored.child("DateOfBirth").getValue());
        // A gender of female is stored as 0.
        assertEquals("0", stored.child("Sexe").getValue());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void facebookSignInWithoutTheEmailPermissionLogsOutAndSaysWhy() throws Exception {
        LogInActivity activity = open("CALL_FROM_OTHER");
        click(activity, R.id.BTN_Facebook_Connect_logIN);

        // Only public_profile is granted, and email is among the declined permissions.
        facebookLoginResult(activity, "fb-token-1", list("public_profile"), list("email", "user_birthday", "user_location"));
        idleRealTime(1500);

        // Without the email permission, the Facebook token is cleared, no Firebase user remains, a
        // toast gives the reason and the screen stays open.
        assertNull(com.facebook.AccessToken.getCurrentAccessToken());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(activity.getString(R.string.ERROR_FACEBOOK_EMAIL_PERMISSION), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }
}
