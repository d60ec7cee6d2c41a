package app.checkin.scan;

import android.util.Log;

import com.paypal.paypalretailsdk.Merchant;
import com.paypal.paypalretailsdk.RetailSDK;
import com.paypal.paypalretailsdk.RetailSDKException;

/**
 * Reports the merchant initialization that the web POS bridge starts. A null exception means
 * success; a failure is also told to the page, with the text beginTransaction uses for it.
 */
public class InitMerchantCallback implements RetailSDK.MerchantInitializedCallback {
    public final PaypalWebBridge bridge;

    public InitMerchantCallback(PaypalWebBridge bridge) {this.bridge=bridge;}

    @Override
    public void merchantInitialized(RetailSDKException e, Merchant merchant) {
        if (e == null) {
            Log.d("WebViewJsInterface", "Merchant initialization successful!");
        } else {
            Log.d("WebViewJsInterface", "init Merch Failed code " + e.getCode() + " id: " + e.getDebugId() + " " + e);
            bridge.changeText("paypal_response", "merchant initialization failure");
        }
    }
}
