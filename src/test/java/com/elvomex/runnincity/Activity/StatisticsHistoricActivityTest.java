/*
 * Checks the screen listing one route's past runs, reached as the user reaches it.
 * HistoryTestSupport signs in a user and saves runs. HistoricActivity's list is tapped, and the
 * intent it starts, passed through HistoryTestSupport.delivered, opens StatisticsHistoricActivity.
 * The first test checks the map's route line and pins, and that the route's runs come newest first
 * with formatted figures. The second checks that a run is removed from the database and the list
 * only after the dialog's agree button.
 */
package com.elvomex.runnincity.Activity;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvomex.runnincity.AppDriver;
import com.elvomex.runnincity.HistoryTestSupport;
import com.elvomex.runnincity.R;
import com.zentatec.ngx.map.SKAnnotation;
import com.zentatec.ngx.map.SKMapViewHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.elvomex.runnincity.AppTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class StatisticsHistoricActivityTest {

    /** Opens the route's runs the way HistoricActivity does: its list, then a tap on the row of that route. */
    private static StatisticsHistoricActivity openRunsOf(int row) {
        // setup() takes the activity through create, start and resume. AppDriver.run(1000) then
        // gives the list time to fill before a row is clicked.
        HistoricActivity history = Robolectric.buildActivity(HistoricActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), HistoricActivity.class)).setup().get();
        AppDriver.run(1000);
        shadowOf((android.widget.ListView) history.findViewById(R.id.Listview_MySR)).performItemClick(row);
        Intent intent = HistoryTestSupport.delivered(shadowOf(history).getNextStartedActivity());
        StatisticsHistoricActivity screen = Robolectric.buildActivity(StatisticsHistoricActivity.class, intent).setup().get();
        // The longer 3000 ms lets both the map and the run list load before any assertion.
        AppDriver.run(3000);
        return screen;
    }

    /**
     * findViewHolderForAdapterPosition returns null for a position that is not laid out, which
     * would end this helper in a NullPointerException.
     */
    private static String text(RecyclerView list, int position, int id) {
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheRouteOnTheMapAndItsRunsNewestFirst() {
        HistoryTestSupport.signIn();
        // R1 gets three runs and R3 one, and the run saved last is the newest, so the list must be
        // sorted by date rather than by save order, and R3's run must be left out.
        HistoryTestSupport.saveRun("R1", "05/03/2026", 1800, 5000, 25, 300);
        HistoryTestSupport.saveRun("R1", "28/02/2026", 3725, 5200, 24.5, 410);
        HistoryTestSupport.saveRun("R3", "06/03/2026", 1500, 3600, 10, 200);
        HistoryTestSupport.saveRun("R1", "12/01/2027", 1600, 5100, 25, 280);

        // Row 0 of the history list is expected to be route R1, as the title check below confirms.
        StatisticsHistoricActivity screen = openRunsOf(0);

        assertEquals("Presqu'île loop", ((TextView) screen.findViewById(R.id.title_toolbar)).getText().toString());
        RelativeLayout map = screen.findViewById(R.id.container_map);
        assertEquals(View.VISIBLE, map.getVisibility());
        SKMapViewHolder holder = (SKMapViewHolder) map.getChildAt(0);
        assertEquals(1, holder.getMapSurfaceView().getAllPolylines().size());
        int poiPins = 0;
        int sponsorPins = 0;
        for (SKAnnotation pin : holder.getMapSurfaceView().getAllAnnotations()) {
            // Pins with a unique ID of 1000 or more count as points of interest and the rest as
            // sponsor pins. The route must have exactly two of the first kind and at least one of
            // the second.
            if (pin.getUniqueID() >= 1000) poiPins++;
            else sponsorPins++;
        }
        assertEquals(2, poiPins);
        assertTrue(sponsorPins > 0);

        RecyclerView list = screen.findViewById(R.id.Listview_Historic);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("12 January 2027", text(list, 0, R.id.LB_date_historic));
        assertEquals("05 March 2026", text(list, 1, R.id.LB_date_historic));
        assertEquals("28 February 2026", text(list, 2, R.id.LB_date_historic));
        // 3725 s is 1 h 2 min 5 s, hence 01:02:05.
        assertEquals("01:02:05", text(list, 2, R.id.LB_Chrono_Historic));
        assertEquals("5.20 km", text(list, 2, R.id.LB_Distance_Stat));
        // 5.2 km over 3725 s is about 5.03 km/h, shown with one decimal as 5.0.
        assertEquals("5.0 km/h", text(list, 2, R.id.LB_Speed_Stat));
        assertEquals("+24.5 m", text(list, 2, R.id.LB_Denivele_Stat));
        assertEquals("410 kcal", text(list, 2, R.id.LB_Calorie_Stat));
    }

    @Test
    public void deletesARunOnlyAfterConfirmation() {
        String uid = HistoryTestSupport.signIn();
        String older = HistoryTestSupport.saveRun("R1", "05/03/2026", 1800, 5000, 25, 300);
        String newer = HistoryTestSupport.saveRun("R1", "09/03/2026", 1700, 5200, 25, 290);
        StatisticsHistoricActivity screen = openRunsOf(0);
        RecyclerView list = screen.findViewById(R.id.Listview_Historic);

        // Position 0 holds the newer run, because the list is newest first.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.BTN_Delete_Historic).performClick();
        AppDriver.run(500);
        DialogFragment dialog = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("fragment_delete_historic_confirmation");
        // Declining must leave the run in the database.
        dialog.getDialog().findViewById(R.id.BTN_Dialog_Decline).performClick();
        AppDriver.run(500);
        assertTrue(HistoryTestSupport.read("User/" + uid + "/Historic/" + newer).exists());

        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.BTN_Delete_Historic).performClick();
        AppDriver.run(500);
        // The dialog is looked up again by its tag because pressing delete a second time shows a
        // new one.
        dialog = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("fragment_delete_historic_confirmation");
        dialog.getDialog().findViewById(R.id.BTN_Dialog_Agree).performClick();
        AppDriver.run(500);

        assertFalse(HistoryTestSupport.read("User/" + uid + "/Historic/" + newer).exists());
        assertTrue(HistoryTestSupport.read("User/" + uid + "/Historic/" + older).exists());
        // After the agree button the adapter drops the row as well, leaving the older run alone at
        // position 0.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("05 March 2026", text(list, 0, R.id.LB_date_historic));
        assertNull("no other screen is opened", shadowOf(screen).getNextStartedActivity());
    }
}
