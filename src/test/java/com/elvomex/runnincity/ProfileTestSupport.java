package com.elvomex.runnincity;

import android.os.Looper;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/** Test helpers for the profile, languages and allergies: accounts and reads of the Firebase stand-in. */
public class ProfileTestSupport {

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Creates an e-mail account through the Auth stand-in (signed in afterwards) and returns its uid. */
    public static String signUp(String email) {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret12");
        idle();
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    /** Writes a profile node, as the sign-up writes it, under User/<uid>. */
    public static void seedProfile(String uid, Map<String, Object> profile) {
        FirebaseDatabase.getInstance().getReference("User/" + uid).setValue(profile);
        idle();
    }

    /** The value stored at the path (null when absent). */
    public static Object read(String path) {
        return AppDriver.read(path).getValue();
    }
}
