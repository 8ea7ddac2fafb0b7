/*
 * Tests the sign-in provider chooser: Facebook, Google, Twitter, e-mail, account creation, and a
 * provider whose sign-in page is opened in a browser and redirects back to the app.
 * AppDriver.startBackend runs before each test. The screen is opened with an optional idCaller,
 * and each test checks which Firebase provider got linked, the result code, whether the screen
 * finishes and what it starts next. linked scans the current user's provider entries for a single
 * provider id.
 */
package com.elvomex.runnincity.Activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.elvomex.runnincity.AppDriver;
import com.elvomex.runnincity.ApplicationRunner;
import com.elvomex.runnincity.Model.User;
import com.elvomex.runnincity.R;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.elvomex.runnincity.AppTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;


import java.net.HttpURLConnection;
import java.net.URL;

import static com.elvomex.runnincity.Activity.AccountTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class LoginProvidersActivityTest {

    @Before
    public void setUp() throws Exception {
        AppDriver.startBackend();
    }

    private ActivityController<LoginProvidersActivity> open(String idCaller) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginProvidersActivity.class);
        if (idCaller != null) intent.putExtra("idCaller", idCaller);
        // open returns the controller rather than the activity, so the redirect test can deliver a
        // new intent to the running screen.
        ActivityController<LoginProvidersActivity> controller = Robolectric.buildActivity(LoginProvidersActivity.class, intent).setup();
        idle(200);
        return controller;
    }

    /**
     * Returns true at the first entry whose provider id matches, and false when none does,
     * including when the user has no entries at all.
     */
    private static boolean linked(FirebaseUser user, String provider) {
        for (UserInfo info : user.getProviderData()) {
            if (provider.equals(info.getProviderId())) return true;
        }
        return false;
    }

    @Test
    public void facebookFromNavigationSignsInAndReturnsOk() {
        LoginProvidersActivity activity = open("CALL_FROM_NAVIGATION").get();
        click(activity, R.id.BTN_Login_Providers_Facebook);

        // Email is granted and nothing is declined, so sign-in goes through. Because the caller is
        // navigation, the screen also returns RESULT_OK.
        facebookLoginResult(activity, "fb-token-2", list("public_profile", "email"), list());

        assertTrue(linked(FirebaseAuth.getInstance().getCurrentUser(), "facebook.com"));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void googleAfterALogoutSignsInAndGoesBackToHome() {
        // MainActivity's logout starts the chooser without extras; Home is below it.
        LoginProvidersActivity activity = open(null).get();
        click(activity, R.id.BTN_Login_Providers_Google);

        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        // A start for result also shows up in the plain started-activity queue, so it is popped
        // here. The final check then only sees intents started after sign-in.
        shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, signIn.intent);
        idle(500);

        assertTrue(linked(FirebaseAuth.getInstance().getCurrentUser(), "google.com"));
        assertTrue(activity.isFinishing());
        // Nothing is started after sign-in; the screen only finishes, which returns to whatever is
        // below it.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void twitterFromTheMenuSignsInAndCloses() {
        LoginProvidersActivity activity = open("CALL_FROM_OTHER").get();
        click(activity, R.id.BTN_Login_Providers_Twitter);
        // Twitter links twitter.com with no further step from the test, then finishes the screen.
        idle(500);

        assertTrue(linked(FirebaseAuth.getInstance().getCurrentUser(), "twitter.com"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void emailLeadsToSignInAndCreateLeadsToTheWizard() {
        LoginProvidersActivity activity = open("CALL_FROM_OTHER").get();
        click(activity, R.id.BTN_Login_Providers_Mail);
        // Mail starts the sign-in step, and Create starts the first step of the account wizard.
        assertEquals(CA_Step_SignIn_Activity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        click(activity, R.id.BTN_Login_Providers_Create);
        assertEquals(CA_Step_1_Logins_Activity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void decathlonSignInExchangesTheAccessTokenForTheFirebaseAccount() throws Exception {
        ActivityController<LoginProvidersActivity> controller = open("CALL_FROM_OTHER");
        LoginProvidersActivity activity = controller.get();
        click(activity, R.id.BTN_Login_Providers_Decathlon);
        Intent page = shadowOf(activity).getNextStartedActivity();
        // The page opened is the configured login URL with a state parameter appended. The next
        // test relies on a state this screen did not create.
        assertTrue(page.getDataString().startsWith(activity.getString(R.string.decathlon_login_url) + "&state="));

        // The browser's part: it opens the sign-in page, which redirects to the app with the access token.
        HttpURLConnection browser = (HttpURLConnection) new URL(page.getDataString()).openConnection();
        // Redirects are not followed, so the 302 response and its Location header can be read.
        browser.setInstanceFollowRedirects(false);
        assertEquals(302, browser.getResponseCode());
        // The redirect URL reaches the running screen as a new intent, the way a browser handing
        // back to the app would deliver it.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(browser.getHeaderField("Location"))));
        // Polls up to 50 times at 100 ms until the screen finishes.
        for (int i = 0; i < 50 && !activity.isFinishing(); i++) {
            idleRealTime(100);
        }

        // The token exchange signs in the Firebase user with uid D1 and records the custom
        // provider name in the app preferences.
        assertEquals("D1", FirebaseAuth.getInstance().getCurrentUser().getUid());
        assertEquals("decathlon", ApplicationRunner.instance.getAppPrefs().getCustomProvider());
        assertTrue(User.getInstance().isAuthentified());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aDecathlonRedirectThatNoSignInHereStartedSignsNoOneIn() throws Exception {
        // Another app opens the sign-in page itself and hands its redirect to this screen.
        HttpURLConnection browser = (HttpURLConnection) new URL(RuntimeEnvironment.getApplication().getString(R.string.decathlon_login_url) + "&state=other").openConnection();
        browser.setInstanceFollowRedirects(false);
        assertEquals(302, browser.getResponseCode());
        Intent redirect = new Intent(Intent.ACTION_VIEW, Uri.parse(browser.getHeaderField("Location")));
        // Here the redirect is the launching intent of a new screen that never started a sign-in
        // itself.
        LoginProvidersActivity activity = Robolectric.buildActivity(LoginProvidersActivity.class, redirect).setup().get();
        // Waits the full 30 rounds of 100 ms instead of polling, because the expected outcome is
        // that nothing happens.
        for (int i = 0; i < 30; i++) {
            idleRealTime(100);
        }

        // A redirect whose state this screen never issued signs no one in and leaves the screen
        // open.
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertFalse(activity.isFinishing());
    }
}
