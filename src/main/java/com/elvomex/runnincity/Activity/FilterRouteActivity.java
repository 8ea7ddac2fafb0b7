/*
 * Lets the user narrow a list of routes passed in through the intent by a length range, an ascent
 * range and a switch that keeps only routes with agres set. onCreate derives each range bar's tick
 * span from the smallest and largest route values. It then restores the user's saved
 * PreferenceRouteFilter, or creates an empty one when none is saved. Every change of a bar or the
 * switch calls countRoute, which recounts the matching routes and writes the count into the
 * validate button's label. Validating copies the pin values into the filter, stores it on the User
 * singleton and closes the screen.
 */
package com.elvomex.runnincity.Activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import com.appyvet.materialrangebar.RangeBar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.elvomex.runnincity.Model.PreferenceRouteFilter;
import com.elvomex.runnincity.Model.Route;
import com.elvomex.runnincity.Model.User;
import com.elvomex.runnincity.R;

import java.util.ArrayList;

public class FilterRouteActivity extends AppCompatActivity {

    //UI
    private ImageButton IMG_Close_Filter;
    private RangeBar RGE_FilterLengthRange, RGE_FilterAscentRange;
    private Button BTN_FilterValidate, BTN_FilterRemove;
    private TextView TXT_FilterLengthMin, TXT_FilterLengthMax, TXT_FilterAscentMin, TXT_FilterAscentMax;
    private SwitchCompat SWC_FilterAgres;

    //data
    private PreferenceRouteFilter preferenceRouteFilter;
    /**
     * Routes received from the caller; they are only read, to derive the bar spans and to count
     * matches.
     */
    private ArrayList<Route> routeArrayList;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_filter_route);

        //Init UI
        IMG_Close_Filter = (ImageButton) findViewById(R.id.IMG_Close_Filter);
        RGE_FilterLengthRange = (RangeBar) findViewById(R.id.RGE_FilterLength);
        TXT_FilterLengthMin = (TextView) findViewById(R.id.TXT_FilterLengthMin);
        TXT_FilterLengthMax = (TextView) findViewById(R.id.TXT_FilterLengthMax);
        RGE_FilterAscentRange = (RangeBar) findViewById(R.id.RGE_FilterAscent);
        TXT_FilterAscentMin = (TextView) findViewById(R.id.TXT_FilterAscentMin);
        TXT_FilterAscentMax = (TextView) findViewById(R.id.TXT_FilterAscentMax);
        SWC_FilterAgres = (SwitchCompat) findViewById(R.id.SWC_FilterAgres);
        BTN_FilterValidate = (Button) findViewById(R.id.BTN_FilterValidate);
        BTN_FilterRemove = (Button) findViewById(R.id.BTN_FilterRemove);

        IMG_Close_Filter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeFilterActivity();
            }
        });

        RGE_FilterLengthRange.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener() {
            @Override
            public void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex, int rightPinIndex, String leftPinValue, String rightPinValue) {
                // Pulls the pins back inside the tick span when a reported value falls outside it,
                // keeping the other pin where it was; the labels are then read back from the bar
                // rather than from the callback arguments, so they show the corrected values.
                if (Float.parseFloat(leftPinValue) < RGE_FilterLengthRange.getTickStart()) {
                    RGE_FilterLengthRange.setRangePinsByValue((RGE_FilterLengthRange.getTickStart()), Float.parseFloat(rightPinValue));
                }
                if (Float.parseFloat(rightPinValue) > RGE_FilterLengthRange.getTickEnd()) {
                    RGE_FilterLengthRange.setRangePinsByValue(Float.parseFloat(leftPinValue), (RGE_FilterLengthRange.getTickEnd()));
                }
                TXT_FilterLengthMin.setText(RGE_FilterLengthRange.getLeftPinValue());
                TXT_FilterLengthMax.setText(RGE_FilterLengthRange.getRightPinValue());
                countRoute();
            }
        });
        RGE_FilterAscentRange.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener() {
            @Override
            public void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex, int rightPinIndex, String leftPinValue, String rightPinValue) {
                if (Float.parseFloat(leftPinValue) < RGE_FilterAscentRange.getTickStart()) {
                    RGE_FilterAscentRange.setRangePinsByValue((RGE_FilterAscentRange.getTickStart()), Float.parseFloat(rightPinValue));
                }
                if (Float.parseFloat(rightPinValue) > RGE_FilterAscentRange.getTickEnd()) {
                    RGE_FilterAscentRange.setRangePinsByValue(Float.parseFloat(leftPinValue), (RGE_FilterAscentRange.getTickEnd()));
                }
                TXT_FilterAscentMin.setText(RGE_FilterAscentRange.getLeftPinValue());
                TXT_FilterAscentMax.setText(RGE_FilterAscentRange.getRightPinValue());
                countRoute();
            }
        });
        SWC_FilterAgres.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                countRoute();
            }
        });
        BTN_FilterValidate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                filterRoute();
            }
        });
        BTN_FilterRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                removeFilter();
            }
        });

        //Init Data
        routeArrayList = getIntent().getExtras().getParcelableArrayList("routeArrayList");

        //init Filter range bar (length)
        Double lengthMin = null;
        Double lengthMax = null;
        // Single pass finding the shortest and longest route; it needs a non-empty list so that
        // both bounds are set before the span is derived from them.
        for (Route r : routeArrayList) {
            //Min
            if (lengthMin == null || lengthMin > r.getLength()) {
                lengthMin = r.getLength();
            }
            //Max
            if (lengthMax == null || lengthMax < r.getLength()) {
                lengthMax = r.getLength();
            }
        }
        // The length bar counts whole thousands of route length: start is the minimum floored, end
        // is the maximum ceiled but at least one above start, so the bar never has zero width;
        // lengths 2500 and 7300 give 2 to 8, and routes that are all 5000 give 5 to 6.
        RGE_FilterLengthRange.setTickStart((float) (Math.floor(lengthMin / 1000.0)));
        RGE_FilterLengthRange.setTickEnd((float) (Math.max(Math.ceil(lengthMax / 1000.0), Math.floor(lengthMin / 1000.0) + 1)));

        //init Filter range bar (ascent)
        Double ascentMin = null;
        Double ascentMax = null;
        for (Route r : routeArrayList) {
            //Min
            if (ascentMin == null || ascentMin > r.getAscent()) {
                ascentMin = r.getAscent();
            }
            //Max
            if (ascentMax == null || ascentMax < r.getAscent()) {
                ascentMax = r.getAscent();
            }
        }
        // Same span rule on raw ascent values with no scaling: ascents 12.4 and 80.2 give a bar
        // from 12 to 81.
        RGE_FilterAscentRange.setTickStart((float) (Math.floor(ascentMin)));
        RGE_FilterAscentRange.setTickEnd((float) (Math.max(Math.ceil(ascentMax), Math.floor(ascentMin) + 1)));

        //Init preferenceFilter for user
        preferenceRouteFilter = User.getInstance().getPreferenceRouteFilter();
        // The filter being edited comes from the User singleton; saved lengths are stored times
        // 1000, so integer division turns them back into pin values, truncating 7300 to 7, and
        // countRoute then labels the button with the count for the restored bounds.
        if (preferenceRouteFilter != null) {
            //Le filtre à été configurer
            //fill range bar filter (length)
            RGE_FilterLengthRange.setRangePinsByValue(preferenceRouteFilter.getLengthMin().intValue() / 1000, preferenceRouteFilter.getLengthMax().intValue() / 1000);
            //fill range bar filter (ascent)
            RGE_FilterAscentRange.setRangePinsByValue(preferenceRouteFilter.getAscentMin().intValue(), preferenceRouteFilter.getAscentMax().intValue());
            //fill check box
            SWC_FilterAgres.setChecked(preferenceRouteFilter.getAgresSportif());

            countRoute();
        } else {
            //Le filtre n'a pas été configuré
            preferenceRouteFilter = new PreferenceRouteFilter();
            // With no saved filter the pins are left where the bar puts them and the label shows
            // the full list size without a counting pass.
            BTN_FilterValidate.setText(getResources().getString(R.string.VALIDATE_FILTRE, String.valueOf(routeArrayList.size())));
        }
    }

    public void closeFilterActivity() {
        finish();
    }

    /**
     * Writes the pins back in the stored scale, length pins times 1000 and ascent as is, so a
     * length pin of 4 becomes 4000, then replaces the user's filter and closes; the analytics
     * event carries no parameters.
     */
    public void filterRoute() {
        //SEND FILTER TO ANALYTICS
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFirebaseAnalytics.logEvent("route_filter_activated", null);

        //UPDATE PREFERENCEFILTER
        preferenceRouteFilter.setLengthMin(Integer.parseInt(RGE_FilterLengthRange.getLeftPinValue()) * 1000);
        preferenceRouteFilter.setLengthMax(Integer.parseInt(RGE_FilterLengthRange.getRightPinValue()) * 1000);
        preferenceRouteFilter.setAscentMin(Integer.parseInt(RGE_FilterAscentRange.getLeftPinValue()));
        preferenceRouteFilter.setAscentMax(Integer.parseInt(RGE_FilterAscentRange.getRightPinValue()));
        preferenceRouteFilter.setAgresSportif(SWC_FilterAgres.isChecked());


        //SET FILTER TO USER
        User.getInstance().setPreferenceRouteFilter(preferenceRouteFilter);
        finish();
    }

    public void removeFilter() {
        // Spreads both bars over their whole tick span and turns the switch off, clearing every
        // bound on screen; nothing is stored until validate is pressed.
        RGE_FilterLengthRange.setRangePinsByValue(RGE_FilterLengthRange.getTickStart(), RGE_FilterLengthRange.getTickEnd());
        RGE_FilterAscentRange.setRangePinsByValue(RGE_FilterAscentRange.getTickStart(), RGE_FilterAscentRange.getTickEnd());
        SWC_FilterAgres.setChecked(false);
    }

    public void countRoute() {
        int i = 0;
        for (Route r : routeArrayList) {
            // A route counts when its length lies within the length pins times 1000 and its ascent
            // within the ascent pins, both ends inclusive; with the switch on it must also have
            // hasAgres equal to true, a null value counting as false, while with the switch off
            // that test passes for every route. For example, pins 2 and 5 accept lengths 2000
            // through 5000.
            if (r.getLength() >= Integer.parseInt(RGE_FilterLengthRange.getLeftPinValue()) * 1000
                    && r.getLength() <= Integer.parseInt(RGE_FilterLengthRange.getRightPinValue()) * 1000
                    && r.getAscent() >= Integer.parseInt(RGE_FilterAscentRange.getLeftPinValue())
                    && r.getAscent() <= Integer.parseInt(RGE_FilterAscentRange.getRightPinValue())
                    && (SWC_FilterAgres.isChecked() && r.getHasAgres() != null && r.getHasAgres() || !SWC_FilterAgres.isChecked())
                    ) {
                i++;
            }
        }
        BTN_FilterValidate.setText(getResources().getString(R.string.VALIDATE_FILTRE, String.valueOf(i)));
    }
}
