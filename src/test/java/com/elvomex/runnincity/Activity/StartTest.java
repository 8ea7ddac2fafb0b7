/*
 * Runs the app's startup path under Robolectric with a paused main looper and checks what it
 * leaves behind. Before each test the AppDriver backend is started. The first test sets a position
 * near Lyon, launches from the launcher intent, follows the screens that open and checks that Home
 * shows Lyon. The second test calls the splash screen's SDK check directly, twice, to see the
 * version code stored on a first run and the update flag raised once a lower stored code mimics an
 * upgrade.
 */
package com.elvomex.runnincity.Activity;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.elvomex.runnincity.AppDriver;
import com.elvomex.runnincity.ApplicationRunner;
import com.elvomex.runnincity.R;
import com.zentatec.ngx.SKMaps;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.elvomex.runnincity.AppTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(AppTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class StartTest {

    @Before
    public void setUp() throws Exception {
        // Runs before each test, so every launch below finds the AppDriver backend already
        // started.
        AppDriver.startBackend();
    }

    @Test
    public void launcherReachesHomeWithTheNearestCity() throws Exception {
        // The position is set before the launch so that the app reads it at startup; Lyon is the
        // city the test expects nearest to these coordinates.
        AppDriver.setPosition(45.7640, 4.8357);
        AppDriver driver = new AppDriver();
        driver.launch(AppDriver.launcherIntent());
        // The screens the launch leads to are collected in driver.screens, which the loop below
        // searches.
        driver.follow(8000);

        // If more than one MainActivity was opened, the loop keeps the last one; if none was
        // opened, home stays null and the assertion fails with its message.
        Activity home = null;
        for (Activity screen : driver.screens) {
            if (screen instanceof MainActivity) home = screen;
        }
        assertTrue("Home was reached", home != null);
        TextView city = home.findViewById(R.id.current_city_textview);
        assertEquals("Lyon", city.getText().toString());
        assertEquals(View.VISIBLE, home.findViewById(R.id.current_city_container).getVisibility());
    }

    @Test
    public void versionCodeIsStoredOnFirstRunAndAnUpgradeFlagsTheSdkUpdate() {
        // get() without create() builds the activity without running its lifecycle, so only
        // checkForSDKUpdate acts on the preferences here.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).get();
        ApplicationRunner app = (ApplicationRunner) RuntimeEnvironment.getApplication();
        // The flag is cleared first, so a true value later can only come from the second check.
        SKMaps.getInstance().updateToLatestSDKVersion = false;

        splash.checkForSDKUpdate();
        int current = app.getAppPrefs().getIntPreference("currentVersionCode");
        assertTrue(current > 0);
        assertFalse(SKMaps.getInstance().updateToLatestSDKVersion);

        // Storing one less than the real code makes the next check see an older install; it must
        // then raise the flag and store the current code again.
        app.getAppPrefs().setCurrentVersionCode(current - 1);
        splash.checkForSDKUpdate();
        assertTrue(SKMaps.getInstance().updateToLatestSDKVersion);
        assertEquals(current, app.getAppPrefs().getIntPreference("currentVersionCode"));
    }
}
