/*
 * Checks three rules of the model and utility code on fixed coordinates. The first rotates a loop
 * of track points so it begins at the point nearest the runner. The second is the side on which a
 * point of interest is announced, given the runner's last two positions. The third is the calorie
 * count for a speed, a weight and a duration. Only the POI test reads the database, and it takes
 * the node after idling the looper.
 */
package com.elvomex.runnincity.Activity;

import com.elvomex.runnincity.Model.Language;
import com.elvomex.runnincity.Model.PointOfInterest;
import com.elvomex.runnincity.Model.Statistic;
import com.elvomex.runnincity.Util.CoordinateUtils;
import com.elvomex.runnincity.Util.LanguageRessource;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.zentatec.ngx.SKCoordinate;
import com.zentatec.ngx.positioner.SKPosition;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.elvomex.runnincity.AppTestRunner;
import org.robolectric.annotation.LooperMode;

import java.util.ArrayList;
import java.util.Arrays;

import static com.elvomex.runnincity.Activity.NavigationActivityTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

/**
 * The rules the guided run rests on: where the loop starts, which side a POI is announced on, the calories.
 */
@RunWith(AppTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class GuidedRunRulesTest {

    @Test
    public void theLoopStartsAtThePointNearestTheRunnerUnlessItsStartIsFixed() {
        SKCoordinate a = new SKCoordinate(45.7620, 4.8436);
        SKCoordinate b = new SKCoordinate(45.7657, 4.8422);
        SKCoordinate c = new SKCoordinate(45.7684, 4.8383);
        SKCoordinate d = new SKCoordinate(45.7694, 4.8330);
        ArrayList<SKCoordinate> gpx = new ArrayList<>(Arrays.asList(a, b, c, d));
        // The runner is nearest c, so the rotated loop starts at c and keeps its order, with a and
        // b wrapped to the end.
        SKPosition nearC = new SKPosition(45.7686, 4.8380);

        assertEquals(Arrays.asList(c, d, a, b), CoordinateUtils.changeBeginningOfSmartRunWithNearestPoint(gpx, nearC, false));
        // The rotation leaves the input list unchanged.
        assertEquals(Arrays.asList(a, b, c, d), gpx);
        // With the start fixed, the very same list object comes back.
        assertSame(gpx, CoordinateUtils.changeBeginningOfSmartRunWithNearestPoint(gpx, nearC, true));
    }

    @Test
    public void aPoiIsAnnouncedOnTheRightOnTheLeftOrInFront() {
        final DataSnapshot[] node = new DataSnapshot[1];
        FirebaseDatabase.getInstance().getReference("POI_V2/V1/POI2").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                node[0] = snapshot;
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        // The single-value listener fires only when the looper runs, so node[0] is still null
        // before this idle.
        idle(100);
        // The Opera stands at 45.769434, 4.833.
        PointOfInterest opera = new PointOfInterest(node[0]);
        LanguageRessource english = new LanguageRessource(Language.LanguageAvailable.english);
        String text = "A 19th-century theatre topped by a modern glass vault.";
        // Both western points lie west of the Opera's longitude: moving north from them puts it on
        // the right, and moving south puts it on the left; the two on its longitude, south of it
        // and moving north, have it in front.
        SKPosition westSouth = new SKPosition(45.7690, 4.8320);
        SKPosition westNorth = new SKPosition(45.7695, 4.8320);
        SKPosition onLineSouth = new SKPosition(45.7680, 4.8330);
        SKPosition onLineNorth = new SKPosition(45.7685, 4.8330);

        assertEquals("On your right, \n" + text, opera.createAudioDescription(westSouth, westNorth, english, false, Language.LanguageAvailable.english));
        assertEquals("On your left, \n" + text, opera.createAudioDescription(westNorth, westSouth, english, false, Language.LanguageAvailable.english));
        assertEquals("In front of you, \n" + text, opera.createAudioDescription(onLineSouth, onLineNorth, english, false, Language.LanguageAvailable.english));
        // While rerouting the side is left out; a description in another language is not read.
        assertEquals(text, opera.createAudioDescription(westSouth, westNorth, english, true, Language.LanguageAvailable.english));
        assertEquals("", opera.createAudioDescription(westSouth, westNorth, english, false, Language.LanguageAvailable.french));
    }

    @Test
    public void caloriesCountStandingStillAsNothingAndSlowRunningAsSixKmPerHour() {
        // With a weight of 70 and a duration argument of 30, a speed of 0.5 counts as standing
        // still and gives 0, a speed of 3 is lifted to the six km/h rate and gives 180, and 10
        // gives 300, in the ratio 6 to 10 of the speeds; a weight of 0 gives 0.
        assertEquals(0, Statistic.calculateCalorie(0.5f, 70, 30));
        assertEquals(180, Statistic.calculateCalorie(3f, 70, 30));
        assertEquals(300, Statistic.calculateCalorie(10f, 70, 30));
        assertEquals(0, Statistic.calculateCalorie(10f, 0, 30));
    }
}
