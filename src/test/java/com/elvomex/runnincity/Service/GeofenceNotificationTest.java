/*
 * Tests that geofencing notifies the user of a city's runs when they enter it while the app is not
 * in the foreground. Each test sets the position through AppDriver outside Lyon, starts
 * GeofenceService either from the home screen's onStop or with no extras as a system restart
 * would, then moves the position into Lyon. It then runs the handler services the fence
 * transitions started and reads the notifications they posted. The UserPrefs preferences carry the
 * last send time and the city keys already notified, and the ActivityManager process list decides
 * whether the app counts as in the foreground.
 */
package com.elvomex.runnincity.Service;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.elvomex.runnincity.Activity.MainActivity;
import com.elvomex.runnincity.Activity.RouteListActivity;
import com.elvomex.runnincity.AppDriver;
import com.elvomex.runnincity.Model.City;
import com.google.android.gms.location.LocationServices;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.elvomex.runnincity.AppTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class GeofenceNotificationTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void dropTheFences() {
        // These are the fence ids the tests can create, removed so the next test, or the next call
        // of enterLyon, starts with no fence.
        LocationServices.getGeofencingClient(app).removeGeofences(Arrays.asList("USER_GEOFENCE", "V1", "V11", "V3"));
    }

    /** The app's process as the system lists it: in the foreground or not. */
    private void appInForeground(boolean foreground) {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = app.getPackageName();
        // IMPORTANCE_SERVICE is what makes the process count as not in the foreground.
        process.importance = foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE;
        // The process list holds only this entry, replacing whatever was set before.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
    }

    /** Home, then the user leaves it: its onStop starts GeofenceService with the city list, which is run. */
    private void leaveHome() {
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        AppDriver.run(3000);
        // Stopping home runs its onStop, which starts GeofenceService; Robolectric records started
        // services without running them.
        home.pause().stop();
        Intent start = null;
        Intent next;
        // Drains the started-service queue, keeping the last GeofenceService intent found.
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(GeofenceService.class.getName())) start = next;
        }
        // startCommand runs onStartCommand with flags 0 and start id 1, using the intent with the
        // city list.
        Robolectric.buildService(GeofenceService.class, start).create().startCommand(0, 1);
        AppDriver.run(1000);
    }

    /** Runs the services the fences' PendingIntents started (the handler is an IntentService: its work runs on its own thread). */
    private List<Notification> handleTransitions() throws InterruptedException {
        // Lets pending location and fence work run so the transitions' PendingIntents have started
        // their services first.
        AppDriver.run(500);
        List<GeofenceNotificationHandlerService> handlers = new ArrayList<>();
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(GeofenceNotificationHandlerService.class.getName())) {
                // Each handler is created and started; its work then runs on its own worker
                // thread.
                handlers.add(Robolectric.buildService(GeofenceNotificationHandlerService.class, next).create().startCommand(0, 1).get());
            }
        }
        for (GeofenceNotificationHandlerService handler : handlers) {
            // Polls each handler for up to 500 × 20 ms = 10 s until it stops itself, meaning its
            // work is done; the following run lets posted main-thread work finish.
            for (int wait = 0; wait < 500 && !shadowOf(handler).isStoppedBySelf(); wait++) {
                Thread.sleep(20);
            }
        }
        AppDriver.run(1000);
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void enteringACityWhileTheAppIsNotRunningNotifiesItsRoutes() throws Exception {
        // The start point lies outside Lyon, so moving to Lyon's coordinates later is an entry
        // transition.
        AppDriver.setPosition(45.55, 5.45);
        leaveHome();
        appInForeground(false);

        AppDriver.setPosition(45.7640, 4.8357);
        List<Notification> notifications = handleTransitions();

        assertEquals(1, notifications.size());
        Notification notification = notifications.get(0);
        // The title counts the routes of the city entered, 3 for Lyon here.
        assertEquals("3 runs are waiting for you", shadowOf(notification).getContentTitle().toString());
        assertEquals("Discover the runs of Lyon", shadowOf(notification).getContentText().toString());
        // The content intent holds an intent stack; the last one is the screen opened, the earlier
        // ones its back stack.
        Intent[] stack = shadowOf(notification.contentIntent).getSavedIntents();
        Intent opened = stack[stack.length - 1];
        assertEquals(RouteListActivity.class.getName(), opened.getComponent().getClassName());
        City city = opened.getExtras().getParcelable("cityFromGeofence");
        assertEquals("V1", city.getKey());
    }

    /** GeofenceService restarted by the system (no extras): it reads the cities itself. */
    private void startFencesAt(double latitude, double longitude) {
        AppDriver.setPosition(latitude, longitude);
        // Built without an intent, the service has no extras and must load the cities itself.
        Robolectric.buildService(GeofenceService.class).create().startCommand(0, 1);
        AppDriver.run(1000);
    }

    private String enterLyon(long lastSentDaysAgo, String... notified) throws Exception {
        // lastSentDaysAgo is a long, so the product is computed in long: one day is 86,400,000 ms,
        // and int arithmetic would overflow from about 25 days.
        app.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE).edit()
                .putLong("LAST_TIME_GEOFENCE_NOTIF_SENT", System.currentTimeMillis() - lastSentDaysAgo * 24 * 3600 * 1000)
                .putStringSet("triggered_geofences_keys", new java.util.HashSet<>(Arrays.asList(notified))).commit();
        startFencesAt(45.55, 5.45);
        AppDriver.setPosition(45.7640, 4.8357);
        List<Notification> notifications = handleTransitions();
        // Fences and notifications are cleared so the next call in the same test starts fresh; the
        // preferences are overwritten by that call.
        dropTheFences();
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // null means no notification was posted.
        return notifications.isEmpty() ? null : shadowOf(notifications.get(0)).getContentText().toString();
    }

    @Test
    public void notifiesTheNearestCityNotYetNotifiedAtMostOnceIn4DaysAndOnlyOutsideTheApp() throws Exception {
        appInForeground(false);
        // With V1, Lyon's key, already notified, another nearby city is named instead.
        assertEquals("Discover the runs of Décines-Charpieu", enterLyon(5, "V1"));
        // Only 3 days since the last send, less than 4, so nothing is posted.
        assertEquals(null, enterLyon(3));
        // With V1 and V11 both notified, no city is left to notify.
        assertEquals(null, enterLyon(5, "V1", "V11"));
        appInForeground(true);
        // In the foreground nothing is posted, even after 5 days with no city notified.
        assertEquals(null, enterLyon(5));
    }

    @Test
    public void everyRestartRebuildsTheFencesInsteadOfAddingThemAgain() throws Exception {
        appInForeground(false);
        startFencesAt(45.55, 5.45);
        // Forty restart broadcasts, each rebuilding the fences; a single notification afterwards
        // shows they were replaced, not duplicated.
        for (int restart = 0; restart < 40; restart++) {
            LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("reboot-geofence-service"));
            AppDriver.run(100);
        }

        AppDriver.setPosition(45.7640, 4.8357);
        List<Notification> notifications = handleTransitions();

        assertEquals(1, notifications.size());
        assertEquals("Discover the runs of Lyon", shadowOf(notifications.get(0)).getContentText().toString());
    }
}
