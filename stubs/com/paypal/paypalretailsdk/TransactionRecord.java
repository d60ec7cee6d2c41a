/*
 * Stand-in for the PayPal Retail SDK's TransactionRecord (the SDK core is not served): the record
 * of a completed payment. The stand-in's own PaymentDecision declines every payment and makes none.
 */
package com.paypal.paypalretailsdk;

import java.math.BigDecimal;

public class TransactionRecord {
    private final String transactionNumber;
    private final String invoiceId;
    private final BigDecimal total;

    public TransactionRecord(String transactionNumber, String invoiceId, BigDecimal total) {
        this.transactionNumber = transactionNumber;
        this.invoiceId = invoiceId;
        this.total = total;
    }

    public String getTransactionNumber() {
        return transactionNumber;
    }

    public String getInvoiceId() {
        return invoiceId;
    }

    public BigDecimal getTotal() {
        return total;
    }

    @Override
    public String toString() {
        return "{\"transactionNumber\":\"" + transactionNumber + "\",\"invoiceId\":\"" + invoiceId
                + "\",\"total\":\"" + total + "\"}";
    }
}
