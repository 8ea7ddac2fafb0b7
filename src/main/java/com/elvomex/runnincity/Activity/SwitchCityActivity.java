/*
 * Shows the cities passed in by the caller as a searchable list and lets the user open one to see
 * its routes. onCreate copies the intent's "cityList" into cityListTemp, builds the RecyclerView
 * and toolbar, and starts ComputeSmartRunsTask. That task listens to the Firebase "City" node and
 * gives each city, by position, a route list whose size is its route count. It then listens to
 * "City_Pending" and gives the next cities a null route list. When both have run, the list is
 * sorted, bound to a CityAdapter and the search item is shown. indexCity is shared state between
 * the two listeners and carries the position from the first into the second.
 */
package com.elvomex.runnincity.Activity;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.elvomex.runnincity.Adapters.RecyclerAdapters.CityAdapter;
import com.elvomex.runnincity.Interfaces.OnURLFetched;
import com.elvomex.runnincity.Model.City;
import com.elvomex.runnincity.Model.Route;
import com.elvomex.runnincity.Model.User;
import com.elvomex.runnincity.R;
import com.elvomex.runnincity.Util.FirebaseRequestError;
import com.elvomex.runnincity.Util.FontStyle;
import com.elvomex.runnincity.Util.TypefaceUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Implements CityAdapterListener so the adapter can report taps back through onCitySelected.
 */
public class SwitchCityActivity extends AppCompatActivity implements CityAdapter.CityAdapterListener {
    private static final String TAG = SwitchCityActivity.class.getSimpleName();

    private Context mContext;

    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private CityAdapter mAdapter;
    private CityAdapter.CityAdapterListener mListener;

    private Toolbar toolbar;
    private Menu menu;
    private SearchView searchView;
    private TextView toolbarTitle;

    /**
     * Copy of cityListTemp made once loading finishes; the adapter itself is built on
     * cityListTemp.
     */
    private List<City> cityList;
    /**
     * Working list from the intent, with route lists filled in by position; its order must match
     * the "City" query results followed by the "City_Pending" results.
     */
    private List<City> cityListTemp;
    private ProgressBar progressView;

    /**
     * Stays false until the pending-city listener has bound the adapter; it gates the search item
     * and its handling.
     */
    private boolean isDataReady = false;

    private DatabaseReference mDatabase;
    /**
     * Both queries are kept so onDestroy can detach the listeners registered on them.
     */
    private Query cityRef;
    private Query cityPendingRef;
    private ValueEventListener cityListener;
    private ValueEventListener cityPendingListener;

    /**
     * Next position in cityListTemp to receive a route list; the "City" listener resets it to 0
     * and the "City_Pending" listener continues from where it stopped.
     */
    int indexCity = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_switch_city);

        cityListTemp = new ArrayList<City>();
        // A missing list is only logged, which leaves cityListTemp empty so no route lists are
        // assigned and the adapter shows no rows.
        if (getIntent().getExtras().getParcelableArrayList("cityList") != null) {
            List<City> cityListTemp = getIntent().getExtras().getParcelableArrayList("cityList");
            this.cityListTemp.clear();
            this.cityListTemp.addAll(cityListTemp);
            for (City c : cityListTemp) Log.d(TAG, c.toString());
            Log.d("switch", "size cities total " + cityListTemp.size() + " cities");
        } else {
            Log.e(TAG, "No Smart Run found from main activity. Check passed arguments.");
        }

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbarTitle = (TextView) findViewById(R.id.title_toolbar);

        mRecyclerView = (RecyclerView) findViewById(R.id.city_recycler_view);
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // With no item animator, the notifyItemChanged calls from the URL callback redraw rows
        // without change animations.
        mRecyclerView.setItemAnimator(null);

        // Keeps up to 20 off-screen row views cached so scrolling back does not rebind them.
        mRecyclerView.setItemViewCacheSize(20);
        mRecyclerView.setDrawingCacheEnabled(true);
        mRecyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

        progressView = (ProgressBar) findViewById(R.id.view_progress);
        // define an listener to handle the selection
        mListener = this;

        // apply animation to RecylerView
        LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(getApplicationContext(), R.anim.layout_animation_slide_bottom);
        // The animation runs only when scheduleLayoutAnimation is called after the adapter is set.
        mRecyclerView.setLayoutAnimation(controller);

        setSupportActionBar(toolbar);
        String keyName = getResources().getString(R.string.NAME);
        mDatabase = FirebaseDatabase.getInstance().getReference();

        // Both queries sort children by the child whose key comes from the NAME string resource.
        cityRef = mDatabase.child("City").orderByChild(keyName);
        cityPendingRef = mDatabase.child("City_Pending").orderByChild(keyName);

        ActionBar mActionBar = getSupportActionBar();
        // The back arrow's click is handled by the navigation listener below, which finishes the
        // activity.
        mActionBar.setDisplayHomeAsUpEnabled(true); //activate button back arrow
        toolbarTitle.setText(getString(R.string.title_switch_city_activity));

        // Define toolbar onclick listener to go back to previous activity
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Loading starts here; the progress bar stays visible until the pending-city listener
        // hides it.
        ComputeSmartRunsTask();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);

        // Associate searchable configuration with the SearchView
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        MenuItem searchMenuItem = menu.findItem(R.id.action_search);

        searchView = (SearchView) searchMenuItem.getActionView();

        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

        // Lets the expanded search field span the whole toolbar width.
        searchView.setMaxWidth(Integer.MAX_VALUE);
        searchView.setIconified(false);
        // The view is expanded but unfocused, so the keyboard does not open on its own.
        searchView.clearFocus();

        String hintSearch = getString(R.string.title_search_switch_city_activity);
        searchView.setQueryHint(hintSearch);

        // The menu can be built before or after loading finishes; if data is already ready the
        // item is shown here, otherwise the pending-city listener shows it later.
        if (isDataReady) {
            menu.findItem(R.id.action_search).setVisible(true);
            searchView.setVisibility(View.VISIBLE);
        } else {
            menu.findItem(R.id.action_search).setVisible(false);
            searchView.setVisibility(View.GONE);
        }

        searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!searchView.isIconified()) {
                    searchView.requestFocus();
                }
            }
        });

        // search_src_text is the support SearchView's own text field, used here to apply the
        // Gotham book typeface.
        TextView textView = (TextView) searchView.findViewById(R.id.search_src_text);
        textView.setTypeface(TypefaceUtils.getGothamFont(FontStyle.book, this));

        try {
            // Walks the support SearchView's internal child layout by fixed indexes to reach its
            // text field; any layout mismatch throws and only logs.
            LinearLayout ll = (LinearLayout) searchView.getChildAt(0);
            ll = (LinearLayout) ll.getChildAt(2);
            ll = (LinearLayout) ll.getChildAt(1);
            SearchView.SearchAutoComplete autoComplete = (SearchView.SearchAutoComplete) ll.getChildAt(0);
            autoComplete.setHintTextColor(getResources().getColor(R.color.white));

            autoComplete.setTextColor(getResources().getColor(R.color.white));

            try {
                // Sets TextView's private cursor drawable field by reflection to use
                // R.drawable.cursor; failures are ignored and the default cursor stays.
                Field f = TextView.class.getDeclaredField("mCursorDrawableRes");
                f.setAccessible(true);
                f.set(autoComplete, R.drawable.cursor); // use the custom cursor drawable
            } catch (Exception e) {
            }

        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage());
        }

        // Both submit and each keystroke run the adapter's filter with the current text; the
        // search item is hidden until the adapter exists.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // filter recycler view when query submitted
                mAdapter.getFilter().filter(query);
                // Returning false leaves SearchView's default submit handling in place.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                // filter recycler view when text is changed
                mAdapter.getFilter().filter(query);
                return false;
            }
        });

        this.menu = menu;

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handle item selection
        switch (item.getItemId()) {
            case R.id.action_search:

                // The search tap counts as handled only once data is ready.
                return isDataReady;

            default:

                return super.onOptionsItemSelected(item);
        }
    }


    @Override
    public void onBackPressed() {

        // An expanded search view is collapsed first; only a second back press leaves the
        // activity.
        if (!searchView.isIconified()) {
            searchView.setIconified(true);
            return;
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCitySelected(City city) {

        // A non-null route list marks a city from "City"; a null list marks a pending one, set by
        // the pending listener.
        if (city.getRouteArrayList() != null) {
            // create an Intent to take you over to a new RouteListActivity
            Intent routeListIntent = new Intent(SwitchCityActivity.this, RouteListActivity.class);
            Bundle bundleCity = new Bundle();
            bundleCity.putParcelable("selectedCity", city);
            routeListIntent.putExtras(bundleCity);
            // start the new activity
            startActivity(routeListIntent);
        } else {
            // Pending cities open only for users granted access to them; others get a
            // not-available toast.
            if (User.getInstance().isUserGrantedToAccessCity(city)) {
                Intent routeListIntent = new Intent(SwitchCityActivity.this, RouteListActivity.class);

                Bundle bundleCity = new Bundle();
                bundleCity.putParcelable("selectedCity", city);
                Log.d(TAG, "user has access to pending city : " + city.getName());

                routeListIntent.putExtras(bundleCity);
                // start the new activity
                startActivity(routeListIntent);

            } else {
                Toast.makeText(SwitchCityActivity.this, getString(R.string.CITY_NOT_AVAILABLE), Toast.LENGTH_LONG).show();
            }
        }

    }


    /**
     * Registers the "City" listener, whose every update re-registers the "City_Pending" listener,
     * so the pending pass always follows a fresh "City" pass.
     */
    private void ComputeSmartRunsTask() {

        // Keeps this query's data synced locally while the listener is attached.
        this.cityRef.keepSynced(true);

        cityListener = this.cityRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Log.i("switch", "size cities : " + dataSnapshot.getChildrenCount());
                // Each update re-walks all cities from the first position.
                indexCity = 0;
                for (DataSnapshot cityDataSnapshot : dataSnapshot.getChildren()) {

                    ArrayList<Route> routeArrayList = new ArrayList<>();

                    // A Status of 5 is the pending marker in the code's own comment; such cities
                    // are skipped without advancing indexCity, so they take no position.
                    if (cityDataSnapshot.hasChild("Status")) {
                        try {
                            // city pending
                            if (((Long) cityDataSnapshot.child("Status").getValue()) == 5) {
                                continue;
                            }
                        } catch (ClassCastException castException) {
                            // A Status that is not a Long throws here; it is logged and the city
                            // is treated as not pending.
                            Log.d("CastException", castException.getLocalizedMessage() + " City range : " + cityDataSnapshot.getKey());
                        }
                    }

                    if (cityDataSnapshot.hasChild("Route")) {

                        try {
                            // Only the route count is read; the list holds that many empty Route
                            // objects. Example: a city with 3 Route children gets a list of size
                            // 3.
                            int size = (int) cityDataSnapshot.child("Route").getChildrenCount();
                            if (indexCity < cityListTemp.size())
                                Log.i("switch", cityListTemp.get(indexCity).getName() + " has " + size + " Smart Runs");
                            if (size > 0) {
                                for (int i = 0; i < size; i++)
                                    routeArrayList.add(new Route());
                            }
                        } catch (ClassCastException castException) {
                            Log.e("CastException", castException.getLocalizedMessage() + " City range : " + cityDataSnapshot.getKey());
                        }

                        // Example: children A (Status 5), B (2 routes), C (no Route child) give
                        // B's list of 2 to position 0, leave position 1 untouched, and end with
                        // indexCity at 2.
                        if (indexCity < cityListTemp.size())
                            cityListTemp.get(indexCity).setRouteArrayList(routeArrayList);

                    }
                    // Reached for every city not skipped, whether or not it has routes.
                    indexCity++;
                }

                // Mark the pending cities
                cityPendingRef.keepSynced(true);

                // Removes the previous pending listener so repeated "City" updates do not stack
                // pending listeners.
                if (cityPendingListener != null) cityPendingRef.removeEventListener(cityPendingListener);
                cityPendingListener = cityPendingRef.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        Log.i("switch", "size cities pending: " + dataSnapshot.getChildrenCount());
                        for (DataSnapshot cityDataSnapshot : dataSnapshot.getChildren()) {
                            // Each pending child nulls the route list at the next position.
                            // Example: with indexCity at 2 and 1 pending child, position 2 gets
                            // null; positions past the list end are skipped.
                            if (indexCity < cityListTemp.size()) {
                                cityListTemp.get(indexCity).setRouteArrayList(null);
                                indexCity++;
                            }
                        }

                        // Sorting comes after the positional assignments, which depend on the
                        // original order.
                        Collections.sort(cityListTemp);

                        // INVISIBLE keeps the bar's layout space while hiding it.
                        progressView.setVisibility(View.INVISIBLE);
                        // specify the adapter for the mRecyclerView
                        mAdapter = new CityAdapter(getApplicationContext(), cityListTemp, mListener, new OnURLFetched() {
                            @Override
                            public void onCompleted(int positionItem) {
                                // Redraws a single row once its URL is fetched; exceptions are
                                // swallowed.
                                try{
                                    mAdapter.notifyItemChanged(positionItem);
                                }catch (Exception e)
                                {
                                    // do nothing
                                }
                            }
                        });
                        // A new adapter is created and set on each update, replacing the previous
                        // one.
                        mRecyclerView.setAdapter(mAdapter);

                        // start the recyler listing animation
                        mRecyclerView.scheduleLayoutAnimation();

                        // The snapshot is taken after sorting, so it has the sorted order.
                        cityList = new ArrayList<>();
                        cityList.addAll(cityListTemp);

                        isDataReady = true;

                        // If onCreateOptionsMenu has not run yet, menu and searchView are null and
                        // the exception is only logged; that method then shows the item itself
                        // because isDataReady is already true.
                        try {
                            menu.findItem(R.id.action_search).setVisible(true);
                            searchView.setVisibility(View.VISIBLE);
                        }catch (Exception e)
                        {
                            Log.e(TAG, e.getLocalizedMessage());
                        }

                    }

                    // Errors are printed and passed to FirebaseRequestError.checkDatabaseError;
                    // the progress bar stays and no adapter is set.
                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        System.out.println(databaseError.toException());

                        FirebaseRequestError.checkDatabaseError(databaseError);

                    }
                });

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                System.out.println(databaseError.toException());

                FirebaseRequestError.checkDatabaseError(databaseError);
            }
        });
    }


    @Override
    protected void onDestroy() {
        // Detaches both listeners so Firebase stops calling back into this finished activity.
        if (cityListener != null) cityRef.removeEventListener(cityListener);
        if (cityPendingListener != null) cityPendingRef.removeEventListener(cityPendingListener);
        super.onDestroy();
    }

    /**
     * Wraps the base context with Calligraphy so its font settings apply to this activity's views.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Only replaces the stored intent; the city list read in onCreate is not reloaded.
        setIntent(intent);
    }
}
