package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.re_check_in_app_2.R;
import com.sysatia.refoundation.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import server.CheckInServer;

/**
 * The host's part of a start here: starts the check-in server, launches MainActivity under
 * Robolectric and prints what the screen shows. With an email and password (system properties
 * login.email and login.password) it types them into the login tab, presses the button and prints
 * the screen the app opens next.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CheckInServer server = CheckInServer.start(Uri.parse(app.getString(R.string.siteURL)).getPort());
        try {
            Activity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
            settle(500);
            screen = follow(app, screen);
            print(screen);
            String email = System.getProperty("login.email", "");
            if (!email.isEmpty() && screen instanceof MainActivity) {
                ((EditText) screen.findViewById(R.id.login)).setText(email);
                ((EditText) screen.findViewById(R.id.password)).setText(System.getProperty("login.password", ""));
                screen.findViewById(R.id.submit_btn).performClick();
                System.out.println("> logging in as " + email);
                settle(3000);
                print(follow(app, screen));
            }
        } finally {
            server.stop();
        }
    }

    /** Lets the main looper and the app's background work run for a while. */
    private static void settle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** The activity the app started last, created and shown, or the given one. */
    private static Activity follow(Application app, Activity current) throws Exception {
        Intent intent;
        Activity screen = current;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            screen = Robolectric.buildActivity(type, intent).setup().get();
            settle(1000);
        }
        return screen;
    }

    private static void print(Activity screen) {
        System.out.println("=== " + screen.getClass().getSimpleName() + " ===");
        print(screen.getWindow().getDecorView(), "");
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = text.getText().length() > 0 ? text.getText().toString()
                    : text.getHint() == null ? "" : "(" + text.getHint() + ")";
            if (!shown.isEmpty()) {
                System.out.println(indent + view.getClass().getSimpleName() + ": " + shown);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
