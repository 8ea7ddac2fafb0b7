/*
 * Tests the home screen reached through the splash, under a paused looper in which AppDriver
 * supplies the device position and runs pending work for a given time. They cover the drawer's
 * signed-in header and logging out to an anonymous user, and the prompts when location is off or
 * refused. Also covered are the rating prompt on the third open, the exit confirmation, the city
 * and picture changing after a move, and the geofence service starting each time home is left.
 * Each test starts home through startHome.
 */
package com.elvomex.runnincity.Activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvomex.runnincity.AppDriver;
import com.elvomex.runnincity.R;
import com.elvomex.runnincity.Service.GeofenceService;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.elvomex.runnincity.AppTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Home's drawer, location prompts, and what it does when left (the nearest city is in StartTest). */
@RunWith(AppTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class HomeTest {

    /** Home as the launcher's splash starts it. */
    private static ActivityController<MainActivity> startHome() throws Exception {
        // The splash must lead straight to home, with no other screen first.
        List<Intent> started = SplashLinksTest.started(null, null);
        assertEquals("[MainActivity]", SplashLinksTest.names(started));
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class, started.get(0)).setup();
        AppDriver.run(2000);
        // Clearing the activities started so far means nextStarted returns only what the test
        // itself triggers.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        return home;
    }

    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static DialogFragment dialog(MainActivity home) {
        List<Fragment> fragments = home.getSupportFragmentManager().getFragments();
        // Takes the most recently added fragment as the dialog just shown, which holds only if
        // nothing was added after it.
        return (DialogFragment) fragments.get(fragments.size() - 1);
    }

    @Test
    public void drawerShowsTheSignedInUserAndLogsOutToAnonymous() throws Exception {
        AppDriver.setPosition(45.7640, 4.8357);
        ActivityController<MainActivity> controller = startHome();
        MainActivity home = controller.get();
        NavigationView nav = home.findViewById(R.id.nav_view);
        assertFalse("anonymous: no log out", nav.getMenu().findItem(R.id.nav_logout).isVisible());

        // the login screen's part: an e-mail account with a first name and two runs, then back to Home
        FirebaseAuth.getInstance().signOut();
        // Creating the user also signs it in; the short run lets that finish before the uid is
        // read below.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("alice@example.com", "secret12");
        AppDriver.run(100);
        Map<String, Object> runs = new HashMap<>();
        runs.put("H1", java.util.Collections.singletonMap("TravelledDistance", 5200));
        runs.put("H2", java.util.Collections.singletonMap("TravelledDistance", 3600));
        Map<String, Object> user = new HashMap<>();
        user.put("Firstname", "Alice");
        user.put("Historic", runs);
        FirebaseDatabase.getInstance().getReference("User/" + FirebaseAuth.getInstance().getUid()).setValue(user);
        // Leaving and coming back makes home read the signed-in user again, as after returning
        // from the login screen.
        controller.pause().stop().restart().start().resume();
        AppDriver.run(500);

        assertTrue("signed in: log out shown", nav.getMenu().findItem(R.id.nav_logout).isVisible());
        View header = nav.getHeaderView(0);
        assertEquals("Alice", ((TextView) header.findViewById(R.id.identity_textview)).getText().toString());
        assertEquals("2 runs done", ((TextView) header.findViewById(R.id.number_SR_textview)).getText().toString());
        // Distances of 5200 and 3600 add up to 8800, shown as 8.8 km, and the two Historic entries
        // give two runs.
        assertEquals("8.8 km run", ((TextView) header.findViewById(R.id.number_km_textview)).getText().toString());

        home.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_profile));
        assertEquals(ProfileActivity.class.getName(), nextStarted().getComponent().getClassName());

        home.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_logout));
        AppDriver.run(100);
        // Logging out first asks for confirmation, and the dialog's agree button goes ahead with
        // it.
        dialog(home).getDialog().findViewById(R.id.BTN_Dialog_Agree).performClick();
        AppDriver.run(500);
        assertTrue(FirebaseAuth.getInstance().getCurrentUser().isAnonymous());
        assertEquals(LoginProvidersActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    /** Whether GeofenceService was among the services started since the last look. */
    private static boolean geofencesStarted() {
        Intent service;
        boolean found = false;
        // Drains every started service, so the next call only sees services started after this
        // one.
        while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // Using |= keeps reading after a match, so the queue is emptied either way.
            found |= service.getComponent() != null && service.getComponent().getClassName().equals(GeofenceService.class.getName());
        }
        return found;
    }

    @Test
    public void locationOffOrRefusedGivesThePromptsAndDialogs() throws Exception {
        // the device gives no position (AppDriver keeps the one an earlier test gave)
        java.lang.reflect.Field position = AppDriver.class.getDeclaredField("position");
        position.setAccessible(true);
        position.set(null, null);
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        MainActivity home = startHome().get();
        // With GPS off, home shows a dialog whose agree button opens the location settings.
        dialog(home).getDialog().findViewById(R.id.BTN_Dialog_Agree).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextStarted().getAction());

        // on, but the permission refused
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        home.findViewById(R.id.location_settings_button).performClick();
        // The permission request must use code 1, the code the refusal is then delivered with.
        assertEquals(1, shadowOf(home).getLastRequestedPermission().requestCode);
        home.onRequestPermissionsResult(1, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(View.VISIBLE, home.findViewById(R.id.no_location_container).getVisibility());
        // never ask again after the user's own click: app info
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, nextStarted().getAction());
    }

    @Test
    public void theThirdOpenAsksForARatingAndBackAsksBeforeLeaving() throws Exception {
        AppDriver.setPosition(45.7640, 4.8357);
        // Two earlier opens are stored, so this start counts as the third.
        RuntimeEnvironment.getApplication().getSharedPreferences("UserPrefs", Context.MODE_PRIVATE).edit().putInt("NUMBER_APP_OPEN", 2).commit();
        MainActivity home = startHome().get();
        assertTrue(home.getSupportFragmentManager().findFragmentByTag("fragment_rating_app") != null);

        home.onBackPressed();
        AppDriver.run(100);
        assertTrue(home.getSupportFragmentManager().findFragmentByTag("dialog_confirmation_exit") != null);
    }

    @Test
    public void movingFiveKilometresBringsTheNewCityAndItsPicture() throws Exception {
        AppDriver.setPosition(45.7640, 4.8357);
        MainActivity home = startHome().get();
        TextView city = home.findViewById(R.id.current_city_textview);
        ImageView background = home.findViewById(R.id.home_background);
        assertEquals("Lyon", city.getText().toString());
        Bitmap lyon = ((BitmapDrawable) background.getDrawable()).getBitmap();

        // The new point lies several kilometres east of the first, far enough that a new city is
        // looked up.
        AppDriver.setPosition(45.768562, 4.958773);
        AppDriver.run(1500);
        assertEquals("Décines-Charpieu", city.getText().toString());
        // A different bitmap object shows that the picture was replaced.
        assertNotSame(lyon, ((BitmapDrawable) background.getDrawable()).getBitmap());

        home.findViewById(R.id.start_SR_button).performClick();
        Intent routes = nextStarted();
        assertEquals(RouteListActivity.class.getName(), routes.getComponent().getClassName());
        // The route list opens for the city found after the move, not for the first city.
        assertEquals("V11", ((com.elvomex.runnincity.Model.City) routes.getParcelableExtra("selectedCity")).getKey());
    }

    @Test
    public void leftHomeStopsLookingForACityAndRestartsTheGeofencesEachTime() throws Exception {
        // Starts away from the city that the later position gives, so if that city appears it can
        // only come from a lookup after the move.
        AppDriver.setPosition(0, 0);
        ActivityController<MainActivity> controller = startHome();
        TextView city = controller.get().findViewById(R.id.current_city_textview);
        controller.pause().stop();
        assertTrue(geofencesStarted());

        AppDriver.setPosition(45.7640, 4.8357);
        // Three seconds of looper time after the move must bring no lookup while home is stopped.
        AppDriver.run(3000);
        assertFalse("no lookup while Home is left", "Lyon".equals(city.getText().toString()));

        controller.restart().start().resume();
        // Once home is resumed, lookups start again and the new position's city appears.
        AppDriver.run(3000);
        assertEquals("Lyon", city.getText().toString());
        controller.pause().stop();
        assertTrue("left again: geofences again", geofencesStarted());
    }
}
