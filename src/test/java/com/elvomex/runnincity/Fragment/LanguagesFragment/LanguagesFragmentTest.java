/*
 * Tests the two-section language list, with ranked selected languages first and the available ones
 * second, in both the account step-4 screen and the language preference screen. Swiping a selected
 * language moves it to the end of the available section, with a snackbar that can undo it.
 * Dragging reorders the selected section. After each change, the codes are saved in UserPrefs
 * under PREF_LANG as a comma-terminated string, and a local "language_changed" broadcast is sent,
 * which the receiver registered before each test counts. The helpers read rows as the user sees
 * them and reach the ItemTouchHelper callback by reflection, so swipes and drags are driven
 * without touch events.
 */
package com.elvomex.runnincity.Fragment.LanguagesFragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.TextView;

import com.elvomex.runnincity.Activity.CA_Step_4_Languages_Activity;
import com.elvomex.runnincity.Activity.LanguagePreferenceActivity_withFragment;
import com.elvomex.runnincity.Model.Language;
import com.elvomex.runnincity.Model.User;
import com.elvomex.runnincity.R;
import com.facebook.FacebookSdk;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.elvomex.runnincity.AppTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class LanguagesFragmentTest {

    /**
     * JUnit makes a new test instance for each test, so the count starts at 0 every time.
     */
    private int broadcasts;

    @Before
    public void listenForLanguageChanges() throws Exception {
        // The fragment configures User with FacebookSdk.getApplicationContext(), which the SDK keeps from the first
        // Application of the JVM; each test has its own Application.
        Field context = FacebookSdk.class.getDeclaredField("applicationContext");
        context.setAccessible(true);
        context.set(null, RuntimeEnvironment.getApplication());
        // Adds one to the count for each broadcast with the language_changed action.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts++;
            }
        }, new IntentFilter("language_changed"));
    }

    /**
     * Sets the user's preferred languages before the screen is built, so the fragment starts from
     * them.
     */
    private static void choose(String... codes) {
        ArrayList<Language> languages = new ArrayList<>();
        for (String code : codes) languages.add(new Language(code));
        User.getInstance().setPreferredLanguages(languages);
    }

    /**
     * Returns null when no change has been saved yet.
     */
    private static String storedLanguages() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("UserPrefs", Context.MODE_PRIVATE)
                .getString("PREF_LANG", null);
    }

    /**
     * Only advances the main looper; unlike AppDriver.run, it gives no device position.
     */
    private static void run(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The inner list of a section: 0 selected, 1 available. */
    private static RecyclerView section(Activity screen, int index) {
        // Children 0 and 1 of the outer list are the two section rows, and each one holds its own
        // inner list.
        RecyclerView sections = screen.findViewById(R.id.sectioned_recycler_view);
        return sections.getChildAt(index).findViewById(R.id.item_recycler_view);
    }

    /** The rows as the user reads them, e.g. "1. English" in the selected section, "Español" in the other. */
    private static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        // Only the rows currently attached to the list are read.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView position = row.findViewById(R.id.LB_LanguagePosition_List);
            // The rank label is visible only in the selected section, so rows in the available
            // section have no prefix.
            String rank = position.getVisibility() == View.VISIBLE ? position.getText().toString() : "";
            rows.add(rank + ((TextView) row.findViewById(R.id.item_label)).getText());
        }
        return rows;
    }

    /** The swipe and drag callback that the section's ItemTouchHelper drives (the last one attached). */
    private static ItemTouchHelper.Callback touchCallback(RecyclerView list) throws Exception {
        // Attaching an ItemTouchHelper adds it to the list as an item decoration. The test takes
        // the last decoration and reads its mCallback field by reflection.
        ItemTouchHelper helper = (ItemTouchHelper) list.getItemDecorationAt(list.getItemDecorationCount() - 1);
        Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        return (ItemTouchHelper.Callback) callback.get(helper);
    }

    @Test
    public void swipeMovesALanguageToTheOtherSectionWithUndoAndSavesEachChange() throws Exception {
        choose("en", "fr");
        Activity screen = Robolectric.buildActivity(CA_Step_4_Languages_Activity.class,
                new Intent().putExtra("firstname", "Anne")).setup().get();
        run(100);
        assertEquals(Arrays.asList("1. English", "2. Français"), rows(section(screen, 0)));
        // The available section lists every language not chosen, in a fixed order.
        assertEquals(Arrays.asList("Español", "Italiano", "Deutsch", "Nederlands"), rows(section(screen, 1)));
        View flag = section(screen, 0).getChildAt(0).findViewById(R.id.thumbnail);
        assertEquals(View.VISIBLE, flag.getVisibility());

        RecyclerView selected = section(screen, 0);
        // Swiping position 1 (Français) to the left moves it to the end of the available section.
        // The save then leaves "en," and sends one broadcast.
        touchCallback(selected).onSwiped(selected.findViewHolderForAdapterPosition(1), ItemTouchHelper.LEFT);
        run(500);
        assertEquals(Arrays.asList("1. English"), rows(section(screen, 0)));
        assertEquals(Arrays.asList("Español", "Italiano", "Deutsch", "Nederlands", "Français"), rows(section(screen, 1)));
        assertEquals("en,", storedLanguages());
        assertEquals(1, broadcasts);

        TextView message = screen.findViewById(android.support.design.R.id.snackbar_text);
        assertEquals("Français removed from Available languages !", message.getText().toString());
        View undo = screen.findViewById(android.support.design.R.id.snackbar_action);
        assertNotNull(undo);
        // Undo puts Français back at rank 2, saves "en,fr," and sends a second broadcast.
        undo.performClick();
        run(500);
        assertEquals(Arrays.asList("1. English", "2. Français"), rows(section(screen, 0)));
        assertEquals("en,fr,", storedLanguages());
        assertEquals(2, broadcasts);
    }

    @Test
    public void dragReordersTheSelectedSectionAndSavesIt() throws Exception {
        choose("en", "fr", "de");
        Activity screen = Robolectric.buildActivity(LanguagePreferenceActivity_withFragment.class, new Intent()).setup().get();
        run(100);
        RecyclerView selected = section(screen, 0);
        ItemTouchHelper.Callback callback = touchCallback(selected);
        RecyclerView.ViewHolder first = selected.findViewHolderForAdapterPosition(0);
        RecyclerView.ViewHolder second = selected.findViewHolderForAdapterPosition(1);
        // Calls onMove and then onMoved, as ItemTouchHelper does during a drag. Swapping positions
        // 0 and 1 of en, fr, de gives fr, en, de, which is saved as "fr,en,de,".
        callback.onMove(selected, first, second);
        callback.onMoved(selected, first, 0, second, 1, 0, 0);
        run(500);
        assertEquals(Arrays.asList("1. Français", "2. English", "3. Deutsch"), rows(section(screen, 0)));
        assertEquals("fr,en,de,", storedLanguages());
        assertEquals(1, broadcasts);
    }
}
