package com.elvomex.runnincity;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitor;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import backend.BackendServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the host's part for the app under Robolectric: starts the HTTP back-end stand-in, grants the location
 * permissions, gives the device a position, launches an activity and follows the screens it hands on to.
 */
public class AppDriver {
    private static boolean backendStarted;
    public Activity current;
    public ActivityController<? extends Activity> currentController;
    public final List<Activity> screens = new ArrayList<>();

    public static void startBackend() throws Exception {
        if (!backendStarted) {
            BackendServer.start(8089);
            backendStarted = true;
        }
    }

    private static double[] position;

    /** The device's part: location on and permitted, a fix at the given position, given again each second. */
    public static void setPosition(double latitude, double longitude) {
        position = new double[]{latitude, longitude};
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location location = new Location(provider);
            location.setLatitude(latitude);
            location.setLongitude(longitude);
            location.setAccuracy(5);
            location.setTime(System.currentTimeMillis());
            location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(manager).simulateLocation(location);
        }
    }

    /**
     * The system's part when a test ends: the screens still open are paused, stopped and destroyed, as when the
     * user leaves the app.
     */
    public static void closeScreens() {
        ActivityLifecycleMonitor monitor = ActivityLifecycleMonitorRegistry.getInstance();
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        for (Activity activity : monitor.getActivitiesInStage(Stage.RESUMED)) {
            instrumentation.callActivityOnPause(activity);
        }
        for (Activity activity : monitor.getActivitiesInStage(Stage.PAUSED)) {
            instrumentation.callActivityOnStop(activity);
        }
        List<Activity> open = new ArrayList<>(monitor.getActivitiesInStage(Stage.STOPPED));
        open.addAll(monitor.getActivitiesInStage(Stage.CREATED));
        for (Activity activity : open) {
            instrumentation.callActivityOnDestroy(activity);
        }
    }

    /** The value stored at a path, read once through the database stand-in's public API. */
    public static DataSnapshot read(String path) {
        final DataSnapshot[] result = new DataSnapshot[1];
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                result[0] = dataSnapshot;
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        return result[0];
    }

    /** The launcher's intent, as the manifest declares it. */
    public static Intent launcherIntent() {
        Context context = RuntimeEnvironment.getApplication();
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    public Activity launch(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        setTask(intent.getComponent());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        current = controller.get();
        currentController = controller;
        screens.add(current);
        return current;
    }

    /** The system's part: the task the app runs in, based on its oldest living screen, topped by the new one. */
    private void setTask(ComponentName top) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.baseActivity = top;
        for (Activity screen : screens) {
            if (!screen.isFinishing()) {
                task.baseActivity = screen.getComponentName();
                break;
            }
        }
        task.topActivity = top;
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }

    /** Runs the main looper for the given time, the device giving its position each second. */
    public static void run(long millis) {
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (position != null && SystemClock.uptimeMillis() % 1000 < 100) {
                setPosition(position[0], position[1]);
            }
        }
    }

    /**
     * Runs the main looper and opens each activity the current one starts, until none is started within
     * the given time; returns the last screen.
     */
    public Activity follow(long millis) throws Exception {
        long waited = 0;
        while (waited < millis) {
            run(100);
            waited += 100;
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                System.out.println("screen: " + next.getComponent().getShortClassName());
                launch(next);
                waited = 0;
            }
        }
        return current;
    }
}
