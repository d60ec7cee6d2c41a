/*
 * Part of the PayPal Retail SDK stand-in (not an SDK class): the payment service that the SDK's
 * TransactionContext would reach is not rebuilt, so what becomes of a payment is decided here.
 * The stand-in's own decision (DECLINE) declines every payment; a run that needs another outcome
 * installs its own PaymentDecision with TransactionContext.setPaymentDecision.
 */
package com.paypal.paypalretailsdk;

public interface PaymentDecision {

    /** Declines every payment: no payment service is reached and no card is charged. */
    PaymentDecision DECLINE = (invoice, reader) -> {
        throw new RetailSDKException("payment_declined", "The payment was declined.", null,
                "Payment stand-in: no payment service is reached, every payment is declined");
    };

    /**
     * Decides the payment of an invoice presented on a reader: returns the record of an approved
     * payment, or throws the error of a declined one.
     */
    TransactionRecord decide(RetailInvoice invoice, PaymentDevice reader) throws RetailSDKException;
}
