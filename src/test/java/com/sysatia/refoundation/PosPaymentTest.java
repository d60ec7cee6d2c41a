/*
 * Drives the web POS page's bridge object directly, calling the methods its scripts would call.
 * The tests check what comes back: the JavaScript the bridge evaluates into the WebView, toasts
 * and dialogs, bytes written to the Bluetooth and USB printer streams, and the native POS cart and
 * stored order. Most tests reach the page through openWebPos, which walks from the event's time
 * slots to the web POS activity and takes the interface registered as "bridge". Card-reader tests
 * then call connect before beginTransaction. The payment decision is static state on
 * TransactionContext, so tests that set APPROVE depend on declineAgain to clear it after each
 * test.
 */
package com.sysatia.refoundation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.os.ParcelUuid;
import android.webkit.WebView;
import android.widget.TextView;

import com.paypal.paypalretailsdk.PaymentDecision;
import com.paypal.paypalretailsdk.RetailSDK;
import com.paypal.paypalretailsdk.TransactionContext;
import com.paypal.paypalretailsdk.TransactionRecord;
import com.re_check_in_app_2.R;

import app.checkin.scan.PaypalWebBridge;
import app.participant.sync.User;

import io.realm.Realm;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** What the web POS pages do through the bridge: card reader, payment, receipts, orders. */
public class PosPaymentTest extends AppTestBase {

    /** The payment service the test plays: it approves every payment (the stand-in declines). */
    private static final PaymentDecision APPROVE = (invoice, reader) ->
            new TransactionRecord("TX-" + invoice.getTotal(), "INV-1", invoice.getTotal());

    /**
     * Runs after every test and resets the static payment decision to null, so a test that set
     * APPROVE cannot make a later test's payment succeed.
     */
    @After
    public void declineAgain() {
        TransactionContext.setPaymentDecision(null);
    }

    /**
     * Set by openWebPos. Tests reach the page's WebView and its refresh and back buttons through
     * it, so it stays null in a test that never calls openWebPos.
     */
    private IFrameActivity webPos;

    /** Opens the web POS of slot 303 (GPS on) and returns its bridge. */
    private PaypalWebBridge openWebPos(boolean location) throws Exception {
        // Position 2 is the third row of the slot list. tap lays the list out again so that row's
        // holder exists before it is clicked.
        PosTest.tap(PosTest.list(PosTest.openTimes(this, location), R.id.time_list), 2);
        // waitForStart hands back the intent the tap started. build creates the activity from it
        // and lets queued main-looper work run.
        webPos = PosTest.build(IFrameActivity.class, waitForStart(IFrameActivity.class));
        // The shadow LocationManager is taken from the built activity, so GPS can only be switched
        // on here. readerSearchNeedsTheGps switches it off again.
        shadowOf((LocationManager) webPos.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The cast holds because otherSlotsOpenTheWebPosPageWithTheBridge asserts that the
        // registered interface is a PaypalWebBridge.
        return (PaypalWebBridge) shadowOf(webPos.webView).getJavascriptInterface("bridge");
    }

    /** What the page does on load and on "Connect card reader". */
    private static void connect(PaypalWebBridge bridge) {
        // Keeps the page's order of calls: the SDK is set up first, then the reader search runs.
        bridge.initSDK();
        bridge.readerFindAndConnect();
        // The device appears and connects later, so this polls for a non-null paymentDevice that
        // also reports isConnected. Checking the field alone could pass before the link is up.
        waitFor(() -> bridge.paymentDevice != null && bridge.paymentDevice.isConnected());
    }

    private static void waitForScript(WebView webView, String text) {
        // The shadow gives null before any script has run, and String.valueOf turns that into
        // "null" so contains never throws. Only the latest evaluated script is seen, so the
        // awaited text must be in the most recent call when it is polled.
        waitFor(() -> String.valueOf(shadowOf(webView).getLastEvaluatedJavascript()).contains(text));
    }

    @Test
    public void pageTakesACardPaymentThatTheStandInDeclines() throws Exception {
        PaypalWebBridge bridge = openWebPos(true);
        connect(bridge);

        bridge.beginTransaction("Pasta party tickets", "15.00");

        // No decision is set in this test, so the payment ends declined. The bridge reports this
        // by calling change_text on the paypal_response element.
        waitForScript(webPos.webView, "change_text(\"paypal_response\", \"The payment was declined.\")");
        // The first argument of beginTransaction becomes the name of the invoice's first item.
        assertEquals("Pasta party tickets", bridge.currentTransaction.getInvoice().getItems().get(0).name);
    }

    @Test
    public void pageTakesACardPaymentThatTheServiceApproves() throws Exception {
        TransactionContext.setPaymentDecision(APPROVE);
        PaypalWebBridge bridge = openWebPos(true);
        connect(bridge);

        bridge.beginTransaction("Pasta party tickets", "15.00");

        waitForScript(webPos.webView, "change_text(\"trans_info\", ");
        // APPROVE builds the transaction id as "TX-" plus the invoice total, so a 15.00 payment is
        // expected to show "TX-15.00" in the script that fills trans_info.
        assertTrue(shadowOf(webPos.webView).getLastEvaluatedJavascript().contains("TX-15.00"));
    }

    @Test
    public void lowReaderBatteryRefusesThePayment() throws Exception {
        TransactionContext.setPaymentDecision(APPROVE);
        PaypalWebBridge bridge = openWebPos(true);
        connect(bridge);
        // The reader battery is lowered to 15 after connecting. The wait makes sure the bridge has
        // seen the new level before paying.
        RetailSDK.getDeviceManager().setSimulatedReaderBattery(15);
        waitFor(() -> bridge.batteryLevel == 15);

        bridge.beginTransaction("Pasta party tickets", "15.00");
        // An always-true condition, as in press, only lets pending main-looper work run; here that
        // work is the refusal toast.
        waitFor(() -> true);

        assertEquals("Battery level is critical, please charge your PayPal device", ShadowToast.getTextOfLatestToast());
        // Even with APPROVE set, no transaction was started at this battery level.
        assertNull(bridge.currentTransaction);
    }

    @Test
    public void firmwareCheckWithNoReaderFindsNoUpdate() throws Exception {
        PaypalWebBridge bridge = openWebPos(true);
        bridge.initSDK();

        // Only initSDK ran, so there is no connected device and the check reports no update.
        assertFalse(bridge.checkFirmwareUpdate());
    }

    @Test
    public void readerSearchNeedsTheLocationPermission() throws Exception {
        PaypalWebBridge bridge = openWebPos(false);
        // openWebPos(false) grants no location permission and leaves a dialog showing, which this
        // test answers with the negative button.
        PosTest.press(DialogInterface.BUTTON_NEGATIVE);
        bridge.initSDK();

        bridge.readerFindAndConnect();
        // The reader search shows another dialog. Its positive button leads to the permission
        // request checked below, not to a device.
        PosTest.press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> true);

        assertNull(bridge.paymentDevice);
        // Both location permissions are requested in one request, fine location first.
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                Arrays.asList(shadowOf(webPos).getLastRequestedPermission().requestedPermissions));
    }

    @Test
    public void readerSearchNeedsTheGps() throws Exception {
        PaypalWebBridge bridge = openWebPos(true);
        // Turns off the GPS provider that openWebPos switched on, while the location permission
        // stays granted.
        shadowOf((LocationManager) webPos.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        bridge.initSDK();

        bridge.readerFindAndConnect();
        waitFor(() -> true);

        // The search stops at a message dialog instead of finding a reader.
        assertEquals("Please turn on your GPS.", ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString());
        assertNull(bridge.paymentDevice);
    }

    /**
     * Builds the bytes a receipt is expected to end with. The order is: the details framed by two
     * newlines on each side, a fixed run of command blocks around the QR text, then two more
     * newlines.
     */
    private static byte[] receipt(String qr, String details) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.writeBytes(("\n\n" + details + "\n\n").getBytes(StandardCharsets.UTF_8));
        b.writeBytes(new byte[] {0x1d, 0x28, 0x6b, 0x04, 0x00, 0x31, 0x41, 0x32, 0x00});
        b.writeBytes(new byte[] {0x1d, 0x28, 0x6b, 0x03, 0x00, 0x31, 0x43, 0x08});
        b.writeBytes(new byte[] {0x1d, 0x28, 0x6b, 0x03, 0x00, 0x31, 0x45, 0x31});
        // The length byte is the QR text's character count plus 3, so "TICKET-303" (10 characters)
        // gives 13. It counts characters, which equal bytes only for text that is one byte per
        // character in UTF-8.
        b.writeBytes(new byte[] {0x1d, 0x28, 0x6b, (byte) (qr.length() + 3), 0x00, 0x31, 0x50, 0x30});
        b.writeBytes(qr.getBytes(StandardCharsets.UTF_8));
        b.writeBytes(new byte[] {0x1d, 0x28, 0x6b, 0x03, 0x00, 0x31, 0x51, 0x30});
        b.writeBytes("\n\n".getBytes(StandardCharsets.UTF_8));
        return b.toByteArray();
    }

    @Test
    public void pagePrintsReceiptsOnBluetoothAndUsbPrinters() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice printer = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(printer).setName("BlueTooth Printer 58mm");
        shadowOf(printer).setUuids(new ParcelUuid[] {ParcelUuid.fromString("00001101-0000-1000-8000-00805F9B34FB")});
        // One bonded Bluetooth device with a name and a service UUID is set up, plus a USB printer
        // from attachUsbPrinter. Both are in place before the page opens.
        shadowOf(adapter).setBondedDevices(Set.of(printer));
        attachUsbPrinter();
        PaypalWebBridge bridge = openWebPos(true);

        bridge.printOrder(false, "TICKET-303", "Pasta party tickets\n15.00 USD");
        // printOrder is called once with false and once with true. The asserts below expect one
        // receipt on the Bluetooth socket and one on the USB connection.
        bridge.printOrder(true, "TICKET-303", "Pasta party tickets\n15.00 USD");

        InputStream btSink = shadowOf(bridge.btPrinter.socket).getOutputStreamSink();
        // available() gives the bytes written so far, so this reads everything the Bluetooth
        // printer has received.
        byte[] bt = btSink.readNBytes(btSink.available());
        byte[] expected = receipt("TICKET-303", "Pasta party tickets\n15.00 USD");
        // Bluetooth output must start with this two-byte prefix and end with the full receipt.
        // Bytes between the two are not checked.
        assertArrayEquals(new byte[] {27, 64}, Arrays.copyOf(bt, 2));
        assertArrayEquals(expected, Arrays.copyOfRange(bt, bt.length - expected.length, bt.length));
        InputStream usbSink = shadowOf(bridge.usbPrinter.usbConnection).getOutgoingDataStream();
        byte[] usb = usbSink.readNBytes(usbSink.available());
        // USB output is exactly the receipt without its first two bytes, which are the two leading
        // newlines.
        assertArrayEquals(Arrays.copyOfRange(expected, 2, expected.length), usb);
    }

    @Test
    public void checkoutPageStartsANewOrderOrRestartsIt() throws Exception {
        NativePOSActivity pos = PosTest.openPos(this);
        PosTest.add(pos, 0, 2, 1);
        WebView payment = PosTest.checkout(pos);
        PaypalWebBridge bridge = (PaypalWebBridge) shadowOf(payment).getJavascriptInterface("bridge");

        bridge.nativeStartNewOrder();

        // nativeStartNewOrder empties the cart, resets the button label and closes the cart
        // dialog.
        assertEquals(0, pos.cartItems.size());
        assertEquals("0 Items", pos.cartFab.getText().toString());
        assertFalse(pos.cartDialog.isShowing());

        PosTest.add(pos, 1, 0, 1);
        // Checkout returns a new WebView with its own bridge, so the interface is fetched again.
        bridge = (PaypalWebBridge) shadowOf(PosTest.checkout(pos)).getJavascriptInterface("bridge");
        bridge.nativeRestartOrder();

        assertEquals(0, pos.cartItems.size());
        try (Realm realm = Realm.getDefaultInstance()) {
            // After nativeRestartOrder the stored User status moves to 9002, the id after the
            // first order's 9001 (see startingThePosOpensAnOrder). The Realm stays open while this
            // polls and is closed by the try block.
            waitFor(() -> realm.where(User.class).findFirst().getStatus() == 9002);
        }
        // The cart button is enabled again once the new order is open, the same signal openPos
        // waits for.
        waitFor(() -> pos.cartFab.isEnabled());
    }

    @Test
    public void webPosDiscardsItsOrderAndIsLeftAfterAsking() throws Exception {
        // Sets cart status 1 before refreshing. After the refresh dialog is confirmed, the bridge
        // is expected to call change_text on delete_order with 1.
        openWebPos(true).changeCartStatus(1);
        webPos.refreshButton.performClick();
        PosTest.press(DialogInterface.BUTTON_POSITIVE);
        waitForScript(webPos.webView, "change_text(\"delete_order\", \"1\")");

        webPos.backButton.performClick();
        // Leaving also asks first; the positive answer finishes the activity.
        PosTest.press(DialogInterface.BUTTON_POSITIVE);

        assertTrue(webPos.isFinishing());
    }
}
