/*
 * PayPal Retail SDK callback for merchant initialization. On success it sets the offlineMode and
 * offlineInit flags to false in the SampleAppPrefs preferences. On failure it only logs the
 * exception's code, debug id and text.
 */
package app.handlers;

import android.content.SharedPreferences;
import android.util.Log;

import com.sysatia.refoundation.MainActivity;
import com.paypal.paypalretailsdk.Merchant;
import com.paypal.paypalretailsdk.RetailSDK;
import com.paypal.paypalretailsdk.RetailSDKException;

public class MerchantInitCallback implements RetailSDK.MerchantInitializedCallback {
    public final MainActivity activity;

    public MerchantInitCallback(MainActivity activity) {this.activity=activity;}

    @Override
    public void merchantInitialized(RetailSDKException e, Merchant merchant) {
        if (e == null) {
            // Mode 0 is Context.MODE_PRIVATE.
            SharedPreferences settings = activity.getSharedPreferences("SampleAppPrefs", 0);
            SharedPreferences.Editor editor = settings.edit();
            // Both flags are written as false only after the SDK reports no error.
            editor.putBoolean("offlineMode", false);
            editor.putBoolean("offlineInit", false);
            editor.apply();
            editor.commit();
            Log.d("initializeMerchant", "Merchant initialization successful!");
        } else {
            String json = e.toString();
            // The failure is only logged; nothing is retried or shown to the user here.
            Log.d("initMerchFailed", new StringBuilder("init Merch Failed code ").append(e.getCode()).toString());
            Log.d("initMerchFailed", "init Merch Failed id: " + e.getDebugId());
            Log.d("initMerchFailed", "init Merch Failed " + json);
            Log.d("initializeMerchant", "Merchant initialization failed!");
        }

    }
}
