/*
 * Robolectric tests, run with a paused main looper, that check route rules at two levels: plain
 * model calls (sorting routes by distance, mapping category ids to names, picking a pollen index
 * from the user's allergies) and the route list and detail screens, driven through helpers
 * borrowed from RouteListActivityTest. The screen tests follow one order: set the home position
 * and allergies, put MainActivity at the base of the task, open the list for a city key, then poll
 * with until and settle while data arrives. The pollen test writes to the shared User singleton
 * and ends by leaving it with an empty allergen map.
 */
package com.elvomex.runnincity.Activity;

import android.os.Looper;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.elvomex.runnincity.AppDriver;
import com.elvomex.runnincity.Model.Allergies;
import com.elvomex.runnincity.Model.POJO.Route.Allergens.Allergens;
import com.elvomex.runnincity.Model.POJO.Route.Allergens.RouteAllergenData;
import com.elvomex.runnincity.Model.Route;
import com.elvomex.runnincity.Model.User;
import com.elvomex.runnincity.R;
import com.elvomex.runnincity.Util.ModelUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.elvomex.runnincity.AppTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.elvomex.runnincity.Activity.RouteListActivityTest.allergicToGrasses;
import static com.elvomex.runnincity.Activity.RouteListActivityTest.homeState;
import static com.elvomex.runnincity.Activity.RouteListActivityTest.open;
import static com.elvomex.runnincity.Activity.RouteListActivityTest.read;
import static com.elvomex.runnincity.Activity.RouteListActivityTest.settle;
import static com.elvomex.runnincity.Activity.RouteListActivityTest.taskBase;
import static com.elvomex.runnincity.Activity.RouteListActivityTest.text;
import static com.elvomex.runnincity.Activity.RouteListActivityTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** The rules the route jobs rest on: distance order, categories, air and pollen grades, sharing. */
@RunWith(AppTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class RouteRulesTest {

    @Before
    public void setUp() throws Exception {
        // Runs before every test in this class, the model-only ones included.
        AppDriver.startBackend();
    }

    @Test
    public void routesSortByTheirDistanceFromTheUser() {
        List<Route> routes = new ArrayList<>();
        // The distances are given out of order, with 120 and 121 side by side, so the check also
        // catches an ordering that confuses close values; the expected 120, 121, 900, 4000 shows
        // that a route's natural order is ascending distance.
        for (int distance : new int[]{900, 120, 4000, 121}) {
            Route route = new Route();
            route.setDistanceClosestPoint(distance);
            routes.add(route);
        }
        // No comparator is passed, so the order comes from Route's own compareTo.
        Collections.sort(routes);
        List<Integer> order = new ArrayList<>();
        for (Route route : routes) order.add(route.getDistanceClosestPoint());
        assertEquals(Arrays.asList(120, 121, 900, 4000), order);
    }

    @Test
    public void categoryIdsMapToTheirNames() {
        // The three arrays run in parallel: index i pairs a route fixture id with the category it
        // must parse to and that category's string resource, e.g. R2 gives challenge and
        // category_challenge.
        String[] ids = {"R1", "R2", "R3", "R4"};
        Route.Category[] categories = {Route.Category.touristic, Route.Category.challenge, Route.Category.training, Route.Category.thematic};
        int[] names = {R.string.category_touristic, R.string.category_challenge, R.string.category_training, R.string.category_thematic};
        for (int i = 0; i < ids.length; i++) {
            Route route = new Route(read("Route/" + ids[i]), false);
            assertEquals(categories[i], route.getCategory());
            // The name is compared through toString, so a non-String CharSequence result still
            // matches the plain resource text.
            assertEquals(RuntimeEnvironment.getApplication().getString(names[i]),
                    ModelUtils.getCategoryStringFrom(RuntimeEnvironment.getApplication(), route.getCategory()).toString());
        }
    }

    @Test
    public void pollenIndexIsTheHighestOfTheUsersAllergies() {
        // Only allergies mapped to true should count; a key present with false must be ignored.
        Map<String, Boolean> allergies = new HashMap<>();
        allergies.put("AL2", true);   // birch
        allergies.put("AL10", false); // grasses, switched off
        User.getInstance().setAllergens(allergies);
        Allergens values = new Allergens();
        values.setBirch(4);
        values.setGraminales(5);
        values.setRagweed(3);
        values.setOlive(0);
        RouteAllergenData data = new RouteAllergenData();
        data.setAllergens(values);
        // Trace: birch is on with 4, grasses are switched off despite 5, ragweed 3 and olive 0
        // belong to no listed allergy, so the highest counted value is 4; ignoring the false flag
        // would give 5.
        assertEquals(4, Allergies.Companion.getAllergenIndexBasedOnUserInfo(data));
        // With no allergies at all the index must be 0 even though the values still hold 5.
        User.getInstance().setAllergens(new HashMap<String, Boolean>());
        // A fresh data object, so the second result cannot come from anything the first call left
        // on data.
        data = new RouteAllergenData();
        data.setAllergens(values);
        assertEquals(0, Allergies.Companion.getAllergenIndexBasedOnUserInfo(data));
    }

    @Test
    public void eachRouteShowsItsAirAndPollenGrade() throws Exception {
        // Home at the class's shared coordinates, with a grasses allergy, so each route's pollen
        // grade comes from its grasses value.
        homeState(RouteListActivityTest.LAT, RouteListActivityTest.LON);
        allergicToGrasses();
        taskBase(MainActivity.class);
        final RouteListActivity list = open("selectedCity", "V1");
        RecyclerView cards = list.findViewById(R.id.REC_RouteList);
        LinearLayoutManager layout = (LinearLayoutManager) cards.getLayoutManager();
        // back end: R1 air A grasses 1, R2 air B grasses 3, R3 air C grasses 5
        final Map<String, String> expected = new HashMap<>();
        expected.put("R1", "A");
        expected.put("R2", "B");
        expected.put("R3", "C");
        // Each card is scrolled into view first, because findViewByPosition returns null for a
        // position that is not laid out.
        for (int i = 0; i < 3; i++) {
            cards.scrollToPosition(i);
            settle(300);
            layout.findViewByPosition(i).performClick();
            settle(3000);
            // The key is read from the route the click displayed, so the expected grade is looked
            // up per route and does not depend on the cards coming in R1, R2, R3 order.
            final String key = list.currentDisplayedRoute.getKey();
            until(new RouteListActivityTest.Condition() {
                public boolean holds() {
                    return text(list, R.id.city_pollution_textview).equals(expected.get(key)) && text(list, R.id.city_allergens_textview).equals(expected.get(key));
                }
            });
            // The key is the assertion message, so a failure names the route.
            assertEquals(key, expected.get(key), text(list, R.id.city_pollution_textview));
            assertEquals(key, expected.get(key), text(list, R.id.city_allergens_textview));
        }
    }

    @Test
    public void aParkRouteWithoutAirDataOrLinkHidesTheBadgeAndTheShareButton() throws Exception {
        // Coordinates other than the class's shared ones; the list for V11 is expected to open on
        // R4.
        homeState(45.7686, 4.9588);
        taskBase(MainActivity.class);
        final RouteListActivity list = open("selectedCity", "V11");
        until(new RouteListActivityTest.Condition() {
            public boolean holds() {
                return list.findViewById(R.id.toolbar_container_air_quality).getVisibility() == View.GONE
                        && text(list, R.id.city_allergens_textview).length() > 0;
            }
        });
        assertEquals("R4", list.currentDisplayedRoute.getKey());
        // Décines has park hours and works: both come with the route
        assertEquals("Digue nord / North dike", list.currentDisplayedRoute.getWorkSiteZone());
        assertNotNull(list.currentDisplayedRoute.getOpeningDate());
        assertNotNull(list.currentDisplayedRoute.getClosingDate());
        // R4 has no air data, so the air badge stays hidden while the pollen grade still shows.
        assertEquals(View.GONE, list.findViewById(R.id.toolbar_container_air_quality).getVisibility());
        assertEquals("A", text(list, R.id.city_allergens_textview));

        ((RecyclerView) list.findViewById(R.id.REC_RouteList)).getChildAt(0).performClick();
        // Robolectric only records the detail intent the list started for a result; AppDriver then
        // launches it so its screen can be checked.
        ShadowActivity.IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
        RouteDetailActivity details = (RouteDetailActivity) new AppDriver().launch(started.intent);
        settle(2000);
        FloatingActionButton share = details.findViewById(R.id.share_run_fab);
        assertEquals(View.GONE, share.getVisibility());
        NestedScrollView scroll = details.findViewById(R.id.scrollableview);
        // Scrolls down and back up, then checks again, so a scroll handler that shows the button
        // would make the test fail.
        scroll.scrollTo(0, 400);
        scroll.scrollTo(0, 0);
        settle(500);
        assertEquals(View.GONE, share.getVisibility());
    }
}
