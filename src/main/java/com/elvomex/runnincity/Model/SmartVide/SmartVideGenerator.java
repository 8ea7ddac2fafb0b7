/*
 * Decides whether a smart vide may be played, and which one. canGenerateOne projects each unseen
 * point of interest's GPS locations onto the line through two successive user coordinates. It
 * refuses when a projection on the plot lies within THRESHOLD_X metres of the user and the
 * location's offset from it is within the range plus DETECTION_MARGIN_Y. generateSmartVideFrom
 * picks the next unplayed smart vide of a city and marks it played, so repeated calls walk through
 * the list until it is exhausted. delayForSmartVide lists millisecond delays that can be looked up
 * by value.
 */
package com.elvomex.runnincity.Model.SmartVide;

import android.location.Location;
import android.util.Log;

import com.elvomex.runnincity.Model.City;
import com.elvomex.runnincity.Model.PointOfInterest;
import com.elvomex.runnincity.Util.CoordinateUtils;
import com.elvomex.runnincity.Util.ProjectionUtils;
import com.zentatec.ngx.SKCoordinate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SmartVideGenerator {

    /**
     * Metres from the first user coordinate to the projected point; only locations projected
     * closer than this can block.
     */
    static public float THRESHOLD_X = 150;
    /**
     * Extra metres added to a point of interest's range before the offset test.
     */
    static public float DETECTION_MARGIN_Y = 40;

    // A smart vide is refused when a point of interest lies near the projected path and within its range
    static public Boolean canGenerateOne(SKCoordinate userCoordinate, SKCoordinate userCoordinate2, ArrayList<PointOfInterest> pickupLitterLocs) {

        for (PointOfInterest pickupLitterLoc : pickupLitterLocs) {
            Log.d("SMARTVIDE", pickupLitterLoc.getName().getValue());
            if (pickupLitterLoc.isSeen()) {
                // continue rather than break: a seen point of interest is skipped and the scan
                // goes on with the remaining ones.
                continue;
            } else {
                for (Location loc : pickupLitterLoc.getArrayGPS()) {
                    // distanceX below runs from the user to the projected coordinate, and
                    // distanceY runs from that projected coordinate to the location itself.
                    ProjectionUtils p = CoordinateUtils.projectOnNewReference(userCoordinate, userCoordinate2, loc);

                    if (p.getOnPlot()) {
                        float distanceX = CoordinateUtils.upgradetoLocation(userCoordinate).distanceTo(p.getProjectionCoordinate());
                        if (distanceX < THRESHOLD_X) {
                            Log.d("SMARTVIDE", "distance X : " + String.valueOf(distanceX));
                            Log.d("SMARTVIDE", "distance X should avoid Smart Vide");
                            float distanceY = p.getProjectionCoordinate().distanceTo(loc);
                            // The range is truncated by longValue before the margin is added. With
                            // a range of 50 the limit is 90 m, so a location 100 m off the
                            // projection allows the vide while one 85 m off refuses the whole
                            // check.
                            if (distanceY > pickupLitterLoc.getRange().longValue() + DETECTION_MARGIN_Y) {
                                Log.d("SMARTVIDE", "distance Y : " + String.valueOf(distanceY));
                                Log.d("SMARTVIDE", "distance Y authorize Smart Vide");
                            } else {
                                Log.d("SMARTVIDE", "distance Y confirm avoid Smart Vide");
                                return false;
                            }
                        }
                    } else {
                        Log.d("SMARTVIDE", "Not on Plot");
                    }
                }
            }
        }
        // Also true when the list is empty or every point of interest is seen.
        return true;
    }

    static public SmartVide generateSmartVideFrom(City city) {
        // A city with no list gives null, the same result as a city whose smart vides are all
        // played.
        if (city.getSmartVideArrayList() == null) {
            return null;
        }

        ArrayList<SmartVide> listSmartVide = new ArrayList<>();

        // The custom pickup-litter entry wins if it is unplayed; otherwise the first unplayed
        // entry in list order is chosen. For example, with [A played, B, custom] the first call
        // returns custom and the next returns B.
        for (SmartVide smartVide : city.getSmartVideArrayList()) {
            if (!smartVide.isAlreadyPlayed()) {
                listSmartVide.add(smartVide);
            }

            // Ensure that we play this smartvide first
            if (smartVide.getId().equals("custom_smartfact_pickup_litter") && !smartVide.isAlreadyPlayed()) {
                smartVide.setAlreadyPlayed(true);
                return smartVide;
            }

        }

        if (listSmartVide.size() == 0) {
            // all SmartVide are already played for this city
            return null;
        } else {
            listSmartVide.get(0).setAlreadyPlayed(true);
            return listSmartVide.get(0);
        }
    }

    /**
     * Clears every played flag so generateSmartVideFrom can serve the city's list again from the
     * start.
     */
    private static void reinitSmartVideFrom(City city) {
        for (SmartVide smartVide : city.getSmartVideArrayList()) {
            smartVide.setAlreadyPlayed(false);
        }
    }

    public enum delayForSmartVide {
        /**
         * Delays in milliseconds, that is 1, 4, 6 and 8 minutes.
         */
        first(60000),
        second(240000),
        third(360000),
        fourth(480000);

        /**
         * Reverse lookup from a delay in milliseconds to its constant, used by valueOf(int).
         */
        private static Map map = new HashMap<>();

        static {
            for (delayForSmartVide delayForSmartVide : delayForSmartVide.values()) {
                map.put(delayForSmartVide.value, delayForSmartVide);
            }
        }

        private int value;

        delayForSmartVide(int value) {
            this.value = value;
        }

        /**
         * Overloads the enum's built-in valueOf(String); any delay not listed, such as 120000,
         * gives null.
         */
        public static delayForSmartVide valueOf(int delay) {
            return (delayForSmartVide) map.get(delay);
        }

        /**
         * One-based position, so first gives 1 and fourth gives 4.
         */
        public int getIndex() {
            return this.ordinal() + 1;
        }

        public int getValue() {
            return value;
        }
    }


}
