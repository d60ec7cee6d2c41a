/*
 * Exercises the two login tabs of MainActivity: email and password checked against the test
 * server, and the PIN tab, which loads the events that take a PIN without storing a user. Each
 * test starts a fresh MainActivity, acts through the views on screen, and then checks which
 * activity was started and what was written to Realm.
 */
package com.sysatia.refoundation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.re_check_in_app_2.R;

import app.login.PinLoginFragment;
import app.participant.sync.Event;
import app.participant.sync.User;

import io.realm.Realm;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTestBase {

    private MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> true);
        return activity;
    }

    /**
     * The login and password ids are looked up across the whole activity, so each must exist only
     * once across both tabs.
     */
    private void emailLogin(MainActivity activity, String email, String password) {
        ((EditText) activity.findViewById(R.id.login)).setText(email);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.submit_btn).performClick();
    }

    @Test
    public void emailLoginStoresTheUserAndItsEventsAndOpensTheEventsList() {
        MainActivity activity = start();

        emailLogin(activity, "lead@example.org", "lead-pass");

        waitForStart(EventsListActivity.class);
        try (Realm realm = Realm.getDefaultInstance()) {
            // The lead account yields three events, a token the server accepts, the team-user
            // flag, and event 101 marked as logged in.
            waitFor(() -> realm.where(Event.class).count() == 3);
            User user = realm.where(User.class).findFirst();
            assertTrue(server.isTokenValid(user.getToken()));
            assertTrue(user.isPraiseTeamUser());
            assertEquals(1, realm.where(Event.class).equalTo("eventID", 101).findFirst().getLoggedIn());
        }
    }

    @Test
    public void wrongPasswordShowsWrongCredentials() {
        MainActivity activity = start();

        emailLogin(activity, "lead@example.org", "not-the-password");

        waitFor(() -> "Wrong credentials".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(null, nextStarted());
        try (Realm realm = Realm.getDefaultInstance()) {
            // A refused login stores no user.
            assertEquals(0, realm.where(User.class).count());
        }
    }

    @Test
    public void pinTabLoadsTheEventsThatTakeAPin() {
        MainActivity activity = start();
        View pinTab = null;
        // Both tabs use the id submit_btn, so the PIN tab's button is looked up inside the
        // PinLoginFragment's own view. If no such fragment is found, pinTab stays null and the
        // click below throws.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof PinLoginFragment) {
                pinTab = fragment.getView();
            }
        }

        pinTab.findViewById(R.id.submit_btn).performClick();

        waitForStart(EventsListActivity.class);
        try (Realm realm = Realm.getDefaultInstance()) {
            waitFor(() -> realm.where(Event.class).count() == 2);
            // The PIN tab stores two events, leaves them not logged in (event 102 is checked
            // here), and stores no user.
            assertEquals(0, realm.where(Event.class).equalTo("eventID", 102).findFirst().getLoggedIn());
            assertEquals(0, realm.where(User.class).count());
        }
    }
}
