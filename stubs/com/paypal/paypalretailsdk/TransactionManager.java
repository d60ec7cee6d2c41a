/*
 * Stand-in for the PayPal Retail SDK's TransactionManager (the SDK core is not served): makes the
 * TransactionContext of an invoice once a merchant is initialized.
 */
package com.paypal.paypalretailsdk;

import android.os.Handler;
import android.os.Looper;

import com.paypal.paypalretailsdk.exceptions.MerchantNotInitializedException;

public class TransactionManager {

    public interface TransactionCallback {
        void transaction(RetailSDKException error, TransactionContext context);
    }

    TransactionManager() {
    }

    /**
     * Reports the new transaction on the main thread; throws MerchantNotInitializedException when
     * RetailSDK.initializeMerchant has not succeeded.
     */
    public void createTransaction(final RetailInvoice invoice, final TransactionCallback callback) {
        if (RetailSDK.getMerchant() == null) {
            throw new MerchantNotInitializedException();
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.transaction(null, new TransactionContext(invoice));
            }
        });
    }
}
