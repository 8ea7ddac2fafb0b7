/*
 * Robolectric tests for the points screen. Each test signs in through HistoryTestSupport, seeds
 * User/<uid>/Points, then opens PointsActivity with the intent the home drawer's points item
 * sends. They check the total, the dated list, the empty state and both ways to the achievements
 * screen. After setup the main looper is flushed, so the database reads reach the screen before
 * any assertion.
 */
package com.elvomex.runnincity.Activity;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elvomex.runnincity.HistoryTestSupport;
import com.elvomex.runnincity.Model.Point.Points;
import com.elvomex.runnincity.R;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.elvomex.runnincity.AppTestRunner;
import org.robolectric.annotation.LooperMode;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class PointsActivityTest {

    private static PointsActivity open() {
        PointsActivity screen = Robolectric.buildActivity(PointsActivity.class,
                HistoryTestSupport.fromHomeDrawer(R.id.nav_points, PointsActivity.class)).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return screen;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheTotalAndTheDatedListNewestFirstAndLeadsToTheAchievements() {
        String uid = HistoryTestSupport.signIn();
        Map<String, Object> event = new HashMap<>();
        event.put("Key", "P2");
        event.put("Value", 15);
        event.put("Timestamp", 1767268800L);
        event.put("SpecialEvent", true);
        // A pushed entry with an explicit timestamp and SpecialEvent set. givePoints then adds two
        // more entries, for profile creation and a run.
        FirebaseDatabase.getInstance().getReference("User/" + uid + "/Points").push().setValue(event);
        HistoryTestSupport.givePoints(Points.create_profile, Points.run);

        PointsActivity screen = open();

        // 75 is 15 from the pushed entry plus 50 for the profile plus 10 for the run, the values
        // the achievements list below shows.
        assertEquals("My points : 75", ((TextView) screen.findViewById(R.id.number_points_title_textview)).getText().toString());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.no_points_container).getVisibility());
        ListView list = screen.findViewById(R.id.activity_points);
        // A ListView in Robolectric has no child rows until its items are populated.
        shadowOf(list).populateItems();
        assertEquals(3, list.getChildCount());
        View oldest = list.getChildAt(2);
        assertEquals("Share on social media", text(oldest, R.id.LB_Title_Points));
        // The row shows the stored value of 15, not the +5 the rule for sharing lists.
        assertEquals("+15 pts", text(oldest, R.id.LB_Number_Points_Attributed));
        // SpecialEvent true adds " - Special event" after the date.
        assertEquals("01/01/2026 - Special event", text(oldest, R.id.LB_Date_Points_Attributed));

        screen.findViewById(R.id.BTN_InfoPointsList).performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(AchievementsActivity.class.getName(), next.getComponent().getClassName());
        AchievementsActivity achievements = Robolectric.buildActivity(AchievementsActivity.class, next).setup().get();
        ListView rules = achievements.findViewById(R.id.Listview_AllPoints);
        shadowOf(rules).populateItems();
        // Four rules, in a fixed order, each with its title and points.
        assertEquals(4, rules.getChildCount());
        String[][] expected = {{"Create your profile", "+50 pts"}, {"Run a route", "+10 pts"},
                {"Share on social media", "+5 pts"}, {"Rate a route", "+5 pts"}};
        for (int i = 0; i < 4; i++) {
            assertEquals(expected[i][0], text(rules.getChildAt(i), R.id.LB_Title_Points));
            assertEquals(expected[i][1], text(rules.getChildAt(i), R.id.LB_Number_Points_Attributed));
        }
    }

    @Test
    public void showsTheEmptyStateWithoutPointsAndItsButtonLeadsToTheAchievements() {
        HistoryTestSupport.signIn();

        PointsActivity screen = open();

        assertEquals(View.VISIBLE, screen.findViewById(R.id.no_points_container).getVisibility());
        // With no entries, the list is hidden and the empty panel is shown in its place.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.activity_points).getVisibility());
        screen.findViewById(R.id.earn_points_button).performClick();
        assertEquals(AchievementsActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
