package com.paypal.paypalretailsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.paypal.manticore.JsBackedObject;

import org.junit.Before;
import org.junit.Test;

import java.math.BigDecimal;
import java.util.Date;

/**
 * The SDK's JS-backed objects on the in-memory J2V8 and Manticore stand-ins: an invoice payment
 * keeps what is set on it, and a PayPal error made from an error info reads back its fields.
 */
public class JsBackedObjectsTest {

    @Before
    public void setUp() {
        JsBackedObject.createManticoreEngine(null, null);
    }

    @Test
    public void invoicePaymentKeepsAndReturnsItsValues() {
        InvoicePayment payment = new InvoicePayment();
        Date paid = new Date(1700000000000L);
        payment.setAmount(new BigDecimal("12.50"));
        payment.setCurrency("USD");
        payment.setDate(paid);
        payment.setNote("door sale");

        assertEquals(new BigDecimal("12.50"), payment.getAmount());
        assertEquals("USD", payment.getCurrency());
        assertEquals(paid, payment.getDate());
        assertEquals("door sale", payment.getNote());
        assertNull(payment.getTransactionID());
        assertTrue(payment.toString().contains("\"currency\":\"USD\""));
    }

    @Test
    public void payPalErrorIsMadeFromErrorInfoAndReadBack() {
        PayPalErrorInfo info = new PayPalErrorInfo();
        info.setCode("600");
        info.setDomain("RetailSDK");
        info.setMessage("Card declined");
        PayPalError declined = PayPalError.makeError(null, info);

        PayPalErrorInfo retry = new PayPalErrorInfo();
        retry.setMessage("Try another card");
        PayPalError wrapped = PayPalError.makeError(declined, retry);

        assertEquals("600", declined.getCode());
        assertEquals("Card declined", declined.getMessage());
        assertEquals("RetailSDK", wrapped.getDomain());
        assertEquals("Try another card", wrapped.getMessage());
        assertNull(wrapped.getDebugId());
        assertTrue(declined.toString().contains("\"code\":\"600\""));
    }
}
