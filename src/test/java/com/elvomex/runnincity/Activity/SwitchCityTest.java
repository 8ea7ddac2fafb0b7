/*
 * Checks the city list opened from Home's switch-city button. setUp places the user near Lyon,
 * opens Home from the first intent SplashLinksTest.started gives and clears the starts recorded so
 * far. openSwitchCity then taps the button and opens SwitchCityActivity with the intent it
 * started. The rows are read after a forced layout, and a search is typed into the private
 * SearchView through reflection. Because filtering runs off the main thread, the search and filter
 * helpers sleep in real time while idling the main looper. The last test drives CityAdapter's
 * filter directly on a plain list.
 */
package com.elvomex.runnincity.Activity;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.widget.TextView;

import com.elvomex.runnincity.Adapters.RecyclerAdapters.CityAdapter;
import com.elvomex.runnincity.AppDriver;
import com.elvomex.runnincity.Model.City;
import com.elvomex.runnincity.R;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.elvomex.runnincity.AppTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The city list opened from Home's switch-city button. */
@RunWith(AppTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SwitchCityTest {

    /**
     * Set in setUp before each test and used by openSwitchCity.
     */
    private MainActivity home;

    @Before
    public void setUp() throws Exception {
        AppDriver.setPosition(45.7640, 4.8357);
        List<Intent> started = SplashLinksTest.started(null, null);
        home = Robolectric.buildActivity(MainActivity.class, started.get(0)).setup().get();
        AppDriver.run(2000);
        // Clearing the starts recorded during setup makes the next getNextStartedActivity return
        // the intent from the switch-city button.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
    }

    private SwitchCityActivity openSwitchCity() {
        home.findViewById(R.id.switch_city_button).performClick();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        SwitchCityActivity screen = Robolectric.buildActivity(SwitchCityActivity.class, intent).setup().get();
        AppDriver.run(1000);
        return screen;
    }

    /** The rows as the user reads them: "name, country, count". */
    private static List<String> rows(SwitchCityActivity screen) {
        RecyclerView list = screen.findViewById(R.id.city_recycler_view);
        // A RecyclerView only has child views for rows that have been laid out, so measuring and
        // laying it out 5000 px tall lets every row be read.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 5000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.city_textview)).getText() + ", "
                    + ((TextView) list.getChildAt(i).findViewById(R.id.country_textview)).getText() + ", "
                    + ((TextView) list.getChildAt(i).findViewById(R.id.numberSR_textview)).getText());
        }
        return rows;
    }

    private static void click(SwitchCityActivity screen, String name) {
        RecyclerView list = screen.findViewById(R.id.city_recycler_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(R.id.city_textview)).getText().toString().equals(name)) {
                list.getChildAt(i).performClick();
                return;
            }
        }
        // Reached only when no laid-out row has that exact city name.
        throw new AssertionError(name + " not listed");
    }

    /** Filters run on the Filter's own thread, then publish on the main looper. */
    private static void search(SwitchCityActivity screen, String query) throws Exception {
        // searchView is private, so it is reached through reflection.
        java.lang.reflect.Field field = SwitchCityActivity.class.getDeclaredField("searchView");
        field.setAccessible(true);
        ((SearchView) field.get(screen)).setQuery(query, false);
        // 50 rounds of 20 ms give the background filter about a second of real time, and each idle
        // lets results published to the main looper reach the list.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void listsAllCitiesSearchesAndOpensOne() throws Exception {
        SwitchCityActivity screen = openSwitchCity();
        assertEquals("[Décines-Charpieu, France, 1 run, Grenoble, France, Available soon, Lyon, France, 3 runs]", rows(screen).toString());

        // The test expects matching to ignore case and accents and to treat the space like the
        // hyphen in the name.
        search(screen, "DECINES charpieu");
        assertEquals("[Décines-Charpieu, France, 1 run]", rows(screen).toString());
        search(screen, "Décines");
        assertEquals("[Décines-Charpieu, France, 1 run]", rows(screen).toString());
        // An empty query brings back all three cities.
        search(screen, "");
        assertEquals(3, rows(screen).size());

        click(screen, "Lyon");
        Intent routes = shadowOf(screen).getNextStartedActivity();
        assertEquals(RouteListActivity.class.getName(), routes.getComponent().getClassName());
        assertEquals("V1", ((City) routes.getParcelableExtra("selectedCity")).getKey());
    }

    @Test
    public void aPendingCityOpensOnlyForAUserItWasGrantedTo() throws Exception {
        SwitchCityActivity screen = openSwitchCity();
        click(screen, "Grenoble");
        // Grenoble is not open yet, so the tap only shows CITY_NOT_AVAILABLE and starts nothing.
        assertEquals(screen.getString(R.string.CITY_NOT_AVAILABLE), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());

        // Marks V3 as pending for the signed-in user. The short run lets the change reach the
        // screen before the second tap, which must now open Grenoble's routes.
        FirebaseDatabase.getInstance().getReference("User/" + FirebaseAuth.getInstance().getUid() + "/City_Pending/V3").setValue(true);
        AppDriver.run(100);
        click(screen, "Grenoble");
        Intent routes = shadowOf(screen).getNextStartedActivity();
        assertEquals("V3", ((City) routes.getParcelableExtra("selectedCity")).getKey());
    }

    @Test
    public void anEmptyFirstSearchKeepsTheListAndTheOnesAfterIt() throws Exception {
        List<City> cities = new ArrayList<>();
        for (String name : new String[]{"Lyon", "Saint-Étienne", "Décines-Charpieu"}) {
            City city = new City(name);
            city.setName(name);
            cities.add(city);
        }
        List<City> shown = new ArrayList<>(cities);
        // The assertions read shown itself, so the test expects the filter to replace that list's
        // contents in place.
        CityAdapter adapter = new CityAdapter(RuntimeEnvironment.getApplication(), shown, null, null);
        // An empty query as the very first filter must keep all three cities.
        filter(adapter, "");
        assertEquals(3, shown.size());
        // "saint etienne" must find Saint-Étienne, despite the missing hyphen and accent.
        filter(adapter, "saint etienne");
        assertEquals("Saint-Étienne", shown.get(0).getName());
        assertEquals(1, shown.size());
        // After the list was narrowed to one city, LYON must still find Lyon, so each filter has
        // to start again from the full list rather than from the previous result.
        filter(adapter, "LYON");
        assertEquals("Lyon", shown.get(0).getName());
    }

    /**
     * The same real-time wait as search, since the filter publishes its results through the main
     * looper.
     */
    private static void filter(CityAdapter adapter, String query) throws Exception {
        adapter.getFilter().filter(query);
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
