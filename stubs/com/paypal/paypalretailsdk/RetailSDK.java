/*
 * Stand-in for the PayPal Retail SDK's entry point (the SDK core, which runs PayPal's own script
 * bundle and talks to PayPal's servers, is not served and is not rebuilt). It keeps what the app
 * hands it and initialises a merchant locally: no payment service is reached.
 */
package com.paypal.paypalretailsdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.paypal.manticore.JsBackedObject;
import com.paypal.paypalretailsdk.exceptions.SdkNotInitializedException;

public class RetailSDK {

    public interface AppState {
        Activity getCurrentActivity();

        boolean getIsTabletMode();
    }

    public interface MerchantInitializedCallback {
        void merchantInitialized(RetailSDKException error, Merchant merchant);
    }

    private static Context appContext;
    private static AppState appState;
    private static AppInfo appInfo;
    private static Merchant merchant;
    private static DeviceManager deviceManager;
    private static TransactionManager transactionManager;

    public static void initialize(Context context, AppState state, AppInfo info) throws RetailSDKException {
        if (context == null || state == null || info == null) {
            throw new RetailSDKException("initialize", "context, app state and app info are required", null);
        }
        appContext = context.getApplicationContext();
        appState = state;
        appInfo = info;
        // the engine of the SDK's JS-backed classes (PaymentDevice, TransactionBeginOptions, ...);
        // the SDK's own script is not available, so none is loaded
        JsBackedObject.createManticoreEngine(appContext, null);
        deviceManager = new DeviceManager();
        transactionManager = new TransactionManager();
    }

    /**
     * Reports the merchant on the main thread, as the SDK does. It fails when the SDK was not
     * initialised or the credential lacks its environment, client id or secret.
     */
    public static void initializeMerchant(final SdkCredential credential, final MerchantInitializedCallback callback) {
        final RetailSDKException error;
        if (appContext == null) {
            error = new RetailSDKException("not_initialized", "RetailSDK.initialize was not called", null);
        } else if (isEmpty(credential.getEnvironment()) || isEmpty(credential.getClientId())
                || isEmpty(credential.getClientSecret())) {
            error = new RetailSDKException("invalid_credentials", "environment, client id and secret are required", null);
        } else {
            error = null;
        }
        merchant = error == null ? new Merchant(credential) : null;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.merchantInitialized(error, merchant);
            }
        });
    }

    public static Context getAppContext() {
        return appContext;
    }

    /** The merchant of the last successful initializeMerchant, else null. */
    public static Merchant getMerchant() {
        return merchant;
    }

    /** The card reader manager; throws SdkNotInitializedException before initialize. */
    public static DeviceManager getDeviceManager() {
        if (deviceManager == null) {
            throw new SdkNotInitializedException();
        }
        return deviceManager;
    }

    /** The transaction manager; throws SdkNotInitializedException before initialize. */
    public static TransactionManager getTransactionManager() {
        if (transactionManager == null) {
            throw new SdkNotInitializedException();
        }
        return transactionManager;
    }

    /** The activity the app reports as current (AppState), e.g. to ask a permission from. */
    public static Activity getCurrentActivity() {
        return appState == null ? null : appState.getCurrentActivity();
    }

    /** Writes an SDK log line to the Android log at the given level. */
    public static void log(logLevel level, String tag, String message) {
        switch (level) {
            case error: android.util.Log.e(tag, message); break;
            case warn: android.util.Log.w(tag, message); break;
            case info: android.util.Log.i(tag, message); break;
            default: android.util.Log.d(tag, message);
        }
    }

    /** A new, empty argument list for a JS call. */
    public static com.eclipsesource.v8.V8Array jsArgs() {
        return JsBackedObject.getEngine().createJsArray();
    }

    /** The JS side of the SDK, which makes its PayPalError objects. */
    public static SDK getJsSdk() {
        return new SDK(JsBackedObject.getEngine().createJsObject());
    }

    /** Where the SDK's instrumentation events go. */
    public static com.paypal.instrumentation.facade.InstrumentationTrackingRouter getTrackingRouter() {
        return com.paypal.instrumentation.facade.TrackingRouterImpl.getInstance();
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
