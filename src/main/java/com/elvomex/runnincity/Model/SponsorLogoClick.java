/*
 * Click handler for a sponsor logo that passes the sponsor to the hosting screen: the navigation
 * screen shows it, and the end-of-run statistics screen opens its URL.
 */
package com.elvomex.runnincity.Model;

import android.app.Activity;
import android.view.View;

import com.elvomex.runnincity.Activity.NavigationActivity;
import com.elvomex.runnincity.Activity.StatisticsEndSmartRunActivity;

public class SponsorLogoClick implements View.OnClickListener {

    private Sponsor sponsor;
    private Activity activity;

    public SponsorLogoClick(Sponsor sponsor, Activity activity) {
        this.sponsor = sponsor;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // With any other activity type the click does nothing.
        if(activity instanceof NavigationActivity){
            ((NavigationActivity) activity).showSponsor(sponsor);
        }
        else if(activity instanceof StatisticsEndSmartRunActivity){
            ((StatisticsEndSmartRunActivity) activity).openSponsorURL(sponsor);
        }
    }

}
