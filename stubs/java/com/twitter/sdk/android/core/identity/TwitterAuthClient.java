/*
 * Stand-in for Twitter Kit's sign-in client (Twitter's servers are not reachable): authorize signs
 * in a fixed local test account and answers on the main looper; requestEmail gives that account's
 * e-mail. No sign-in screen is started, so onActivityResult has nothing to collect.
 */
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

public class TwitterAuthClient {

    static final long TEST_USER_ID = 1001L;
    static final String TEST_USER_NAME = "runner_test";
    static final String TEST_EMAIL = "runner.twitter@example.com";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public void authorize(final Activity activity, final Callback<TwitterSession> callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (activity == null || activity.isFinishing()) {
                    callback.failure(new TwitterException("Authorization failed, activity is finishing"));
                    return;
                }
                TwitterSession session = new TwitterSession(
                        new TwitterAuthToken("twitter-token-" + TEST_USER_ID, "twitter-secret-" + TEST_USER_ID),
                        TEST_USER_ID, TEST_USER_NAME);
                Twitter.getSessionManager().setActiveSession(session);
                callback.success(new Result<>(session));
            }
        });
    }

    public void requestEmail(final TwitterSession session, final Callback<String> callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (session == null || session.getUserId() != TEST_USER_ID) {
                    callback.failure(new TwitterException("Session is not authorized"));
                } else {
                    callback.success(new Result<>(TEST_EMAIL));
                }
            }
        });
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // authorize answers directly; no sign-in activity result to handle.
    }
}
