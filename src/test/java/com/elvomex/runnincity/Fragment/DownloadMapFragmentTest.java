/*
 * Tests the offline-map dialog opened from the guided-run screen. Starting the download shows the
 * city and its size, puts one entry in the shared activeDownloads queue, and then steps through
 * progress. When it finishes, the dialog installs the map package, shows a toast, closes itself
 * and leaves the queue empty. A second test shows that an unknown map code queues nothing and that
 * cancel closes the dialog. setUp opens route R1 through its link, binds the location service, and
 * clears the static queue so each test starts from an empty one.
 */
package com.elvomex.runnincity.Fragment;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elvomex.runnincity.Activity.NavigationActivity;
import com.elvomex.runnincity.Activity.SplashLinksTest;
import com.elvomex.runnincity.AppDriver;
import com.elvomex.runnincity.R;
import com.elvomex.runnincity.Service.LocationUpdatesService;
import com.zentatec.ngx.packages.SKPackage;
import com.zentatec.ngx.packages.SKPackageManager;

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

/** The offline map of the route's city, downloaded from the guided-run screen. */
@RunWith(AppTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class DownloadMapFragmentTest {

    private NavigationActivity navigation;

    /** The guided run of R1 as the ?idRoute=R1 link opens it. */
    @Before
    public void setUp() throws Exception {
        // A BindException here means the port is already being served, which is enough for these
        // tests.
        try { AppDriver.startBackend(); } catch (java.net.BindException e) { // served by another run on this machine
        }
        AppDriver.setPosition(45.7640, 4.8357);
        List<Intent> started = SplashLinksTest.started("https://example.com/?idRoute=R1", null);
        // Robolectric only connects bindService to a binder registered for the component. Giving
        // it the binder of a created LocationUpdatesService lets the navigation screen bind.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), LocationUpdatesService.class),
                Robolectric.buildService(LocationUpdatesService.class).create().get().onBind(new Intent()));
        navigation = Robolectric.buildActivity(NavigationActivity.class, started.get(0)).setup().get();
        AppDriver.run(2000);
        DownloadMapFragment.activeDownloads.clear();
    }

    /** Lets the fragment's loading task finish on its own thread. */
    private static void settle() throws Exception {
        // Sleeps for real time in 100 steps of 10 ms and idles the main looper after each step.
        // Results posted from the fragment's worker thread are handled only when the paused looper
        // runs.
        for (int i = 0; i < 100; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Looks for the code among the installed packages by name and returns false when none matches.
     */
    private static boolean installed(String code) {
        for (SKPackage p : SKPackageManager.getInstance().getInstalledPackages()) {
            if (p.getName().equals(code)) return true;
        }
        return false;
    }

    @Test
    public void theCitysMapDownloadsWithProgressAndInstalls() throws Exception {
        navigation.findViewById(R.id.BTN_DownloadRouteMap).performClick();
        settle();
        DownloadMapFragment dialog = navigation.getDownloadMapFragment();
        TextView size = dialog.getView().findViewById(R.id.TXT_DownloadSize);
        ProgressBar bar = dialog.getView().findViewById(R.id.PRB_LoadingMap);
        assertEquals("Lyon", ((TextView) dialog.getView().findViewById(R.id.TXT_City_Download)).getText().toString());
        // Before the download starts, none of the 20 MB has been fetched.
        assertEquals("0 / 20MB", size.getText().toString());

        dialog.getView().findViewById(R.id.BTN_StartDownloadMap).performClick();
        assertEquals(1, DownloadMapFragment.activeDownloads.size());
        List<String> seen = new ArrayList<>();
        // Runs main-looper tasks one at a time while the dialog is still open and a task is still
        // scheduled. After each task it records the progress and size pair, but only once and only
        // above 0%, so the list shows each step in order: 25% and 5 MB of 20 MB up to 100%.
        while (navigation.getDownloadMapFragment() != null && shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() > 0) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            String now = bar.getProgress() + "% " + size.getText();
            if (bar.getProgress() > 0 && !seen.contains(now)) seen.add(now);
        }
        settle();
        assertEquals("[25% 5 / 20MB, 50% 10 / 20MB, 75% 15 / 20MB, 100% 20 / 20MB]", seen.toString());
        assertEquals(navigation.getString(R.string.MAP_SUCCESSFULLY_INSTALLED), ShadowToast.getTextOfLatestToast());
        assertNull("closed on completion", navigation.getDownloadMapFragment());
        assertTrue(installed("FRCITY1"));
        assertTrue("the queue is empty again", DownloadMapFragment.activeDownloads.isEmpty());
    }

    @Test
    public void anUnknownMapCodeQueuesNothingAndCancelCloses() throws Exception {
        // Builds the dialog directly with the unknown code "NOPE" instead of going through the
        // route's button.
        DownloadMapFragment.newInstance(null, "NOPE", "Nowhere").show(navigation.getSupportFragmentManager(), "frame_download_map");
        settle();
        DownloadMapFragment dialog = navigation.getDownloadMapFragment();
        // Calling downloadMap directly shows that an unknown code adds nothing to the queue.
        dialog.downloadMap();
        assertTrue(DownloadMapFragment.activeDownloads.isEmpty());

        dialog.getView().findViewById(R.id.BTN_CancelDownloadMap).performClick();
        settle();
        assertNull(navigation.getDownloadMapFragment());
    }
}
