package com.paypal.paypalretailsdk;

import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8Object;


import java.math.BigDecimal;
import java.util.Date;
import java.util.concurrent.Callable;

/**
 *  Represents an invoice refund.
 */
public class InvoiceRefund extends PayPalRetailObject {

	/**
	 * Creates a new JavaScript object for InvoiceRefund.
	 */
	public InvoiceRefund() {

		// impl is assigned inside this task and stays unset until the executor runs it.
		getEngine().getExecutor().run(new Runnable() {
			
			@Override
			public void run() {
				
				impl = getEngine().createJsObject("InvoiceRefund", null);
			}
		});
	}
	
	/**
	 * Creates a InvoiceRefund with an existing JavaScript object.
	 * @param impl The JavaScript object.
	 */
	public InvoiceRefund(final V8Object impl) {

		super(impl);
	}
	
	/**
	 * Returns the best-possible subclass for the specified native object.
	 */
	public static InvoiceRefund nativeInstanceForObject(final V8Object impl) {

		// If impl is nil, then return nil.
		if (impl == null || impl.isUndefined()) {
			
			// Null or undefined objects map to null rather than to an empty refund.
			return null;
		}
		
		// Otherwise simply return an instance of the class.
		return new InvoiceRefund(impl);
	}
	
	/**
	 * A decimal number containing the amount for the refund.
	 */
	public BigDecimal getAmount() {

		return getEngine().getExecutor().run(new Callable<BigDecimal>() {
			
			@Override
			public BigDecimal call() {

				int type = impl.getType("amount");
				// An absent amount returns null rather than zero. A present one goes through
				// the engine converter.
				return type == V8.UNKNOWN || type == V8.UNDEFINED ? null : getEngine().getConverter().asNativeDecimal(impl.getObject("amount"));
			}
		});
	}
	/**
	 * Sets the receiver's {@code amount}.
	 */
	public void setAmount(final BigDecimal amount) {

		getEngine().getExecutor().run(new Runnable() {
			
			@Override
			public void run() {
				
				// The engine converter turns the BigDecimal into its JavaScript decimal form
				// before it is stored.
				impl.add("amount", getEngine().getConverter().asJsDecimal(amount));
			}
		});
	}
	/**
	 * A string containing the currency for the refund.
	 */
	public String getCurrency() {

		return getEngine().getExecutor().run(new Callable<String>() {
			
			@Override
			public String call() {

				int type = impl.getType("currency");
				return type == V8.UNKNOWN || type == V8.UNDEFINED ? null : impl.getString("currency");
			}
		});
	}
	/**
	 * Sets the receiver's {@code currency}.
	 */
	public void setCurrency(final String currency) {

		getEngine().getExecutor().run(new Runnable() {
			
			@Override
			public void run() {
				
				impl.add("currency", currency);
			}
		});
	}
	/**
	 * A date containing the date of the refund.
	 */
	public Date getDate() {

		return getEngine().getExecutor().run(new Callable<Date>() {
			
			@Override
			public Date call() {

				int type = impl.getType("date");
				// An absent date returns null rather than a default date.
				return type == V8.UNKNOWN || type == V8.UNDEFINED ? null : getEngine().getConverter().asNativeDate(impl.getObject("date"));
			}
		});
	}
	/**
	 * Sets the receiver's {@code date}.
	 */
	public void setDate(final Date date) {

		getEngine().getExecutor().run(new Runnable() {
			
			@Override
			public void run() {
				
				// The engine converter turns the Date into its JavaScript form before it is
				// stored.
				impl.add("date", getEngine().getConverter().asJsDate(date));
			}
		});
	}
	/**
	 * A string containing a note about the refund.
	 */
	public String getNote() {

		return getEngine().getExecutor().run(new Callable<String>() {
			
			@Override
			public String call() {

				int type = impl.getType("note");
				return type == V8.UNKNOWN || type == V8.UNDEFINED ? null : impl.getString("note");
			}
		});
	}
	/**
	 * Sets the receiver's {@code note}.
	 */
	public void setNote(final String note) {

		getEngine().getExecutor().run(new Runnable() {
			
			@Override
			public void run() {
				
				impl.add("note", note);
			}
		});
	}
	/**
	 * A string containing a transaction identifier associated with the refund.
	 */
	public String getTransactionID() {

		return getEngine().getExecutor().run(new Callable<String>() {
			
			@Override
			public String call() {

				int type = impl.getType("transactionID");
				return type == V8.UNKNOWN || type == V8.UNDEFINED ? null : impl.getString("transactionID");
			}
		});
	}
	/**
	 * A string containing the type of the refund.
	 */
	public String getType() {

		return getEngine().getExecutor().run(new Callable<String>() {
			
			@Override
			public String call() {

				int type = impl.getType("type");
				// Unlike InvoicePayment.getType, the refund type is a plain string, not an enum,
				// so no code mapping applies.
				return type == V8.UNKNOWN || type == V8.UNDEFINED ? null : impl.getString("type");
			}
		});
	}

	@Override
	public String toString() {
	
		return getEngine().getExecutor().run(new Callable<String>() {
			
			public String call() {
				
				// Output comes from JSON.stringify on the JavaScript object, so it lists the
				// properties held on the JS side.
				V8Object JSON = getEngine().getJsObject("JSON");
				return JSON.executeStringFunction("stringify", getEngine().createJsArray().push(impl));
			}
		});
	}
}
