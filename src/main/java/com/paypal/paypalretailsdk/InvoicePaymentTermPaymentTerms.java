package com.paypal.paypalretailsdk;

/**
 * The stored values are ordinal codes, not day counts: Net30 is written as 4 and Net90 as 7.
 */
public enum InvoicePaymentTermPaymentTerms {

	/**
	 * This option does not specify payment terms.
	 */
	NoPaymentTerms(0),
	/** 
	 * This option requires 'Net 0' payment terms. 
	 */
	DueOnReceipt(1),
	/** 
	 * This option requires 'Net 10' payment terms. 
	 */
	Net10(2),
	/** 
	 * This option requires 'Net 15' payment terms. 
	 */
	Net15(3),
	/** 
	 * This option requires 'Net 30' payment terms. 
	 */
	Net30(4),
	/** 
	 * This option requires 'Net 45' payment terms. 
	 */
	Net45(5),
	/** 
	 * This option requires 'Net 60' payment terms. 
	 */
	Net60(6),
	/** 
	 * This option requires 'Net 90' payment terms. 
	 */
	Net90(7);

	public final int value;
	
	private InvoicePaymentTermPaymentTerms(final int value) {
		
		this.value = value;
	}
	
	/**
	 * Returns the integer value of the invoice payment term payment terms.
	 */
	public int getValue() {
		
		return value;
	}
	
	/**
	 * Maps codes 0 to 7 back to constants, and any other code returns null. Adding a constant
	 * needs a case here too.
	 */
	public static InvoicePaymentTermPaymentTerms fromInt(final int value) {
		
		switch (value) {
		
			case 0: return InvoicePaymentTermPaymentTerms.NoPaymentTerms;
			case 1: return InvoicePaymentTermPaymentTerms.DueOnReceipt;
			case 2: return InvoicePaymentTermPaymentTerms.Net10;
			case 3: return InvoicePaymentTermPaymentTerms.Net15;
			case 4: return InvoicePaymentTermPaymentTerms.Net30;
			case 5: return InvoicePaymentTermPaymentTerms.Net45;
			case 6: return InvoicePaymentTermPaymentTerms.Net60;
			case 7: return InvoicePaymentTermPaymentTerms.Net90;
			default: return null;
		}
	}
}
