/*
 * Tests the participant side of event 101 end to end under Robolectric. The event menu's bottom
 * button opens the participant list, and from there tests tap rows, open the details screen or the
 * camera scanner, and push decoded QR text straight into the scanner's callback. Before each test
 * the gate user logs in and a MediaPlayer hook records every player the app creates, so the last
 * sound can be checked by resource id. Results are read from three places: the latest dialog's
 * text, the Realm rows through local, and the server's data through /update via onServer.
 */
package com.sysatia.refoundation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.re_check_in_app_2.R;

import app.participant.sync.Merchandise2;
import app.participant.sync.Participant;

import io.realm.Realm;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** Participants: list, check-in, sync, details, merchandise, bibs and the scanner in "Participants" mode. */
public class ParticipantsTest extends AppTestBase {
    /**
     * Participant 5001, shown as Ann Runner, sits at position 0 of the list; most tests act on
     * this row.
     */
    private static final int ANN = 5001;
    /**
     * Filled by the create listener in creation order; lastSound walks it from the end.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    /**
     * Kept for the direct server calls made by onServer, send and the merchandise check.
     */
    private String token;

    @Before
    public void soundsAndLogin() throws Exception {
        // The raw sounds play through Robolectric's MediaPlayer; each create() is recorded.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Every test starts logged in as the gate user, before any activity is built.
        token = loginAs("gate@example.org", "gate-pass");
    }

    // --- helpers ---

    private ParticipantsListActivity openList() {
        // The list is always reached through the event menu, so its intent carries whatever extras
        // the menu adds rather than ones built here.
        Intent menu = new Intent(context, EventMenuActivity.class).putExtra("eventID", 101);
        Robolectric.buildActivity(EventMenuActivity.class, menu).setup().get()
                .findViewById(R.id.botton_menu_btn).performClick();
        Intent list = waitForStart(ParticipantsListActivity.class);
        return Robolectric.buildActivity(ParticipantsListActivity.class, list).setup().get();
    }

    private static RecyclerView rows(android.app.Activity activity, int id) {
        waitFor(() -> true);
        RecyclerView list = activity.findViewById(id);
        // measure(0, 0) passes UNSPECIFIED specs, and layout then fixes a 1000x2000 box, which
        // creates view holders for the rows that fit.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list;
    }

    private static View row(android.app.Activity activity, int listId, int position, int viewId) {
        // findViewHolderForAdapterPosition returns null for a position with no bound holder, so a
        // row outside the laid-out box fails here with a NullPointerException.
        return rows(activity, listId).findViewHolderForAdapterPosition(position).itemView.findViewById(viewId);
    }

    private ParticipantInfoActivity openInfo(ParticipantsListActivity list, int position) {
        // The tap goes on the name view; the check-in button in the same row does something else.
        row(list, R.id.participantList, position, R.id.member_name).performClick();
        Intent info = waitForStart(ParticipantInfoActivity.class);
        return Robolectric.buildActivity(ParticipantInfoActivity.class, info).setup().get();
    }

    private CameraScannerActivity openScanner(ParticipantsListActivity list) {
        list.findViewById(R.id.qrscanning_btn).performClick();
        Intent scanner = waitForStart(CameraScannerActivity.class);
        return Robolectric.buildActivity(CameraScannerActivity.class, scanner).setup().get();
    }

    /** Feeds the scanner's decode callback with a QR code that ZXing encodes and decodes. */
    private static void scan(CameraScannerActivity scanner, String text) throws Exception {
        // qr(text) comes from the base class and supplies the BarcodeResult; calling
        // barcodeCallback directly leaves the camera out.
        scanner.barcodeCallback.barcodeResult(qr(text));
    }

    /** Waits for a result dialog (CameraScannerActivity's or ScanResultDialog's) with this text. */
    private static Dialog waitForResult(String text) {
        // Only the latest dialog is checked, so a matching dialog that has since been covered by
        // another one does not count; the dialog must contain a text_dialog view.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && text.equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text_dialog)).getText().toString()));
        return ShadowDialog.getLatestDialog();
    }

    private int lastSound() {
        // Players are searched from the newest, skipping those with source resource 0; the method
        // returns 0 when no player has a resource.
        for (int i = players.size() - 1; i >= 0; i--) {
            if (players.get(i).getSourceResId() != 0) {
                return players.get(i).getSourceResId();
            }
        }
        return 0;
    }

    /** The server's record of a participant of event 101, read back through /update. */
    private JSONObject onServer(int id) throws Exception {
        // Pulls the whole participant list for event 101 and picks the id; a missing id ends the
        // test with an AssertionError.
        JSONArray all = post("/update", new JSONObject().put("token", token).put("event_year_id", 101)).getJSONArray("participants");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getInt("id") == id) {
                return all.getJSONObject(i);
            }
        }
        throw new AssertionError("no participant " + id);
    }

    private static Participant local(int id) {
        try (Realm realm = Realm.getDefaultInstance()) {
            // findFirst returns null when no participant has this id.
            return realm.where(Participant.class).equalTo("participantID", id).findFirst();
        }
    }

    // --- jobs ---

    @Test
    public void menuDownloadsTheParticipantsOnFirstUseAndOpensTheList() throws Exception {
        ParticipantsListActivity list = openList();

        // The first opening downloads the three participants together with the three merchandise
        // rows checked below.
        assertEquals(3, rows(list, R.id.participantList).getAdapter().getItemCount());
        try (Realm realm = Realm.getDefaultInstance()) {
            assertEquals(3, realm.where(Merchandise2.class).count());
        }
        // Second time: the stored list opens without asking the server.
        openList();
        // The trailing space in "POST /participant " keeps "/participant/update-checkin" entries
        // out of the count, so exactly 1 means the second opening did not download again.
        assertEquals(1, server.requestLog().stream().filter(l -> l.startsWith("POST /participant ")).count());
    }

    @Test
    public void searchMatchesTheWholeNameIgnoringCase() {
        ParticipantsListActivity list = openList();
        SearchView search = list.findViewById(R.id.search_view);

        // The full name matches one row, but "ben" alone matches none, so the search compares the
        // whole name rather than a prefix.
        search.setQuery("ben walker", false);
        assertEquals(1, rows(list, R.id.participantList).getAdapter().getItemCount());
        search.setQuery("ben", false);
        assertEquals(0, rows(list, R.id.participantList).getAdapter().getItemCount());
    }

    @Test
    public void checkInButtonTogglesTheParticipantHereAndOnTheServer() throws Exception {
        ParticipantsListActivity list = openList();

        row(list, R.id.participantList, 0, R.id.checkedIn_btn).performClick();

        // The local flag is checked at once, while the server is checked only after its update
        // request is logged.
        assertEquals(1, local(ANN).getCheckedIn());
        waitFor(() -> server.requestLog().contains("POST /participant/update-checkin 200"));
        assertEquals(1, onServer(ANN).getInt("checked_in"));
    }

    @Test
    public void refreshUploadsPendingRowsAndPullsTheServersChanges() throws Exception {
        ParticipantsListActivity list = openList();
        try (Realm realm = Realm.getDefaultInstance()) {
            // A check-in made while offline waits for the next sync (sendStatus 0).
            realm.executeTransaction(r -> {
                Participant ann = r.where(Participant.class).equalTo("participantID", ANN).findFirst();
                ann.setCheckedIn(1);
                ann.setSyncStatus(0);
            });
        }
        // Meanwhile another device checks Ben out.
        send("/participant/update-checkin", new JSONObject().put("token", token).put("event_year_id", 101)
                .put("id", 5002).put("check_in_status", 0));

        // A single refresh has to do both jobs: upload Ann's pending row and pull Ben's change.
        list.findViewById(R.id.refresh_btn).performClick();

        waitFor(() -> local(5002).getCheckedIn() == 0);
        assertEquals(1, onServer(ANN).getInt("checked_in"));
        // Sync status 1 marks Ann's row as uploaded.
        assertEquals(1, local(ANN).getSyncStatus());
        try (Realm realm = Realm.getDefaultInstance()) {
            assertEquals(3, realm.where(Merchandise2.class).count());
        }
        // The progress bar is hidden again once the refresh ends.
        assertEquals(View.GONE, list.findViewById(R.id.activity_bar).getVisibility());
    }

    @Test
    public void refreshWhileTheSearchMatchesNobodyStillSyncs() {
        ParticipantsListActivity list = openList();
        ((SearchView) list.findViewById(R.id.search_view)).setQuery("ben", false);

        list.findViewById(R.id.refresh_btn).performClick();

        waitFor(() -> server.requestLog().contains("POST /update 200"));
    }

    @Test
    public void detailsShowTheParticipantAndTheirMerchandise() {
        ParticipantInfoActivity info = openInfo(openList(), 0);

        assertEquals("Name: Ann Runner", info.nameView.getText().toString());
        assertEquals("Category: 10K", info.categoryView.getText().toString());
        // An empty info value still leaves "Info: " followed by a newline before the club line.
        assertEquals("Info: \nClub: Harbour Striders", info.infoView.getText().toString());
        assertEquals(2, rows(info, R.id.participant_merch).getAdapter().getItemCount());
        // siteURL does not name a race-entry site, so the bib controls stay hidden.
        assertEquals(View.GONE, info.assignBibButton.getVisibility());
    }

    @Test
    public void tappingMerchandiseTogglesItsFulfilment() throws Exception {
        ParticipantInfoActivity info = openInfo(openList(), 0);

        // Tapping the first merchandise row's name flips merchandise 7001 to fulfillment_status 1
        // on the server.
        row(info, R.id.participant_merch, 0, R.id.job_name).performClick();

        waitFor(() -> server.requestLog().contains("POST /merchandise/update-fulfillment-status 200"));
        JSONArray merch = post("/update", new JSONObject().put("token", token).put("event_year_id", 101)).getJSONArray("merchandise");
        assertEquals(7001, merch.getJSONObject(0).getInt("merchandise_id"));
        assertEquals(1, merch.getJSONObject(0).getInt("fulfillment_status"));
    }

    /** The bib controls are shown on race-entry sites only; the test shows them as that check would. */
    private static void typeBib(ParticipantInfoActivity info, String bib) {
        info.assignBibButton.setVisibility(View.VISIBLE);
        info.bibEditText.setVisibility(View.VISIBLE);
        info.bibEditText.setText(bib);
        info.assignBibButton.performClick();
    }

    @Test
    public void typedFreeBibIsAssignedAndChecksTheParticipantIn() throws Exception {
        ParticipantInfoActivity info = openInfo(openList(), 0);

        typeBib(info, "88");

        // Bib 88 belongs to nobody, so it is assigned at once, with the check-in sound and no
        // question asked.
        waitForResult("Success!\nBib 88 was assign to Ann Runner");
        assertEquals(R.raw.check_in, lastSound());
        // Each sound's player is released once it has played.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        for (ShadowMediaPlayer player : players) {
            assertEquals(ShadowMediaPlayer.State.END, player.getState());
        }
        assertEquals(88, local(ANN).getBibNumber());
        waitFor(() -> server.requestLog().contains("POST /participant/update-bib 200")
                && server.requestLog().contains("POST /participant/update-checkin 200"));
        assertEquals(88, onServer(ANN).getInt("bib_number"));
        assertEquals(1, onServer(ANN).getInt("checked_in"));
        assertEquals(1, local(ANN).getCheckedIn());
        // The details screen updates its bib line without being reopened.
        assertEquals("Bib number: 88", info.bibView.getText().toString());
    }

    @Test
    public void typedBibHeldByAnotherAsksBeforeMovingIt() throws Exception {
        ParticipantInfoActivity info = openInfo(openList(), 0);

        typeBib(info, "42");

        // Until the question is answered, the server still has bib 42 on Ben (5002).
        Dialog question = waitForResult("Bib number: 42 is already assign to Ben Walker. Do you want to overwrite?");
        assertEquals(42, onServer(5002).getInt("bib_number"));
        assertEquals("No", ((TextView) question.findViewById(R.id.dialog_name_btn)).getText().toString());
        // Only the proceed button moves the bib; the button labelled "No" is dialog_name_btn.
        question.findViewById(R.id.dialog_proceed_btn).performClick();
        waitFor(() -> server.requestLog().contains("POST /participant/update-bib 200"));
        assertEquals(42, onServer(ANN).getInt("bib_number"));
        // optInt returns the default -1 when the key is missing or its value is not a number, so
        // Ben no longer has a numeric bib.
        assertEquals(-1, onServer(5002).optInt("bib_number", -1));
    }

    @Test
    public void scanningAQrCodeChecksInThenOut() throws Exception {
        CameraScannerActivity scanner = openScanner(openList());

        scan(scanner, "QR-101-ANN");
        Dialog in = waitForResult("Checked In Successful");
        assertEquals(R.raw.check_in, lastSound());
        assertEquals(1, onServer(ANN).getInt("checked_in"));
        assertEquals(1, local(ANN).getCheckedIn());

        // The result dialog is dismissed before the next scan; the same code then checks Ann out.
        in.findViewById(R.id.dialog_proceed_btn).performClick();
        scan(scanner, "QR-101-ANN");
        waitForResult("Checked Out");
        assertEquals(R.raw.check_out, lastSound());
        assertEquals(0, onServer(ANN).getInt("checked_in"));
    }

    @Test
    public void scanningABibAfterTheParticipantAssignsIt() throws Exception {
        CameraScannerActivity scanner = openScanner(openList());
        // Ann's code is scanned twice (in, then out), which leaves her as the last scanned
        // participant for the bare "77" scan that follows.
        for (String expected : new String[] {"Checked In Successful", "Checked Out"}) {
            scan(scanner, "QR-101-ANN");
            waitForResult(expected).findViewById(R.id.dialog_proceed_btn).performClick();
        }

        scan(scanner, "77");

        waitForResult("Success!\nBib 77 was assign to Ann Runner");
        waitFor(() -> server.requestLog().contains("POST /participant/update-bib 200")
                && server.requestLog().contains("POST /participant/update-checkin 200"));
        assertEquals(77, onServer(ANN).getInt("bib_number"));
        assertEquals(1, onServer(ANN).getInt("checked_in"));
        assertEquals(77, local(ANN).getBibNumber());
        // Assigning a bib by scan checks Ann in again, both locally and on the server.
        assertEquals(1, local(ANN).getCheckedIn());
    }

    // --- error paths ---

    @Test
    public void unknownQrCodeIsNotFound() throws Exception {
        CameraScannerActivity scanner = openScanner(openList());

        scan(scanner, "QR-NOBODY-1");

        // An unknown code produces three signals: the dialog, the invalid sound and a toast.
        waitForResult("QR-code is not found or previously used.");
        assertEquals(R.raw.invalid, lastSound());
        waitFor(() -> "No participants found".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void bibScannedBeforeAParticipantIsRefused() throws Exception {
        // Scanning a bare number with no participant scanned first is refused.
        scan(openScanner(openList()), "77");

        waitForResult("Scan a member first.");
    }

    @Test
    public void limitedScansRunOut() throws Exception {
        CameraScannerActivity scanner = openScanner(openList());
        // Cara's code is scanned in and then out; a third scan reaches the limit.
        for (String expected : new String[] {"Checked In Successful", "Checked Out"}) {
            scan(scanner, "QR-101-CARA");
            waitForResult(expected).findViewById(R.id.dialog_proceed_btn).performClick();
        }

        scan(scanner, "QR-101-CARA");

        waitForResult("QR code limit. \nNo remaining scans left.");
    }

    @Test
    public void scanWithoutNetworkShowsTheConnectionErrorAndKeepsTheRowPending() throws Exception {
        CameraScannerActivity scanner = openScanner(openList());
        // The server is stopped after the list has loaded, so only the scan's own request fails.
        server.stop();

        scan(scanner, "QR-101-ANN");

        waitForResult("Connection error. \nPlease check your Internet and try again.");
        // The failed scan stays pending with sync status 0, ready for the next sync.
        waitFor(() -> local(ANN).getSyncStatus() == 0);
    }

    /** POSTs JSON and returns the status code (for the endpoints that answer an empty body). */
    private int send(String path, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.getUrl() + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.getOutputStream().write(body.toString().getBytes("UTF-8"));
        // getResponseCode sends the request and waits for the answer; no response body is read.
        return connection.getResponseCode();
    }
}
