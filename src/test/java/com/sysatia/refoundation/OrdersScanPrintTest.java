/*
 * Tests ticket handling at the gate and the printing of orders. Scanning runs
 * CameraScannerActivity in Orders mode for event 102: a decoded code is fed into its barcode
 * callback, and the result dialog's message, the server's ticket state and the stored Ticket rows
 * are checked. The season pass test plays the part of the camera app, writing a JPEG where the
 * capture intent points and returning a result. The print tests open an order's info screen, pick
 * Bluetooth or USB in the print dialog, and compare the bytes that reached the shadow socket or
 * USB connection with the sequence built by expectedPrint.
 */
package com.sysatia.refoundation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.ParcelUuid;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.TextView;

import com.re_check_in_app_2.R;

import app.participant.sync.Ticket;
import app.participant.sync.User;

import io.realm.Realm;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import server.TicketRoutes;

/** Ticket validation by QR code (CameraScannerActivity in "Orders" mode), season pass photo, printing. */
public class OrdersScanPrintTest extends AppTestBase {

    /**
     * Set before every test, since any scan result may play a sound.
     */
    @Before
    public void soundsPlay() {
        // The result sounds play through Robolectric's MediaPlayer, which needs to know the media.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    }

    private CameraScannerActivity openScanner() {
        // The scanner is opened directly with mode "Orders" and event 102, without going through
        // the menu.
        Intent intent = new Intent(context, CameraScannerActivity.class).putExtra("mode", "Orders").putExtra("eventID", 102);
        return Robolectric.buildActivity(CameraScannerActivity.class, intent).setup().get();
    }

    /** Scans the code and waits for the result dialog; returns its message. */
    private static String scan(CameraScannerActivity scanner, String text) throws Exception {
        // Clearing the field first makes the wait below see this scan's dialog, not the one left
        // over from the previous scan.
        scanner.resultDialog = null;
        scanner.barcodeCallback.barcodeResult(qr(text));
        waitFor(() -> scanner.resultDialog != null && scanner.resultDialog.isShowing());
        return ((TextView) scanner.resultDialog.findViewById(R.id.text_dialog)).getText().toString();
    }

    private static void proceed(CameraScannerActivity scanner) {
        // The tests press this dialog button between two scans of one scanner.
        scanner.resultDialog.findViewById(R.id.dialog_proceed_btn).performClick();
    }

    @Test
    public void scanningATicketChecksItInAndOut() throws Exception {
        // downloadOrders stores the event's tickets in Realm before the scanner opens.
        OrdersTest.downloadOrders(this);
        CameraScannerActivity scanner = openScanner();

        // Two scans of the same ticket toggle its server flag: 1 after the first scan, 0 after the
        // second.
        assertEquals("Adult day ticket", scan(scanner, "TKT-8201-ADULT"));
        assertEquals(1, TicketRoutes.ticket(server, 8201).getInt("checked_in"));
        proceed(scanner);
        assertEquals("Adult day ticket", scan(scanner, "TKT-8201-ADULT"));
        assertEquals(0, TicketRoutes.ticket(server, 8201).getInt("checked_in"));
        try (Realm realm = Realm.getDefaultInstance()) {
            // After the check-out, the stored ticket's upload status is 2.
            assertEquals(2, realm.where(Ticket.class).equalTo("ticketId", 8201).findFirst().getUploadStatus());
        }
    }

    @Test
    public void ticketNotStoredYetIsLookedUpOnTheServer() throws Exception {
        loginAs("staff@example.org", "staff-pass");
        // Nothing is downloaded here, so the code is not in Realm until the server lookup stores
        // the ticket with checked-in set to 1.
        CameraScannerActivity scanner = openScanner();

        assertEquals("Weekend pass (once per day)", scan(scanner, "TKT-8203-WEEKEND"));
        try (Realm realm = Realm.getDefaultInstance()) {
            assertEquals(1, realm.where(Ticket.class).equalTo("ticketHash", "TKT-8203-WEEKEND").findFirst().getCheckedIn());
        }
    }

    @Test
    public void unknownCodeIsRefused() throws Exception {
        loginAs("staff@example.org", "staff-pass");
        CameraScannerActivity scanner = openScanner();

        assertEquals("QR-code is not found or previously used.", scan(scanner, "NOT-A-TICKET"));
    }

    @Test
    public void usedSingleEntryTicketIsRefused() throws Exception {
        OrdersTest.downloadOrders(this);
        CameraScannerActivity scanner = openScanner();
        // Used locally already: refused by the app's own rule, nothing is sent.
        assertEquals("QR-code is not found or previously used.", scan(scanner, "TKT-8205-CHILD"));
        proceed(scanner);
        // Used at another gate since the download: the server refuses it (404).
        assertEquals(210, otherGateScans(8202));

        // The local copy still shows this ticket as unused, so the scan reaches the server and
        // gets the used message back.
        assertEquals("Ticket is previously used!", scan(scanner, "TKT-8202-CHILD"));
    }

    @Test
    public void oncePerDayTicketScannedYesterdayIsTakenTodayButNotTwice() throws Exception {
        OrdersTest.downloadOrders(this);
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        try (Realm realm = Realm.getDefaultInstance()) {
            // The scan day is an integer built as year times 10000, plus month times 100, plus
            // day. Calendar's zero-based month is shifted up by one first.
            realm.executeTransaction(r -> r.where(Ticket.class).equalTo("ticketId", 8203).findFirst().setScanDay(
                    yesterday.get(Calendar.YEAR) * 10000 + (yesterday.get(Calendar.MONTH) + 1) * 100 + yesterday.get(Calendar.DAY_OF_MONTH)));
        }
        CameraScannerActivity scanner = openScanner();

        // A scan day of yesterday does not block today's first scan, but a second scan on the same
        // day is refused.
        assertEquals("Weekend pass (once per day)", scan(scanner, "TKT-8203-WEEKEND"));
        proceed(scanner);
        assertEquals("QR-code is not found or previously used.", scan(scanner, "TKT-8203-WEEKEND"));
    }

    /** Another device checks the ticket in through the server's scan endpoint; returns the status. */
    private int otherGateScans(int ticketId) throws Exception {
        String token;
        try (Realm realm = Realm.getDefaultInstance()) {
            // The stored app user's token is used, so the request runs in that user's session.
            token = realm.where(User.class).findFirst().getToken();
        }
        JSONObject body = new JSONObject().put("token", token).put("event_year_id", 102).put("ticket_id", ticketId)
                .put("check_in_status", 1).put("ticket_is_valid", 0).put("ticket_number_of_scans", 1);
        // The request is made by hand, not through the app, to play the part of a second device.
        HttpURLConnection connection = (HttpURLConnection) new URL(server.getUrl() + "/ticket/scan-ticket").openConnection();
        connection.setRequestMethod("POST");
        // setDoOutput must be set before a body can be written. getResponseCode then sends the
        // request and returns the status without reading the body.
        connection.setDoOutput(true);
        connection.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        return connection.getResponseCode();
    }

    @Test
    public void seasonPassPhotoIsTakenAndUploaded() throws Exception {
        OrdersTest.downloadOrders(this);
        // Registers a fake camera activity for ACTION_IMAGE_CAPTURE, so a capture intent resolves
        // to an app under Robolectric.
        ResolveInfo cameraApp = new ResolveInfo();
        cameraApp.activityInfo = new ActivityInfo();
        cameraApp.activityInfo.packageName = "com.example.camera";
        cameraApp.activityInfo.name = "com.example.camera.CaptureActivity";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), cameraApp);
        CameraScannerActivity scanner = openScanner();
        assertEquals("Checked In Successful", scan(scanner, "TKT-8204-SEASON"));
        ImageView photoView = scanner.resultDialog.findViewById(R.id.dialog_photo_view);
        // Before any photo exists, the dialog shows the placeholder drawable.
        assertEquals(R.drawable.photo_placeholder, shadowOf(photoView.getDrawable()).getCreatedFromResId());

        photoView.performClick();
        // Tapping the photo starts the capture for a result, which Robolectric records instead of
        // launching.
        ShadowActivity.IntentForResult capture = shadowOf(scanner).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // The camera app writes its JPEG to the EXTRA_OUTPUT uri and returns RESULT_OK.
        Bitmap photo = Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // The EXTRA_OUTPUT uri from the app names the file; only its last path segment is used to
        // place the JPEG in the files dir.
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // (the provider's "files" path: the app's files dir)
        try (OutputStream out = new FileOutputStream(new File(context.getFilesDir(), output.getLastPathSegment()))) {
            out.write(jpeg.toByteArray());
        }
        // The result carries an empty intent, because the photo is already in the file.
        shadowOf(scanner).receiveResult(capture.intent, Activity.RESULT_OK, new Intent());
        proceed(scanner);

        // After proceeding with the photo taken, the dialog must close and the photo bytes must
        // reach the server for ticket 8204.
        waitFor(() -> !scanner.resultDialog.isShowing());
        assertTrue(TicketRoutes.photo(server, 8204).length > 0);
        try (Realm realm = Realm.getDefaultInstance()) {
            // Waits for the stored photoUrl to grow past 6 characters once the upload is done.
            waitFor(() -> realm.where(Ticket.class).equalTo("ticketId", 8204).findFirst().getPhotoUrl().length() > 6);
        }
        // The next scan of the pass loads the uploaded photo from the server.
        assertEquals("Checked In Successful", scan(scanner, "TKT-8204-SEASON"));
        ImageView shown = scanner.resultDialog.findViewById(R.id.dialog_photo_view);
        waitFor(() -> shown.getDrawable() instanceof BitmapDrawable);
        // The request log shows the bitmap came from the server's photo endpoint.
        assertTrue(server.requestLog().contains("GET /ticket/photo 200"));
    }

    private OrderInfoActivity printDialogOfOrder(int orderId) {
        // openOrder builds the info screen of one order; the print button then opens a dialog to
        // choose the printer.
        OrderInfoActivity activity = OrdersTest.openOrder(orderId);
        activity.findViewById(R.id.print_btn).performClick();
        waitFor(() -> latestDialog() != null && latestDialog().isShowing());
        return activity;
    }

    private static byte[] expectedPrint() {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // The bytes start with a fixed two-byte prefix, followed by each ticket of order 8101 in
        // order.
        b.writeBytes(new byte[] {27, 64});
        String[][] tickets = {{"Adult day ticket\n25.00", "TKT-8201-ADULT"}, {"Child single entry\n10.00", "TKT-8202-CHILD"}};
        for (String[] t : tickets) {
            // Each ticket starts with its text (name, newline, price) followed by two newlines.
            b.writeBytes((t[0] + "\n\n").getBytes(StandardCharsets.UTF_8));
            b.writeBytes(new byte[] {0x1d, 0x28, 0x6b, 0x04, 0x00, 0x31, 0x41, 0x32, 0x00});
            b.writeBytes(new byte[] {0x1d, 0x28, 0x6b, 0x03, 0x00, 0x31, 0x43, 0x08});
            b.writeBytes(new byte[] {0x1d, 0x28, 0x6b, 0x03, 0x00, 0x31, 0x45, 0x31});
            // The only byte that changes between tickets is the code length plus 3.
            // "TKT-8201-ADULT" has 14 characters, giving 17, and "TKT-8202-CHILD" gives 17 as
            // well.
            b.writeBytes(new byte[] {0x1d, 0x28, 0x6b, (byte) (t[1].length() + 3), 0x00, 0x31, 0x50, 0x30});
            b.writeBytes(t[1].getBytes(StandardCharsets.UTF_8));
            b.writeBytes(new byte[] {0x1d, 0x28, 0x6b, 0x03, 0x00, 0x31, 0x51, 0x30});
            // Two newlines end each ticket, after the fixed closing bytes.
            b.writeBytes("\n\n".getBytes(StandardCharsets.UTF_8));
        }
        return b.toByteArray();
    }

    private static byte[] readAvailable(InputStream in) throws Exception {
        // Reads exactly the number of bytes the sink holds right now; readFully throws if fewer
        // are there, and anything written later is not read.
        byte[] bytes = new byte[in.available()];
        new DataInputStream(in).readFully(bytes);
        return bytes;
    }

    /** Opens order 8101's print dialog, picks Bluetooth and lets the print run. */
    private OrderInfoActivity printOrderOverBluetooth() {
        OrderInfoActivity activity = printDialogOfOrder(8101);
        // The positive dialog button picks Bluetooth; the USB test uses the negative one.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
        return activity;
    }

    private static BluetoothDevice pairPrinter() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The device is given a name and made the adapter's only bonded device.
        BluetoothDevice printer = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(printer).setName("BlueTooth Printer 58mm");
        shadowOf(adapter).setBondedDevices(Set.of(printer));
        return printer;
    }

    @Test
    public void orderPrintsOnThePairedBluetoothPrinter() throws Exception {
        OrdersTest.downloadOrders(this);
        // This printer also has a cached service id, unlike the printer in the next test.
        shadowOf(pairPrinter()).setUuids(new ParcelUuid[] {ParcelUuid.fromString("00001101-0000-1000-8000-00805F9B34FB")});
        OrderInfoActivity activity = printOrderOverBluetooth();

        // The bytes written to the app's Bluetooth socket must match expectedPrint exactly.
        assertArrayEquals(expectedPrint(), readAvailable(shadowOf(activity.bluetoothPrinter.socket).getOutputStreamSink()));
    }

    @Test
    public void printerWithNoCachedServiceIdsPrintsOverTheSerialPort() throws Exception {
        OrdersTest.downloadOrders(this);
        pairPrinter();
        // No service ids are set on this device, yet the same bytes must arrive.
        OrderInfoActivity activity = printOrderOverBluetooth();

        assertArrayEquals(expectedPrint(), readAvailable(shadowOf(activity.bluetoothPrinter.socket).getOutputStreamSink()));
    }

    @Test
    public void printerThatIsOffIsReportedAndNotKeptAsConnected() throws Exception {
        OrdersTest.downloadOrders(this);
        // The printer is off: connecting to it fails.
        BluetoothSocket socket = pairPrinter().createRfcommSocketToServiceRecord(UUID.randomUUID());
        // A connect failure is set on a socket for this device. The app must then report the
        // printer as unavailable and keep no socket.
        shadowOf(socket).setConnectException(new IOException("read failed, socket might closed or timeout"));
        socket.close();
        OrderInfoActivity activity = printOrderOverBluetooth();

        assertEquals("Bluetooth Printer is unavailable. Please check your connection and try again.", ShadowToast.getTextOfLatestToast());
        // After the failed connection, the app holds no socket.
        assertNull(activity.bluetoothPrinter.socket);
    }

    @Test
    public void orderPrintsOnTheUsbPrinter() throws Exception {
        OrdersTest.downloadOrders(this);
        // attachUsbPrinter gives the app a USB printer to write to.
        attachUsbPrinter();
        OrderInfoActivity activity = printDialogOfOrder(8101);

        latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> true);

        // The USB output is read from the fake connection's outgoing stream and must equal the
        // Bluetooth output.
        assertArrayEquals(expectedPrint(), readAvailable(shadowOf(activity.usbPrinter.usbConnection).getOutgoingDataStream()));
    }

    @Test
    public void withNoPairedPrinterNothingIsPrintedAndTheScreenStays() throws Exception {
        OrdersTest.downloadOrders(this);
        // pairPrinter is not called here, so there is no bonded device.
        OrderInfoActivity activity = printOrderOverBluetooth();

        assertNull(activity.bluetoothPrinter.socket);
        // The screen stays open when nothing could be printed.
        assertFalse(activity.isFinishing());
    }
}
