/*
 * Checks what MainActivity does at start, depending on the stored User row. With no row it shows
 * the two login tabs; with an unexpired row it goes on to the events list; with an expired row it
 * wipes the user and shows a toast. storeUser writes that row directly, with the expiration in
 * seconds since the epoch.
 */
package com.sysatia.refoundation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import androidx.viewpager.widget.ViewPager;

import com.re_check_in_app_2.R;

import app.participant.sync.User;

import io.realm.Realm;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTestBase {

    /**
     * Only the token and the expiration are set; every other field of the user keeps its default.
     */
    private void storeUser(int expiration) {
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransaction(r -> {
                User user = new User();
                user.setToken("stored-token");
                user.setExpiration(expiration);
                r.copyToRealm(user);
            });
        }
    }

    @Test
    public void startWithoutStoredUserShowsBothLoginTabs() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> true);

        ViewPager pager = activity.findViewById(R.id.viewPager);
        assertEquals(2, pager.getAdapter().getCount());
        assertNotNull(activity.findViewById(R.id.login));
        assertNotNull(activity.findViewById(R.id.password));
        // Nothing is launched when no user is stored. The preference check that follows reads with
        // a default of true, so it passes only if false was actually written.
        assertNull(nextStarted());
        // The payment SDK's merchant was initialised with the app's credentials.
        assertFalse(activity.getSharedPreferences("SampleAppPrefs", 0).getBoolean("offlineInit", true));
    }

    @Test
    public void storedLoginThatHasNotExpiredGoesToTheEventsList() {
        // Current time in seconds plus 3600, so the login expires one hour from now.
        storeUser((int) (System.currentTimeMillis() / 1000) + 3600);

        Robolectric.buildActivity(MainActivity.class).setup();

        waitForStart(EventsListActivity.class);
    }

    @Test
    public void expiredLoginIsWiped() {
        // Current time in seconds minus 1, already in the past, so the stored login counts as
        // expired.
        storeUser((int) (System.currentTimeMillis() / 1000) - 1);

        Robolectric.buildActivity(MainActivity.class).setup();

        assertNull(nextStarted());
        assertEquals("Login Expired", ShadowToast.getTextOfLatestToast());
        try (Realm realm = Realm.getDefaultInstance()) {
            assertEquals(0, realm.where(User.class).count());
        }
    }
}
