/*
 * Shows the pending cities from the "City_Pending" database node in a two-column grid, sorted by
 * vote count from highest to lowest, and lets a signed-in user add or remove their vote on a city.
 * onCreate sets up the toolbar, the grid and the click handler, then calls fetchData, which
 * rebuilds cityListPending and calls reloadData to sort and refresh. The adapter holds that same
 * list, so every change to it must be followed by a notify call. A vote changes the city locally
 * and moves its cell first. It is then written to the user's "Request_City" node and, once that
 * transaction completes, to the city's "Request_User" node.
 */
package com.elvomex.runnincity.Activity;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Query;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.elvomex.runnincity.Adapters.RecyclerAdapters.VoteCityRecyclerAdapter;
import com.elvomex.runnincity.Model.City;
import com.elvomex.runnincity.R;
import com.elvomex.runnincity.Util.AppUtils;
import com.elvomex.runnincity.Util.FirebaseRequestError;
import com.elvomex.runnincity.Util.RecyclerViewMargin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class VoteNextCityActivity extends AppCompatActivity {
    /**
     * Passed to the adapter as-is, so clearing, filling and sorting it here changes what the grid
     * shows once the adapter is notified.
     */
    private ArrayList<City> cityListPending = new ArrayList<>();

    private DatabaseReference mDatabase;
    private Query cityPendingRef;

    private VoteCityRecyclerAdapter myRecyclerAdapter;
    private RecyclerView REC_RequestNextCities;

    private RelativeLayout VIEW_Loading;
    private ProgressBar PRB_Loading;

    /**
     * Passed to AppUtils.isBaseActivity by the back and up handlers to choose between finishing
     * and reopening MainActivity.
     */
    private ActivityManager mngr;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_vote_next_city);

        mngr = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

        mDatabase = FirebaseDatabase.getInstance().getReference();
        String nodebName = this.getResources().getString(R.string.NAME);
        // The ordering child's name comes from a string resource; reloadData later re-sorts the
        // list by votes, which replaces this order on screen.
        cityPendingRef = mDatabase.child("City_Pending").orderByChild(nodebName);

        VIEW_Loading = (RelativeLayout) findViewById(R.id.VIEW_Loading_RequestCity);
        PRB_Loading = (ProgressBar) findViewById(R.id.PRB_Loading_RequestCity);
        REC_RequestNextCities = (RecyclerView) findViewById(R.id.REC_RequestNextCities);

        //Prb Loading Color
        PRB_Loading.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.MainColorLight), PorterDuff.Mode.MULTIPLY);
        VIEW_Loading.setVisibility(View.VISIBLE);
        showLoading();

        Toolbar toolbar = (Toolbar) findViewById(R.id.TOOLBAR_REQUEST);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When isBaseActivity returns false, this activity finishes and MainActivity is
                // started; otherwise it only finishes.
                if (!AppUtils.isBaseActivity("MainActivity", mngr)) {
                    closeActivityAndStartCityChoice();
                } else {
                    finish();
                }
            }
        });

        RecyclerViewMargin decoration = new RecyclerViewMargin(this.getApplicationContext(), R.dimen.item_vote_city_offset);
        REC_RequestNextCities.addItemDecoration(decoration);

        float screenWidth = getApplicationContext().getResources().getDisplayMetrics().widthPixels;
        myRecyclerAdapter = new VoteCityRecyclerAdapter(this, cityListPending, screenWidth);
        final GridLayoutManager manager = new GridLayoutManager(getApplicationContext(), 2);
        // With two spans per row, a city cell (view type 2) takes one span, so two cities share a
        // row, while every other view type takes both spans.
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // City items take one column, header and footer take the full row
                switch (myRecyclerAdapter.getItemViewType(position)) {
                    case 2:
                        return 1;
                    default:
                        return 2;
                }
            }
        });
        REC_RequestNextCities.setLayoutManager(manager);

        myRecyclerAdapter.setClickListener(new VoteCityRecyclerAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Holds the adapter position before position is turned into a list index below,
                // because reorderItem and notifyItemChanged expect adapter positions.
                final int currentPosition = position;

                // Adapter positions are one ahead of list indices: 0 is the header, 1 to size are
                // cities, size + 1 is the footer. With 3 cities, position 4 opens the mail
                // chooser, position 2 maps to list index 1, and position 0 does nothing.
                if(position == cityListPending.size() + 1){
                    sendMail();
                }else if (position > 0) {
                    position -= 1;

                    // A signed-out user only gets a dialog offering the login screen; no vote or
                    // count changes.
                    if (FirebaseAuth.getInstance().getCurrentUser() == null) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(VoteNextCityActivity.this);
                        builder.setTitle("");
                        builder.setMessage(getResources().getString(R.string.CONNECT_TO_VOTE));
                        builder.setPositiveButton(getResources().getString(R.string.OK), new AlertDialog.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(VoteNextCityActivity.this, LogInActivity.class);
                                intent.putExtra("idCaller", "CALL_FROM_OTHER");
                                startActivity(intent);
                            }
                        });
                        builder.setNegativeButton(getResources().getString(R.string.CANCEL), null);
                        builder.show();
                    } else {
                        // A tag on the thumbs-up image, keyed by the drawable id, tells whether
                        // the cell currently shows a vote. True means this click removes the vote;
                        // null or false means it adds one.
                        Boolean animationLike = (Boolean) view.findViewById(R.id.IMG_RequestThumbsup).getTag(R.drawable.like_empty);

                        if (position >= 0 && position < cityListPending.size()) {
                            City city = cityListPending.get(position);
                            Boolean voted;
                            // The count changes by one locally before the database writes finish,
                            // so the cell and its sort position update without waiting for a
                            // reload.
                            if (animationLike != null && animationLike.booleanValue() == true) {
                                voted = false;
                                city.setVoted(voted);
                                city.setNbVote(city.getNbVote() - 1);
                                saveVoteForUser(city, voted);
                            } else {
                                voted = true;
                                city.setVoted(voted);
                                city.setNbVote(city.getNbVote() + 1);
                                saveVoteForUser(city, voted);
                            }

                            // A non-null result is treated as a list index, and the +1 turns it
                            // back into an adapter position for reorderItem. Null means the city
                            // keeps its place, so only its cell is redrawn.
                            Integer newPosition = myRecyclerAdapter.findNewPosition(city, position, voted);
                            if(newPosition != null){
                                myRecyclerAdapter.reorderItem(currentPosition, newPosition + 1);
                            }else {
                                myRecyclerAdapter.notifyItemChanged(currentPosition);
                            }
                        }
                    }
                }
            }
        });
        REC_RequestNextCities.setAdapter(myRecyclerAdapter);

        //Fetch Data
        fetchData();
    }

    @Override
    public void onBackPressed() {
        if (!AppUtils.isBaseActivity("MainActivity", mngr)) {
            closeActivityAndStartCityChoice();
        } else {
            super.onBackPressed();
        }
    }

    public void closeActivityAndStartCityChoice() {
        // Finishes first, so this activity is not left on the back stack under the MainActivity it
        // opens.
        finish();
        Intent intent = new Intent(VoteNextCityActivity.this, MainActivity.class);
        startActivity(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void fetchData() {
        // keepSynced keeps this node in the local cache. The listener reads it once, so later
        // database changes do not refresh the grid.
        cityPendingRef.keepSynced(true);
        cityPendingRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot data) {
                cityListPending.clear();
                for (DataSnapshot cityDataSnapshot : data.getChildren()) {

                    City city = new City(cityDataSnapshot);

                    // Vote state and counts from "Request_User" are read only for a signed-in
                    // user; otherwise nbVote keeps whatever the City constructor set.
                    if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                        if (cityDataSnapshot.hasChild("Request_User/" + FirebaseAuth.getInstance().getCurrentUser().getUid())) {
                            city.setVoted(true);
                        }

                        if (cityDataSnapshot.hasChild("Request_User")) {
                            // Each child under "Request_User" is one user's vote, so the vote
                            // count is that child count.
                            city.setNbVote(cityDataSnapshot.child("Request_User").getChildrenCount());
                        }
                    }
                    // "Initial_Vote" is added on top of the user votes. For example, 3
                    // "Request_User" children and an initial vote of 10 give 13.
                    if (cityDataSnapshot.hasChild("Initial_Vote")) {

                        try {
                            // A non-integer value, such as a decimal read back as Double, throws
                            // ClassCastException here; it is logged and the city is still added
                            // without the initial vote.
                            Long initialVote = (Long) cityDataSnapshot.child("Initial_Vote").getValue();
                            city.setNbVote(city.getNbVote() + initialVote);

                        } catch (ClassCastException e) {
                            Log.d("CastException", e.getLocalizedMessage() + "for initial vote Route ID : " + cityDataSnapshot.getKey());
                        }

                    }
                    cityListPending.add(city);
                }
                // Runs once the whole list is rebuilt, so the sort sees every city.
                reloadData();
            }

            @Override
            public void onCancelled(DatabaseError e) {
                System.out.println(e.toException());
                // On failure the loading overlay is hidden and the error goes to
                // FirebaseRequestError; the list stays as it was.
                findViewById(R.id.VIEW_Loading_RequestCity).setVisibility(View.GONE);
                FirebaseRequestError.checkDatabaseError(e);
            }
        });
    }

    private void reloadData() {
        showLoading();

        Collections.sort(cityListPending, new VoteComparator());

        myRecyclerAdapter.notifyDataSetChanged();
        hideLoading();
    }

    /**
     * Sorts by nbVote from highest to lowest and puts null counts last. For example, counts 5,
     * null, 8 sort as 8, 5, null.
     */
    public class VoteComparator implements Comparator<City> {
        @Override
        public int compare(City city, City city2) {
            if (city2.getNbVote() == null) return city.getNbVote() == null ? 0 : -1;
            if (city.getNbVote() == null) return 1;

            return city2.getNbVote().compareTo(city.getNbVote());
        }
    }

    /**
     * INVISIBLE hides the overlay but keeps its layout space, and the progress bar itself is left
     * VISIBLE.
     */
    public void hideLoading() {
        VIEW_Loading.setVisibility(View.INVISIBLE);
        PRB_Loading.setVisibility(View.VISIBLE);
    }

    public void showLoading() {
        VIEW_Loading.setVisibility(View.VISIBLE);
        PRB_Loading.setVisibility(View.VISIBLE);
    }

    /**
     * Sets the list's height to the sum of each row's measured height plus the dividers between
     * rows, so it is tall enough for every row.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            // pre-condition
            return;
        }

        int totalHeight = 0;
        // Measures rows against the list's current width with no constraint, so each row reports
        // its natural height.
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        View view = null;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            // The previous row's view is passed back in as the view to reuse, so the adapter may
            // fill the same view for each row.
            view = listAdapter.getView(i, view, listView);
            if (i == 0)
                view.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
            view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += view.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // There are count - 1 dividers between rows. For example, three 50px rows with 2px
        // dividers give 150 + 2 × 2 = 154px.
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
    }

    /**
     * Adds or removes this city's key under "User/<uid>/Request_City": true adds the key, and null
     * deletes it through updateChildren. A signed-in user is required, which the click handler
     * checks before calling this.
     */
    private void saveVoteForUser(final City city, final Boolean addOrRemove) {
        DatabaseReference database = FirebaseDatabase.getInstance().getReference();
        final DatabaseReference childReference = database.child("User/" + FirebaseAuth.getInstance().getCurrentUser().getUid() + "/Request_City");
        childReference.runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                Map userObject = new HashMap();
                if (addOrRemove)
                    userObject.put(city.getKey(), true);
                else {
                    userObject.put(city.getKey(), null);
                }
                childReference.updateChildren(userObject);
                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean b, DataSnapshot dataSnapshot) {
                // The city-side write starts only after this transaction completes, whatever the
                // error, so the user's record is always written before the city's.
                saveVoteForCity(city, addOrRemove);
            }
        });
    }

    private void saveVoteForCity(final City city, final Boolean addOrRemove) {
        DatabaseReference database = FirebaseDatabase.getInstance().getReference();
        // Writes the same vote under the city's "Request_User" node, keyed by the user's id.
        // fetchData counts these children to get the vote total.
        final DatabaseReference childReference = database.child("City_Pending/" + city.getKey() + "/Request_User");
        childReference.runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                Map userObject = new HashMap();
                if (addOrRemove)
                    userObject.put(FirebaseAuth.getInstance().getCurrentUser().getUid(), true);
                else {
                    userObject.put(FirebaseAuth.getInstance().getCurrentUser().getUid(), null);
                }
                childReference.updateChildren(userObject);
                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean b, DataSnapshot dataSnapshot) {
            }
        });
    }

    /**
     * Opens a chooser for a mailto intent to a fixed address, with a subject taken from resources;
     * it is reached from the footer cell.
     */
    private void sendMail() {
        String subject = getString(R.string.MAIL_CONTACT_HEADER);
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + "support@company.example"));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);

        startActivity(Intent.createChooser(intent, ""));

    }
}
