package com.paypal.paypalretailsdk;

/**
 * An enumeration of payment methods.
 */
public enum InvoicePaymentMethod {

	/**
	 * No payment method.
	 */
	NONE(0),
	/**
	 * The amount is to be paid via bank transfer.
	 */
	BANK_TRANSFER(1),
	/**
	 * The amount is to be paid in cash.
	 */
	CASH(2),
	/**
	 * The amount is to be paid via check.
	 */
	CHECK(3),
	/**
	 * The amount is to be paid via credit card.
	 */
	CREDIT_CARD(4),
	/**
	 * The amount is to be paid via debit card.
	 */
	DEBIT_CARD(5),
	/**
	 * The amount is to be paid via PayPal.
	 */
	PAYPAL(6),
	/**
	 * The amount is to be paid via wire transfer.
	 */
	WIRE_TRANSFER(7),
	/**
	 * The amount is to be paid by some other arrangement.
	 */
	OTHER(8),
	DIGITAL_CARD(9),
	/**
	 * The amount is to be paid via credit card key-in.
	 */
	KEY_IN(10),
	/**
	 * The amount is to be paid via QR code.
	 */
	QRC(11);
	
	/**
	 * The integer stored in the JavaScript method property. InvoicePayment writes it in setMethod
	 * and reads it back through fromInt.
	 */
	public final int value;
	
	private InvoicePaymentMethod(final int value) {
		
		this.value = value;
	}
	
	/**
	 * Returns the integer value of the invoice payment method.
	 */
	public int getValue() {
		
		return value;
	}
	
	/**
	 * Inverse of value for codes 0 to 11. Any other code returns null rather than throwing, so
	 * callers of getMethod must handle null. Each new constant needs a matching case here.
	 */
	public static InvoicePaymentMethod fromInt(final int value) {
		
		switch (value) {
		
			case 0: return InvoicePaymentMethod.NONE;
			case 1: return InvoicePaymentMethod.BANK_TRANSFER;
			case 2: return InvoicePaymentMethod.CASH;
			case 3: return InvoicePaymentMethod.CHECK;
			case 4: return InvoicePaymentMethod.CREDIT_CARD;
			case 5: return InvoicePaymentMethod.DEBIT_CARD;
			case 6: return InvoicePaymentMethod.PAYPAL;
			case 7: return InvoicePaymentMethod.WIRE_TRANSFER;
			case 8: return InvoicePaymentMethod.OTHER;
			case 9: return InvoicePaymentMethod.DIGITAL_CARD;
			case 10: return InvoicePaymentMethod.KEY_IN;
			case 11: return InvoicePaymentMethod.QRC;
			default: return null;
		}
	}
}
