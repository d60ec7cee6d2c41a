package com.sysatia.refoundation;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.re_check_in_app_2.R;

import androidx.appcompat.app.AlertDialog;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;
import com.journeyapps.barcodescanner.BarcodeResult;

import app.participant.sync.Event;
import app.participant.sync.User;

import io.realm.Realm;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.CheckInServer;

/**
 * Runs each test against a fresh check-in server on the port that R.string.siteURL names, with an
 * empty Realm.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected CheckInServer server;
    protected Context context;

    @Before
    public void startServer() {
        context = RuntimeEnvironment.getApplication();
        server = CheckInServer.start(Uri.parse(context.getString(R.string.siteURL)).getPort());
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransaction(Realm::deleteAll);
        }
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** POSTs JSON to the check-in server the way the app does, and returns its JSON answer. */
    protected JSONObject post(String path, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.getUrl() + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        String answer = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new JSONObject(answer);
    }

    /** Logs in on the server and stores the user and its events through the app's own parsers. */
    protected String loginAs(String email, String password) throws Exception {
        JSONObject answer = post("/login", new JSONObject().put("email", email).put("password", password));
        try (Realm realm = Realm.getDefaultInstance()) {
            User.saveUser(answer, realm);
            Event.parseEvents(answer, realm);
            int events = answer.getJSONArray("events").length();
            waitFor(() -> realm.where(User.class).count() == 1 && realm.where(Event.class).count() == events);
        }
        return answer.getJSONObject("user").getString("token");
    }

    /** What the camera decodes from a QR code showing text: ZXing encodes it, then decodes it. */
    protected static BarcodeResult qr(String text) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        int[] pixels = new int[matrix.getWidth() * matrix.getHeight()];
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                pixels[y * matrix.getWidth() + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            }
        }
        RGBLuminanceSource source = new RGBLuminanceSource(matrix.getWidth(), matrix.getHeight(), pixels);
        return new BarcodeResult(new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))), null);
    }

    /** Plugs in a USB thermal printer with one bulk OUT endpoint. */
    protected void attachUsbPrinter() {
        UsbEndpoint bulkOut = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbInterface printerInterface = new UsbInterface(0, 0, "printer", 7, 1, 2);
        printerInterface.setEndpoints(new Parcelable[] {bulkOut});
        UsbConfiguration configuration = new UsbConfiguration(1, "default", 0, 50);
        configuration.setInterfaces(new Parcelable[] {printerInterface});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0416, 0x5011, 7, 1, 2, "Printer Co",
                "Thermal 58", "1.0", new UsbConfiguration[] {configuration}, "SN1", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "SN1";
                    }
                });
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
    }

    /** The dialog shown last (AppCompat's AlertDialog). */
    protected static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Runs the main looper until the condition holds, for up to ten seconds. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The intent of the next activity that the app started, or null. */
    protected Intent nextStarted() {
        return shadowOf((Application) context).getNextStartedActivity();
    }

    /** Waits for the app to start an activity and says whether it is of the given class. */
    protected Intent waitForStart(Class<? extends Activity> activityClass) {
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = nextStarted()) != null);
        org.junit.Assert.assertEquals(activityClass.getName(), started[0].getComponent().getClassName());
        return started[0];
    }
}
