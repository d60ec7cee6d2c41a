package com.sysatia.refoundation;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.re_check_in_app_2.R;

import androidx.appcompat.app.AlertDialog;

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
