/*
 * Robolectric tests of the route list for a city, plus the static helpers that
 * RouteDetailActivityTest also uses. A test sets up the state Home leaves behind: a signed-in
 * user, a position, running location updates, and a task base that tells the screen where it was
 * started from. It then opens the list with a city parcelled as the real intent carries it.
 * Because the looper is paused and HTTP answers arrive on other threads, settle and until advance
 * the main looper while also sleeping in real time. The tests then inspect cards through the
 * adapter, and the map's polylines and annotations, and drive filters, pins and tutorials.
 */
package com.elvomex.runnincity.Activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.crystal.crystalrangeseekbar.widgets.CrystalRangeSeekbar;
import com.elvomex.runnincity.Adapters.RecyclerAdapters.RouteItem;
import com.elvomex.runnincity.AppDriver;
import com.elvomex.runnincity.ApplicationRunner;
import com.elvomex.runnincity.Fragment.SponsorAnnotationBottomSheet;
import com.elvomex.runnincity.Interfaces.onFirebaseRequestComplete;
import com.elvomex.runnincity.Util.FirebaseRequestError;
import com.elvomex.runnincity.Model.City;
import com.elvomex.runnincity.Model.POJO.Route.Allergens.RouteAllergenData;
import com.elvomex.runnincity.Model.POJO.Route.Pollution.RoutePollutionData;
import com.elvomex.runnincity.Model.User;
import com.elvomex.runnincity.R;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;
import com.zentatec.ngx.SKCoordinate;
import com.zentatec.ngx.map.SKAnnotation;
import com.zentatec.ngx.map.SKMapSurfaceView;
import com.zentatec.ngx.map.SKMapViewHolder;
import com.zentatec.ngx.map.SKPolyline;

import com.xwray.groupie.GroupAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.elvomex.runnincity.AppTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class RouteListActivityTest {

    /** Near Place Bellecour, Lyon. */
    static final double LAT = 45.7578, LON = 4.8320;

    @Before
    public void setUp() throws Exception {
        AppDriver.startBackend();
    }

    // ---------------------------------------------------------------- helpers

    static DataSnapshot read(String path) {
        // Reads a path synchronously from the backend AppDriver started, so tests can compare
        // screens with the seeded data.
        return AppDriver.read(path);
    }

    /** City/<key> as MainActivity builds it (new City(snapshot)), through a parcel as the intent carries it. */
    static City city(String key) {
        // Builds the City the way Home does and then writes it to a Parcel and reads it back. The
        // screen therefore receives a parcelled copy, not this object.
        City city = new City(read("City/" + key));
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(city, 0);
        // Rewinds the parcel before reading; otherwise the read would start after the written
        // data.
        parcel.setDataPosition(0);
        City copy = parcel.readParcelable(City.class.getClassLoader());
        // Returns the parcel to its pool. The copy was already read and does not depend on it.
        parcel.recycle();
        return copy;
    }

    /** The task the screen runs in, as the system reports it: its base activity is the one started first. */
    static void taskBase(Class<?> base) {
        // Reports a single running task whose base is the given class. Tests pass MainActivity
        // when the list comes from Home and RouteListActivity when it comes from the geofence
        // notification, which changes what the list does on opening.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.baseActivity = new ComponentName(RuntimeEnvironment.getApplication(), base);
        ActivityManager manager = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(manager).setTasks(Collections.singletonList(task));
    }

    /** Runs the main looper and lets the HTTP stand-in answer (its replies come back through other threads). */
    static void settle(long millis) throws InterruptedException {
        // Steps in 100 ms slices of looper time with a 5 ms real sleep between them, so replies
        // from other threads can be queued. For example, settle(6000) runs 60 slices and sleeps
        // about 300 ms in real time; any value from 1 to 100 still runs one slice.
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
        }
    }

    /**
     * A check polled by until, usually on the text of views.
     */
    interface Condition {
        boolean holds();
    }

    /** Runs the main looper until the condition holds (HTTP replies come back in real time), 20 s at most. */
    static void until(Condition condition) throws InterruptedException {
        // The condition is checked before each round, so an already-true condition costs nothing.
        // If it never holds, the loop ends after 200 rounds of 100 ms without failing, and the
        // assertions that follow report the problem.
        for (int i = 0; i < 200 && !condition.holds(); i++) {
            AppDriver.run(100);
            Thread.sleep(100);
        }
    }

    /** What Home leaves behind: a user (anonymous) signed in, location updates running at the given place. */
    static void homeState(double lat, double lon) {
        // Idles the looper after the anonymous sign-in so the current user exists before anything
        // reads it.
        FirebaseAuth.getInstance().signInAnonymously();
        shadowOf(Looper.getMainLooper()).idle();
        // The position is set both before and after startLocationUpdates, and the looper is idled
        // at the end so the update is delivered before the list opens.
        AppDriver.setPosition(lat, lon);
        ApplicationRunner.instance.startLocationUpdates();
        AppDriver.setPosition(lat, lon);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the route list of a city with the extra the callers use, and lets it load. */
    static RouteListActivity open(String extra, String cityKey) throws Exception {
        // The extra name chooses how the list was opened: tests use selectedCity for Home and
        // cityFromGeofence for the notification. settle(6000) gives the routes, GPX tracks and
        // HTTP replies time to load before the screen is returned.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RouteListActivity.class);
        Bundle b = new Bundle();
        b.putParcelable(extra, city(cityKey));
        intent.putExtras(b);
        RouteListActivity screen = (RouteListActivity) new AppDriver().launch(intent);
        settle(6000);
        return screen;
    }

    /**
     * Reads only the children the RecyclerView has laid out, so index 0 is the first visible card.
     * It throws if the card has no TextView with that id.
     */
    static List<String> cardTexts(Activity screen, int id) {
        RecyclerView list = screen.findViewById(R.id.REC_RouteList);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        }
        return texts;
    }

    /** The cards' routes in list order (the RecyclerView lays out only the cards on screen). */
    static List<String> names(Activity screen) {
        RecyclerView list = screen.findViewById(R.id.REC_RouteList);
        GroupAdapter adapter = (GroupAdapter) list.getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            names.add(((RouteItem) adapter.getItem(i)).getRoute().getName().getValue());
        }
        return names;
    }

    static SKMapSurfaceView map(Activity screen) {
        // Assumes the first child of the map container is an SKMapViewHolder; any other view there
        // makes the cast fail.
        return ((SKMapViewHolder) ((ViewGroup) screen.findViewById(R.id.container_map)).getChildAt(0)).getMapSurfaceView();
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Converts bar values to x pixels inside the padding: x = paddingLeft + (value - min) / (max -
     * min) * width. For example, with width 340 and the ascent range 10 to 180, the value 100 sits
     * at paddingLeft + 180. A down, move and up sequence 10 ms apart then slides the thumb from
     * one value to the other at y = 5.
     */
    static void drag(CrystalRangeSeekbar bar, float fromValue, float toValue, float min, float max) {
        float width = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
        float from = bar.getPaddingLeft() + (fromValue - min) / (max - min) * width;
        float to = bar.getPaddingLeft() + (toValue - min) / (max - min) * width;
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, from, 5, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, to, 5, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, to, 5, 0));
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void fromHomeTheCityRoutesShowAsCardsSortedByDistance() throws Exception {
        // This test walks the real path from launch to Home, then waits until Home shows Lyon as
        // the current city, because the list button depends on that city.
        AppDriver.setPosition(LAT, LON);
        AppDriver driver = new AppDriver();
        driver.launch(AppDriver.launcherIntent());
        driver.follow(8000);
        MainActivity home = null;
        for (Activity screen : driver.screens) {
            if (screen instanceof MainActivity) home = (MainActivity) screen;
        }
        assertNotNull("Home was reached", home);
        final MainActivity homeScreen = home;
        until(new Condition() {
            public boolean holds() {
                return "Lyon".equals(text(homeScreen, R.id.current_city_textview));
            }
        });
        taskBase(MainActivity.class);
        // Points the driver at Home, so the intent Home starts next is launched from it.
        driver.current = home;
        home.findViewById(R.id.start_SR_button).performClick();
        // Home starts the list through the application context, so the intent is taken from the
        // application's shadow rather than from the activity's.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(RouteListActivity.class.getName(), next.getComponent().getClassName());
        RouteListActivity list = (RouteListActivity) driver.launch(next);
        settle(6000);

        // Lyon's three routes, nearest first from Bellecour, each with its distance from the user
        assertEquals("3 " + list.getString(R.string.name_smart_run_multiple), text(list, R.id.number_SR_toolbar_textview));
        List<String> names = names(list);
        assertEquals(3, names.size());
        assertEquals("Presqu'île loop", names.get(0));
        RecyclerView cards = list.findViewById(R.id.REC_RouteList);
        GroupAdapter adapter = (GroupAdapter) cards.getAdapter();
        int last = -1;
        // Each card's closest-point distance must not decrease from the one before, so the cards
        // are sorted nearest first; equal distances pass.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            int distance = ((RouteItem) adapter.getItem(i)).getRoute().getDistanceClosestPoint();
            assertTrue(names.toString(), distance >= last);
            last = distance;
        }
        // The first card's distance text uses meters / 1000 with one decimal, so 1234 m formats as
        // "1.2". The null check falls back to 0 when the adapter has no first item.
        assertEquals(list.getString(R.string.DISTANCE_CLOSE_SMARTRUN, String.format("%1$.1f", adapter.getItem(0) == null ? 0f
                : ((RouteItem) adapter.getItem(0)).getRoute().getDistanceClosestPoint() / 1000f)),
                cardTexts(list, R.id.route_distance_user_textview).get(0));
        assertEquals(list.getString(R.string.category_touristic), cardTexts(list, R.id.route_category_textview).get(0));
        assertEquals("Café des Quais", cardTexts(list, R.id.route_sponsor_textview).get(0));

        // A row that showed a route without sponsor, reused for the sponsored one, shows it as a new row does.
        int bare = 0;
        while (((RouteItem) adapter.getItem(bare)).getRoute().getTheSponsor() != null) bare++;
        RecyclerView.ViewHolder fresh = adapter.createViewHolder(cards, adapter.getItemViewType(0));
        adapter.onBindViewHolder(fresh, 0);
        // The same holder is bound first to the route without a sponsor and then to the sponsored
        // one. Its sponsor row must become visible again, and its distance container must get the
        // same gravity as in a freshly bound holder.
        RecyclerView.ViewHolder reused = adapter.createViewHolder(cards, adapter.getItemViewType(bare));
        adapter.onBindViewHolder(reused, bare);
        adapter.onBindViewHolder(reused, 0);
        assertEquals(View.VISIBLE, reused.itemView.findViewById(R.id.route_sponsor_textview).getVisibility());
        assertEquals(((LinearLayout) fresh.itemView.findViewById(R.id.container_distance_from_user)).getGravity(),
                ((LinearLayout) reused.itemView.findViewById(R.id.container_distance_from_user)).getGravity());
    }

    @Test
    public void selectingARouteDrawsItsTrackAndPinsAndTheSelectedCardOpensItsDetails() throws Exception {
        homeState(LAT, LON);
        taskBase(MainActivity.class);
        RouteListActivity list = open("selectedCity", "V1");
        SKMapSurfaceView map = map(list);
        // First card selected: its 12-point loop drawn, POI pins (1000+) and the sponsor pin (200+)
        List<SKPolyline> lines = map.getAllPolylines();
        // The most recently added polyline is expected to hold the displayed route's GPX points.
        assertEquals(list.currentDisplayedRoute.getArrayGPXLocation(), lines.get(lines.size() - 1).getNodes());
        int pois = 0, sponsors = 0;
        for (SKAnnotation annotation : map.getAllAnnotations()) {
            // Annotation ids split into groups: 1000 and above are POI pins, and 200 to 999 are
            // sponsor pins. Lower ids are not counted; exactly one sponsor pin and at least one
            // POI pin are expected.
            if (annotation.getUniqueID() >= 1000) pois++;
            else if (annotation.getUniqueID() >= 200) sponsors++;
        }
        assertTrue(pois >= 1);
        assertEquals(1, sponsors);

        // Tap the second card: it becomes the displayed route, drawn on the map
        RecyclerView cards = list.findViewById(R.id.REC_RouteList);
        // The first tap on a card that is not selected only selects it: it becomes the displayed
        // route, its title shows in the toolbar, and its track is drawn.
        cards.getChildAt(1).performClick();
        settle(3000);
        assertEquals(names(list).get(1), list.currentDisplayedRoute.getName().getValue());
        assertEquals(text(list, R.id.smart_run_title), list.currentDisplayedRoute.getName().getValue());
        lines = map.getAllPolylines();
        assertEquals(list.currentDisplayedRoute.getArrayGPXLocation(), lines.get(lines.size() - 1).getNodes());
        // the map is fitted to it: the camera stands at the middle of the track's extremes
        double north = -90, south = 90, west = 180, east = -180;
        for (SKCoordinate point : list.currentDisplayedRoute.getArrayGPXLocation()) {
            north = Math.max(north, point.getLatitude());
            south = Math.min(south, point.getLatitude());
            west = Math.min(west, point.getLongitude());
            east = Math.max(east, point.getLongitude());
        }
        assertEquals((north + south) / 2, map.getCurrentMapRegion().getCenter().getLatitude(), 1e-9);
        assertEquals((west + east) / 2, map.getCurrentMapRegion().getCenter().getLongitude(), 1e-9);

        // Tap it again: the route's details open
        cards.getChildAt(1).performClick();
        Intent details = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(RouteDetailActivity.class.getName(), details.getComponent().getClassName());
    }

    @Test
    public void aPoiPinShowsItsNameAndASponsorPinOpensItsSheetWithTheWebLink() throws Exception {
        homeState(LAT, LON);
        taskBase(MainActivity.class);
        RouteListActivity list = open("selectedCity", "V1");
        SKMapSurfaceView map = map(list);
        // away to the Tête d'Or route and back, so the loop's POI pins are placed again
        RecyclerView cards = list.findViewById(R.id.REC_RouteList);
        int park = names(list).indexOf("Tête d'Or park");
        // Scrolls before each tap because findViewByPosition returns only cards that are laid out.
        cards.scrollToPosition(park);
        settle(300);
        cards.getLayoutManager().findViewByPosition(park).performClick();
        settle(3000);
        cards.scrollToPosition(0);
        settle(300);
        cards.getLayoutManager().findViewByPosition(0).performClick();
        settle(3000);
        assertEquals("R1", list.currentDisplayedRoute.getKey());

        // each POI pin's callout names the POI standing there
        SKAnnotation sponsor = null;
        int pois = 0;
        // Iterates over a copy of the annotation list, so any annotations added or removed while a
        // callout is shown do not disturb the loop. The last id in the 200 to 999 range is kept as
        // the sponsor pin.
        for (SKAnnotation annotation : new ArrayList<>(map.getAllAnnotations())) {
            if (annotation.getUniqueID() >= 200 && annotation.getUniqueID() < 1000) sponsor = annotation;
            if (annotation.getUniqueID() < 1000) continue;
            String expected = null;
            // Finds the POI whose first GPS point equals the pin's coordinates exactly, and
            // expects that POI's English name in the callout. If no POI matches, expected stays
            // null and the assertion fails.
            for (DataSnapshot poi : read("POI_V2/V1").getChildren()) {
                DataSnapshot gps = poi.child("GPS/0");
                if (((Number) gps.child("Latitude").getValue()).doubleValue() == annotation.getLocation().getLatitude()
                        && ((Number) gps.child("Longitude").getValue()).doubleValue() == annotation.getLocation().getLongitude()) {
                    expected = (String) poi.child("NameEN").getValue();
                }
            }
            list.onAnnotationSelected(annotation);
            TextView title = map.getRootView().findViewById(R.id.TXT_Title_Annotation_POI);
            assertEquals(expected, title.getText().toString());
            pois++;
        }
        assertEquals(2, pois); // Place Bellecour and Lyon Opera; the direction POI has no pin

        list.onAnnotationSelected(sponsor);
        settle(1000);
        // The sponsor sheet is looked up by the tag SPONSOR_FRAG after a second of settling. Its
        // web button must start an ACTION_VIEW for the sponsor's page.
        SponsorAnnotationBottomSheet sheet = (SponsorAnnotationBottomSheet) list.getSupportFragmentManager().findFragmentByTag("SPONSOR_FRAG");
        assertNotNull(sheet);
        assertEquals("Café des Quais", ((TextView) sheet.getView().findViewById(R.id.sponsor_title)).getText().toString());
        sheet.getView().findViewById(R.id.BTN_URL_Web_Sponsor).performClick();
        Intent web = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://www.example.com/cafe-des-quais", web.getDataString());
    }

    /** The signed-in user is allergic to grasses (AL10), as the allergies screen stores it, and the app has read it. */
    static void allergicToGrasses() {
        // Requires a signed-in user, so call it after homeState.
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // Writes the allergy where the allergies screen stores it, idles so the write is applied,
        // then has the User singleton re-read the profile. The callbacks ignore the outcome; the
        // toolbar's allergen grade later shows whether the data was read.
        FirebaseDatabase.getInstance().getReference("User/" + uid + "/Allergens/AL10").setValue(true);
        shadowOf(Looper.getMainLooper()).idle();
        User.getInstance().fetchData(new onFirebaseRequestComplete() {
            @Override
            public void onCompletion(Boolean b) {
            }

            @Override
            public void onFirebaseError(FirebaseRequestError.Error error) {
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void weatherAirAndPollenShowInTheToolbarAndOpenTheirDetails() throws Exception {
        homeState(LAT, LON);
        allergicToGrasses(); // R1's grasses index 1 grades its pollen A
        taskBase(MainActivity.class);
        final RouteListActivity list = open("selectedCity", "V1");
        // Waits until temperature, pollution and allergen texts are all non-empty, since the
        // weather, air and pollen replies come back independently.
        until(new Condition() {
            public boolean holds() {
                return text(list, R.id.city_temperature_textview).length() > 0 && text(list, R.id.city_pollution_textview).length() > 0
                        && text(list, R.id.city_allergens_textview).length() > 0;
            }
        });

        assertEquals("22 °C", text(list, R.id.city_temperature_textview));
        assertEquals("Presqu'île loop", list.currentDisplayedRoute.getName().getValue());
        assertEquals("A", text(list, R.id.city_pollution_textview));
        assertEquals("A", text(list, R.id.city_allergens_textview));

        list.findViewById(R.id.container_city_data).performClick();
        // Clicking the city data area passes the pollution and allergen data as serializable
        // extras. The test checks that they reach the details screen as an index of 78 and a
        // grasses level of 1.
        Intent details = shadowOf(list).getNextStartedActivity();
        assertEquals(DetailsDataBreezometerActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(78, (int) ((RoutePollutionData) details.getSerializableExtra("routePollution")).getGlobalAQI());
        assertEquals(1, (int) ((RouteAllergenData) details.getSerializableExtra("routeAllergens")).getAllergens().getGraminales());

        Activity screen = new AppDriver().launch(details);
        assertEquals("Air quality index: 78", text(screen, R.id.TXT_Breezometer_AQI));
        assertEquals("A", text(screen, R.id.TXT_Breezometer_AQI_Category));
        ViewGroup allergens = screen.findViewById(R.id.LL_Breezometer_Allergens);
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < allergens.getChildCount(); i++) lines.add(((TextView) allergens.getChildAt(i)).getText().toString());
        assertTrue(lines.toString(), lines.contains("Grasses: 1"));
        assertTrue(lines.toString(), lines.contains("Birch: 1"));
    }

    @Test
    public void filtersByCategoryChipsAndRangesThenClear() throws Exception {
        homeState(LAT, LON);
        taskBase(MainActivity.class);
        RouteListActivity list = open("selectedCity", "V1");
        list.findViewById(R.id.filters_chip).performClick();

        // Each chip adds a category, so challenge alone leaves one card and adding fitness leaves
        // two. Clearing restores all three cards and resets the chips, so the next click selects
        // again instead of toggling off.
        list.findViewById(R.id.challenge_chip).performClick();
        settle(1500);
        assertEquals(Collections.singletonList("Fourvière challenge"), names(list));
        list.findViewById(R.id.fitness_chip).performClick();
        settle(1500);
        assertEquals(2, names(list).size());

        list.findViewById(R.id.clear_filters_button).performClick();
        settle(1500);
        assertEquals(3, names(list).size());
        // after clearing, a chip selects again (its state was reset)
        list.findViewById(R.id.challenge_chip).performClick();
        settle(1500);
        assertEquals(Collections.singletonList("Fourvière challenge"), names(list));
        list.findViewById(R.id.clear_filters_button).performClick();
        settle(1500);

        // distance up to 8.4 km (the longest route): dragging the upper bound to 6 km drops the 8.4 km challenge
        CrystalRangeSeekbar distance = list.findViewById(R.id.distance_seekbar);
        // The drag starts at the current upper bound, 8.4, over the range from the selected
        // minimum to 8.4. Every route longer than 6 km drops out.
        float min = distance.getSelectedMinValue().floatValue();
        assertEquals(8.4f, distance.getSelectedMaxValue().floatValue(), 0.001);
        drag(distance, 8.4f, 6f, min, 8.4f);
        settle(1500);
        assertFalse(names(list).contains("Fourvière challenge"));
        assertEquals(2, names(list).size());

        // ascent 10-180 m: raising the lower bound to 100 m keeps only the 180 m climb
        list.findViewById(R.id.clear_filters_button).performClick();
        settle(1500);
        CrystalRangeSeekbar ascent = list.findViewById(R.id.ascent_seekbar);
        // After clearing, the ascent range starts at 10. Moving its lower bound to 100 leaves only
        // the route with 180 m of ascent.
        assertEquals(10f, ascent.getSelectedMinValue().floatValue(), 0.001);
        drag(ascent, 10f, 100f, 10f, 180f);
        settle(1500);
        assertEquals(Collections.singletonList("Fourvière challenge"), names(list));
    }

    @Test
    public void aDeactivatedRouteInTheCityIndexLeavesTheOtherCards() throws Exception {
        homeState(LAT, LON);
        // Deactivating R2 before the list opens; the list is expected to drop that card and still
        // show the other two.
        FirebaseDatabase.getInstance().getReference("Route/R2/isActivated").setValue(false);
        shadowOf(Looper.getMainLooper()).idle();
        taskBase(MainActivity.class);
        RouteListActivity list = open("selectedCity", "V1");

        List<String> names = names(list);
        assertEquals(2, names.size());
        assertFalse(names.contains("Fourvière challenge"));
    }

    @Test
    public void aPendingRouteGrantedToTheUserJoinsTheCardsByDistance() throws Exception {
        homeState(LAT, LON);
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // a route under test, granted to this user, lying on the Tête d'Or track
        Map<String, Object> pending = new HashMap<>();
        pending.put("NameEN", "Test loop");
        pending.put("NameFR", "Boucle test");
        pending.put("DescriptionEN", "Under test.");
        pending.put("DescriptionFR", "En test.");
        pending.put("idCity", "V1");
        pending.put("Length", 3000);
        pending.put("Ascent", 5);
        pending.put("idCategory", 2);
        FirebaseDatabase.getInstance().getReference("Route_Pending/RP1").setValue(pending);
        FirebaseDatabase.getInstance().getReference("GPX_Pending/RP1").setValue(read("GPX/R3").getValue());
        FirebaseDatabase.getInstance().getReference("User/" + uid + "/Route_Pending_V2/V1/RP1").setValue(true);
        shadowOf(Looper.getMainLooper()).idle();
        taskBase(MainActivity.class);
        RouteListActivity list = open("selectedCity", "V1");

        List<String> names = names(list);
        assertEquals(4, names.size());
        assertTrue(names.contains("Test loop"));
        RecyclerView cards = list.findViewById(R.id.REC_RouteList);
        GroupAdapter adapter = (GroupAdapter) cards.getAdapter();
        int last = -1;
        for (int i = 0; i < adapter.getItemCount(); i++) {
            Integer distance = ((RouteItem) adapter.getItem(i)).getRoute().getDistanceClosestPoint();
            // A pending route must also get a closest-point distance. The null check comes before
            // the comparison, which would otherwise unbox a null and throw.
            assertNotNull(names.toString(), distance);
            assertTrue(names.toString(), distance >= last);
            last = distance;
        }
    }

    @Test
    public void firstOpeningShowsTheTutorialAndRecordsTheOpenedCity() throws Exception {
        homeState(LAT, LON);
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // opened from the geofence notification: the route list is the base of its task
        taskBase(RouteListActivity.class);
        RouteListActivity list = open("cityFromGeofence", "V1");
        assertEquals(3, names(list).size());
        Intent tutorial = null;
        // Drains every started intent, because getNextStartedActivity removes one per call. The
        // intro slider must be among them and must carry the city V1, and V1 must be recorded
        // under Opened_Cities as true.
        for (Intent started; (started = shadowOf(list).getNextStartedActivity()) != null; ) {
            if (started.getComponent() != null && started.getComponent().getClassName().equals(IntroSliderActivity.class.getName())) tutorial = started;
        }
        assertNotNull(tutorial);
        assertEquals("V1", ((City) tutorial.getParcelableExtra("deeplink_city")).getKey());
        assertEquals(Boolean.TRUE, read("User/" + uid + "/Opened_Cities/V1").getValue());

        // Décines next: its own tutorial (Datacity) once, then none
        RouteListActivity second = open("cityFromGeofence", "V11");
        settle(2500);
        Intent datacity = null;
        for (Intent started; (started = shadowOf(second).getNextStartedActivity()) != null; ) {
            if (started.getComponent() != null && started.getComponent().getClassName().equals(TutorialDatacityActivity.class.getName())) datacity = started;
        }
        assertNotNull(datacity);
        RouteListActivity third = open("cityFromGeofence", "V1");
        settle(2500);
        for (Intent started; (started = shadowOf(third).getNextStartedActivity()) != null; ) {
            assertFalse(started.getComponent() != null && started.getComponent().getClassName().contains("Tutorial"));
            assertFalse(started.getComponent() != null && started.getComponent().getClassName().contains("IntroSlider"));
        }
    }
}
