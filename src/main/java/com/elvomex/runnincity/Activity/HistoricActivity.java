/*
 * Shows the routes the current user has used, each with its use count, city and country flag, in a
 * list whose rows open a route's statistics history. Every onResume restarts the fetch: the user's
 * history of route IDs is read first, then the whole route node once, and each matching route is
 * built with its city key and use count. Missing city and country details are then read per route,
 * and a shared counter of finished lookups triggers setupListView when it reaches the number of
 * routes. An empty history shows the no-data view instead of a list.
 */
package com.elvomex.runnincity.Activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.elvomex.runnincity.Adapters.ArrayAdapters.HistoricAdapter;
import com.elvomex.runnincity.Interfaces.onHistoryFetched;
import com.elvomex.runnincity.Model.City;
import com.elvomex.runnincity.Model.Country;
import com.elvomex.runnincity.Model.Route;
import com.elvomex.runnincity.Model.Statistic;
import com.elvomex.runnincity.Model.User;
import com.elvomex.runnincity.R;
import com.elvomex.runnincity.Util.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class HistoricActivity extends AppCompatActivity {

    //UI
    private Toolbar toolbar;
    private ListView mListView;
    private ProgressBar PRB_LoadingMyRoutes;
    private View RLL_No_Data_History;

    //smartrun list for adapter
    private List<Route> smartRunCellList;
    /**
     * Only reset here and in each fetch.
     */
    private ArrayList<Statistic> historicList;
    /**
     * Number of city lookups finished in the current fetch; reset before the lookups start and
     * compared with the route count in onCityInfoRequestDone.
     */
    private Integer incrementCityInfoRequest = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);

        toolbar = (Toolbar) findViewById(R.id.MYSR_Toolbar);
        PRB_LoadingMyRoutes = (ProgressBar) findViewById(R.id.view_progress);
        RLL_No_Data_History = (View) findViewById(R.id.RLL_No_Data_History);

        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        //Init Data
        smartRunCellList = new ArrayList<Route>();
        historicList = new ArrayList<Statistic>();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fetching here rather than in onCreate rebuilds the list each time the screen returns to
        // the front, for instance after coming back from a route's statistics.
        fetchParcoursFromHistoric();
    }

    @Override
    protected void onPause() {
        super.onPause();
        //HIDE LOADING INDICATOR AFTER 4 SECONDS
        final Handler handler = new Handler();
        // The Handler is created on the main thread, so the runnable runs there and hides the
        // progress bar 4000 ms after pausing, even if the screen is no longer shown by then.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                PRB_LoadingMyRoutes.setVisibility(View.INVISIBLE);
            }
        }, 4000);
    }

    /**
     * Fresh lists are created on each call, so the callbacks of this fetch fill new objects
     * instead of adding to the previous result.
     */
    private void fetchParcoursFromHistoric() {
        //Clear distante list
        smartRunCellList = new ArrayList<Route>();
        historicList = new ArrayList<Statistic>();

        //Getting all used smart
        User.getInstance().fetchUsed_RouteID(new onHistoryFetched() {

            // An empty ID list ends the flow at once, with no database read and no list built.
            @Override
            public void onCompletion(final ArrayList<String> arraySR_ID_inHistoric) {

                //check si le tableau est vide de SR ID
                if (arraySR_ID_inHistoric.size() != 0) {
                    //fire query
                    AppUtils.getInstance().getRootFirebaseSmartRun().keepSynced(true);
                    // Reads the whole route node in one event and filters by key locally;
                    // keepSynced asks the Firebase client to keep this node cached on the device.
                    AppUtils.getInstance().getRootFirebaseSmartRun().addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {

                            if (dataSnapshot.exists()) {

                                // Only children whose key appears in the history become Route
                                // objects and enter the list.
                                for (DataSnapshot childSR : dataSnapshot.getChildren()) {
                                    //Check si le SmartRun Exist.
                                    if (arraySR_ID_inHistoric.contains(childSR.getKey())) {

                                        //wrap smartrun then check departcity
                                        Route route = new Route(childSR, false);

                                        City departCity = new City();
                                        //city extract
                                        if (childSR.hasChild("City")) {
                                            // Only the keys under City are read here; if there are
                                            // several the last one wins, and the full city data is
                                            // fetched later.
                                            for (DataSnapshot childSnapCity : childSR.child("City").getChildren()) {
                                                departCity.setKey(childSnapCity.getKey());
                                                route.setCity(departCity);
                                            }
                                        }

                                        // The history list may repeat a route ID, and each equal
                                        // entry adds one to used, so an ID present three times
                                        // adds 3 to the count the Route started with.
                                        try {
                                            //Loop in historic list
                                            for (String srID : arraySR_ID_inHistoric) {
                                                try {
                                                    //si le key de l'historic = au childsnapshot key alors tu incremente
                                                    if (srID.equals(childSR.getKey())) {
                                                        route.setUsed(route.getUsed() + 1);
                                                    }
                                                } catch (NullPointerException e) {
                                                    Log.e("ERROR", e.getLocalizedMessage() + "null exception for key childSR " + childSR.getKey() + " or idRoute " + srID);
                                                }
                                            }
                                        } catch (NullPointerException e) {
                                            Log.e("ERROR", e.getLocalizedMessage() + " null exception for key childSR");
                                        }
                                        smartRunCellList.add(route);
                                    }
                                }

                                //fill city
                                incrementCityInfoRequest = 0;
                                // Routes whose city already has a country need no lookup and are
                                // counted as done right away; the others start a City read whose
                                // completion is reported through onCityInfoRequestDone.
                                for (final Route s : smartRunCellList) {

                                    //Check utiliser le smart run a le depart city existe?
                                    if (s.getCity().getCountry() == null) {
                                        //creer la query firebase
                                        DatabaseReference query = AppUtils.getInstance().getmDatabase().child("City/" + s.getCity().getKey());
                                        query.keepSynced(true);
                                        query.addListenerForSingleValueEvent(new ValueEventListener() {
                                            @Override
                                            public void onDataChange(DataSnapshot dataSnapshot) {
                                                // Replaces the key-only city with the full city read
                                                // from the database, then for each Country child
                                                // records its key and reads that country's
                                                // FlagPicture.
                                                s.setCity(new City(dataSnapshot));
                                                if (dataSnapshot.hasChild("Country")) {
                                                    for (DataSnapshot countrySnap : dataSnapshot.child("Country").getChildren()) {
                                                        Country country = new Country();
                                                        country.setKey(countrySnap.getKey());
                                                        s.getCity().setCountry(country);
                                                        DatabaseReference queryCountry = AppUtils.getInstance().getmDatabase().child("Country/" + countrySnap.getKey());
                                                        queryCountry.keepSynced(true);
                                                        queryCountry.addListenerForSingleValueEvent(new ValueEventListener() {
                                                            @Override
                                                            public void onDataChange(DataSnapshot dataSnapshot) {
                                                                if (dataSnapshot.hasChild("FlagPicture")) {
                                                                    s.getCity().getCountry().setFlagCountry(dataSnapshot.child("FlagPicture").getValue().toString());
                                                                }
                                                                // Success and failure both count as finished, so a
                                                                // failed country read still lets the counter reach
                                                                // the route total.
                                                                onCityInfoRequestDone();
                                                            }

                                                            @Override
                                                            public void onCancelled(DatabaseError databaseError) {
                                                                System.out.println(databaseError.toException());
                                                                onCityInfoRequestDone();
                                                            }
                                                        });
                                                    }
                                                } else {
                                                    //Increment request city
                                                    onCityInfoRequestDone();
                                                }
                                            }

                                            @Override
                                            public void onCancelled(DatabaseError databaseError) {
                                                // A cancelled city read also counts as finished so
                                                // the list can still be built.
                                                onCityInfoRequestDone();
                                            }
                                        });
                                    } else {
                                        //Increment request city
                                        incrementCityInfoRequest++;
                                    }
                                }
                            }

                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            System.out.println(databaseError.toException());
                        }
                    });
                } else {
                    // No history: the empty-state view replaces the list and the loading indicator
                    // is hidden.
                    RLL_No_Data_History.setVisibility(View.VISIBLE);
                    PRB_LoadingMyRoutes.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onInvalidToken() {

            }

            @Override
            public void onInternetError() {

            }
        });
    }

    /**
     * Open the statistics history for a specific route
     */
    private void fetchHistoricSR(Route s) {
            // The chosen route travels to the statistics screen as a parcelable under
            // "route_selected".
            Intent intent = new Intent(this, StatisticsHistoricActivity.class);
            Bundle bundle = new Bundle();
            bundle.putParcelable("route_selected", s);
            intent.putExtras(bundle);
            startActivity(intent);
    }

    /**
     * Called from database callbacks; each call adds one, and the list is built only on the call
     * that makes the counter equal to the route count, posted to the UI thread.
     */
    private void onCityInfoRequestDone() {
        incrementCityInfoRequest++;
        if (incrementCityInfoRequest == smartRunCellList.size()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    //update UI
                    setupListView();
                }
            });
        }
    }

    private void setupListView() {
        //Init AdapterView
        mListView = (ListView) findViewById(R.id.Listview_MySR);
        final List<Route> shownList = smartRunCellList;
        // The adapter and shownList hold the same list object, so sorting it with Route as
        // comparator right after creating the adapter changes both the displayed order and the
        // order the click handler reads.
        HistoricAdapter adapter = new HistoricAdapter(this, smartRunCellList);
        Collections.sort(smartRunCellList, new Route());
        mListView.setAdapter(adapter);
        PRB_LoadingMyRoutes.setVisibility(View.INVISIBLE);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions map directly onto the list given to the adapter.
                Route route = shownList.get(position);
                // Routes with a use count of zero open nothing when tapped.
                if (route.getUsed() != 0) {
                    Log.d("LOAD", "start fetching route " + route.getKey());
                    fetchHistoricSR(route);
                }
            }
        });
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with Calligraphy so its font settings apply to this activity's
        // views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
