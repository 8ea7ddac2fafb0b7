/*
 * Tests the next-city voting screen that the ?voteNextCity link opens. A signed-in user's tap on a
 * city row adds a vote, and a second tap takes it back; each change updates the row's count and
 * writes or removes a flag under both the user and the pending city. A signed-out tap asks the
 * user to log in, and the footer row starts a mail chooser. The adapter's findNewPosition is
 * checked directly on plain lists. The helpers open the screen, lay out the list so its rows
 * exist, and read database values back; each one runs the paused main looper so callbacks land
 * before results are read.
 */
package com.elvomex.runnincity.Activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.elvomex.runnincity.Adapters.RecyclerAdapters.VoteCityRecyclerAdapter;
import com.elvomex.runnincity.AppDriver;
import com.elvomex.runnincity.Model.City;
import com.elvomex.runnincity.R;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.elvomex.runnincity.AppTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Voting for the next city, opened from the ?voteNextCity link. */
@RunWith(AppTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class VoteNextCityTest {

    /**
     * Takes the first intent the splash screen starts for the link and builds the voting activity
     * with it. The 500 ms of looper time let the city list load before any row is read.
     */
    private static VoteNextCityActivity openFromLink() throws Exception {
        List<Intent> started = SplashLinksTest.started("https://example.com/?voteNextCity", null);
        VoteNextCityActivity screen = Robolectric.buildActivity(VoteNextCityActivity.class, started.get(0)).setup().get();
        AppDriver.run(500);
        return screen;
    }

    /**
     * Nothing lays the RecyclerView out under the test, so it is measured and laid out here by
     * hand. Without that, findViewHolderForAdapterPosition finds no bound holder; the 5000-pixel
     * height keeps every row used below on screen.
     */
    private static View row(VoteNextCityActivity screen, int position) {
        RecyclerView list = screen.findViewById(R.id.REC_RequestNextCities);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 5000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * The one-element array carries the value out of the anonymous listener, which can only
     * capture final locals. The result is null when nothing is stored at the path.
     */
    private static Object stored(String path) {
        final Object[] value = new Object[1];
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                value[0] = dataSnapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        // The single-value listener is only called back while the paused main looper runs.
        AppDriver.run(100);
        return value[0];
    }

    @Test
    public void voteAndUnvoteAreStoredForTheUserAndTheCity() throws Exception {
        VoteNextCityActivity screen = openFromLink();
        String uid = FirebaseAuth.getInstance().getUid();
        assertEquals("Grenoble", ((TextView) row(screen, 1).findViewById(R.id.LB_City_Name)).getText().toString());
        assertEquals("14 votes", ((TextView) row(screen, 1).findViewById(R.id.LB_City_Vote)).getText().toString());

        // The first click on a city row counts as a vote: 14 becomes 15, and true is written under
        // both the user's and the city's entry for key V3.
        row(screen, 1).performClick();
        AppDriver.run(500);
        assertEquals("15 votes", ((TextView) row(screen, 1).findViewById(R.id.LB_City_Vote)).getText().toString());
        assertEquals(true, stored("User/" + uid + "/Request_City/V3"));
        assertEquals(true, stored("City_Pending/V3/Request_User/" + uid));

        // A second click on the same row takes the vote back: the count returns to 14 and both
        // entries are gone, so they read back as null.
        row(screen, 1).performClick();
        AppDriver.run(500);
        assertEquals("14 votes", ((TextView) row(screen, 1).findViewById(R.id.LB_City_Vote)).getText().toString());
        assertNull(stored("User/" + uid + "/Request_City/V3"));
        assertNull(stored("City_Pending/V3/Request_User/" + uid));
    }

    @Test
    public void withoutAnAccountTheUserIsSentToLogInAndTheFooterMails() throws Exception {
        VoteNextCityActivity screen = openFromLink();
        // Signing out after the list has loaded leaves the rows in place, but the tap now finds no
        // user.
        FirebaseAuth.getInstance().signOut();
        row(screen, 1).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.CONNECT_TO_VOTE), shadowOf(dialog).getMessage().toString());
        // The dialog's positive button starts the login screen and tags the call with idCaller
        // CALL_FROM_OTHER.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.run(100);
        Intent login = shadowOf(screen).getNextStartedActivity();
        assertEquals(LogInActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("CALL_FROM_OTHER", login.getStringExtra("idCaller"));

        // Row 2 is the footer. Its click starts a chooser, and the mail intent travels inside it
        // as EXTRA_INTENT, so the test unwraps it before checking the address and subject.
        row(screen, 2).performClick();
        Intent mail = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:support@company.example", mail.getDataString());
        assertEquals(screen.getString(R.string.MAIL_CONTACT_HEADER), mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    /**
     * Ids are built from the list's size before each add, so each city's id follows its index: V0,
     * V1, and so on.
     */
    private static List<City> cities(long... votes) {
        List<City> list = new ArrayList<>();
        for (long vote : votes) {
            City city = new City("V" + list.size());
            city.setNbVote(vote);
            list.add(city);
        }
        return list;
    }

    /**
     * Renders the counts in list order, for example "[5, 5, 4]", so a reordering shows up in one
     * string comparison.
     */
    private static String votes(List<City> list) {
        List<Long> votes = new ArrayList<>();
        for (City city : list) votes.add(city.getNbVote());
        return votes.toString();
    }

    @Test
    public void aChangedVoteMovesTheCityToItsPlaceAmongTies() {
        List<City> list = cities(5, 5, 5, 5);
        VoteCityRecyclerAdapter adapter = new VoteCityRecyclerAdapter(RuntimeEnvironment.getApplication(), list, 1080f);
        City unvoted = list.get(1);
        unvoted.setNbVote(4L);
        // Trace: in [5, 5, 5, 5] the city at index 1 drops to 4. With false (an unvote), the
        // method returns 3, the index after the remaining 5s, and it also moves the item in the
        // list itself, as the next line checks.
        assertEquals(Integer.valueOf(3), adapter.findNewPosition(unvoted, 1, false));
        assertEquals("[5, 5, 5, 4]", votes(list));

        list = cities(5, 4, 4, 3);
        adapter = new VoteCityRecyclerAdapter(RuntimeEnvironment.getApplication(), list, 1080f);
        City voted = list.get(2);
        voted.setNbVote(5L);
        // Trace: in [5, 4, 4, 3] the city at index 2 rises to 5. With true, it lands at index 1,
        // just after the existing 5, giving [5, 5, 4, 3].
        assertEquals(Integer.valueOf(1), adapter.findNewPosition(voted, 2, true));
        assertEquals("[5, 5, 4, 3]", votes(list));
        // A city that already sits after every higher count gets null, meaning no move is needed.
        assertNull("already in place", adapter.findNewPosition(list.get(3), 3, false));
    }
}
