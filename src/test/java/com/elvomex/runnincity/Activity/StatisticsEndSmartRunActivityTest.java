/*
 * Opens the end-of-run summary the way the run screen would and checks what it shows, what it
 * stores in the Firebase test database and where it goes next. openSummary reads route R1 and city
 * V1 from the database, builds a Statistic for 30 minutes and 5200 m and launches
 * StatisticsEndSmartRunActivity with the three extras. Each test first signs in a runner through
 * NavigationActivityTest's helpers and then opens the summary. It then rates, closes or shares,
 * idles the main looper and reads the database back. One test checks the shown figures and a
 * five-star evaluation with its points. Another checks that a low rating asks for a comment and
 * that a zero weight shows a note. The third checks that the run's picture goes out through a
 * chooser.
 */
package com.elvomex.runnincity.Activity;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.elvomex.runnincity.AppDriver;
import com.elvomex.runnincity.Fragment.Dialogs.DialogWriteFeedback;
import com.elvomex.runnincity.Model.City;
import com.elvomex.runnincity.Model.Point.Points;
import com.elvomex.runnincity.Model.Route;
import com.elvomex.runnincity.Model.Statistic;
import com.elvomex.runnincity.R;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.elvomex.runnincity.AppTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.Map;

import static com.elvomex.runnincity.Activity.NavigationActivityTest.idle;
import static com.elvomex.runnincity.Activity.NavigationActivityTest.read;
import static com.elvomex.runnincity.Activity.NavigationActivityTest.signInRunner;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The end-of-run summary, opened with the extras the run screen hands on (route, statistic_SR, earned_points).
 */
@RunWith(AppTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class StatisticsEndSmartRunActivityTest {

    /**
     * Reads a database path once. The listener writes into a one-element array because the
     * anonymous class can only capture an effectively final local.
     */
    private static DataSnapshot snapshot(String path) {
        final DataSnapshot[] value = new DataSnapshot[1];
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot;
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        // The callback is posted to the main looper, so the looper is idled before the array is
        // read; if nothing arrives in time, or the read is cancelled, null is returned.
        idle(100);
        return value[0];
    }

    /** As the run screen builds it after 30 min and 5200 m; the point rules were loaded by the run screen. */
    private StatisticsEndSmartRunActivity openSummary(int weight) throws Exception {
        // The point rules are loaded before the summary opens, as they would be after a real run.
        Points.fetchData(null);
        Route route = new Route(snapshot("Route/R1"), false);
        route.setCity(new City(snapshot("City/V1")));
        Statistic statistic = new Statistic();
        statistic.setRoute(route);
        statistic.setChronoInSecond(1800);
        statistic.setTravelledDistance(5200);
        // 5200 m in 1800 s is 5.2 km in half an hour, so the test expects 10.4 km/h, which the
        // speed label shows.
        statistic.setMediumSpeed(Statistic.returnmediumSpeed(5200, 1800).floatValue());
        statistic.setAscent(25.0);
        statistic.setUserWeight(weight);
        // The minutes argument 30 matches the 1800 s chrono. With a weight of 0 the second test
        // expects the calorie note instead of a figure.
        statistic.setkCalories(Statistic.calculateCalorie(10.4f, weight, 30));
        Bundle data = new Bundle();
        data.putParcelable("route", route);
        data.putParcelable("statistic_SR", statistic);
        // These 20 points are only displayed; the points the test later reads from the database
        // come from the evaluation.
        data.putInt("earned_points", 20);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StatisticsEndSmartRunActivity.class);
        intent.putExtras(data);
        StatisticsEndSmartRunActivity summary = (StatisticsEndSmartRunActivity) new AppDriver().launch(intent);
        // The main looper is idled so that the database reads and layout queued by onCreate finish
        // before views are inspected.
        idle(500);
        return summary;
    }

    /** The farewell lasts 5 s, then the screen returns to Home, the base of the app's task. */
    private static void farewellReturnsHome(StatisticsEndSmartRunActivity summary) throws Exception {
        // The shadow ActivityManager reports a single task whose base activity is MainActivity, so
        // anything that reads the running tasks finds Home at the base.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.baseActivity = new ComponentName(summary, MainActivity.class);
        ActivityManager manager = (ActivityManager) summary.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(manager).setTasks(Collections.singletonList(task));
        // Its timers run in real time; the main thread keeps up with them.
        for (int i = 0; i < 55; i++) {
            Thread.sleep(100);
            idle(100);
        }
        assertTrue(summary.isFinishing());
    }

    /**
     * Fails unless exactly one evaluation sits under route R1, so an evaluation left over from
     * earlier would also fail the test.
     */
    private static Map<?, ?> onlyEvaluation() {
        Map<?, ?> evaluations = (Map<?, ?>) read("Evaluation/R1");
        assertEquals(1, evaluations.size());
        return (Map<?, ?>) evaluations.values().iterator().next();
    }

    @Test
    public void theSummaryShowsTheRunAndFiveStarsAreStoredWithTheirPoints() throws Exception {
        String uid = signInRunner(0);
        StatisticsEndSmartRunActivity summary = openSummary(70);
        assertEquals("Presqu'île loop", ((TextView) summary.findViewById(R.id.LB_ROUTE_NAME_EVALUATION)).getText().toString());
        assertEquals("00:30:00", ((TextView) summary.findViewById(R.id.LB_Chrono_Stat)).getText().toString());
        // The expected texts are built with String.format in the default locale, so they carry the
        // same decimal separator as a screen that formats the same way.
        assertEquals(String.format("%.2f km", 5.2), ((TextView) summary.findViewById(R.id.LB_Distance_Stat)).getText().toString());
        // Only the start is compared, because the speed text goes on past the number.
        assertTrue(((TextView) summary.findViewById(R.id.LB_Speed_Stat)).getText().toString().startsWith(String.format("%.1f", 10.4)));
        // 10 km/h for a 70 kg runner: 10 * 3 * 70 / 200 = 10 kcal a minute, 300 in 30 minutes.
        assertEquals("300 kcal", ((TextView) summary.findViewById(R.id.LB_Units_Calorie_Stats)).getText().toString());
        assertEquals("You earned 20 points!", ((TextView) summary.findViewById(R.id.number_points_earned_textview)).getText().toString());
        // The sponsor container must hold exactly one child view.
        assertEquals("the sponsor's logo", 1, ((android.view.ViewGroup) summary.findViewById(R.id.logo_sponsor_container)).getChildCount());

        ((RatingBar) summary.findViewById(R.id.enjoy_rating_bar)).setRating(5);
        // The rating is set before closing, because closing is what sends the evaluation.
        summary.findViewById(R.id.close_summary_button).performClick();
        idle(300);

        Map<?, ?> evaluation = onlyEvaluation();
        // The stored number is compared as a double with zero tolerance, so 5 and 5.0 both pass.
        assertEquals(5.0, ((Number) evaluation.get("Q1")).doubleValue(), 0);
        assertEquals(uid, evaluation.get("uid"));
        assertEquals("Android", evaluation.get("OS"));
        // With a five-star rating no comment is asked for, so the evaluation has no FreeAnswer
        // key.
        assertNull(evaluation.get("FreeAnswer"));
        Map<?, ?> points = (Map<?, ?>) read("User/" + uid + "/Points");
        Map<?, ?> point = (Map<?, ?>) points.values().iterator().next();
        // The first entry under the user's Points is expected to be the evaluation's reward: key
        // P3, value 5.
        assertEquals("P3", point.get("Key"));
        assertEquals(5L, ((Number) point.get("Value")).longValue());
        assertEquals(android.view.View.VISIBLE, summary.findViewById(R.id.VIEW_ByeBye).getVisibility());
        farewellReturnsHome(summary);
    }

    @Test
    public void threeStarsOrFewerAskACommentStoredWithTheEvaluationAndNoWeightShowsTheNote() throws Exception {
        signInRunner(0);
        // A weight of 0 makes the calorie info button show the NEED_WEIGHT_INFO toast.
        StatisticsEndSmartRunActivity summary = openSummary(0);
        summary.findViewById(R.id.BTN_Info_Calorie).performClick();
        assertEquals(summary.getString(R.string.NEED_WEIGHT_INFO), ShadowToast.getTextOfLatestToast());

        ((RatingBar) summary.findViewById(R.id.enjoy_rating_bar)).setRating(2);
        // With a rating of 2, closing opens the comment dialog instead of storing the evaluation
        // straight away; the loop below looks for that dialog among the fragments.
        summary.findViewById(R.id.close_summary_button).performClick();
        idle(300);
        DialogWriteFeedback dialog = null;
        for (Fragment f : summary.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogWriteFeedback) dialog = (DialogWriteFeedback) f;
        }
        assertNotNull("the comment dialog", dialog);
        ((EditText) dialog.getView().findViewById(R.id.text_dialog)).setText("Too many traffic lights");
        // In this dialog, location_settings_button is the button that submits the comment; the
        // evaluation read next must carry the text typed above.
        dialog.getView().findViewById(R.id.location_settings_button).performClick();
        idle(300);

        Map<?, ?> evaluation = onlyEvaluation();
        assertEquals(2.0, ((Number) evaluation.get("Q1")).doubleValue(), 0);
        assertEquals("Too many traffic lights", evaluation.get("FreeAnswer"));
        farewellReturnsHome(summary);
    }

    @Test
    public void thePictureOfTheRunIsSharedThroughTheChooser() throws Exception {
        signInRunner(0);
        Application app = RuntimeEnvironment.getApplication();
        // The storage permissions are granted so that the summary can write the picture file it
        // shares.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // The device's part: an installed app that takes shared pictures.
        ResolveInfo sharer = new ResolveInfo();
        sharer.activityInfo = new ActivityInfo();
        sharer.activityInfo.packageName = "com.example.photos";
        sharer.activityInfo.name = "com.example.photos.Share";
        sharer.activityInfo.applicationInfo = new ApplicationInfo();
        sharer.activityInfo.applicationInfo.packageName = "com.example.photos";
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("image/*");
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(send, sharer);

        StatisticsEndSmartRunActivity summary = openSummary(70);
        Fragment share = summary.getSupportFragmentManager().findFragmentById(R.id.fragment_layout_share);
        // The share fragment shows the distance with two decimals and no unit.
        assertEquals(String.format("%.2f", 5.2), ((TextView) share.getView().findViewById(R.id.TXT_Number_KM_Left)).getText().toString());
        share.getView().findViewById(R.id.btn_imageCity).performClick();
        // The picture is prepared after the first click; idling 1000 ms lets that finish before
        // the share button is pressed.
        idle(1000);
        share.getView().findViewById(R.id.btn_InstagramShare).performClick();
        idle(300);

        // The started activity is a chooser that wraps the actual send intent in EXTRA_INTENT.
        Intent chooser = shadowOf(summary).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("image/*", shared.getType());
        Uri picture = shared.getParcelableExtra(Intent.EXTRA_STREAM);
        // A non-empty file at the stream's path shows that the picture was really written.
        assertTrue(new java.io.File(picture.getPath()).length() > 0);
        assertEquals("Presqu'île loop", shared.getStringExtra(Intent.EXTRA_TITLE));
    }
}
