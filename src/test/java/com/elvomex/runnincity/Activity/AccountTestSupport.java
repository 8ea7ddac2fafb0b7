/*
 * Helpers for account tests under Robolectric's paused main looper. They drive the UI by view id,
 * advance the looper in 100 ms steps, create and sign out e-mail users through FirebaseAuth, and
 * read the app's stored data back through AppDriver. facebookLoginResult answers the started
 * Facebook login activity with a successful result built from a parcel. facebookGraphProfile puts
 * a JVM-wide URL handler in front of https, so the SDK's Graph calls get test profiles kept in
 * system properties. Contacts is a content provider with two fixed contacts for the address-book
 * code.
 */
package com.elvomex.runnincity.Activity;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.TextView;

import com.elvomex.runnincity.AppDriver;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;

import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Test helpers for accounts: the device's and the outside services' part. */
final class AccountTestSupport {

    private AccountTestSupport() {
    }

    /**
     * Time is advanced in 100 ms steps, and a count that is not a multiple of 100 rounds up: 250
     * gives three steps.
     */
    static void idle(long millis) {
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** Waits for work posted from a java.util.Timer thread (the provider error flips). */
    static void idleRealTime(long millis) throws InterruptedException {
        // Wall-clock time has to pass because a java.util.Timer runs on its own thread and does
        // not follow the looper's clock; each 50 ms sleep is followed by 100 ms of looper time.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(50);
            idle(100);
        }
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        // After the click, 1.5 s of looper time lets the work the click posted finish before the
        // test looks.
        view.performClick();
        idle(1500);
    }

    static void await(Task<?> task) {
        // The task gets 200 ms of looper time; a task that is still incomplete also counts as not
        // successful, and its exception is then null.
        idle(200);
        if (!task.isSuccessful()) throw new AssertionError(task.getException());
    }

    /** An e-mail account made the way the app makes it, then signed out. */
    static String account(String email, String password) {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        Task<?> task = auth.createUserWithEmailAndPassword(email, password);
        await(task);
        // The uid is read before signing out, because signing out clears the current user.
        String uid = auth.getCurrentUser().getUid();
        auth.signOut();
        return uid;
    }

    /** The value stored at a path of the database stand-in. */
    static DataSnapshot read(String path) {
        return AppDriver.read(path);
    }

    /**
     * Hands back the Facebook login screen's result for the login the activity started, as the
     * SDK's LoginFragment does: a LoginClient.Result (code SUCCESS, the access token, the request
     * it answers) under "com.facebook.LoginFragment:Result", with RESULT_OK. The Result is built
     * through its public Parcelable CREATOR, from a parcel in the order its writeToParcel writes.
     */
    static void facebookLoginResult(Activity activity, String token, List<String> granted, List<String> declined) {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        if (started == null || !started.intent.getComponent().getClassName().equals("com.facebook.FacebookActivity")) {
            throw new AssertionError("The Facebook login screen was not started");
        }
        // The request the activity sent is read back so the result can carry the request it
        // answers.
        Bundle requestBundle = started.intent.getBundleExtra("com.facebook.LoginFragment:Request");
        // Without the SDK's class loader, the bundle could not rebuild the request parcelable.
        requestBundle.setClassLoader(AccessToken.class.getClassLoader());
        Parcelable request = requestBundle.getParcelable("request");
        // The token expires an hour from now, and its user id is built from the token: token abc
        // gives fb-user-abc.
        AccessToken accessToken = new AccessToken(token, FacebookSdk.getApplicationId(), "fb-user-" + token, granted, declined,
                AccessTokenSource.WEB_VIEW, new Date(System.currentTimeMillis() + 3600_000L), new Date(), null);
        Parcel parcel = Parcel.obtain();
        // The fields must follow the exact order and types that Result's writeToParcel uses; one
        // field out of place shifts every later read.
        parcel.writeString("SUCCESS");
        parcel.writeParcelable(accessToken, 0);
        parcel.writeString(null);
        parcel.writeString(null);
        parcel.writeParcelable(request, 0);
        parcel.writeInt(-1);
        parcel.writeInt(-1);
        // Rewinds the parcel so createFromParcel starts at the first field.
        parcel.setDataPosition(0);
        Parcelable result;
        try {
            // LoginClient.Result is public, nested in a package-private class: its CREATOR is
            // reached by name.
            Parcelable.Creator<?> creator = (Parcelable.Creator<?>) Class.forName("com.facebook.login.LoginClient$Result")
                    .getField("CREATOR").get(null);
            result = (Parcelable) creator.createFromParcel(parcel);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        parcel.recycle();
        Bundle extras = new Bundle();
        extras.putParcelable("com.facebook.LoginFragment:Result", result);
        Intent data = new Intent();
        data.putExtras(extras);
        // Delivered against the intent that was started, so the activity receives it as the answer
        // to its own request.
        shadow.receiveResult(started.intent, Activity.RESULT_OK, data);
        idle(1000);
    }

    /**
     * Facebook's Graph server for the test: the SDK's requests to graph.facebook.com are answered
     * with the profile of the request's access token (given by the test), or Graph's error for an
     * unknown token or path. Other https hosts are unreachable, as offline. The JVM takes one URL
     * handler factory, so it is installed once and reads the profiles from system properties.
     */
    static void facebookGraphProfile(String token, String profileJson) {
        // The lock and the marker property keep the factory from being set twice, which
        // URL.setURLStreamHandlerFactory refuses by throwing an Error.
        synchronized (System.class) {
            if (System.getProperty("accounts.graph") == null) {
                URL.setURLStreamHandlerFactory(new GraphHandlerFactory());
                System.setProperty("accounts.graph", "installed");
            }
        }
        // Profiles are keyed by token, so tests can register several; a later call with the same
        // token replaces the profile.
        System.setProperty("accounts.graph.profile." + token, profileJson);
    }

    static final class GraphHandlerFactory implements URLStreamHandlerFactory {
        @Override
        public URLStreamHandler createURLStreamHandler(String protocol) {
            // Returning null leaves other protocols to the JVM's own handlers.
            if (!"https".equals(protocol)) return null;
            return new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    // Any other host fails as if it could not be resolved, so no request leaves
                    // the test.
                    if (!"graph.facebook.com".equals(url.getHost())) {
                        throw new UnknownHostException(url.getHost());
                    }
                    return new GraphConnection(url);
                }
            };
        }
    }

    static final class GraphConnection extends HttpURLConnection {
        private byte[] body;

        GraphConnection(URL url) {
            super(url);
        }

        @Override
        public void connect() {
            // The response is built once, and later calls from getResponseCode or the stream
            // getters reuse it.
            if (body != null) return;
            String token = null;
            String query = url.getQuery() == null ? "" : url.getQuery();
            for (String pair : query.split("&")) {
                // 13 is the length of access_token=, so the rest of the pair, URL-decoded, is the
                // token; if several pairs match, the last one wins.
                if (pair.startsWith("access_token=")) token = URLDecoder.decode(pair.substring(13));
            }
            String profile = token == null ? null : System.getProperty("accounts.graph.profile." + token);
            // Only a known token on a path ending in /me gets its profile with 200; anything else
            // gets 400 and a Graph-style OAuth error body.
            if (profile != null && url.getPath().endsWith("/me")) {
                responseCode = HTTP_OK;
                body = profile.getBytes(StandardCharsets.UTF_8);
            } else {
                responseCode = HTTP_BAD_REQUEST;
                body = "{\"error\":{\"message\":\"Invalid OAuth access token.\",\"type\":\"OAuthException\",\"code\":190}}"
                        .getBytes(StandardCharsets.UTF_8);
            }
            connected = true;
        }

        @Override
        public int getResponseCode() {
            connect();
            return responseCode;
        }

        @Override
        public InputStream getInputStream() throws IOException {
            connect();
            // As with a real HttpURLConnection, an error status throws here, and the body is read
            // from getErrorStream instead.
            if (responseCode >= 400) throw new IOException("HTTP " + responseCode);
            return new ByteArrayInputStream(body);
        }

        @Override
        public InputStream getErrorStream() {
            connect();
            return responseCode >= 400 ? new ByteArrayInputStream(body) : null;
        }

        @Override
        public void disconnect() {
        }

        @Override
        public boolean usingProxy() {
            return false;
        }
    }

    static List<String> list(String... values) {
        // No arguments give the immutable empty list; otherwise the result is a fixed-size list
        // backed by the array.
        return values.length == 0 ? Collections.<String>emptyList() : Arrays.asList(values);
    }

    /**
     * The device's address book: contact 1 "Marie Curie" with two numbers, contact 2 "Paul Dupont"
     * with one.
     */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Phone queries are recognised by their URI prefix, and the contact id is read from
            // the first selection argument, so callers must pass it there.
            if (uri.toString().startsWith(ContactsContract.CommonDataKinds.Phone.CONTENT_URI.toString())) {
                MatrixCursor phones = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                        ContactsContract.CommonDataKinds.Phone.NUMBER});
                String id = selectionArgs == null ? null : selectionArgs[0];
                if ("1".equals(id)) {
                    phones.addRow(new Object[]{"1", "+33 6 11 22 33 44"});
                    phones.addRow(new Object[]{"1", "+33 4 72 00 00 00"});
                } else if ("2".equals(id)) {
                    phones.addRow(new Object[]{"2", "+33 6 55 66 77 88"});
                }
                return phones;
            }
            MatrixCursor contacts = new MatrixCursor(new String[]{ContactsContract.Contacts._ID,
                    ContactsContract.Contacts.HAS_PHONE_NUMBER, ContactsContract.Contacts.DISPLAY_NAME});
            // Any other URI is treated as a single-contact lookup whose id is the last path
            // segment; an unknown id gives an empty cursor.
            String id = uri.getLastPathSegment();
            if ("1".equals(id)) contacts.addRow(new Object[]{"1", "1", "Marie Curie"});
            if ("2".equals(id)) contacts.addRow(new Object[]{"2", "1", "Paul Dupont"});
            return contacts;
        }

        /**
         * The provider only answers queries: getType and insert return null, and delete and update
         * change nothing and return 0.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
