/*
 * Walks through the member and volunteer screens as a user would. It logs in, opens an event's
 * menu, and follows buttons and rows into list, info and scanner activities, checking texts,
 * counts, toasts and the server's state. Robolectric only records started activities, so click
 * pairs each tap with building the activity it started, which lets one test move through several
 * screens. The scanner tests feed a decoded code straight into the scanner's barcode callback, and
 * the offline test stops and restarts the shared server.
 */
package com.sysatia.refoundation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.re_check_in_app_2.R;

import app.participant.sync.Job2;
import app.participant.sync.User;

import io.realm.Realm;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import server.CheckInServer;
import server.MembersVolunteersRoutes;

/** Members (event 103: 4 members, 5002 expired) and volunteers (event 101: Grace Lin, Henry Moss). */
public class MembersVolunteersTest extends AppTestBase {

    /**
     * Builds, creates and resumes the activity from the given intent, then waits once with a
     * condition that is already met.
     */
    private <T extends Activity> T start(Class<T> cls, Intent intent) {
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        waitFor(() -> true);
        return activity;
    }

    private EventMenuActivity menu(int eventId) {
        return start(EventMenuActivity.class, new Intent(context, EventMenuActivity.class).putExtra("eventID", eventId));
    }

    /** Clicks the view and builds the activity that the click starts. */
    private <T extends Activity> T click(View view, Class<T> next) {
        view.performClick();
        // waitForStart returns the intent the click launched. Building from that intent passes on
        // its extras, such as the id the next screen reads.
        return start(next, waitForStart(next));
    }

    /**
     * Lays the RecyclerView out in a fixed box so its rows exist and can be looked up by position.
     */
    private RecyclerView list(Activity activity, int id) {
        RecyclerView list = activity.findViewById(id);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list;
    }

    private int count(Activity activity, int listId) {
        return list(activity, listId).getAdapter().getItemCount();
    }

    private TextView row(Activity activity, int listId, int position, int viewId) {
        // Returns one child view of the row at that position. The row must already be laid out, or
        // the holder lookup gives null.
        return list(activity, listId).findViewHolderForAdapterPosition(position).itemView.findViewById(viewId);
    }

    /**
     * Takes Object so findViewById results from activities and dialogs can be passed in without a
     * cast at each call.
     */
    private static String text(Object view) {
        return ((TextView) view).getText().toString();
    }

    private MembersListActivity members() throws Exception {
        loginAs("lead@example.org", "lead-pass");
        // The second button of event 103's menu leads to the member list.
        return click(menu(103).findViewById(R.id.second_menu_btn), MembersListActivity.class);
    }

    private VolunteerInfoActivity graceLin(VolunteersListActivity volunteers) {
        // Opens the info screen of the volunteer in row 0.
        return click(row(volunteers, R.id.volunteerList, 0, R.id.volunteer_name), VolunteerInfoActivity.class);
    }

    private VolunteersListActivity volunteers() throws Exception {
        loginAs("lead@example.org", "lead-pass");
        // The middle button of event 101's menu opens the volunteer list.
        return click(menu(101).findViewById(R.id.middle_menu_btn), VolunteersListActivity.class);
    }

    /** Opens the scanner from the member list (mode "Membership") and shows it the card. */
    private CameraScannerActivity scanCard(String memberId) throws Exception {
        // The result sounds are a device too: Robolectric's MediaPlayer plays them once given media info.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        CameraScannerActivity scanner = click(members().findViewById(R.id.scan_members), CameraScannerActivity.class);
        // The code goes straight to barcodeCallback, skipping the camera; the wait is for the
        // result dialog to be shown.
        scanner.barcodeCallback.barcodeResult(qr(memberId));
        waitFor(() -> scanner.resultDialog != null && scanner.resultDialog.isShowing());
        return scanner;
    }

    /** A restarted server has forgotten the session: log in again and store the new token. */
    private void newToken() throws Exception {
        String token = post("/login", new JSONObject().put("email", "lead@example.org").put("password", "lead-pass"))
                .getJSONObject("user").getString("token");
        try (Realm realm = Realm.getDefaultInstance()) {
            // Only the token of the stored user is replaced; its other fields stay as they were.
            realm.executeTransaction(r -> r.where(User.class).findFirst().setToken(token));
        }
    }

    @Test
    public void memberListIsDownloadedOnFirstOpenOnly() throws Exception {
        MembersListActivity members = members();

        assertEquals(4, count(members, R.id.members_list));
        assertEquals("Alice Harper", text(row(members, R.id.members_list, 0, R.id.member_name)));
        // Reopening the list from a new menu must not request it again. The request log must hold
        // a single POST /member line, and the trailing space in the prefix keeps longer paths that
        // share the prefix out of the count.
        click(menu(103).findViewById(R.id.second_menu_btn), MembersListActivity.class);
        assertEquals(1, server.requestLog().stream().filter(l -> l.startsWith("POST /member ")).count());
    }

    @Test
    public void searchNarrowsMembersByName() throws Exception {
        MembersListActivity members = members();
        SearchView search = members.findViewById(R.id.search_view);

        // The mixed-case query still matches one member, so the filter ignores case; clearing the
        // query brings back all four.
        search.setQuery("CARLA diaz", false);
        assertEquals(1, count(members, R.id.members_list));
        assertEquals("Carla Diaz", text(row(members, R.id.members_list, 0, R.id.member_name)));
        search.setQuery("", false);
        assertEquals(4, count(members, R.id.members_list));
    }

    @Test
    public void refreshAddsOnlyNewMembers() throws Exception {
        MembersListActivity members = members();
        // The fifth member for event 103 is added on the server only, so the app can only see it
        // after a refresh.
        MembersVolunteersRoutes.signUp(server, new JSONObject().put("member_id", 5005).put("event_id", 103)
                .put("member_name", "Eve Stone").put("expiration_date", 1893499200).put("member_info", "New"));

        members.findViewById(R.id.refresh_btn).performClick();
        waitFor(() -> count(members, R.id.members_list) == 5);
        // A second refresh finds nothing new and must not add the same member twice.
        members.findViewById(R.id.refresh_btn).performClick();
        waitFor(() -> "No new Members found.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(5, count(members, R.id.members_list));
    }

    @Test
    public void memberInfoShowsTheTappedMember() throws Exception {
        MembersListActivity members = members();

        // Tapping the name in row 0 opens the info screen for that member.
        MemberInfoActivity info = click(row(members, R.id.members_list, 0, R.id.member_name), MemberInfoActivity.class);

        assertEquals("Name: Alice Harper", text(info.findViewById(R.id.member_name)));
        assertEquals("Age: 42", text(info.findViewById(R.id.member_age)));
        assertEquals("Expires on 01-01-2030", text(info.findViewById(R.id.member_expiration)));
        assertEquals("Info: \nGold member since 2015", text(info.findViewById(R.id.member_info)));
    }

    @Test
    public void scanningAValidMemberCardChecksIn() throws Exception {
        CameraScannerActivity scanner = scanCard("5001");

        assertEquals("Checked In Successful", text(scanner.resultDialog.findViewById(R.id.text_dialog)));
        View name = scanner.resultDialog.findViewById(R.id.dialog_name_btn);
        assertEquals("Alice Harper", text(name));
        name.performClick();
        // The name button on the result dialog opens MemberInfoActivity with the scanned id 5001
        // in the "memberID" extra.
        assertEquals(5001, waitForStart(MemberInfoActivity.class).getIntExtra("memberID", 0));
    }

    @Test
    public void scanningAnExpiredMemberCardShowsTheExpiry() throws Exception {
        CameraScannerActivity scanner = scanCard("5002");

        assertEquals("Membership has expired on 01-01-2023", text(scanner.resultDialog.findViewById(R.id.text_dialog)));
        assertEquals("Bob Keller", text(scanner.resultDialog.findViewById(R.id.dialog_name_btn)));
    }

    @Test
    public void scanningAnUnknownCardFindsNoMember() throws Exception {
        CameraScannerActivity scanner = scanCard("9999");

        assertEquals("QR-code is not found or previously used.", text(scanner.resultDialog.findViewById(R.id.text_dialog)));
        // Besides the dialog text, an unknown number also raises this toast once the lookup has
        // finished.
        waitFor(() -> "No members found".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void scanningACodeThatIsNoMemberNumberSaysItIsInvalid() throws Exception {
        CameraScannerActivity scanner = scanCard("VIP-GUEST");

        // A code that is not a number gets its own message, different from the one for an unknown
        // number.
        assertEquals("Invalid QR code", text(scanner.resultDialog.findViewById(R.id.text_dialog)));
    }

    @Test
    public void memberListWithoutNetworkSaysSo() throws Exception {
        loginAs("lead@example.org", "lead-pass");
        EventMenuActivity menu = menu(103);
        // The server is stopped after the menu is built, so only the member-list request meets the
        // closed connection.
        server.stop();

        menu.findViewById(R.id.second_menu_btn).performClick();

        waitFor(() -> "Please, check your internet connection.".equals(ShadowToast.getTextOfLatestToast()));
        // After the failure the progress bar is hidden again and no screen is opened.
        assertEquals(View.GONE, menu.findViewById(R.id.activity_bar).getVisibility());
        assertNull(nextStarted());
    }

    @Test
    public void volunteerListIsDownloadedOnFirstOpen() throws Exception {
        VolunteersListActivity volunteers = volunteers();

        assertEquals(2, count(volunteers, R.id.volunteerList));
        assertEquals("Grace Lin", text(row(volunteers, R.id.volunteerList, 0, R.id.volunteer_name)));
    }

    @Test
    public void searchNarrowsVolunteersByName() throws Exception {
        VolunteersListActivity volunteers = volunteers();

        ((SearchView) volunteers.findViewById(R.id.search_view)).setQuery("henry MOSS", false);

        // A mixed-case query narrows the volunteers to one, as in the member search.
        assertEquals(1, count(volunteers, R.id.volunteerList));
        assertEquals("Henry Moss", text(row(volunteers, R.id.volunteerList, 0, R.id.volunteer_name)));
    }

    @Test
    public void volunteerInfoListsTheirJobs() throws Exception {
        VolunteerInfoActivity info = graceLin(volunteers());

        assertEquals("Name: Grace Lin", text(info.findViewById(R.id.volunteer_name)));
        assertEquals("E-Mail: grace@example.org", text(info.findViewById(R.id.volunteer_email)));
        // The info screen lists two jobs for this volunteer; the first is checked by its name.
        assertEquals(2, count(info, R.id.volunteer_jobs));
        assertEquals("Water station", text(row(info, R.id.volunteer_jobs, 0, R.id.job_name)));
    }

    @Test
    public void tappingAJobChecksTheVolunteerInAndOut() throws Exception {
        VolunteerInfoActivity info = graceLin(volunteers());

        // Each tap on the same job row flips the check-in: the first tap sets the server's flag to
        // 1, the second sets it back to 0.
        row(info, R.id.volunteer_jobs, 0, R.id.job_name).performClick();
        waitFor(() -> jobCheckedIn() == 1);
        row(info, R.id.volunteer_jobs, 0, R.id.job_name).performClick();
        waitFor(() -> jobCheckedIn() == 0);
    }

    private int jobCheckedIn() {
        // Reads the server's check-in flag for one job. Checked exceptions are rethrown as
        // AssertionError, so waitFor lambdas can call this and a failed read fails the test.
        try {
            return MembersVolunteersRoutes.jobCheckedIn(server, 701, 31, 1);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void checkInMadeOfflineIsSentBySync() throws Exception {
        VolunteersListActivity volunteers = volunteers();
        VolunteerInfoActivity info = graceLin(volunteers);
        // The port is kept so the restarted server listens where the app already sends its
        // requests.
        int port = server.getPort();
        server.stop();

        row(info, R.id.volunteer_jobs, 0, R.id.job_name).performClick();
        try (Realm realm = Realm.getDefaultInstance()) {
            // A check-in made while the server is down is stored as a Job2 row with sendStatus 0;
            // the test later waits for that state to disappear.
            waitFor(() -> realm.where(Job2.class).equalTo("sendStatus", 0).count() == 1);
            // The new server replaces the shared field, so later checks and jobCheckedIn go to it.
            server = CheckInServer.start(port);
            newToken();

            // The refresh on the still-open volunteer list is what sends the pending check-in.
            volunteers.findViewById(R.id.refresh_btn).performClick();

            waitFor(() -> jobCheckedIn() == 1 && realm.where(Job2.class).equalTo("sendStatus", 0).count() == 0);
            // The local row's key joins the same three numbers that jobCheckedIn passes to the
            // server: 701, 31 and 1 give "701-31-1".
            assertEquals(1, realm.where(Job2.class).equalTo("key", "701-31-1").findFirst().getCheckedIn());
        }
    }
}
