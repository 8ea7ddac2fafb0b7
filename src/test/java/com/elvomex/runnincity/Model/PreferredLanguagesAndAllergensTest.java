/*
 * Tests how User orders the preferred languages it stores on start, how a localized field is
 * picked from a database node by those languages, and how a route's allergen index is derived from
 * the allergens the user ticked. The language tests configure User under a temporarily changed
 * default Locale and read back the comma-joined list saved under PREF_LANG. Database reads go
 * through a single-value listener whose callback runs only once the paused main looper is idled.
 * User is a singleton, so each test clears or sets the state it checks before asserting.
 */
package com.elvomex.runnincity.Model;

import android.content.Context;
import android.content.SharedPreferences;

import com.elvomex.runnincity.Fragment.LanguagesFragment.FlagsCountries;
import com.elvomex.runnincity.ProfileTestSupport;
import com.elvomex.runnincity.Model.POJO.Route.Allergens.RouteAllergenData;
import com.elvomex.runnincity.Util.AppUtils;
import com.elvomex.runnincity.Util.LanguageUtils;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.elvomex.runnincity.AppTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import static org.junit.Assert.assertEquals;

/**
 * In PAUSED mode, posted callbacks, including database listeners, run only when a helper idles the
 * main looper; snapshot depends on that.
 */
@RunWith(AppTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class PreferredLanguagesAndAllergensTest {

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("UserPrefs", Context.MODE_PRIVATE);
    }

    /** Configures User as the app does on start, on a device set to the given language. */
    private static String configureOn(String deviceLanguage) {
        Locale before = Locale.getDefault();
        // The default Locale is restored in finally, so a failing configure cannot leave later
        // tests on another device language.
        try {
            Locale.setDefault(new Locale(deviceLanguage));
            User.getInstance().configure(RuntimeEnvironment.getApplication());
        } finally {
            Locale.setDefault(before);
        }
        // The raw stored string is returned, so the tests check both the order and the trailing
        // comma after each code.
        return prefs().getString("PREF_LANG", null);
    }

    @Test
    public void firstRunOrderFollowsTheDeviceLanguageAndEveryChosenLanguageHasAFlag() {
        // Each pair is a device language and the list saved on a first run; for "pt" the expected
        // list does not contain the device language at all.
        String[][] cases = {{"de", "de,en,"}, {"fr", "fr,"}, {"en", "en,"}, {"pt", "en,fr,"}};
        for (String[] c : cases) {
            // commit writes synchronously, so every case starts as a first run with no stored
            // list.
            prefs().edit().clear().commit();
            // The first argument is the failure message, so a failing case names its device
            // language.
            assertEquals(c[0], c[1], configureOn(c[0]));
            for (Language language : User.getInstance().getPreferredLanguages()) {
                // The result is unused: valueOf throws IllegalArgumentException when a code has no
                // FlagsCountries constant, and that fails the test.
                FlagsCountries.valueOf(language.getCode());
            }
        }
    }

    @Test
    public void aStoredListGetsEnglishAndOnceTheDeviceLanguageInFront() {
        prefs().edit().clear().putString("PREF_LANG", "fr,de,").commit();
        // The device language goes in front of the stored "fr,de," and English is appended at the
        // end.
        assertEquals("it,fr,de,en,", configureOn("it"));
        // With four codes, the description shows the first three upper-cased and then "...".
        assertEquals("IT, FR, DE ...", User.getInstance().getLanguagePreferencesDescription());
        // A later, different device language leaves the list as stored: "es" is not added.
        assertEquals("it,fr,de,en,", configureOn("es"));
    }

    private static DataSnapshot snapshot(String path) {
        // The one-element array lets the anonymous listener hand back its result; it stays null if
        // onCancelled fires instead.
        final DataSnapshot[] snapshot = new DataSnapshot[1];
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot data) {
                snapshot[0] = data;
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        // The listener's callback is posted to the main looper; without this idle the method would
        // return null.
        ProfileTestSupport.idle();
        return snapshot[0];
    }

    /**
     * The list replaces the previous one, and its order is the lookup order.
     */
    private static void choose(String... codes) {
        ArrayList<Language> languages = new ArrayList<>();
        for (String code : codes) languages.add(new Language(code));
        User.getInstance().setPreferredLanguages(languages);
    }

    @Test
    public void aNameIsTakenInTheFirstPreferredLanguageThatHasIt() {
        // PA7 gets French and English names only; Route/R1 is not written by this test, so its
        // German name must already be in the database.
        Map<String, Object> partly = new HashMap<>();
        partly.put("NameFR", "Parc de la Tête d'Or");
        partly.put("NameEN", "Tête d'Or park");
        FirebaseDatabase.getInstance().getReference("Parc/PA7").setValue(partly);

        // German comes first: the route has a German name, the park has none and falls to French,
        // the next preferred language.
        choose("de", "fr");
        LanguageUtils route = AppUtils.getInstance().fetchParameterWithUserLanguage(snapshot("Route/R1"), "Name");
        assertEquals("de", route.getLanguageCode());
        assertEquals("Presqu'île-Runde", route.getValue());
        LanguageUtils park = AppUtils.getInstance().fetchParameterWithUserLanguage(snapshot("Parc/PA7"), "Name");
        assertEquals("fr", park.getLanguageCode());
        assertEquals("Parc de la Tête d'Or", park.getValue());

        // Dutch alone matches nothing, and the result is an empty code and value even though an
        // English name exists.
        choose("nl");
        park = AppUtils.getInstance().fetchParameterWithUserLanguage(snapshot("Parc/PA7"), "Name");
        assertEquals("", park.getLanguageCode());
        assertEquals("", park.getValue());
    }

    private static int indexFor(String allergensJson) {
        // The allergen JSON is wrapped as the "allergens" member so Gson fills that field of
        // RouteAllergenData.
        RouteAllergenData route = new Gson().fromJson("{\"allergens\":" + allergensJson + "}", RouteAllergenData.class);
        return Allergies.Companion.getAllergenIndexBasedOnUserInfo(route);
    }

    @Test
    public void theAllergenIndexOfARouteIsTheHighestAmongTheUsersTickedAllergens() {
        Map<String, Boolean> ticked = new HashMap<>();
        ticked.put("AL2", true);   // birch
        ticked.put("AL9", true);   // oak, never in route data
        ticked.put("AL10", false); // graminales
        User.getInstance().setAllergens(ticked);
        // Only birch counts here, giving 4; graminales at 5 is ignored because AL10 is false.
        assertEquals(4, indexFor("{\"olive\":1,\"graminales\":5,\"ragweed\":2,\"birch\":4}"));
        assertEquals(2, indexFor("{\"olive\":2,\"graminales\":3,\"ragweed\":1,\"birch\":2}"));
        assertEquals(0, indexFor("{\"olive\":0,\"graminales\":0,\"ragweed\":0,\"birch\":0}"));

        // The map is changed after setAllergens; the next result relies on User reading this same
        // map.
        ticked.put("AL10", true);
        // Birch is absent from this route, olive is not ticked, so the ticked graminales at 3
        // gives the index.
        assertEquals(3, indexFor("{\"olive\":1,\"graminales\":3}"));

        // With nothing ticked, the index is 0 however high the route's values are.
        User.getInstance().setAllergens(new HashMap<String, Boolean>());
        assertEquals(0, indexFor("{\"olive\":1,\"graminales\":5,\"ragweed\":2,\"birch\":4}"));
    }
}
