/*
 * Stand-in for the PayPal Retail SDK's TransactionContext (the SDK core is not served). No payment
 * service is reached and no card is charged: a payment begun here is decided by the installed
 * PaymentDecision, by default PaymentDecision.DECLINE (every payment completes as declined).
 */
package com.paypal.paypalretailsdk;

import android.os.Handler;
import android.os.Looper;

public class TransactionContext {

    public interface TransactionCompletedCallback {
        void transactionCompleted(RetailSDKException error, TransactionRecord record);
    }

    private static PaymentDecision paymentDecision = PaymentDecision.DECLINE;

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

    /** Installs what decides the payments begun from now on; null restores PaymentDecision.DECLINE. */
    public static void setPaymentDecision(PaymentDecision decision) {
        paymentDecision = decision == null ? PaymentDecision.DECLINE : decision;
    }

    /**
     * Presents the invoice on the active reader and completes the payment on the main thread: the
     * record of an approved one, or the error of a declined one (or of a missing reader).
     */
    public void beginPayment(TransactionBeginOptions options) {
        final TransactionCompletedCallback handler = completedHandler;
        if (handler == null) {
            return;
        }
        final PaymentDecision decision = paymentDecision;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                PaymentDevice reader = RetailSDK.getDeviceManager().getActiveReader();
                TransactionRecord record = null;
                RetailSDKException error = null;
                try {
                    if (reader == null || !Boolean.TRUE.equals(reader.isConnected())) {
                        throw new RetailSDKException("reader_not_connected", "No card reader is connected.", null);
                    }
                    record = decision.decide(invoice, reader);
                } catch (RetailSDKException e) {
                    error = e;
                }
                handler.transactionCompleted(error, record);
            }
        });
    }
}
