/*
 * Covers choosing allergies from the profile and what the choice changes. The first test signs up
 * a user, seeds a profile with one allergen and opens ProfileActivity. Tapping the allergen field
 * opens UserAllergyActivity from the started intent, and rows are ticked there. The screen is
 * destroyed and the stored allergens are checked; the profile is then resumed to check its label.
 * The pollen grade is worked out from a route's allergen data. The second test, on a short screen,
 * ticks the first visible rows and scrolls to the end. It checks that every recycled row shows its
 * own tick.
 */
package com.elvomex.runnincity.Activity;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.elvomex.runnincity.ProfileTestSupport;
import com.elvomex.runnincity.Model.Allergies;
import com.elvomex.runnincity.Model.POJO.Route.Allergens.RouteAllergenData;
import com.elvomex.runnincity.R;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.elvomex.runnincity.AppTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class UserAllergyActivityTest {

    /**
     * Advances the paused main looper's clock by 100 ms, running whatever falls due in that time.
     */
    private static void frame() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * Takes keys and values in alternating order; an odd count throws
     * ArrayIndexOutOfBoundsException, and a non-String key throws ClassCastException.
     */
    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    /** Scrolls to each row in turn and taps the ones whose name is given. */
    private static void tap(RecyclerView list, String... names) {
        Set<String> wanted = new HashSet<>(Arrays.asList(names));
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // The row is scrolled into view and a frame is run first, because
            // findViewHolderForAdapterPosition returns null for a row that is not laid out.
            list.scrollToPosition(i);
            frame();
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            if (wanted.contains(((TextView) row.findViewById(R.id.allergy_name)).getText().toString())) {
                row.findViewById(R.id.container_allergy).performClick();
            }
        }
    }

    @Test
    public void allergiesTickedFromTheProfileAreSavedAndSetThePollenGrade() {
        String uid = ProfileTestSupport.signUp("anne@example.com");
        Map<String, Object> profile = new HashMap<>();
        profile.put("Firstname", "Anne");
        profile.put("TotalDistanceRun", 4500);
        // AL10 is the one allergen seeded, and the profile shows it as Grasses.
        profile.put("Allergens", map("AL10", true));
        ProfileTestSupport.seedProfile(uid, profile);
        ActivityController<ProfileActivity> profileScreen = Robolectric.buildActivity(ProfileActivity.class, new Intent()).setup();
        ProfileTestSupport.idle();
        assertEquals("Grasses", ((TextView) profileScreen.get().findViewById(R.id.allergens_editext)).getText().toString());

        profileScreen.get().findViewById(R.id.allergens_editext).performClick();
        Intent next = shadowOf(profileScreen.get()).getNextStartedActivity();
        assertEquals(UserAllergyActivity.class.getName(), next.getComponent().getClassName());
        // The profile is paused so that resume() later makes it show the allergens again.
        profileScreen.pause();
        ActivityController<UserAllergyActivity> allergies = Robolectric.buildActivity(UserAllergyActivity.class, next).setup();
        frame();
        RecyclerView list = allergies.get().findViewById(R.id.allergies_recyclerview);
        assertEquals(11, list.getAdapter().getItemCount());
        // Grasses was already ticked, so tapping it unticks it, while Birch and Oak become ticked.
        tap(list, "Birch", "Oak", "Grasses");
        // The choices are checked only after the screen has been taken through pause, stop and
        // destroy, and idled, so the stored values are those present once the screen is closed.
        allergies.pause().stop().destroy();
        ProfileTestSupport.idle();

        // AL2 and AL9 are the newly ticked rows. AL10 stays as false instead of being removed.
        assertEquals(map("AL2", true, "AL9", true, "AL10", false), ProfileTestSupport.read("User/" + uid + "/Allergens"));
        assertEquals("Anne", ProfileTestSupport.read("User/" + uid + "/Firstname"));
        // The other profile fields stay as seeded, with the distance read back as a Long, and no
        // Total_Distance_Run key appears.
        assertEquals(4500L, ProfileTestSupport.read("User/" + uid + "/TotalDistanceRun"));
        assertNull(ProfileTestSupport.read("User/" + uid + "/Total_Distance_Run"));

        profileScreen.resume();
        String label = ((TextView) profileScreen.get().findViewById(R.id.allergens_editext)).getText().toString();
        // Either order is accepted, since the label's order is not fixed.
        assertTrue(label, label.equals("Birch, Oak") || label.equals("Oak, Birch"));

        // Route R3 as the allergen cloud function gives it: birch 4, graminales 5 (not ticked any more), olive 1.
        RouteAllergenData route = new Gson().fromJson(
                "{\"allergens\":{\"olive\":1,\"graminales\":5,\"ragweed\":2,\"birch\":4}}", RouteAllergenData.class);
        // The expected 4 is birch's value in this data. Graminales at 5 does not count, because
        // Grasses was unticked above.
        assertEquals(4, Allergies.Companion.getAllergenIndexBasedOnUserInfo(route));
    }

    @Test
    @Config(qualifiers = "h300dp")
    public void scrolledRowsShowTheirOwnTick() {
        ProfileTestSupport.signUp("anne@example.com");
        UserAllergyActivity screen = Robolectric.buildActivity(UserAllergyActivity.class, new Intent()).setup().get();
        frame();
        RecyclerView list = screen.findViewById(R.id.allergies_recyclerview);
        int shown = list.getChildCount();
        assertTrue(shown < 11);
        for (int i = 0; i < shown; i++) {
            list.getChildAt(i).findViewById(R.id.container_allergy).performClick();
        }
        // 20 scrolls of 60 px reach the end of the list, which the next line checks by finding
        // adapter position 10 at the bottom.
        for (int step = 0; step < 20; step++) {
            list.scrollBy(0, 60);
            frame();
        }
        assertEquals(10, list.getChildAdapterPosition(list.getChildAt(list.getChildCount() - 1)));
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // A row should be ticked exactly when its adapter position was among those tapped
            // before scrolling, so a recycled view must not keep another item's tick.
            boolean ticked = list.getChildAdapterPosition(row) < shown;
            assertEquals(((TextView) row.findViewById(R.id.allergy_name)).getText().toString(),
                    ticked, ((CheckBox) row.findViewById(R.id.allergy_checkbox)).isChecked());
        }
    }
}
