/*
 * Inflates the point-attribution layout and passes point grants on to the shared User instance,
 * which reports the outcome through an onFirebaseRequestComplete callback.
 */
package com.elvomex.runnincity.Fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvomex.runnincity.Interfaces.onFirebaseRequestComplete;
import com.elvomex.runnincity.Model.Point.Points;
import com.elvomex.runnincity.Model.User;
import com.elvomex.runnincity.R;
import com.elvomex.runnincity.Util.FirebaseRequestError;

public class EarnPointsFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the framework adds the returned view to the container
        // itself; attaching it here as well would fail when the framework tries to add it a second
        // time.
        View rootView = inflater.inflate(R.layout.point_attribution_layout,container,false);
        TextView mAttributedPoints = rootView.findViewById(R.id.LB_AttributedPoints);
        return rootView;
    }

    /**
     * User.getInstance().givePoints does the grant, then answers with either onCompletion,
     * carrying the update flag, or onFirebaseError.
     */
    public void giveUserSomePoints(final Points pointsToEarn){
        User.getInstance().givePoints(pointsToEarn, new onFirebaseRequestComplete() {
            @Override
            public void onCompletion(Boolean updated) {
            }
            @Override
            public void onFirebaseError(FirebaseRequestError.Error error) {}
        });
    }
}
