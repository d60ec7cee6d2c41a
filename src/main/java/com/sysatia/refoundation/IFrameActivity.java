/*
 * Hosts a point-of-sale web page in a WebView and registers a JavaScript object named "bridge"
 * that the page can call. onCreate reads the mode and timeID extras and looks up the stored User
 * and an Event in Realm. It builds the page URL from the user token and passes the event's logo
 * URL to the bridge. Links on the same scheme, host and port as iframeURL load inside the WebView,
 * and other links go to an external viewer. The refresh button reloads the starting URL and asks
 * first when the bridge reports tickets. The back button asks before finishing, and onDestroy
 * closes the bridge's connections and the Realm instance.
 */
package com.sysatia.refoundation;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.SearchView;
import android.widget.TextView;

import com.re_check_in_app_2.R;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import androidx.core.content.ContextCompat;

import app.checkin.scan.PaypalWebBridge;
import app.participant.sync.Event;
import app.participant.sync.EventTime;
import app.participant.sync.User;

import io.realm.Realm;

public class IFrameActivity extends AppCompatActivity {
    /**
     * Starting URL built once in onCreate; refresh always reloads this URL, not the page currently
     * shown.
     */
    public String url;
    public TextView titleView;
    public WebView webView;
    /**
     * Holds the event's logo URL, not a session value, and is passed to the bridge constructor.
     */
    public String sessionKey;
    public Button backButton, refreshButton, qrScanButton;
    public SearchView searchView;
    public int timeId;
    public int mode;
    public PaypalWebBridge webBridge;
    public User user;
    public View loadingBar;
    /**
     * Opened when the activity object is constructed, used by the lookups in onCreate, and closed
     * in onDestroy.
     */
    public Realm realm = Realm.getDefaultInstance();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_iframe);

        refreshButton = findViewById(R.id.refresh_btn);
        backButton = findViewById(R.id.back_btn);
        qrScanButton = findViewById(R.id.qrscanning_btn);
        searchView = findViewById(R.id.search_view);
        webView = findViewById(R.id.webview);
        titleView = findViewById(R.id.title);
        loadingBar = findViewById(R.id.loading_bar);

        qrScanButton.setVisibility(View.GONE);
        searchView.setVisibility(View.GONE);

        titleView.setText("POS");

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // A stored User row is required here: with none, user is null and building the URL below
        // throws.
        user = realm.where(User.class).findFirst();

        Intent intent = getIntent();
        // getExtras() must not be null; a missing int extra reads as 0, so an intent without mode
        // opens the purchase page.
        mode = intent.getExtras().getInt("mode");
        timeId = intent.getExtras().getInt("timeID");
        // Mode 2 opens the register page and treats timeID as an event ID. Any other mode opens
        // the purchase page for a time slot and finds the owning event through EventTime to get
        // its logo, which the bridge prints on receipts.
        if (mode != 2) {
            // With timeId 12 this gives iframeURL + "purchase/index/12?mt=<token>&v=<version>";
            // only the purchase URL carries the v parameter.
            url = getString(R.string.iframeURL)+"purchase/index/" + timeId + "?mt=" + user.getToken() + "&v=" + getString(R.string.iframeVersion);
            // Two-step lookup: the EventTime with this timeID gives getEventYearId, which is
            // matched against Event.eventID. If either row is missing, findFirst returns null and
            // this line throws.
            sessionKey = realm.where(Event.class).equalTo("eventID", realm.where(EventTime.class).equalTo("timeID", timeId).findFirst().getEventYearId()).findFirst().getLogoUrl();
        }  else {
            url = getString(R.string.iframeURL)+"register/index/" + timeId + "?mt=" + user.getToken();
            sessionKey = realm.where(Event.class).equalTo("eventID", timeId).findFirst().getLogoUrl();
        }
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAllowUniversalAccessFromFileURLs(false);
        webBridge = new PaypalWebBridge(this, webView, this, sessionKey, getString(R.string.client_id), getString(R.string.secret), loadingBar);
        // Registered before loadUrl so the object is present from the first page load.
        webView.addJavascriptInterface(webBridge, "bridge");
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // Both shouldOverrideUrlLoading overloads route to handleNavigation, because newer
        // WebViews call the request form and older ones call the String form.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest url) {
                return handleNavigation(url.getUrl());
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleNavigation(Uri.parse(url));
            }
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                loadingBar.setVisibility(View.VISIBLE);
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                loadingBar.setVisibility(View.GONE);
            }
        });
        Log.d("Web interface", "onCreate iFrame url: " + url);
        webView.loadUrl(url);

        Log.d("Web interface", "checkLocationPermissions: called");
        // The request is made only when fine location is not yet granted, and it is delegated to
        // the bridge with this activity.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.d("Web interface", "checkLocationPermissions: permission are absent");
            webBridge.requestLocationPermission(this);
        }

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBackClick(IFrameActivity.this);

            }
        });

        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A pending order on the bridge triggers a confirmation; without one, refresh
                // reloads at once.
                if (webBridge.hasTickets) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                    builder.setTitle("Start New Order");
                    builder.setMessage("Are you sure? Current order will be discarded.");
                    builder.setCancelable(false);
                    builder.setPositiveButton(
                            "Yes",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // The delete_order call is sent through the bridge before the
                                    // page is replaced by the starting URL.
                                    webBridge.changeText("delete_order", "1");
                                    webView.loadUrl(url);
                                }
                            });
                    builder.setNegativeButton(
                            "No",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });
                    AlertDialog alert11 = builder.create();
                    alert11.show();
                } else {
                    webView.loadUrl(url);
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Bridge connections are released before Realm closes; realm is the last resource closed.
        webBridge.closeBtSocket();
        webBridge.closeUsbConnection();
        realm.close();
    }

    /**
     * Dialog cannot be dismissed by back or an outside tap; only Ok finishes the activity, and
     * Cancel leaves everything as it is.
     */
    public final void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Exit Point of Sale");
        builder.setMessage("Your current order won't be saved and your card reader will be disconnected after a short while");
        builder.setCancelable(false);
        builder.setPositiveButton(
                "Ok",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                });
        builder.setNegativeButton(
                "Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        AlertDialog alert11 = builder.create();
        alert11.show();
    }

    /**
     * Static entry point used by the back button listener; it just opens the exit dialog on the
     * given activity.
     */
    public static void handleBackClick(IFrameActivity iFrameActivity) {
        iFrameActivity.showExitDialog();
    }

    /**
     * Returning false lets the WebView load same-origin pages itself. Returning true cancels the
     * in-WebView load and, for a non-null target, hands the link to an ACTION_VIEW activity. If no
     * app can handle the link, it is only logged and dropped; a null target is also blocked.
     */
    private boolean handleNavigation(Uri target) {
        if (isAppPage(target)) {
            return false;
        }
        if (target != null) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, target));
            } catch (ActivityNotFoundException e) {
                Log.d("Web interface", "no activity for url: " + target);
            }
        }
        return true;
    }

    private boolean isAppPage(Uri target) {
        Uri base = Uri.parse(getString(R.string.iframeURL));
        return target != null
                && base.getScheme() != null && base.getScheme().equalsIgnoreCase(target.getScheme())
                && base.getHost() != null && base.getHost().equalsIgnoreCase(target.getHost())
                && base.getPort() == target.getPort();
    }
}
