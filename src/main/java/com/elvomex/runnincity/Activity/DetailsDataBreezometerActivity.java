/*
 * Shows a route's air quality and pollen readings, both taken from serializable intent extras in
 * onCreate. The pollution part fills two fixed text views. The allergen part appends one generated
 * line per known index into a LinearLayout through addAllergen and addLine, with a single no-data
 * line when none was added. The close button finishes the activity, and attachBaseContext wraps
 * the context for the Calligraphy fonts.
 */
package com.elvomex.runnincity.Activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvomex.runnincity.Model.POJO.Route.Allergens.Allergens;
import com.elvomex.runnincity.Model.POJO.Route.Allergens.RouteAllergenData;
import com.elvomex.runnincity.Model.POJO.Route.Pollution.RoutePollutionData;
import com.elvomex.runnincity.R;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Air quality and pollen details of a route. Extras (each optional): "routePollution"
 * (RoutePollutionData: global AQI and its category) and "routeAllergens" (RouteAllergenData:
 * index per allergen). A missing part shows "no data".
 */
public class DetailsDataBreezometerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_details_data_breezometer);

        // A cast of an absent extra gives null, so a missing part leaves its variable null and the
        // checks below take the no-data branch.
        RoutePollutionData pollution = (RoutePollutionData) getIntent().getSerializableExtra("routePollution");
        RouteAllergenData allergens = (RouteAllergenData) getIntent().getSerializableExtra("routeAllergens");

        TextView aqiText = findViewById(R.id.TXT_Breezometer_AQI);
        TextView categoryText = findViewById(R.id.TXT_Breezometer_AQI_Category);
        // A pollution object without a global AQI counts as no data. With a known AQI, a null
        // category becomes empty text rather than hiding the category view.
        if (pollution != null && pollution.getGlobalAQI() != null) {
            aqiText.setText(getString(R.string.details_breezometer_aqi_value, pollution.getGlobalAQI()));
            categoryText.setText(pollution.getCategorie() != null ? pollution.getCategorie() : "");
        } else {
            aqiText.setText(R.string.details_breezometer_no_data);
            categoryText.setVisibility(View.GONE);
        }

        LinearLayout allergensContainer = findViewById(R.id.LL_Breezometer_Allergens);
        Allergens values = allergens != null ? allergens.getAllergens() : null;
        // The flag collects whether any of the four calls added a line. Boolean |= does not
        // short-circuit, so every call still runs: with birch null and olive 3, the flag goes
        // false then true, and the fallback line is skipped.
        boolean anyAllergen = false;
        if (values != null) {
            anyAllergen |= addAllergen(allergensContainer, R.string.details_breezometer_birch, values.getBirch());
            anyAllergen |= addAllergen(allergensContainer, R.string.details_breezometer_olive, values.getOlive());
            anyAllergen |= addAllergen(allergensContainer, R.string.details_breezometer_graminales, values.getGraminales());
            anyAllergen |= addAllergen(allergensContainer, R.string.details_breezometer_ragweed, values.getRagweed());
        }
        // This is reached with no allergen object, no values, or all four indices null; the
        // container then holds exactly one no-data line.
        if (!anyAllergen) {
            addLine(allergensContainer, getString(R.string.details_breezometer_no_data));
        }

        findViewById(R.id.BTN_Breezometer_Close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Adds "Name: index" when the index is known.
     */
    private boolean addAllergen(LinearLayout container, int nameRes, Integer index) {
        // Returning false tells onCreate that nothing was added, which is what decides on the
        // fallback line.
        if (index == null) {
            return false;
        }
        addLine(container, getString(R.string.details_breezometer_allergen_value, getString(nameRes), index));
        return true;
    }

    private void addLine(LinearLayout container, String text) {
        // Each line is a new TextView built in code with this activity as context, appended after
        // any views already in the container.
        TextView line = new TextView(this);
        line.setText(text);
        container.addView(line);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply the default font set up in
        // ApplicationRunner to this screen.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
