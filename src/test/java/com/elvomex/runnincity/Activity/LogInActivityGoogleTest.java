/*
 * Checks Google sign-in from LogInActivity_google. The test clicks the Google button, takes the
 * intent the screen started for a result and passes that same intent back as an OK result, then
 * idles. Afterwards the current Firebase user must have a google.com provider entry and the
 * expected e-mail. The screen must then show the account-creation panel with its password field
 * hidden.
 */
package com.elvomex.runnincity.Activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.elvomex.runnincity.R;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.elvomex.runnincity.AppTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;

import static com.elvomex.runnincity.Activity.AccountTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class LogInActivityGoogleTest {

    @Test
    public void googleSignInAttachesTheGoogleEmailAndOpensTheProfileForm() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LogInActivity_google.class).putExtra("idCaller", "CALL_FROM_OTHER");
        LogInActivity_google activity = Robolectric.buildActivity(LogInActivity_google.class, intent).setup().get();
        idle(200);
        click(activity, R.id.BTN_Google_Connect_logIN);

        // The Google sign-in screen hands its intent back as the result.
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, signIn.intent);
        idle(3000);

        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        boolean google = false;
        // The OR-assign keeps google true once any provider entry is google.com, and it still
        // visits every entry without stopping early.
        for (UserInfo info : user.getProviderData()) google |= "google.com".equals(info.getProviderId());
        assertTrue(google);
        assertEquals("runner.google@example.com", user.getEmail());
        // After a provider sign-in, the flow continues into the account-creation panel instead of
        // closing the screen.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.VIEW_Create_RITC_Account).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.TXT_PasswordSignUp).getVisibility());
    }
}
