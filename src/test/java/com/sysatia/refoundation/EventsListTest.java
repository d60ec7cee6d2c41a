/*
 * Covers EventsListActivity: listing and searching stored events, opening an event's menu, the PIN
 * dialog for events the user is not logged into, and both logout paths. Events reach Realm in one
 * of two ways: by an email login through the base class, or, for the PIN cases, by feeding the
 * server's PIN-event answer to Event.parseEvents. The list is then measured and laid out by hand
 * so that row views exist to be read and tapped.
 */
package com.sysatia.refoundation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.SearchView;

import androidx.recyclerview.widget.RecyclerView;

import com.re_check_in_app_2.R;

import app.participant.sync.Event;
import app.participant.sync.User;

import io.realm.Realm;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class EventsListTest extends AppTestBase {

    private EventsListActivity openList() {
        EventsListActivity activity = Robolectric.buildActivity(EventsListActivity.class).setup().get();
        waitFor(() -> true);
        return activity;
    }

    /**
     * RecyclerView creates no rows until it is measured and laid out. The fixed 1000 by 2000 box
     * makes room for the few test rows, so findViewHolderForAdapterPosition returns a holder
     * rather than null.
     */
    private RecyclerView list(EventsListActivity activity) {
        RecyclerView list = activity.findViewById(R.id.eventsList);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list;
    }

    private void tapEvent(EventsListActivity activity, int position) {
        RecyclerView list = list(activity);
        // The tap goes to the event_name view inside the row, not to the row view itself.
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.event_name).performClick();
        waitFor(() -> true);
    }

    @Test
    public void listsTheStoredEventsAndSearchesThemByName() throws Exception {
        loginAs("lead@example.org", "lead-pass");
        EventsListActivity activity = openList();
        // The lead login stores three events, and the unfiltered list shows all of them.
        assertEquals(3, list(activity).getAdapter().getItemCount());

        ((SearchView) activity.findViewById(R.id.event_search)).setQuery("harbour", false);

        // setQuery with submit set to false only changes the text, so the narrowing to one row
        // comes from the text-change filter and not from a submit.
        assertEquals(1, list(activity).getAdapter().getItemCount());
    }

    @Test
    public void loggedInEventOpensItsMenu() throws Exception {
        loginAs("staff@example.org", "staff-pass");
        EventsListActivity activity = openList();

        tapEvent(activity, 0);

        // For the staff account, row 0 is event 102, which is already logged in. Tapping it goes
        // straight to its menu, with the id in the "eventID" extra.
        Intent intent = waitForStart(EventMenuActivity.class);
        assertEquals(102, intent.getIntExtra("eventID", 0));
    }

    /** Loads the PIN-login events through the app's own parser, as the PIN tab does. */
    private EventsListActivity pinEventsList() throws Exception {
        // The request carries an empty body and no user is logged in, so the events are stored
        // without any session.
        JSONObject answer = post("/login/get-pin-events", new JSONObject());
        try (Realm realm = Realm.getDefaultInstance()) {
            Event.parseEvents(answer, realm);
            // Waits until both PIN events are in Realm before the list is opened, so the list is
            // built with them.
            waitFor(() -> realm.where(Event.class).count() == 2);
        }
        return openList();
    }

    private void enterPin(EventsListActivity activity, String pin) {
        // Row 0 is expected to be event 101, the event the PIN dialog then logs into.
        tapEvent(activity, 0);
        ((EditText) latestDialog().findViewById(R.id.pin)).setText(pin);
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void eventThatIsNotLoggedInAsksForItsPin() throws Exception {
        EventsListActivity activity = pinEventsList();

        enterPin(activity, "1234");

        Intent intent = waitForStart(EventMenuActivity.class);
        assertEquals(101, intent.getIntExtra("eventID", 0));
        // A correct PIN stores a user whose token the server accepts and marks event 101 as logged
        // in.
        try (Realm realm = Realm.getDefaultInstance()) {
            assertTrue(server.isTokenValid(realm.where(User.class).findFirst().getToken()));
            assertEquals(1, realm.where(Event.class).equalTo("eventID", 101).findFirst().getLoggedIn());
        }
    }

    @Test
    public void wrongPinShowsWrongCredentials() throws Exception {
        EventsListActivity activity = pinEventsList();

        enterPin(activity, "0000");

        waitFor(() -> "Wrong credentials".equals(ShadowToast.getTextOfLatestToast()));
        // A null from nextStarted means no activity was launched after the failed PIN.
        assertEquals(null, nextStarted());
    }

    @Test
    public void selfLogoutWipesTheDataAndLeaves() throws Exception {
        loginAs("staff@example.org", "staff-pass");
        EventsListActivity activity = openList();

        activity.findViewById(R.id.logout).performClick();

        // Finishing is checked at once, while the wipe of events and users is waited for.
        assertTrue(activity.isFinishing());
        try (Realm realm = Realm.getDefaultInstance()) {
            waitFor(() -> realm.where(Event.class).count() == 0 && realm.where(User.class).count() == 0);
        }
    }

    @Test
    public void teamUserCanLogOutEveryone() throws Exception {
        String token = loginAs("lead@example.org", "lead-pass");
        EventsListActivity activity = openList();

        // The back press opens a dialog, and its negative button is the choice under test.
        activity.getOnBackPressedDispatcher().onBackPressed();
        latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        waitFor(activity::isFinishing);
        // Afterwards the server no longer accepts the lead's own token, and the stored user is
        // removed.
        assertFalse(server.isTokenValid(token));
        try (Realm realm = Realm.getDefaultInstance()) {
            waitFor(() -> realm.where(User.class).count() == 0);
        }
    }
}
