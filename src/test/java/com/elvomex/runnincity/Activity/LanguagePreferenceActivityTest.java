/*
 * Tests the screen that keeps the user's preferred languages in order: drag to reorder, delete
 * mode, and adding from the list of other languages. Each test seeds the singleton user through
 * choose, builds the activity on a paused looper and calls frame() so the rows get laid out. It
 * then reads the rows back as the user sees them. Each test checks the comma-joined codes stored
 * in the UserPrefs preferences and the number of language_changed local broadcasts received, using
 * a counter that a receiver registered before every test increments.
 */
package com.elvomex.runnincity.Activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elvomex.runnincity.ProfileTestSupport;
import com.elvomex.runnincity.Model.Language;
import com.elvomex.runnincity.Model.User;
import com.elvomex.runnincity.R;
import com.listViewDragAnimation.DynamicListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.elvomex.runnincity.AppTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class LanguagePreferenceActivityTest {

    /**
     * Counts language_changed broadcasts. JUnit builds a new instance for each test, so every test
     * starts at zero.
     */
    private int broadcasts;

    @Before
    public void listenForLanguageChanges() {
        // The receiver is registered on the application's LocalBroadcastManager, so a broadcast
        // from any activity in the test reaches it.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts++;
            }
        }, new IntentFilter("language_changed"));
    }

    /**
     * Replaces the user's preferred languages with these codes in the given order, and that order
     * becomes the row order on screen.
     */
    static void choose(String... codes) {
        ArrayList<Language> languages = new ArrayList<>();
        for (String code : codes) languages.add(new Language(code));
        User.getInstance().setPreferredLanguages(languages);
    }

    /**
     * The stored value is each code followed by a comma: en, fr, de are saved as "en,fr,de,". The
     * method returns null when nothing has been saved.
     */
    static String storedLanguages() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("UserPrefs", Context.MODE_PRIVATE)
                .getString("PREF_LANG", null);
    }

    static void frame() {
        // On a paused looper, posted work and layout only run when the main looper is idled; this
        // advances the clock by 100 ms and runs whatever falls due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The rows as the user reads them: "1. English", ... */
    static List<String> rows(ListView list) {
        // Only the children the ListView has laid out are read, so rows scrolled out of view are
        // missing. The position label already holds the number, the dot and the space.
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.LB_LanguagePosition_List)).getText().toString()
                    + ((TextView) row.findViewById(R.id.LB_LanguageName_List)).getText());
        }
        return rows;
    }

    private static void touch(View list, int action, View over) {
        // The touch lands at the row's horizontal middle and vertical centre. getTop is relative
        // to the list, so a row with top 40 and height 40 is touched at y 60.
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action,
                over.getWidth() / 2f, over.getTop() + over.getHeight() / 2f, 0);
        list.dispatchTouchEvent(event);
        // The event came from the obtain pool and is returned to it once dispatched.
        event.recycle();
    }

    @Test
    public void dragReordersTheRowsAndBackSavesTheOrderAndBroadcasts() {
        choose("en", "fr", "de");
        ActivityController<LanguagePreferenceActivity> controller =
                Robolectric.buildActivity(LanguagePreferenceActivity.class, new Intent()).setup();
        frame();
        DynamicListView list = controller.get().findViewById(R.id.LST_Languages_Selected);
        assertEquals(Arrays.asList("1. English", "2. Français", "3. Deutsch"), rows(list));
        // the list is sized for rows of 40dp: the last one shows whole
        assertTrue(list.getChildAt(2).getBottom() <= list.getHeight());

        // The long click on row 0 starts dragging English. Moving the touch over the centre of row
        // 1 swaps the two rows, so English drops to second place.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        touch(list, MotionEvent.ACTION_MOVE, list.getChildAt(1));
        frame();
        assertEquals(Arrays.asList("1. Français", "2. English", "3. Deutsch"), rows(list));
        // Releasing over row 1 ends the drag, and the new order must stay as shown.
        touch(list, MotionEvent.ACTION_UP, list.getChildAt(1));
        frame();

        // Back is what saves here: the stored codes follow the dragged order, and exactly one
        // broadcast has arrived.
        controller.get().onBackPressed();
        ProfileTestSupport.idle();
        assertEquals("fr,en,de,", storedLanguages());
        assertEquals(1, broadcasts);
    }

    @Test
    public void deleteModeRemovesLanguagesButKeepsTheLastOne() {
        choose("en", "fr");
        LanguagePreferenceActivity screen =
                Robolectric.buildActivity(LanguagePreferenceActivity.class, new Intent()).setup().get();
        frame();
        ListView list = screen.findViewById(R.id.LST_Languages_Selected);
        // The edit button switches delete mode on, and the second click below switches it off.
        screen.findViewById(R.id.BTN_EditListView).performClick();
        frame();
        list.getChildAt(0).findViewById(R.id.BTN_DeleteLanguage).performClick();
        frame();
        assertEquals(Arrays.asList("1. Français"), rows(list));
        // Deleting the only remaining row is refused, so the list always keeps at least one
        // language.
        list.getChildAt(0).findViewById(R.id.BTN_DeleteLanguage).performClick();
        frame();
        assertEquals(Arrays.asList("1. Français"), rows(list));

        screen.findViewById(R.id.BTN_EditListView).performClick();
        frame();
        // Two deletes were clicked, yet after leaving delete mode the stored list holds only the
        // remaining code and only one broadcast has been counted.
        assertEquals("fr,", storedLanguages());
        assertEquals(1, broadcasts);
    }

    @Test
    public void addOffersTheSixLanguagesLessTheChosenOnesAndToastsWhenNoneIsLeft() {
        choose("en");
        ActivityController<LanguagePreferenceActivity> controller =
                Robolectric.buildActivity(LanguagePreferenceActivity.class, new Intent()).setup();
        frame();
        // With only English chosen, Add starts LanguageAvailablesActivity.
        controller.get().findViewById(R.id.BTN_NewLanguage).performClick();
        Intent add = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(LanguageAvailablesActivity.class.getName(), add.getComponent().getClassName());

        // The chooser is built by hand from the started intent. The list screen is paused while
        // the chooser is up and resumed afterwards, as happens when it is covered.
        controller.pause();
        LanguageAvailablesActivity available = Robolectric.buildActivity(LanguageAvailablesActivity.class, add).setup().get();
        frame();
        ListView others = available.findViewById(R.id.LST_Languages_Other);
        // Six languages minus the chosen English leaves five, shown in this order.
        assertEquals(Arrays.asList("Français", "Español", "Italiano", "Deutsch", "Nederlands"), names(others));
        // Index 3 in that order is Deutsch. Picking it appends de after en in storage and finishes
        // the chooser.
        others.performItemClick(others.getChildAt(3), 3, 3);
        assertTrue(available.isFinishing());
        assertEquals("en,de,", storedLanguages());
        // After the resume and a frame, the list shows the added language as row 2.
        controller.resume();
        frame();
        assertEquals(Arrays.asList("1. English", "2. Deutsch"), rows((ListView) controller.get().findViewById(R.id.LST_Languages_Selected)));

        // With all six languages chosen, a pause and resume refresh the screen, and Add then shows
        // the NO_OTHER_LANGUAGES toast.
        choose("en", "de", "fr", "es", "it", "nl");
        controller.pause().resume();
        controller.get().findViewById(R.id.BTN_NewLanguage).performClick();
        assertEquals(controller.get().getString(R.string.NO_OTHER_LANGUAGES), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Like rows, but without the position label, since the chooser's rows carry only the language
     * name.
     */
    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.LB_LanguageName_List)).getText().toString());
        }
        return names;
    }
}
