/*
 * Signs the user in to Firebase through several providers that all converge on the same exits.
 * Facebook, Google and Twitter each obtain a provider token and pass it to signInWithCredential.
 * Decathlon runs as a chain: handleDecathlonRedirect checks the returned state, signs in
 * anonymously if needed, then fetchDecathlonUser, then signInDecathlon, then a custom-token
 * sign-in. Every success ends in goToApp and every failure in showError, and both hide the
 * spinner. The SDK clients are created per attempt and fed from onActivityResult, and the
 * Decathlon state lives in this activity's own preferences between the click and the redirect.
 */
package com.elvomex.runnincity.Activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ProgressBar;

import com.elvomex.runnincity.AppPropertiesConfiguration;
import com.elvomex.runnincity.ApplicationRunner;
import com.elvomex.runnincity.Interfaces.OnCustomTokenGenerated;
import com.elvomex.runnincity.Interfaces.OnDecathlonDataFetched;
import com.elvomex.runnincity.Model.POJO.CustomToken;
import com.elvomex.runnincity.Model.POJO.Decathlon.DecathlonUser;
import com.elvomex.runnincity.R;
import com.elvomex.runnincity.Service.CustomProvidersService;
import com.elvomex.runnincity.Service.DecathlonExternalService;
import com.elvomex.runnincity.Util.AlertCreator;
import com.elvomex.runnincity.Util.JWTUtils;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.auth.TwitterAuthProvider;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import java.util.Arrays;
import java.util.UUID;

import timber.log.Timber;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * The sign-in hub: e-mail sign-in (CA_Step_SignIn_Activity), account creation
 * (CA_Step_1_Logins_Activity), Facebook, Google, Twitter and, when
 * AppPropertiesConfiguration.isDecathlonLoginActivated, Decathlon. The Decathlon sign-in page
 * (R.string.decathlon_login_url) redirects to runnincity://decathlon with the access token and the
 * state of the sign-in started here; the token is exchanged for a Firebase custom token.
 * Extra "idCaller", with LogInActivity's exits: CALL_FROM_NAVIGATION returns RESULT_OK after
 * sign-in, CALL_FROM_SPLASH opens MainActivity, and every one finishes (none and CALL_FROM_OTHER
 * too: the caller is below).
 */
public class LoginProvidersActivity extends AppCompatActivity {

    /**
     * onActivityResult uses this request code to pick out the Google result. The Facebook and
     * Twitter clients are handed every result instead.
     */
    private static final int RC_GOOGLE_SIGN_IN = 9001;
    /**
     * Recorded as the custom provider through AppPreferences after a successful Decathlon sign-in.
     */
    public static final String PROVIDER_DECATHLON = "decathlon";
    /**
     * The key, in this activity's own preferences file, holds the state sent with the last
     * Decathlon sign-in. handleDecathlonRedirect compares against it and removes it after a match.
     */
    private static final String DECATHLON_STATE = "decathlon_state";

    /**
     * Read once in onCreate and used only by goToApp; values other than the two it tests simply
     * finish.
     */
    private String idCaller;
    private ProgressBar PRB_Loading;
    private FirebaseAuth mAuth;
    /**
     * Created on the first Facebook or Twitter attempt and null until then, which is why
     * onActivityResult checks both fields before forwarding.
     */
    private CallbackManager callbackManager;
    private TwitterAuthClient mTwitterAuthClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_providers);
        idCaller = getIntent().getStringExtra("idCaller");
        mAuth = FirebaseAuth.getInstance();
        PRB_Loading = findViewById(R.id.PRB_Login_Providers_Loading);

        findViewById(R.id.BTN_Login_Providers_Mail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The e-mail screens are opened on top without finishing this activity, so it
                // stays below them.
                startActivity(new Intent(LoginProvidersActivity.this, CA_Step_SignIn_Activity.class));
            }
        });
        findViewById(R.id.BTN_Login_Providers_Create).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginProvidersActivity.this, CA_Step_1_Logins_Activity.class));
            }
        });
        findViewById(R.id.BTN_Login_Providers_Facebook).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signInFacebook();
            }
        });
        findViewById(R.id.BTN_Login_Providers_Google).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The spinner stays visible until onActivityResult reaches either the credential
                // sign-in outcome or the ApiException branch.
                showLoading(true);
                // Requesting the ID token for the server client id is what later lets the account
                // become a GoogleAuthProvider credential.
                GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestIdToken(getString(R.string.server_client_id))
                        .requestEmail()
                        .build();
                startActivityForResult(GoogleSignIn.getClient(LoginProvidersActivity.this, gso).getSignInIntent(), RC_GOOGLE_SIGN_IN);
            }
        });
        findViewById(R.id.BTN_Login_Providers_Twitter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signInTwitter();
            }
        });
        View decathlonButton = findViewById(R.id.BTN_Login_Providers_Decathlon);
        // Only the button depends on this flag; handleDecathlonRedirect still runs on every
        // intent.
        decathlonButton.setVisibility(AppPropertiesConfiguration.isDecathlonLoginActivated ? View.VISIBLE : View.GONE);
        decathlonButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The page hands the state back with the token, so only a sign-in started here is taken.
                String state = UUID.randomUUID().toString();
                // apply writes to disk in the background but updates the in-memory value at once,
                // so the redirect handler in this process reads the new state.
                getPreferences(MODE_PRIVATE).edit().putString(DECATHLON_STATE, state).apply();
                // The state is appended with '&', so the configured sign-in URL must already carry
                // a query string.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.decathlon_login_url) + "&state=" + state)));
            }
        });

        // onCreate checks its launching intent, and onNewIntent checks intents delivered to an
        // existing instance; both go through the same host check.
        handleDecathlonRedirect(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleDecathlonRedirect(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (callbackManager != null) {
            // Every result is forwarded to each SDK client that exists, and each SDK decides from
            // the request code whether the result is its own.
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
        if (mTwitterAuthClient != null) {
            mTwitterAuthClient.onActivityResult(requestCode, resultCode, data);
        }
        if (requestCode == RC_GOOGLE_SIGN_IN) {
            try {
                // getResult throws ApiException for a failed or cancelled Google sign-in, which
                // ends in showError.
                GoogleSignInAccount account = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException.class);
                signInWithCredential(GoogleAuthProvider.getCredential(account.getIdToken(), null));
            } catch (ApiException e) {
                Timber.w("Google sign-in failed: %d", e.getStatusCode());
                showError();
            }
        }
    }

    private void signInFacebook() {
        showLoading(true);
        // Each attempt gets a fresh CallbackManager. registerCallback ties this attempt's callback
        // to the LoginManager singleton, and onActivityResult forwards results to this manager.
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                signInWithCredential(FacebookAuthProvider.getCredential(loginResult.getAccessToken().getToken()));
            }

            @Override
            public void onCancel() {
                // A cancel only hides the spinner, with no error toast.
                showLoading(false);
            }

            @Override
            public void onError(FacebookException error) {
                Timber.e(error);
                showError();
            }
        });
        // The access token returned with these two read permissions becomes the Firebase
        // credential in onSuccess.
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email"));
    }

    private void signInTwitter() {
        showLoading(true);
        // A new client for each attempt; onActivityResult must forward to it for the authorize
        // callback to fire.
        mTwitterAuthClient = new TwitterAuthClient();
        mTwitterAuthClient.authorize(this, new Callback<TwitterSession>() {
            @Override
            public void success(Result<TwitterSession> result) {
                // A Twitter credential needs both the token and its secret.
                signInWithCredential(TwitterAuthProvider.getCredential(
                        result.data.getAuthToken().token, result.data.getAuthToken().secret));
            }

            @Override
            public void failure(TwitterException exception) {
                Timber.e(exception);
                showError();
            }
        });
    }

    private void signInWithCredential(AuthCredential credential) {
        // Passing the activity scopes the listener to it, so the listener is removed when the
        // activity stops.
        mAuth.signInWithCredential(credential).addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                if (task.isSuccessful()) {
                    goToApp();
                } else {
                    showError();
                }
            }
        });
    }

    /**
     * runnincity://decathlon?access_token=...&state=... (or #access_token=...&state=...): with the
     * state of the sign-in started here, the Decathlon profile is read, the person id of the token
     * gets a Firebase custom token, and the user signs in with it.
     */
    private void handleDecathlonRedirect(Intent intent) {
        Uri data = intent.getData();
        // Intents without data or with another host, such as a plain launch, return silently, so
        // calling this on every intent has no effect on them.
        if (data == null || !getString(R.string.decathlon_redirect_host).equals(data.getHost())) {
            return;
        }
        String token = data.getQueryParameter("access_token");
        String state = data.getQueryParameter("state");
        // Fallback for tokens delivered in the fragment. Prefixing '?' lets the fragment be parsed
        // as a query, so '#access_token=abc&state=xyz' gives token abc and state xyz.
        if (token == null && data.getFragment() != null) {
            Uri fragment = Uri.parse("?" + data.getFragment());
            token = fragment.getQueryParameter("access_token");
            state = fragment.getQueryParameter("state");
        }
        String expectedState = getPreferences(MODE_PRIVATE).getString(DECATHLON_STATE, null);
        // A missing token, no stored state (none started here, or already consumed) or a different
        // state all end in the error toast.
        if (token == null || expectedState == null || !expectedState.equals(state)) {
            showError();
            return;
        }
        // Removing the state after a match makes a repeat of the same redirect fail the check
        // above.
        getPreferences(MODE_PRIVATE).edit().remove(DECATHLON_STATE).apply();
        showLoading(true);
        // A final copy is needed because the anonymous sign-in listener captures it.
        final String accessToken = token;
        if (mAuth.getCurrentUser() == null) {
            // The cloud function is called with the ID token of a current (anonymous) user.
            mAuth.signInAnonymously().addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                @Override
                public void onComplete(@NonNull Task<AuthResult> task) {
                    if (task.isSuccessful()) {
                        fetchDecathlonUser(accessToken);
                    } else {
                        showError();
                    }
                }
            });
        } else {
            fetchDecathlonUser(accessToken);
        }
    }

    private void fetchDecathlonUser(final String accessToken) {
        new DecathlonExternalService().getDecathlonUserProfileInfo(accessToken, new OnDecathlonDataFetched() {
            @Override
            public void onSuccess(DecathlonUser user) {
                String personId;
                try {
                    // The person id is read from the token first. Any exception there falls back
                    // to the fetched profile's id, and if that is null too, the sign-in stops with
                    // an error.
                    personId = JWTUtils.getPersonIdFromToken(accessToken);
                } catch (Exception e) {
                    personId = user.getId();
                }
                if (personId == null) {
                    showError();
                    return;
                }
                signInDecathlon(accessToken, personId);
            }

            @Override
            public void onFailure(Exception e) {
                Timber.e(e);
                showError();
            }
        });
    }

    private void signInDecathlon(final String accessToken, String personId) {
        // The cloud service exchanges the person id for a Firebase custom token. Signing in with
        // that token makes its user the current user in place of any anonymous one.
        new CustomProvidersService().getCustomTokenDecathlon(personId, new OnCustomTokenGenerated() {
            @Override
            public void onSuccess(CustomToken customToken) {
                mAuth.signInWithCustomToken(customToken.getCustomToken()).addOnCompleteListener(LoginProvidersActivity.this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            // The access token is saved under AUTH_STATE and the provider recorded
                            // only after Firebase accepts the custom token, so a failed exchange
                            // leaves both untouched.
                            getSharedPreferences("AuthStatePreference", MODE_PRIVATE).edit()
                                    .putString("AUTH_STATE", accessToken).apply();
                            ApplicationRunner.instance.getAppPrefs().setCustomProvider(PROVIDER_DECATHLON);
                            goToApp();
                        } else {
                            showError();
                        }
                    }
                });
            }

            @Override
            public void onFailure(Exception exception) {
                Timber.e(exception);
                showError();
            }
        });
    }

    private void goToApp() {
        showLoading(false);
        // The literal comes first in the comparison, so a null idCaller falls through to a plain
        // finish.
        if ("CALL_FROM_NAVIGATION".equals(idCaller)) {
            setResult(Activity.RESULT_OK);
        } else if ("CALL_FROM_SPLASH".equals(idCaller)) {
            startActivity(new Intent(this, MainActivity.class));
        }
        // finish runs for every caller. The RESULT_OK set above reaches a caller only if it
        // started this activity for a result.
        finish();
    }

    private void showError() {
        showLoading(false);
        // Every failure path, for any provider, shows this same toast.
        AlertCreator.createToast(getString(R.string.ERROR_AUTHENTIFICATION_SERVER), this).show();
    }

    private void showLoading(boolean loading) {
        // INVISIBLE rather than GONE keeps the bar's space in the layout, so the buttons do not
        // move.
        PRB_Loading.setVisibility(loading ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
