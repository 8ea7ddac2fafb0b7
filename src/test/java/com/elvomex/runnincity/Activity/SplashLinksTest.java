/*
 * Robolectric tests of the launcher activity's hand-offs: each case starts it with an optional
 * link and an optional "city" extra, then collects every activity it starts over nine seconds of
 * driven time. names turns those intents into short class names in one string, so one comparison
 * checks both the target and that only one screen started. setUp puts the device at fixed
 * coordinates before each test. The Play services case changes a static status field and restores
 * it in finally.
 */
package com.elvomex.runnincity.Activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.elvomex.runnincity.AppDriver;
import com.elvomex.runnincity.Model.City;
import com.elvomex.runnincity.Model.Route;
import com.elvomex.runnincity.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.elvomex.runnincity.AppTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The splash's hand-offs, from the launcher with a notification extra or a link. */
@RunWith(AppTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SplashLinksTest {

    @Before
    public void setUp() {
        AppDriver.setPosition(45.7640, 4.8357);
    }

    /** Starts the launcher activity with the given link and "city" extra; returns what it starts in 9 s. */
    public static List<Intent> started(String link, String cityExtra) throws Exception {
        // The link becomes the intent's data and the city key a "city" extra; either may be null
        // and is then left out.
        Intent intent = AppDriver.launcherIntent();
        if (link != null) intent.setData(Uri.parse(link));
        if (cityExtra != null) intent.putExtra("city", cityExtra);
        new AppDriver().launch(intent);
        List<Intent> started = new ArrayList<>();
        // 90 steps of 100 ms make nine seconds; the queue is drained after every step, so intents
        // are kept in start order and a late second start shows as an extra entry.
        for (int t = 0; t < 90; t++) {
            AppDriver.run(100);
            Intent next;
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                started.add(next);
            }
        }
        return started;
    }

    public static String names(List<Intent> intents) {
        List<String> names = new ArrayList<>();
        // A short class name such as ".Activity.RouteListActivity" becomes "RouteListActivity".
        for (Intent i : intents) names.add(i.getComponent().getShortClassName().replace(".Activity.", ""));
        return names.toString();
    }

    @Test
    public void notificationCityOpensThatCitysRoutesAndNothingElse() throws Exception {
        List<Intent> started = started(null, "V11");
        assertEquals("[RouteListActivity]", names(started));
        City city = started.get(0).getParcelableExtra("selectedCity");
        assertEquals("V11", city.getKey());
        assertEquals("Décines-Charpieu", city.getName());
        // The route list opens with CLEAR_TOP.
        assertTrue((started.get(0).getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void routeLinkOpensTheGuidedRunOfThatRoute() throws Exception {
        List<Intent> started = started("https://example.com/?idRoute=R1", null);
        assertEquals("[NavigationActivity]", names(started));
        Route route = started.get(0).getParcelableExtra("usedSmartRun");
        assertEquals("R1", route.getKey());
        assertEquals("V1", route.getCity().getKey());
        // The guided run is told it was opened from the splash.
        assertTrue(started.get(0).getBooleanExtra("fromSplashActivity", false));
    }

    @Test
    public void voteLinkOpensTheVoteScreenOnce() throws Exception {
        assertEquals("[VoteNextCityActivity]", names(started("https://example.com/?voteNextCity", null)));
    }

    @Test
    public void cityLinkOpensItsRoutesAndOtherLinksFallBackToHomeOnce() throws Exception {
        List<Intent> started = started("https://example.com/?idVille=V1", null);
        assertEquals("[RouteListActivity]", names(started));
        assertEquals("Lyon", ((City) started.get(0).getParcelableExtra("selectedCity")).getName());
        assertEquals("[MainActivity]", names(started("https://example.com/", null)));
    }

    @Test
    public void missingPlayServicesShowsItsDialogInsteadOfHome() throws Exception {
        GoogleApiAvailability.deviceStatus = ConnectionResult.SERVICE_MISSING;
        try {
            // Missing services start no screen at all; the splash shows a dialog instead.
            assertEquals("[]", names(started(null, null)));
        } finally {
            // Restored in finally, so a failed assertion does not leave later tests without Play
            // services.
            GoogleApiAvailability.deviceStatus = ConnectionResult.SUCCESS;
        }
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.ERROR_VERSION_GOOGLEPS),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The dialog's positive button opens the store page for Play services.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.run(100);
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("https://play.google.com/store/apps/details?id=com.google.android.gms", store.getDataString());
    }

    @Test
    public void unknownCityOrRouteFallsBackToHome() throws Exception {
        // An unknown city or route key is not an error: the splash falls back to home.
        assertEquals("[MainActivity]", names(started("https://example.com/?idVille=V99", null)));
        assertEquals("[MainActivity]", names(started("https://example.com/?idRoute=R99", null)));
    }
}
