/*
 * Robolectric tests that open the guided run the way the app does, from a launcher intent carrying
 * a route link or from the route list, and follow the screens to NavigationActivity. Location
 * fixes are fed through the shadow LocationManager. The tests then check the map's polyline and
 * annotations, the spoken text, dialogs, started intents and what is written to the Firebase
 * database. The main looper is paused, so posted and delayed work runs only when a helper calls
 * idle(); tap(), fix() and press() each end with one. The usual order is signInRunner, openRoute
 * or openRun, idle, a tap on the start view, then fix calls. openRun reads englishVoiceInstalled
 * and stores the driver the later steps use.
 */
package com.elvomex.runnincity.Activity;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.elvomex.runnincity.AppDriver;
import com.elvomex.runnincity.Fragment.Dialogs.DialogLocationRadiusStartSmartRun;
import com.elvomex.runnincity.Fragment.POIAnnotationFragment;
import com.elvomex.runnincity.Model.AudioService;
import com.elvomex.runnincity.R;
import com.elvomex.runnincity.Service.LocationUpdatesService;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.zentatec.ngx.SKMaps;
import com.zentatec.ngx.map.SKAnnotation;
import com.zentatec.ngx.map.SKCalloutView;
import com.zentatec.ngx.map.SKMapSettings;
import com.zentatec.ngx.map.SKMapSurfaceView;
import com.zentatec.ngx.map.SKMapViewHolder;
import com.zentatec.ngx.map.SKPolyline;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.elvomex.runnincity.AppTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The guided run, opened as the app opens it from a route link (?idRoute=R1): splash, then the run screen, fed
 * with positions along R1's GPX through the device's location manager.
 */
@RunWith(AppTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class NavigationActivityTest {

    // R1's GPX points 0, 1, 2, 3 (POI2, the Opera) and 6 (POI5, a direction POI).
    static final double[] P0 = {45.762, 4.843657};
    static final double[] P1 = {45.765717, 4.842229};
    static final double[] P2 = {45.768438, 4.838328};
    static final double[] P3 = {45.769434, 4.833};

    /**
     * Set by openRun and holding the launched screens; tests that recreate the screen use its
     * currentController, so it is only usable after openRun.
     */
    private AppDriver driver;

    /**
     * Read only in openRun, so a test must change it before opening the route. JUnit makes a new
     * instance for each test, so every test starts with the voice installed.
     */
    private boolean englishVoiceInstalled = true;

    /** Creates a signed-in runner with a weight, an emergency contact and a stored distance. */
    static String signInRunner(int totalDistanceRun) {
        // Creating the account also signs the user in. The idle lets the asynchronous task finish,
        // so getCurrentUser on the next line is not null.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("runner@mail.example", "secret42");
        idle(500);
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        Map<String, Object> user = new HashMap<>();
        user.put("Weight", "70");
        user.put("Firstname", "Ann");
        user.put("EmergencyContactPhoneNumber", "+33600000001");
        // The distance already on record. startRunAtP0 passes 1500 so that the finish test's run
        // of about 1170 m crosses the 2000 m mark.
        user.put("TotalDistanceRun", totalDistanceRun);
        // updateChildren merges these fields into User/<uid> without replacing the node. The
        // following idle lets the write land before the app reads the profile.
        FirebaseDatabase.getInstance().getReference("User/" + uid).updateChildren(user);
        idle(200);
        return uid;
    }

    /** Opens the route link from the launcher and follows the screens to the run screen. */
    NavigationActivity openRoute(double[] position) throws Exception {
        Intent launch = AppDriver.launcherIntent();
        // Only the idRoute parameter names the route; R1 is the route whose GPX points the P
        // constants follow.
        launch.setData(Uri.parse("https://links.example.com/?idRoute=R1"));
        return openRun(position, launch);
    }

    /** Starts the intent with the device at the position and follows the screens to the run screen. */
    NavigationActivity openRun(double[] position, Intent launch) throws Exception {
        // The position is set before launch so the first location the app reads is this one.
        AppDriver.setPosition(position[0], position[1]);
        // The system's part in binding: the location service is created and hands its binder.
        Application app = RuntimeEnvironment.getApplication();
        Intent service = new Intent(app, LocationUpdatesService.class);
        // Robolectric does not create bound services itself. Registering the real service's binder
        // for its component makes the activity's bindService receive it, so this must come before
        // the launch.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocationUpdatesService.class),
                Robolectric.setupService(LocationUpdatesService.class).onBind(service));
        // The speech engine's part: it has the English voice, unless the test removes it.
        if (englishVoiceInstalled) ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH);
        driver = new AppDriver();
        driver.launch(launch);
        driver.follow(3000);
        assertTrue("the run screen opened", driver.current instanceof NavigationActivity);
        // It reports itself ready.
        shadowOf(AudioService.getInstance().getCurrentSynth()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return (NavigationActivity) driver.current;
    }

    static void idle(long millis) {
        // Advances the paused main looper's clock by the given time and runs every task that falls
        // due within it. Delayed work such as timers only runs through here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A fix while running: moving at 3 m/s, 5 m accuracy. */
    static void fix(double[] p) {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The same fix goes out on both the GPS and network providers, so the app gets it
        // whichever provider it listens to.
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location location = new Location(provider);
            location.setLatitude(p[0]);
            location.setLongitude(p[1]);
            location.setAccuracy(5);
            location.setSpeed(3);
            // Both clocks are set to now so each fix is newer than the one before.
            location.setTime(System.currentTimeMillis());
            location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(manager).simulateLocation(location);
        }
        // Spaces fixes one second apart on the looper clock and lets the app process each one
        // before the next.
        idle(1000);
    }

    static SKMapSurfaceView map(Activity activity) {
        // The map surface sits inside the holder view, so it is reached through it.
        return ((SKMapViewHolder) activity.findViewById(R.id.map_surface_holder)).getMapSurfaceView();
    }

    static SKAnnotation annotation(Activity activity, int id) {
        // Linear search by unique ID. It returns null when no annotation has the ID, which the
        // no-POI test checks for ID 1000.
        for (SKAnnotation a : map(activity).getAllAnnotations()) {
            if (a.getUniqueID() == id) return a;
        }
        return null;
    }

    static List<String> spoken() {
        TextToSpeech tts = AudioService.getInstance().getCurrentSynth();
        // The shadow keeps every text the current engine spoke, in order, so tests search the
        // whole list rather than only the last entry.
        return shadowOf(tts).getSpokenTextList();
    }

    static Object read(String path) {
        // Returns the raw value at the database path: nested nodes come back as Maps and numbers
        // as Number.
        return AppDriver.read(path).getValue();
    }

    static void tap(View view) {
        // performClick calls the click listener without any touch events. The idle then lets the
        // work it posts run.
        view.performClick();
        idle(200);
    }

    static void tapAt(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, make a tap at view coordinates x, y.
        // The compass checks tap 10 px in from the top-right corner this way.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(100);
    }

    static void press(View view, long millis) {
        long now = SystemClock.uptimeMillis();
        // Only ACTION_DOWN is sent and no up follows, so the finger stays down while the looper
        // runs for the given time. This lets a hold handler fire, as with the 3100 ms holds on the
        // pause button.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        idle(millis);
    }

    /** Start pressed near P0, the sponsor announcement and the start prompt spoken, the run started at P0. */
    NavigationActivity startRunAtP0() throws Exception {
        signInRunner(1500);
        NavigationActivity nav = openRoute(P0);
        idle(2000);
        tap(nav.findViewById(R.id.RLL_Ending_LookToSR));
        // The 6000 ms after the start tap leave time for the sponsor announcement and the start
        // prompt before any fix arrives.
        idle(6000);
        fix(P0);
        fix(P0);
        return nav;
    }

    @Test
    public void previewDrawsTheRouteItsFlagsAndPinsAndAPoiPinOpensItsText() throws Exception {
        signInRunner(0);
        // Opening at P3 rather than P0 is what makes the start flag move to the Opera in the check
        // below.
        NavigationActivity nav = openRoute(P3);
        idle(2000);

        SKMapSurfaceView map = map(nav);
        assertEquals(1, map.getAllPolylines().size());
        SKPolyline route = map.getAllPolylines().get(0);
        assertEquals("the 12 points, the loop closed", 13, route.getNodes().size());
        assertNotNull("start flag", annotation(nav, 9998));
        assertNotNull("destination flag", annotation(nav, 9999));
        // Flags after the rotation to the nearest point: the route now starts at the Opera.
        assertEquals(P3[0], annotation(nav, 9998).getLocation().getLatitude(), 1e-6);
        assertNotNull("POI pin", annotation(nav, 1000));
        assertNotNull("second POI pin", annotation(nav, 1001));
        assertNotNull("sponsor pin", annotation(nav, 200));
        assertNotNull("furniture pin", annotation(nav, 3000));
        assertEquals(SKMaps.SKLanguage.LANGUAGE_EN, map.getMapSettings().getMapInternationalizationSettings().getPrimaryLanguage());
        assertEquals(View.VISIBLE, nav.findViewById(R.id.RLL_Ending_LookToSR).getVisibility());
        assertEquals("Presqu'île loop", ((TextView) nav.findViewById(R.id.city_name_toolbar)).getText().toString());

        // Called directly, as the map would on a pin tap, because the surface's own touch handling
        // is not used.
        nav.onAnnotationSelected(annotation(nav, 1000));
        idle(500);
        Fragment f = nav.getSupportFragmentManager().findFragmentByTag("annotation_poi");
        assertTrue(f instanceof POIAnnotationFragment);
        TextView title = f.getView().findViewById(R.id.LB_Title_POI);
        TextView description = f.getView().findViewById(R.id.LB_Description_POI);
        assertFalse(title.getText().toString().isEmpty());
        assertFalse(description.getText().toString().isEmpty());
        f.getView().findViewById(R.id.BTN_Read_Stop_POI).performClick();
        idle(200);
        // The read button speaks the description exactly as it is shown.
        assertEquals(description.getText().toString(), shadowOf(AudioService.getInstance().getCurrentSynth()).getLastSpokenText());

        // The device turns with the text open: the screen comes back with the same text.
        driver.currentController.recreate();
        idle(2000);
        // recreate leaves a new activity in the controller, so nav and the fragment are fetched
        // again. The old title view still holds its text for the comparison.
        nav = (NavigationActivity) driver.currentController.get();
        f = nav.getSupportFragmentManager().findFragmentByTag("annotation_poi");
        assertEquals(title.getText().toString(), ((TextView) f.getView().findViewById(R.id.LB_Title_POI)).getText().toString());

        // The fountain F1's pin shows its callout; the sponsor logo opens the sponsor's sheet.
        SKAnnotation fountain = null;
        for (SKAnnotation a : map(nav).getAllAnnotations()) {
            // The furniture pin is found by an ID between 3000 and 9998, which excludes the two
            // flags, and by P2's latitude.
            if (a.getUniqueID() >= 3000 && a.getUniqueID() < 9998 && a.getLocation().getLatitude() == 45.768438) fountain = a;
        }
        nav.onAnnotationSelected(fountain);
        idle(1200);
        SKCalloutView callout = ((SKMapViewHolder) nav.findViewById(R.id.map_surface_holder)).getCalloutView();
        assertEquals(View.VISIBLE, callout.getVisibility());
        assertEquals(nav.getString(R.string.FOUNTAIN), ((TextView) callout.findViewById(R.id.TXT_Title_Annotation_POI)).getText().toString());
        android.view.ViewGroup logos = nav.findViewById(R.id.logo_sponsor_container);
        // R1 shows exactly one sponsor logo, and tapping it opens the fragment tagged
        // SPONSOR_FRAG.
        assertEquals(1, logos.getChildCount());
        tap(logos.getChildAt(0));
        idle(1000);
        assertNotNull(nav.getSupportFragmentManager().findFragmentByTag("SPONSOR_FRAG"));

        // The city's offline map is not installed: its download is offered with the city picture.
        assertEquals(View.VISIBLE, nav.findViewById(R.id.BTN_DownloadRouteMap).getVisibility());
        tap(nav.findViewById(R.id.BTN_DownloadRouteMap));
        idle(1000);
        assertTrue(nav.getSupportFragmentManager().findFragmentByTag("frame_download_map") instanceof com.elvomex.runnincity.Fragment.DownloadMapFragment);
    }

    @Test
    public void startChecksStopARunnerTooFarOrWithLocationOff() throws Exception {
        signInRunner(0);
        // A position far from R1, so the start check refuses to begin the run.
        NavigationActivity nav = openRoute(new double[]{45.1885, 5.7245});
        idle(2000);
        tap(nav.findViewById(R.id.RLL_Ending_LookToSR));
        idle(500);
        boolean tooFarShown = false;
        for (Fragment f : nav.getSupportFragmentManager().getFragments()) {
            // Every fragment is scanned because the too-far dialog is found by its type, not by a
            // tag.
            tooFarShown |= f instanceof DialogLocationRadiusStartSmartRun;
        }
        assertTrue("the too-far dialog", tooFarShown);
        // The start panel staying visible shows the run did not begin.
        assertEquals(View.VISIBLE, nav.findViewById(R.id.LLH_Start_Navigation).getVisibility());

        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // With GPS off, the next tap shows a dialog asking for location instead of the distance
        // check.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        tap(nav.findViewById(R.id.RLL_Ending_LookToSR));
        Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        TextView message = dialog.findViewById(android.R.id.message);
        assertEquals(nav.getString(R.string.REQUEST_GPS_NAVIGATION), message.getText().toString());
    }

    @Test
    public void theRunStartsAt30MetresSpeaksAdvicesAndPoisAndSendsTheEmergencySms() throws Exception {
        NavigationActivity nav = startRunAtP0();
        List<String> said = spoken();
        assertTrue(said.toString(), said.stream().anyMatch(t -> t.contains("le Café des Quais")));
        assertTrue(said.toString(), said.contains("Let's go, your run starts now."));
        // The sleep makes real time pass, because the run timer reads real seconds. The regex then
        // accepts any value from 1 to 9 seconds.
        Thread.sleep(300);
        idle(200);
        // The run timer counts real seconds from the start flag.
        String chrono = ((TextView) nav.findViewById(R.id.TXT_Time_Navigation)).getText().toString();
        assertTrue(chrono, chrono.matches("00:00:0[1-9]"));

        fix(P1);
        fix(P2);
        // These fixes walk the runner along points 1 to 3 to the Opera POI, whose text is spoken
        // with the description at its end.
        fix(P3);
        Thread.sleep(300);
        idle(200);
        said = spoken();
        assertTrue(said.toString(), said.contains("You have reached the start of the route."));
        assertTrue(said.toString(), said.stream().anyMatch(t -> t.endsWith("A 19th-century theatre topped by a modern glass vault.")));
        assertFalse(((TextView) nav.findViewById(R.id.TXT_Speed)).getText().toString().isEmpty());

        // The compass: a tap turns the map with the device, a second one goes back to the route's heading.
        SKMapSurfaceView map = map(nav);
        tapAt(map, map.getWidth() - 10, 10);
        // Each tap in the compass corner toggles the heading mode: the first turns the map with
        // the device, the second goes back to ROUTE.
        assertEquals(SKMapSettings.SKHeadingMode.ROTATING_MAP, map.getMapSettings().getHeadingMode());
        tapAt(map, map.getWidth() - 10, 10);
        assertEquals(SKMapSettings.SKHeadingMode.ROUTE, map.getMapSettings().getHeadingMode());
        // The etiquette panel and the POI-only voice mode.
        tap(nav.findViewById(R.id.etiquette_fab));
        assertEquals(View.VISIBLE, nav.findViewById(R.id.VIEW_Etiquette).getVisibility());
        tap(nav.findViewById(R.id.BTN_Close_Grey_Nav));
        assertEquals(View.INVISIBLE, nav.findViewById(R.id.VIEW_Etiquette).getVisibility());
        tap(nav.findViewById(R.id.sound_fab));
        // After the sound button is tapped, its label switches to the inactive-guidance text.
        assertEquals(nav.getString(R.string.AUDIO_GUIDANCE_INACTIVE),
                ((com.github.clans.fab.FloatingActionButton) nav.findViewById(R.id.sound_fab)).getLabelText());

        tap(nav.findViewById(R.id.emergency_fab));
        // Confirming the emergency dialog starts an SMS view intent.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        Intent sms = shadowOf(nav).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        // The number is the emergency contact stored by signInRunner. The body carries the last
        // fix's latitude, P3[0].
        assertEquals("+33600000001", sms.getStringExtra("address"));
        assertTrue(sms.getStringExtra("sms_body").contains(String.valueOf(P3[0])));
    }

    @Test
    public void holdToPauseResumeThenFinishSavesTheRunAndAPointPer2000Metres() throws Exception {
        NavigationActivity nav = startRunAtP0();
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        fix(P1);
        fix(P2);
        fix(P3);
        // The run timer counts the distance every 10 s of run time.
        Thread.sleep(12000);
        idle(100);

        // Holding for 3100 ms pauses the run and shows the resume-or-finish panel.
        press(nav.findViewById(R.id.BTN_Pause), 3100);
        assertEquals(View.VISIBLE, nav.findViewById(R.id.VIEW_ResumeOrFinish).getVisibility());
        assertEquals("Run paused.", shadowOf(AudioService.getInstance().getCurrentSynth()).getLastSpokenText());
        tap(nav.findViewById(R.id.BTN_RESUME));
        assertEquals(View.INVISIBLE, nav.findViewById(R.id.VIEW_ResumeOrFinish).getVisibility());
        assertEquals("Run resumed.", shadowOf(AudioService.getInstance().getCurrentSynth()).getLastSpokenText());
        // The run is paused again so the finish button is on screen.
        press(nav.findViewById(R.id.BTN_Pause), 3100);
        tap(nav.findViewById(R.id.BTN_FINISH));

        Intent end = shadowOf(nav).getNextStartedActivity();
        assertEquals(StatisticsEndSmartRunActivity.class.getName(), end.getComponent().getClassName());
        // The run screen finishes itself once it hands on to the statistics screen.
        assertTrue(nav.isFinishing());
        // 1170 m run from P0 to P3 and the 1500 m kept from earlier runs make one full 2000 m: one point of P1.
        assertEquals(10, end.getIntExtra("earned_points", 0));
        Map<?, ?> historic = (Map<?, ?>) read("User/" + uid + "/Historic");
        // Each run adds one entry under Historic, keyed by a generated ID, so the single value is
        // read through the iterator.
        assertEquals(1, historic.size());
        Map<?, ?> run = (Map<?, ?>) historic.values().iterator().next();
        assertEquals("R1", run.get("SmartRun"));
        assertEquals(false, run.get("HasCompletedSR"));
        assertEquals("en", run.get("UsedLanguage"));
        assertTrue(((Number) run.get("ChronoInSecond")).intValue() >= 10);
        int travelled = ((Number) run.get("TravelledDistance")).intValue();
        // The range allows for how the distance is measured around the 1170 m from P0 to P3.
        assertTrue(String.valueOf(travelled), travelled > 1100 && travelled < 1250);
        Map<?, ?> points = (Map<?, ?>) read("User/" + uid + "/Points");
        assertEquals(1, points.size());
        Map<?, ?> point = (Map<?, ?>) points.values().iterator().next();
        // The run's point is stored with Key P1 and Value 10, matching earned_points.
        assertEquals("P1", point.get("Key"));
        assertEquals(10L, ((Number) point.get("Value")).longValue());

        // The summary the run hands on to.
        Activity summary = new AppDriver().launch(end);
        assertEquals("Presqu'île loop", ((TextView) summary.findViewById(R.id.LB_ROUTE_NAME_EVALUATION)).getText().toString());
        // The distance is shown in km with two decimals, for example 1170 m gives "1.17 km".
        assertEquals(String.format("%.2f km", travelled / 1000.0), ((TextView) summary.findViewById(R.id.LB_Distance_Stat)).getText().toString());
        assertEquals("You earned 10 points!", ((TextView) summary.findViewById(R.id.number_points_earned_textview)).getText().toString());
    }

    @Test
    public void turningBackAfterTheStartIsWarnedOfTheWrongWay() throws Exception {
        startRunAtP0();
        // The first fix, 30% of the way to P1, moves forward, so no warning is spoken yet.
        fix(towardsP1(0.3));
        assertFalse(spoken().toString(), spoken().contains("You are going the wrong way."));
        // Back towards the start, about 20 m each fix: the distance left grows.
        fix(towardsP1(0.25));
        fix(towardsP1(0.2));
        fix(towardsP1(0.15));
        fix(towardsP1(0.1));
        assertTrue(spoken().toString(), spoken().contains("You are going the wrong way."));
    }

    static double[] towardsP1(double part) {
        // Linear interpolation in latitude and longitude between P0 and P1: part 0 gives P0, 1
        // gives P1, and 0.5 gives (45.7638585, 4.842943).
        return new double[]{P0[0] + part * (P1[0] - P0[0]), P0[1] + part * (P1[1] - P0[1])};
    }

    @Test
    public void fromTheRouteListTheRunOffersTheCityPlaylist() throws Exception {
        AppDriver.startBackend();
        signInRunner(0);
        AppDriver.setPosition(P0[0], P0[1]);
        // App-wide location updates start with the device already at P0, before the route list
        // opens.
        com.elvomex.runnincity.ApplicationRunner.instance.startLocationUpdates();
        // The intro was seen at the first launch.
        RuntimeEnvironment.getApplication().getSharedPreferences("UserPrefs", Context.MODE_PRIVATE).edit().putBoolean("SEEN_TUTORIAL_V2", true).commit();
        RouteListActivity list = RouteListActivityTest.open("selectedCity", "V1");
        tap(list.findViewById(R.id.start_navigation_fab));
        // The intent the route list started is handed to openRun, so the run opens as the list
        // opens it rather than from a link.
        NavigationActivity nav = openRun(P0, shadowOf(list).getNextStartedActivity());
        idle(2000);
        tap(nav.findViewById(R.id.RLL_Ending_LookToSR));
        idle(6000);
        fix(P0);
        // The playlist button is checked only after the run has started and a fix at P0 has
        // arrived.
        assertEquals(View.VISIBLE, nav.findViewById(R.id.BTN_Spotify).getVisibility());
        // Without the Spotify app the web link opens.
        tap(nav.findViewById(R.id.BTN_Spotify));
        Intent playlist = shadowOf(nav).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, playlist.getAction());
        assertEquals("https://open.spotify.com/playlist/runlyon0000000000000001?", playlist.getDataString());
    }

    @Test
    public void aCityWithoutPoisStillShowsTheRouteOnce() throws Exception {
        signInRunner(0);
        // Removing V1's POIs before the screen opens leaves the route with nothing to pin.
        FirebaseDatabase.getInstance().getReference("POI_V2/V1").removeValue();
        idle(100);
        NavigationActivity nav = openRoute(P0);
        idle(2000);
        assertEquals(1, map(nav).getAllPolylines().size());
        assertNull(annotation(nav, 1000));
        // The loading spinner is hidden even though the POI load found nothing.
        assertEquals(View.GONE, nav.findViewById(R.id.PRB_Navigation_Loading).getVisibility());
    }

    @Test
    public void theDeviceWarnsOfAMissingVoiceTheBatterySaverAndALowBattery() throws Exception {
        signInRunner(0);
        // Set before openRoute, since openRun reads it while preparing the speech engine.
        englishVoiceInstalled = false;
        // Power-save mode makes the screen show the battery-saver dialog fragment.
        shadowOf((android.os.PowerManager) RuntimeEnvironment.getApplication().getSystemService(Context.POWER_SERVICE)).setIsPowerSaveMode(true);
        NavigationActivity nav = openRoute(P0);
        idle(500);
        assertTrue(nav.getSupportFragmentManager().findFragmentByTag("dialog_battery_saver") instanceof com.elvomex.runnincity.Fragment.Dialogs.DialogBatterySaverOn);
        // The low-battery broadcast is spoken aloud.
        nav.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
        idle(100);
        assertEquals("Your battery is low.", shadowOf(AudioService.getInstance().getCurrentSynth()).getLastSpokenText());
        // The latest plain dialog is the missing-voice one, and its positive button starts the
        // voice-data install intent.
        Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        TextView message = dialog.findViewById(android.R.id.message);
        assertEquals(nav.getString(R.string.ERROR_TTS_NOT_INSTALLED, "English"), message.getText().toString());
        ((android.support.v7.app.AlertDialog) dialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, shadowOf(nav).getNextStartedActivity().getAction());
    }

    @Test
    public void anAnonymousRunnerIsOfferedTheIntroThenTheSignIn() throws Exception {
        // The flag is static and would carry into other tests, so the finally block restores it.
        // No signInRunner call is made, so the runner is anonymous.
        com.elvomex.runnincity.AppPropertiesConfiguration.isLoginAnonymousOnly = false;
        try {
            NavigationActivity nav = openRoute(P0);
            assertTrue(FirebaseAuth.getInstance().getCurrentUser().isAnonymous());
            assertEquals(View.VISIBLE, nav.findViewById(R.id.BTN_DiscoverApp).getVisibility());
            // An anonymous runner sees the discover button in place of the start view.
            assertEquals(View.GONE, nav.findViewById(R.id.RLL_Ending_LookToSR).getVisibility());
            tap(nav.findViewById(R.id.BTN_DiscoverApp));
            Intent intro = shadowOf(nav).getNextStartedActivity();
            assertEquals(IntroSliderActivity.class.getName(), intro.getComponent().getClassName());
            assertTrue(intro.getBooleanExtra("fromNavigation", false));
            // The second tap on the same button leads to sign-in, started for a result with
            // request code 500.
            tap(nav.findViewById(R.id.BTN_DiscoverApp));
            org.robolectric.shadows.ShadowActivity.IntentForResult login = shadowOf(nav).getNextStartedActivityForResult();
            assertEquals(LoginProvidersActivity.class.getName(), login.intent.getComponent().getClassName());
            assertEquals("CALL_FROM_NAVIGATION", login.intent.getStringExtra("idCaller"));
            assertEquals(500, login.requestCode);
        } finally {
            com.elvomex.runnincity.AppPropertiesConfiguration.isLoginAnonymousOnly = true;
        }
    }

    @Test
    public void aRouteWithoutGpxCannotStart() throws Exception {
        signInRunner(0);
        // Removing R1's GPX before the screen opens leaves the run with no track.
        FirebaseDatabase.getInstance().getReference("GPX/R1").removeValue();
        idle(100);
        NavigationActivity nav = openRoute(P0);
        idle(1000);
        tap(nav.findViewById(R.id.RLL_Ending_LookToSR));
        // Without the GPX, the start tap shows the no-data alert, and the start panel stays
        // visible.
        assertEquals(nav.getString(R.string.NO_GPX_DATA), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(View.VISIBLE, nav.findViewById(R.id.LLH_Start_Navigation).getVisibility());
    }
}
