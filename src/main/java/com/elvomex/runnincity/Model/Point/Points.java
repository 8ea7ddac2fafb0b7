/*
 * Fixed catalogue of the point-earning actions, in which each enum constant owns a mutable
 * PointHolder identified by a key from P0 to P3. fetchData reads the "Points" node of the Firebase
 * database once. It copies each matching child's localized name, point value and uniqueness flag
 * into the holders, then reports success or failure to an optional listener. Because the holders
 * are shared enum state, code such as UserPoints sees the fetched values only after fetchData has
 * completed. The lookup helpers match constants by key.
 */
package com.elvomex.runnincity.Model.Point;

import android.support.annotation.Nullable;
import android.util.Log;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.elvomex.runnincity.Interfaces.OnPointsEnumInitialized;
import com.elvomex.runnincity.Util.AppUtils;

import java.util.HashMap;
import java.util.Map;

public enum Points {
    create_profile(new PointHolder("P0")),
    run(new PointHolder("P1")),
    share_social(new PointHolder("P2")),
    answer_evaluation(new PointHolder("P3"));


    private PointHolder value;

    Points(PointHolder value){this.value = value;}

    static int numberOfPointsFetched;

    /**
     * Linear scan by key that returns null when no constant's key equals the given one, so callers
     * must check the result.
     */
    public static Points getPointWithId(String key)
    {
        for(Points point : Points.values()) {
            if(point.getValue().getKey().equals(key))
            {
                return point;
            }
        }
        return null;
    }

    /**
     * Returns the constant whose key equals that of requested; with distinct keys this is
     * requested itself.
     */
    public static Points getPointInList(Points requested)
    {
        for(Points point : Points.values()) {
            if(requested.getValue().getKey().equals(point.getValue().getKey()))
            {
                return point;
            }
        }
        return null;
    }
    private static Map map = new HashMap<>();
    static {
        Points points[]  = Points.values();
        for (Points points1 : points) {
            map.put(points1.value, points1);
        }
    }

    public static void fetchData(@Nullable final OnPointsEnumInitialized listener)
    {
        DatabaseReference pointsRef = AppUtils.getInstance().getmDatabase().child("Points");
        pointsRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // The nested loop compares every child with every constant. Children whose keys
                // are not among P0 to P3 are ignored, and a constant without a matching child
                // keeps its previous values.
                for (DataSnapshot child : dataSnapshot.getChildren()) {
                    for (Points point : Points.values()) {
                        Log.d("Points",child.getKey() + " et " +  point.getValue().getKey());
                        if (child.getKey().equals(point.getValue().getKey())) {
                            // Each field is read in its own try block, so a badly typed Name,
                            // Value or Unique in one child does not stop the others from being
                            // applied.
                            try {
                                point.getValue().setName(AppUtils.getInstance().fetchParameterWithUserLanguage(child,"Name").getValue());
                            } catch (ClassCastException e) {
                                Log.d("CastException",e.getLocalizedMessage()+" Miles key : "+ child.getKey());
                            }

                            try {
                                // Firebase returns whole numbers as Long, hence the cast before
                                // narrowing to int; a non-numeric value is logged and leaves the
                                // previous count in place.
                                point.getValue().setNumberOfPoints(((Long) child.child("Value").getValue()).intValue());
                            } catch (ClassCastException e) {
                                Log.d("CastException",e.getLocalizedMessage()+" Miles key : "+ child.getKey());
                            }

                            // A child without a Unique entry is treated as repeatable, which
                            // resets any earlier flag to false.
                            if (child.hasChild("Unique")) {
                                try {
                                    point.getValue().setUnique((Boolean) child.child("Unique").getValue());
                                } catch (ClassCastException e) {
                                    Log.d("CastException",e.getLocalizedMessage()+" Miles key : "+ child.getKey());
                                }
                            } else {
                                point.getValue().setUnique(false);
                            }
                        }
                    }
                }
                Log.i("Points","fetch done, alerting listener");
                // The listener is told true even when some fields failed to parse, since cast
                // errors are only logged.
                if (listener != null) {
                    listener.onSuccess(true);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // A cancelled read reports false and leaves every holder untouched.
                if (listener != null) {
                    listener.onSuccess(false);
                }
            }
        });

    }

    public PointHolder getValue() {
        return value;
    }
}
