package com.elvomex.runnincity;

import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;

import android.support.design.widget.NavigationView;

import com.elvomex.runnincity.Activity.MainActivity;
import com.elvomex.runnincity.Interfaces.onFirebaseRequestComplete;
import com.elvomex.runnincity.Model.Point.Points;
import com.elvomex.runnincity.Model.User;
import com.elvomex.runnincity.Util.FirebaseRequestError;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;

import org.robolectric.Robolectric;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helpers for history, points and achievements: a signed-in user, and the runs and points the app
 * saves for that user, written in the shapes NavigationActivity and User.givePoints write them.
 */
public class HistoryTestSupport {

    /** Creates an e-mail account through the Auth stand-in and signs it in; returns its uid. */
    public static String signIn() {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("runner@mail.example", "secret123");
        shadowOf(Looper.getMainLooper()).idle();
        return FirebaseAuth.getInstance().getUid();
    }

    /** Home, then an item of its drawer; returns the intent of the screen it starts. */
    public static Intent fromHomeDrawer(int itemId, Class<?> screen) {
        AppDriver.setPosition(45.7640, 4.8357);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppDriver.run(2000);
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(itemId, 0);
        Intent next;
        while ((next = shadowOf(home).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName())) {
                return next;
            }
        }
        return null;
    }

    /** A run as NavigationActivity.saveRecordForHistoric saves it under User/<uid>/Historic/<uuid>; returns the key. */
    public static String saveRun(String routeKey, String date, int chronoInSecond, int travelledDistance, double ascent, int kCalories) {
        String key = UUID.randomUUID().toString();
        Map<String, Object> run = new HashMap<>();
        run.put("TravelledDistance", travelledDistance);
        run.put("MediumSpeed", (float) (travelledDistance / 1000.0 / (chronoInSecond / 3600.0)));
        run.put("kCalories", kCalories);
        run.put("dateLong", System.currentTimeMillis());
        run.put("SmartRun", routeKey);
        run.put("ChronoInSecond", chronoInSecond);
        run.put("Ascent", ascent);
        run.put("Date", date);
        run.put("HasCompletedSR", true);
        run.put("OS", "Android");
        FirebaseDatabase.getInstance().getReference("User/" + FirebaseAuth.getInstance().getUid() + "/Historic/" + key).updateChildren(run);
        shadowOf(Looper.getMainLooper()).idle();
        return key;
    }

    /** Points earned the way the app gives them: the rules read from Points/, then User.givePoints. */
    public static void givePoints(Points... points) {
        Points.fetchData(null);
        shadowOf(Looper.getMainLooper()).idle();
        for (Points point : points) {
            User.getInstance().givePoints(point, new onFirebaseRequestComplete() {
                @Override
                public void onCompletion(Boolean complete) {
                }

                @Override
                public void onFirebaseError(FirebaseRequestError.Error error) {
                }
            });
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The intent as the started activity gets it on a device: its extras written to a parcel and read back. */
    public static Intent delivered(Intent intent) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    /** Reads a node once through the stand-in's public API. */
    public static DataSnapshot read(String path) {
        return AppDriver.read(path);
    }
}
