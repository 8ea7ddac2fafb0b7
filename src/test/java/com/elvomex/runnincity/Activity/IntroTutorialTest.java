/*
 * Drives the first-launch intro slider and the data-city tutorial as Robolectric activities on a
 * paused main looper, and checks them only through views, started intents and finishing state.
 * introFromHome replays the first-launch path: it sets a position, takes the intents from
 * SplashLinksTest.started, and builds MainActivity from the first of them. The intent MainActivity
 * starts next must be the intro, which the helper then builds and returns. Both intro tests share
 * that helper, while the tutorial test builds its activity straight from an intent after calling
 * RouteListActivityTest.taskBase.
 */
package com.elvomex.runnincity.Activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.elvomex.runnincity.AppDriver;
import com.elvomex.runnincity.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.elvomex.runnincity.AppTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The first-launch intro and the DataCity tutorial. */
@RunWith(AppTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class IntroTutorialTest {

    /** The intro as Home opens it on the first launch. */
    private static IntroSliderActivity introFromHome() throws Exception {
        AppDriver.setPosition(45.7640, 4.8357);
        // The first intent in the returned list is the one that builds Home.
        List<Intent> started = SplashLinksTest.started(null, null);
        MainActivity home = Robolectric.buildActivity(MainActivity.class, started.get(0)).setup().get();
        // Home must start the intro on this path. If it started nothing, getNextStartedActivity
        // returns null and getComponent throws, which fails the test here.
        Intent intro = shadowOf(home).getNextStartedActivity();
        assertEquals(IntroSliderActivity.class.getName(), intro.getComponent().getClassName());
        return Robolectric.buildActivity(IntroSliderActivity.class, intro).setup().get();
    }

    @Test
    public void introShowsFiveSlidesThenAsksForLocationAndCloses() throws Exception {
        IntroSliderActivity intro = introFromHome();
        ViewPager pager = intro.findViewById(R.id.view_pager);
        // Five pages, indexes 0 to 4.
        assertEquals(5, pager.getAdapter().getCount());
        // Skip starts hidden and must be visible once the four Next clicks below have reached the
        // last page.
        assertEquals(View.GONE, intro.findViewById(R.id.btn_skip).getVisibility());
        // slide runs from 1 to 4, and each Next click moves the pager one page, so after a click
        // the current item equals slide.
        for (int slide = 1; slide < 5; slide++) {
            intro.findViewById(R.id.btn_next).performClick();
            AppDriver.run(500);
            assertEquals(slide, pager.getCurrentItem());
            // On a launch not from navigation the log-in button stays hidden on every page,
            // including index 3. Compare the fromNavigation case in the next test.
            assertEquals(View.GONE, intro.findViewById(R.id.BTN_LogIn).getVisibility());
        }
        assertEquals(View.VISIBLE, intro.findViewById(R.id.btn_skip).getVisibility());

        // Location is denied first, so the Next click on the last page has to request the
        // permission rather than find it already held.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        intro.findViewById(R.id.btn_next).performClick();
        // Request code 1 is the code that onRequestPermissionsResult is called back with below.
        assertEquals(1, shadowOf(intro).getLastRequestedPermission().requestCode);
        // Robolectric does not answer permission requests itself, so the grant is delivered by
        // hand, and a grant on code 1 makes the intro finish.
        intro.onRequestPermissionsResult(1, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(intro.isFinishing());
    }

    @Test
    public void skipClosesAndFromNavigationTheFourthSlideOffersLogIn() throws Exception {
        IntroSliderActivity intro = introFromHome();
        // Skip is clicked after one Next, away from the first page.
        intro.findViewById(R.id.btn_next).performClick();
        intro.findViewById(R.id.btn_skip).performClick();
        assertTrue(intro.isFinishing());

        // A second intro is built from a plain intent carrying the fromNavigation extra, without
        // going through Home.
        Intent fromNavigation = new Intent(RuntimeEnvironment.getApplication(), IntroSliderActivity.class);
        fromNavigation.putExtra("fromNavigation", true);
        intro = Robolectric.buildActivity(IntroSliderActivity.class, fromNavigation).setup().get();
        ((ViewPager) intro.findViewById(R.id.view_pager)).setCurrentItem(3);
        // With fromNavigation set, page index 3 (the fourth slide) shows the log-in button.
        View login = intro.findViewById(R.id.BTN_LogIn);
        assertEquals(View.VISIBLE, login.getVisibility());
        login.performClick();
        Intent next = shadowOf(intro).getNextStartedActivity();
        assertEquals(LogInActivity.class.getName(), next.getComponent().getClassName());
        // The log-in screen receives CALL_FROM_CAROUSSEL as idCaller, the caller that
        // LogInActivityTest expects to close after a successful sign-in.
        assertEquals("CALL_FROM_CAROUSSEL", next.getStringExtra("idCaller"));
    }

    @Test
    public void dataCityTutorialShowsSixPagesAndClosesFromItsLastPage() throws Exception {
        // as RouteListActivity opens it for V11
        // in the task that the home screen started
        RouteListActivityTest.taskBase(MainActivity.class);
        Intent tutorialIntent = new Intent(RuntimeEnvironment.getApplication(), TutorialDatacityActivity.class);
        TutorialDatacityActivity tutorial = Robolectric.buildActivity(TutorialDatacityActivity.class, tutorialIntent).setup().get();
        ViewPager pager = tutorial.findViewById(R.id.view_pager);
        View start = tutorial.findViewById(R.id.BTN_DataCityCommencer);
        // Six pages, indexes 0 to 5. The start button is INVISIBLE, not GONE, until index 5, the
        // last page, is current.
        assertEquals(6, pager.getAdapter().getCount());
        assertEquals(View.INVISIBLE, start.getVisibility());
        pager.setCurrentItem(5);
        assertEquals(View.VISIBLE, start.getVisibility());
        // Clicking start on the last page finishes the tutorial.
        start.performClick();
        assertTrue(tutorial.isFinishing());
    }
}
