/*
 * Stand-in for the PayPal Retail SDK's TransactionContext (the SDK core is not served). No payment
 * service is reached and no card is charged: every payment begun here completes as declined.
 */
package com.paypal.paypalretailsdk;

import android.os.Handler;
import android.os.Looper;

public class TransactionContext {

    public interface TransactionCompletedCallback {
        void transactionCompleted(RetailSDKException error, TransactionRecord record);
    }

    private final RetailInvoice invoice;
    private TransactionCompletedCallback completedHandler;

    TransactionContext(RetailInvoice invoice) {
        this.invoice = invoice;
    }

    public RetailInvoice getInvoice() {
        return invoice;
    }

    public void setCompletedHandler(TransactionCompletedCallback handler) {
        this.completedHandler = handler;
    }

    /** Completes the payment on the main thread as declined (an error and no record). */
    public void beginPayment(TransactionBeginOptions options) {
        final TransactionCompletedCallback handler = completedHandler;
        if (handler == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                handler.transactionCompleted(new RetailSDKException("payment_declined",
                        "The payment was declined.", null,
                        "Payment stand-in: no payment service is reached, every payment is declined"), null);
            }
        });
    }
}
