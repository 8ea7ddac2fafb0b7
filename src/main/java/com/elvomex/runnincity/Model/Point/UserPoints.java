/*
 * One entry of a user's point history, built from a Firebase snapshot. The constructor reads an
 * optional Timestamp, a Key naming one of the Points constants, an optional per-entry Value and a
 * SpecialEvent flag. It copies the catalogue's name, uniqueness and point count into a fresh
 * PointHolder, so later changes to the shared enum holders do not alter the entry. Entries sort by
 * date through compareTo.
 */
package com.elvomex.runnincity.Model.Point;

import android.support.annotation.NonNull;
import android.util.Log;

import com.google.firebase.database.DataSnapshot;
import com.elvomex.runnincity.Util.AppUtils;

import java.util.Date;

public class UserPoints implements Comparable<UserPoints> {

    private PointHolder pointHolder;
    /**
     * Stays null when Timestamp is absent or badly typed; compareTo then places the entry first.
     */
    private Date date;
    private Boolean isSpecialEvent = false;



    public UserPoints(DataSnapshot userPointData)
    {
        if (userPointData.hasChild("Timestamp")) {
            try {
                Object timestamp = userPointData.child("Timestamp").getValue();
                // Firebase yields Long for whole numbers and Double for fractional ones, so both
                // are widened to double before conversion. Any other type fails the cast, is
                // logged, and leaves date null.
                if (timestamp instanceof Long)
                {
                    date = AppUtils.timeStampToDate(((Long) userPointData.child("Timestamp").getValue()).doubleValue());
                } else {
                    date = AppUtils.timeStampToDate((double) userPointData.child("Timestamp").getValue());
                }
            } catch (ClassCastException e) {
                Log.d("CastException", e.getLocalizedMessage() + " UserPoints key : " + userPointData.getKey());
            }
        }

        if (userPointData.hasChild("Key")) {
            try {
                // The catalogue values copied here are those present when the snapshot is parsed,
                // so Points.fetchData should have finished first for the name and point count to
                // be filled.
                Points point = Points.getPointWithId((String) userPointData.child("Key").getValue());
                pointHolder = new PointHolder(point.getValue().getKey());
                pointHolder.setName(point.getValue().getName());
                pointHolder.setUnique(point.getValue().isUnique());
                pointHolder.setNumberOfPoints(point.getValue().getNumberOfPoints());
                // A per-entry Value overrides the catalogue amount. For example, a run worth 10 in
                // Points but stored here with Value 25 yields 25.
                if (userPointData.hasChild("Value")) {
                    try {
                        //get points from user point instead of points Value
                        pointHolder.setNumberOfPoints(((Long) userPointData.child("Value").getValue()).intValue());
                    } catch (ClassCastException e) {
                        Log.d("CastException", e.getLocalizedMessage() + " UserPoints key : " + userPointData.getKey());
                    }
                }
            } catch (ClassCastException e) {
                Log.d("CastException", e.getLocalizedMessage() + " UserPoints key : " + userPointData.getKey());
            }
        }
        if (userPointData.hasChild("SpecialEvent")) {
            try {
                isSpecialEvent = (Boolean) userPointData.child("SpecialEvent").getValue();
            } catch (ClassCastException e) {
                Log.d("CastException", e.getLocalizedMessage() + " UserPoints key : " + userPointData.getKey());
            }
        }
    }

    /**
     * Ascending by date. A null date sorts before any non-null date, and two null dates compare
     * equal.
     */
    @Override
    public int compareTo(@NonNull UserPoints o) {
        try {
            if (this.getDate() == null) {
                return o.getDate() == null ? 0 : -1;
            } else if (o.getDate() == null) {
                return 1;
            } else if (getDate().after(o.getDate())) {
                return 1;
            } else if (o.getDate().equals(this.getDate())){
                return 0;
            }
        } catch (Exception e){
            return -1;
        }
        // Reached only when this date is strictly before the other. The catch above also returns
        // -1, so an exception during comparison sorts this entry first.
        return -1;
    }

    public PointHolder getPoints() {
        return pointHolder;
    }
    public Date getDate() {
        return date;
    }
    /**
     * Hands the date, which may be null, to AppUtils for formatting.
     */
    public String getHumanDate() {return  AppUtils.dateToHumandDate(date);}

    public Boolean getSpecialEvent() {
        return isSpecialEvent;
    }

}
