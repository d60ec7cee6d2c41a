package com.paypal.paypalretailsdk;

import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8Object;


import java.util.concurrent.Callable;

/**
 *  Represents payment terms to be associated with an invoice.
 */
public class InvoicePaymentTerm extends PayPalRetailObject {

	/**
	 * Creates a new JavaScript object for InvoicePaymentTerm.
	 */
	public InvoicePaymentTerm() {

		// impl is set only once the executor has run this task.
		getEngine().getExecutor().run(new Runnable() {
			
			@Override
			public void run() {
				
				impl = getEngine().createJsObject("InvoicePaymentTerm", null);
			}
		});
	}
	
	/**
	 * Creates a InvoicePaymentTerm with an existing JavaScript object.
	 * @param impl The JavaScript object.
	 */
	public InvoicePaymentTerm(final V8Object impl) {

		super(impl);
	}
	
	/**
	 * Returns the best-possible subclass for the specified native object.
	 */
	public static InvoicePaymentTerm nativeInstanceForObject(final V8Object impl) {

		// If impl is nil, then return nil.
		if (impl == null || impl.isUndefined()) {
			
			// A null or undefined object gives null, not an empty term.
			return null;
		}
		
		// Otherwise simply return an instance of the class.
		return new InvoicePaymentTerm(impl);
	}
	
	/**
	 * Number of days before an invoice is due.
	 */
	public Integer getDaysForTerm() {

		return getEngine().getExecutor().run(new Callable<Integer>() {
			
			@Override
			public Integer call() {

				int type = impl.getType("daysForTerm");
				// Unlike the string getters, an absent daysForTerm returns 0, not null. A term of
				// zero days and no value at all therefore look the same.
				return type == V8.UNKNOWN || type == V8.UNDEFINED ? 0 : impl.getInteger("daysForTerm");
			}
		});
	}
	/**
	 * Sets the receiver's {@code daysForTerm}.
	 */
	public void setDaysForTerm(final Integer daysForTerm) {

		getEngine().getExecutor().run(new Runnable() {
			
			@Override
			public void run() {
				
				// Unboxing a null daysForTerm throws NullPointerException inside the executor
				// task.
				impl.add("daysForTerm", daysForTerm.intValue());
			}
		});
	}
	/**
	 *  The date the invoice is due.
	 */
	public String getDueDate() {

		return getEngine().getExecutor().run(new Callable<String>() {
			
			@Override
			public String call() {

				int type = impl.getType("dueDate");
				// The due date is kept as the string the JavaScript side holds. It is not parsed
				// into a Date.
				return type == V8.UNKNOWN || type == V8.UNDEFINED ? null : impl.getString("dueDate");
			}
		});
	}
	/**
	 * Sets the receiver's {@code dueDate}.
	 */
	public void setDueDate(final String dueDate) {

		getEngine().getExecutor().run(new Runnable() {
			
			@Override
			public void run() {
				
				impl.add("dueDate", dueDate);
			}
		});
	}
	/**
	 *  The payment terms for the invoice.
	 */
	public InvoicePaymentTermPaymentTerms getPaymentTerms() {

		return getEngine().getExecutor().run(new Callable<InvoicePaymentTermPaymentTerms>() {
			
			@Override
			public InvoicePaymentTermPaymentTerms call() {

				int type = impl.getType("paymentTerms");
				// An absent paymentTerms reads as 0, which is NoPaymentTerms. Codes above 7 give
				// null.
				int result = type == V8.UNKNOWN || type == V8.UNDEFINED ? 0 : impl.getInteger("paymentTerms");
				return InvoicePaymentTermPaymentTerms.fromInt(result);
			}
		});
	}
	/**
	 * Sets the receiver's {@code paymentTerms}.
	 */
	public void setPaymentTerms(final InvoicePaymentTermPaymentTerms paymentTerms) {

		getEngine().getExecutor().run(new Runnable() {
			
			@Override
			public void run() {
				
				// A null paymentTerms throws NullPointerException here.
				impl.add("paymentTerms", paymentTerms.getValue());
			}
		});
	}

	@Override
	public String toString() {
	
		return getEngine().getExecutor().run(new Callable<String>() {
			
			public String call() {
				
				V8Object JSON = getEngine().getJsObject("JSON");
				return JSON.executeStringFunction("stringify", getEngine().createJsArray().push(impl));
			}
		});
	}
}
