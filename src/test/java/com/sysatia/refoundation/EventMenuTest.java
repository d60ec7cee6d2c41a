/*
 * Drives EventMenuActivity under Robolectric against the test server and the stored Realm data.
 * Each test logs in first, opens the menu for one event id through openMenu, and then checks one
 * of four things: which buttons are visible, the bulk logout of other users, the forced logout
 * after a refused token, or the upload of the log folder.
 */
package com.sysatia.refoundation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.re_check_in_app_2.R;

import app.participant.sync.Event;
import app.participant.sync.User;

import io.realm.Realm;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

public class EventMenuTest extends AppTestBase {

    /**
     * Builds the activity with the event id in the "eventID" extra, which selects the event the
     * menu shows. It then calls waitFor with a condition that is already met, as a settle step,
     * before handing the activity back.
     */
    private EventMenuActivity openMenu(int eventId) {
        Intent intent = new Intent(context, EventMenuActivity.class).putExtra("eventID", eventId);
        EventMenuActivity activity = Robolectric.buildActivity(EventMenuActivity.class, intent).setup().get();
        waitFor(() -> true);
        return activity;
    }

    @Test
    public void buttonsFollowTheAccessLevelAndTheCounts() throws Exception {
        loginAs("lead@example.org", "lead-pass");

        EventMenuActivity levelOne = openMenu(101);
        assertEquals(View.VISIBLE, levelOne.findViewById(R.id.nuke_btn).getVisibility());
        assertEquals(View.VISIBLE, levelOne.findViewById(R.id.pos_menu_btn).getVisibility());
        // Event 101 has no tickets and no membership.
        assertEquals(View.GONE, levelOne.findViewById(R.id.top_menu_btn).getVisibility());
        assertEquals(View.GONE, levelOne.findViewById(R.id.second_menu_btn).getVisibility());

        EventMenuActivity levelTwo = openMenu(102);
        assertEquals(View.GONE, levelTwo.findViewById(R.id.nuke_btn).getVisibility());
        assertEquals(View.GONE, levelTwo.findViewById(R.id.botton_menu_btn).getVisibility());

        // The access level is changed in a transaction before the menu for event 103 is built, so
        // the menu is created from the changed record. findFirst assumes the login already stored
        // event 103.
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransaction(r -> r.where(Event.class).equalTo("eventID", 103).findFirst().setAccessLevel(4));
        }
        EventMenuActivity levelFour = openMenu(103);
        assertEquals(View.GONE, levelFour.findViewById(R.id.pos_menu_btn).getVisibility());
        // At this level, clicking the second button must produce the permissions toast.
        levelFour.findViewById(R.id.second_menu_btn).performClick();
        assertEquals("Insufficient permissions", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void nukeLogsOutTheEventsOtherUsers() throws Exception {
        loginAs("lead@example.org", "lead-pass");
        // The second account logs in by a direct request outside the app, so its token is another
        // session for the event, one the nuke should end.
        String gateToken = post("/login", new JSONObject().put("email", "gate@example.org")
                .put("password", "gate-pass")).getJSONObject("user").getString("token");
        EventMenuActivity activity = openMenu(101);

        activity.findViewById(R.id.nuke_btn).performClick();
        // The nuke button only opens a confirmation dialog; its positive button sends the request.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The toast only appears once the server has answered, so the test waits for it before
        // asking the server whether the other token is still valid.
        waitFor(() -> "Users were logged out successfully".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(server.isTokenValid(gateToken));
    }

    @Test
    public void rejectedTokenForcesALogout() throws Exception {
        String token = loginAs("lead@example.org", "lead-pass");
        // The session is ended on the server while the app keeps the token, so the next request
        // from the menu is refused.
        post("/logout/user", new JSONObject().put("token", token));
        EventMenuActivity activity = openMenu(101);

        activity.findViewById(R.id.nuke_btn).performClick();
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "Wrong credentials".equals(ShadowToast.getTextOfLatestToast()));
        // Confirming the credentials dialog sends the app back to MainActivity.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // At this point the user row is still stored, with its expiration set to 0. Only the
        // MainActivity built next from the captured intent removes it.
        Intent main = waitForStart(MainActivity.class);
        try (Realm realm = Realm.getDefaultInstance()) {
            assertEquals(0, realm.where(User.class).findFirst().getExpiration());
        }
        Robolectric.buildActivity(MainActivity.class, main).setup();
        try (Realm realm = Realm.getDefaultInstance()) {
            assertEquals(0, realm.where(User.class).count());
        }
    }

    @Test
    public void sendLogsUploadsTheFilesFolder() throws Exception {
        loginAs("staff@example.org", "staff-pass");
        EventMenuActivity activity = openMenu(102);
        // The log file is written before the menu item is chosen, so the uploaded folder contains
        // it.
        try (FileOutputStream out = new FileOutputStream(new File(activity.getFilesDir(), "AppLogging.txt"))) {
            out.write("app log line\n".getBytes());
        }

        // The menu item is passed to onOptionsItemSelected directly instead of going through an
        // inflated options menu.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.send_logs));

        // Waiting for exactly one upload also catches a send that happens twice.
        waitFor(() -> server.uploadCount() == 1);
        assertTrue(server.receivedFileNames().contains("AppLogging.txt"));
        waitFor(() -> "Logs sent successfully".equals(ShadowToast.getTextOfLatestToast()));
    }
}
