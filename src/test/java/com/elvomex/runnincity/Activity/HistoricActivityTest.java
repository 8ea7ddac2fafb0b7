/*
 * Drives the run history screen for a signed-in user whose saved runs are set up through
 * HistoryTestSupport. One test checks that runs are grouped by route with a use count, most used
 * first, and that a tap opens the statistics screen for that route. The other checks that with no
 * runs the empty view shows and the list gets no adapter. AppDriver.run lets the database reads
 * finish before each check.
 */
package com.elvomex.runnincity.Activity;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elvomex.runnincity.AppDriver;
import com.elvomex.runnincity.HistoryTestSupport;
import com.elvomex.runnincity.Model.Route;
import com.elvomex.runnincity.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.elvomex.runnincity.AppTestRunner;
import org.robolectric.annotation.LooperMode;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class HistoricActivityTest {

    /**
     * Reads the text of a TextView in a list row by its id.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsTheRunRoutesMostUsedFirstAndATapOpensThatRoutesRuns() {
        HistoryTestSupport.signIn();
        // Two runs share route R1 and one uses R3, so R1 must come first with a count of two.
        HistoryTestSupport.saveRun("R3", "02/03/2026", 1500, 3600, 10, 200);
        HistoryTestSupport.saveRun("R1", "05/03/2026", 1800, 5200, 25, 300);
        HistoryTestSupport.saveRun("R1", "09/03/2026", 1700, 5200, 25, 290);

        HistoricActivity screen = Robolectric.buildActivity(HistoricActivity.class,
                HistoryTestSupport.fromHomeDrawer(R.id.nav_history, HistoricActivity.class)).setup().get();
        AppDriver.run(1000);

        ListView list = screen.findViewById(R.id.Listview_MySR);
        // Robolectric does not lay out the rows by itself; this creates the child views the
        // assertions read.
        shadowOf(list).populateItems();
        assertEquals(2, list.getChildCount());
        View first = list.getChildAt(0);
        assertEquals("Presqu'île loop", text(first, R.id.name_smart_run_textview));
        assertEquals("Done 2 times", text(first, R.id.number_use_textview));
        assertEquals("Lyon", text(first, R.id.name_city_textview));
        assertEquals("Tête d'Or park", text(list.getChildAt(1), R.id.name_smart_run_textview));
        assertEquals("Done 1 time", text(list.getChildAt(1), R.id.number_use_textview));
        assertEquals(View.GONE, screen.findViewById(R.id.RLL_No_Data_History).getVisibility());

        // Row 0 is R1, so the intent that is started must carry that route.
        shadowOf(list).performItemClick(0);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(StatisticsHistoricActivity.class.getName(), next.getComponent().getClassName());
        Route route = next.getExtras().getParcelable("route_selected");
        assertEquals("R1", route.getKey());
    }

    @Test
    public void showsTheEmptyViewWithoutHistory() {
        HistoryTestSupport.signIn();

        HistoricActivity screen = Robolectric.buildActivity(HistoricActivity.class,
                HistoryTestSupport.fromHomeDrawer(R.id.nav_history, HistoricActivity.class)).setup().get();
        AppDriver.run(1000);

        assertEquals(View.VISIBLE, screen.findViewById(R.id.RLL_No_Data_History).getVisibility());
        // The progress view is hidden once loading ends, even when nothing was found.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.view_progress).getVisibility());
        assertEquals(null, ((ListView) screen.findViewById(R.id.Listview_MySR)).getAdapter());
    }
}
