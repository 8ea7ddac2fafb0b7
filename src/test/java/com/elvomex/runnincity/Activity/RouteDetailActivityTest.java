/*
 * Robolectric tests of the route details screen, reached the way a user reaches it: from Lyon's
 * route list, by tapping the first card. openFirstRoute prepares Home's state, opens the list, and
 * waits until the list shows temperature and pollution. It then runs an optional hook on the list,
 * taps the card, and launches the intent the list started for a result. The hook lets a test
 * change the list's state before the handoff, such as removing the route's points of interest or
 * the map screenshot listener. The last test instead starts the guided run straight from the list.
 */
package com.elvomex.runnincity.Activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvomex.runnincity.Adapters.RecyclerAdapters.RouteItem;
import com.elvomex.runnincity.AppDriver;
import com.elvomex.runnincity.Fragment.SponsorAnnotationBottomSheet;
import com.elvomex.runnincity.Model.Route;
import com.elvomex.runnincity.R;
import com.elvomex.runnincity.Util.ExtendedDataHolder;
import com.xwray.groupie.GroupAdapter;
import com.zentatec.ngx.map.SKMapViewHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.elvomex.runnincity.AppTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.util.HashSet;
import java.util.Set;

import static com.elvomex.runnincity.Activity.RouteListActivityTest.homeState;
import static com.elvomex.runnincity.Activity.RouteListActivityTest.open;
import static com.elvomex.runnincity.Activity.RouteListActivityTest.settle;
import static com.elvomex.runnincity.Activity.RouteListActivityTest.taskBase;
import static com.elvomex.runnincity.Activity.RouteListActivityTest.text;
import static com.elvomex.runnincity.Activity.RouteListActivityTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class RouteDetailActivityTest {

    @Before
    public void setUp() throws Exception {
        AppDriver.startBackend();
    }

    /**
     * Called on the loaded list just before the first card is tapped, so changes made here are
     * what the details screen receives.
     */
    interface BeforeTap {
        void on(RouteListActivity list);
    }

    /**
     * Opens the details with a hook that does nothing.
     */
    static RouteDetailActivity openFirstRoute() throws Exception {
        return openFirstRoute(list -> { });
    }

    /** The list of Lyon, then a tap on the displayed (first) card: the details open as the list starts them. */
    static RouteDetailActivity openFirstRoute(BeforeTap beforeTap) throws Exception {
        homeState(RouteListActivityTest.LAT, RouteListActivityTest.LON);
        taskBase(MainActivity.class);
        final RouteListActivity list = open("selectedCity", "V1");
        // Waits until both toolbar texts are non-empty, so the city data has arrived before the
        // tap and the details can show the same values.
        until(new RouteListActivityTest.Condition() {
            public boolean holds() {
                return text(list, R.id.city_temperature_textview).length() > 0 && text(list, R.id.city_pollution_textview).length() > 0;
            }
        });
        beforeTap.on(list);
        RecyclerView cards = list.findViewById(R.id.REC_RouteList);
        cards.getChildAt(0).performClick();
        // The list starts the details for a result with request code 1, and the test checks that
        // code before launching the intent through AppDriver.
        ShadowActivity.IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(1, started.requestCode);
        RouteDetailActivity details = (RouteDetailActivity) new AppDriver().launch(started.intent);
        settle(3000);
        return details;
    }

    @Test
    public void detailsShowTheRouteItsPoisDataAndSponsor() throws Exception {
        RouteDetailActivity details = openFirstRoute();
        assertEquals("Presqu'île loop", text(details, R.id.run_title_textview));
        assertEquals("25 m", text(details, R.id.ascent_textview));
        assertTrue(text(details, R.id.distance_textview).startsWith("5.2"));
        assertEquals(details.getString(R.string.category_touristic), text(details, R.id.category_textview));
        assertEquals("A flat loop between Bellecour and the Opera, along the Rhône and the Saône.", text(details, R.id.description_textview));
        assertTrue(text(details, R.id.distance_from_user_textview).endsWith("km from here"));
        assertEquals("22 °C", text(details, R.id.city_temperature_textview));
        assertEquals("A", text(details, R.id.city_pollution_textview));
        // The POI list must have items and the map picture must be set, so both come through when
        // the list hands over to the details.
        ListView pois = details.findViewById(R.id.pois_listview);
        assertTrue(pois.getAdapter().getCount() > 0);
        assertNotNull(((android.widget.ImageView) details.findViewById(R.id.map_imageview)).getDrawable());

        // the sponsor logo opens its sheet
        ViewGroup logos = details.findViewById(R.id.logo_sponsor_container);
        // Exactly one sponsor logo is expected. Clicking it should add a
        // SponsorAnnotationBottomSheet, which is found by scanning every fragment rather than by
        // tag.
        assertEquals(1, logos.getChildCount());
        logos.getChildAt(0).performClick();
        settle(500);
        SponsorAnnotationBottomSheet sheet = null;
        for (android.support.v4.app.Fragment f : details.getSupportFragmentManager().getFragments()) {
            if (f instanceof SponsorAnnotationBottomSheet) sheet = (SponsorAnnotationBottomSheet) f;
        }
        assertNotNull(sheet);
        assertEquals("Café des Quais", ((TextView) sheet.getView().findViewById(R.id.sponsor_title)).getText().toString());
    }

    @Test
    public void poisFetchedByTheDetailsAreListedOnce() throws Exception {
        // The list has not loaded the route's points of interest yet: the details fetch them.
        RouteDetailActivity details = openFirstRoute(list ->
                ((RouteItem) ((GroupAdapter) ((RecyclerView) list.findViewById(R.id.REC_RouteList)).getAdapter()).getItem(0))
                        .getRoute().setPointOfInterestArrayList(null));
        // The hook cleared the first route's POI list before the tap, so any POIs listed here were
        // fetched by the details screen itself.
        ListView pois = details.findViewById(R.id.pois_listview);
        Set<Object> distinct = new HashSet<>();
        for (int i = 0; i < pois.getAdapter().getCount(); i++) {
            distinct.add(pois.getAdapter().getItem(i));
        }
        assertTrue(pois.getAdapter().getCount() > 0);
        // The set drops duplicates by the items' equals and hashCode, so equal sizes mean no item
        // was listed twice.
        assertEquals(distinct.size(), pois.getAdapter().getCount());
    }

    @Test
    public void detailsLeftBeforeTheMapPictureArrivesStopWaitingForIt() throws Exception {
        // A fresh start, and the list's map gives no picture this time.
        ExtendedDataHolder.getInstance().clear();
        // Clearing the shared holder first and removing the list map's screenshot listener means
        // no picture reaches the details screen before it is shown.
        RouteDetailActivity details = openFirstRoute(list ->
                ((SKMapViewHolder) ((ViewGroup) list.findViewById(R.id.container_map)).getChildAt(0)).setMapScreenshotListener(null));
        ImageView picture = details.findViewById(R.id.map_imageview);
        assertNull(picture.getDrawable());
        // Closes every open screen, then lets pending work run for a second before the late
        // picture is delivered.
        AppDriver.closeScreens();
        settle(1000);

        // The picture comes late: the screen that was left no longer waits for it.
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // Builds a valid 4×4 JPEG and puts it under the key the details screen waits on. The image
        // view of the closed screen must still have no drawable afterwards.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, jpeg);
        ExtendedDataHolder.getInstance().putExtra("mapScreenshot", jpeg.toByteArray());
        settle(1000);
        assertNull(picture.getDrawable());
    }

    @Test
    public void shareSendsTheRouteLink() throws Exception {
        RouteDetailActivity details = openFirstRoute();
        details.findViewById(R.id.share_run_fab).performClick();
        Intent chooser = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share this run", chooser.getStringExtra(Intent.EXTRA_TITLE));
        // The chooser wraps the real ACTION_SEND intent as its EXTRA_INTENT; that inner intent
        // carries the plain-text message and the route link for R1.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Come and run this route with me:\nhttps://links.example.com/?idRoute=R1", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void startRunOpensTheGuidedRunAndClosesTheList() throws Exception {
        RouteDetailActivity details = openFirstRoute();
        details.findViewById(R.id.start_navigation_fab).performClick();
        ShadowActivity.IntentForResult started = shadowOf(details).getNextStartedActivityForResult();
        assertEquals(NavigationActivity.class.getName(), started.intent.getComponent().getClassName());
        assertTrue(started.intent.getBooleanExtra("fromDetailsActivity", false));
        // Starting the run sets RESULT_OK on the details screen and makes R1 the current route in
        // AppDataHolder, besides starting NavigationActivity for a result.
        assertEquals(Activity.RESULT_OK, shadowOf(details).getResultCode());
        assertEquals("R1", com.elvomex.runnincity.Util.AppDataHolder.getCurrentRoute().getKey());
    }

    @Test
    public void theListStartsTheGuidedRunWithTheDisplayedRoute() throws Exception {
        homeState(RouteListActivityTest.LAT, RouteListActivityTest.LON);
        taskBase(MainActivity.class);
        RouteListActivity list = open("selectedCity", "V1");
        // This path skips the details: the list's own start button passes the displayed route as a
        // parcel, marks the intent as coming from the list, and finishes the list.
        list.findViewById(R.id.start_navigation_fab).performClick();
        Intent run = shadowOf(list).getNextStartedActivity();
        assertEquals(NavigationActivity.class.getName(), run.getComponent().getClassName());
        assertEquals("R1", ((Route) run.getParcelableExtra("usedSmartRun")).getKey());
        assertTrue(run.getBooleanExtra("fromRouteListActivity", false));
        assertTrue(list.isFinishing());
    }
}
