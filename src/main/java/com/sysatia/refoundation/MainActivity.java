/*
 * Acts as the launch screen: it shows a tab pager, starts streaming logcat to a file, initializes
 * RetailSDK and its merchant, then checks the stored login. Merchant credentials, environment and
 * refresh URL come from string resources read in onCreate before initSdk runs. If the first stored
 * User's expiration is later than the moment this activity was constructed, EventsListActivity
 * opens. If it has expired, every Realm object is deleted and Glide's caches are cleared. With no
 * stored User the screen just stays open.
 */
package com.sysatia.refoundation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.paypal.paypalretailsdk.AppInfo;
import com.paypal.paypalretailsdk.RetailSDK;
import com.paypal.paypalretailsdk.RetailSDKException;
import com.paypal.paypalretailsdk.SdkCredential;
import com.re_check_in_app_2.R;

import androidx.appcompat.app.AppCompatActivity;

import app.handlers.MerchantInitCallback;
import app.checkin.adapters.TabPagerAdapter;
import app.participant.sync.User;

import io.realm.Realm;

import com.bumptech.glide.Glide;

public class MainActivity extends AppCompatActivity {
    public String refreshUrl;
    public String environment;
    public String clientId;
    public String clientSecret;
    /**
     * Epoch seconds taken when the activity object is constructed, compared against
     * User.getExpiration() in checkTokenExpiry.
     */
    public int startTimeStamp;
    public Context appContext;
    /**
     * Long-running logcat -f process, kept so it can be destroyed when restarted or in onDestroy.
     */
    private Process logcatProcess;

    public MainActivity() {
        new User();
        startTimeStamp = (int) (System.currentTimeMillis() / 1000);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        saveLogcat();

        refreshUrl = getString(R.string.refresh_url);
        environment = getString(R.string.environment);
        getString(R.string.access_token);
        clientId = getString(R.string.client_id);
        clientSecret = getString(R.string.secret);

        ViewPager pager = findViewById(R.id.viewPager);

        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());

        pager.setAdapter(adapter);

        appContext = getApplicationContext();

        // The finally block runs the login check even if initSdk throws an unchecked exception;
        // that exception then still propagates.
        try {
            Toast.makeText(this, "Connecting to PayPal", Toast.LENGTH_LONG).show();
            initSdk();
        } finally {
            checkTokenExpiry();
        }
    }

    @Override
    protected void onDestroy() {
        // Nulled after destroy so a second teardown does nothing.
        if (logcatProcess != null) {
            logcatProcess.destroy();
            logcatProcess = null;
        }
        super.onDestroy();
    }

    public final void checkTokenExpiry() {
        try(Realm realm = Realm.getDefaultInstance()) {
            // An empty User table skips both branches, leaving the user on this screen.
            if(!realm.where(User.class).findAll().isEmpty()) {
                User user = realm.where(User.class).findFirst();
                // Strict comparison: with startTimeStamp 1000, an expiration of 1001 opens the
                // events list, while 1000 wipes the login.
                if (user.getExpiration() > startTimeStamp) {
                    Log.d("Login Activity", "checkToken timeStamp: " + startTimeStamp);
                    Log.d("Login Activity", "checkToken exp      : " + user.getExpiration());
                    Intent i = new Intent(MainActivity.this, EventsListActivity.class);
                    startActivity(i);
                } else {
                    wipeLoginData();
                }
            }
        }
    }

    public void initSdk() {
        String appID = "PaypalModule";
        String appVersion = "1.0";
        String buildID = "01";
        try {
            AppInfo appInfo = new AppInfo(appID, appVersion, buildID);
            // AppState always reports this activity as current and never tablet mode.
            RetailSDK.initialize(this, new RetailSDK.AppState() {
                @Override
                public Activity getCurrentActivity() {
                    return (Activity) MainActivity.this;
                }

                @Override
                public boolean getIsTabletMode() {
                    return false;
                }
            }, appInfo);
        } catch (RetailSDKException e) {
            e.printStackTrace();
        }
        // Logged even when initialize threw, because the catch only prints the stack trace;
        // initMerchant runs in either case.
        Log.d("initSDK", "SDK initialized!");

        initMerchant();
    }

    public void initMerchant() {
        Log.d("Login Activity", "hard-coding for hardCodingInitMerchant()");
        SdkCredential credential = new SdkCredential(environment);
        credential.setFirstPartyCredentials(clientId, clientSecret);
        credential.setTokenRefreshUrl(refreshUrl);
        try {
            // The outcome of merchant setup is delivered to MerchantInitCallback, which receives
            // this activity.
            RetailSDK.initializeMerchant(credential, new MerchantInitCallback(this));
        } catch (Exception e) {
            try {
                Log.e("Login Activity", "exception: " + e.toString());
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            e.printStackTrace();
        }
    }

    public void saveLogcat() {
        Log.w("before", "Logcat save");
        try {
            Log.d("Login Activity", "logAppDebug folder path: " + this.getFilesDir().getPath());
            Runtime.getRuntime().exec("logcat -d");
            if (logcatProcess != null) {
                logcatProcess.destroy();
            }
            // Any earlier logcat process is destroyed first so only one writer appends to
            // AppLogging.txt in the files directory.
            logcatProcess = Runtime.getRuntime().exec("logcat -f " + this.getFilesDir().getPath() + "/AppLogging.txt");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * deleteAll clears every Realm object, not only the User. appContext must already be set,
     * which onCreate does before calling checkTokenExpiry.
     */
    public final void wipeLoginData() {
        Log.d("Login Activity", "called wipeData");
        Toast.makeText(appContext, "Login Expired", Toast.LENGTH_SHORT).show();
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    realm.deleteAll();
                }
            });
        }
        // Glide requires clearMemory on the main thread, unlike the disk cache below.
        Glide.get(appContext).clearMemory();
        // the disk cache must be cleared off the main thread
        Runnable r = new Runnable() {
            @Override
            public void run() {
                Glide.get(appContext).clearDiskCache();
            }
        };
        new Thread(r).start();
    }
}
