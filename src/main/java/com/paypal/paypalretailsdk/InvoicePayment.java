package com.paypal.paypalretailsdk;

import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8Object;


import java.math.BigDecimal;
import java.util.Date;
import java.util.concurrent.Callable;

/**
 * Java view of a JavaScript InvoicePayment object held in impl. Every read and write of impl is
 * wrapped in an executor task, so all V8 access stays on the engine's executor.
 */
public class InvoicePayment extends PayPalRetailObject {

	/**
	 * Creates a new JavaScript object for InvoicePayment.
	 */
	public InvoicePayment() {

		// impl is assigned inside this task and stays unset until the executor has run it.
		getEngine().getExecutor().run(new Runnable() {
			
			@Override
			public void run() {
				
				impl = getEngine().createJsObject("InvoicePayment", null);
			}
		});
	}
	
	/**
	 * Creates a InvoicePayment with an existing JavaScript object.
	 * @param impl The JavaScript object.
	 */
	public InvoicePayment(final V8Object impl) {

		super(impl);
	}
	
	/**
	 * Returns the best-possible subclass for the specified native object.
	 */
	public static InvoicePayment nativeInstanceForObject(final V8Object impl) {

		// If impl is nil, then return nil.
		if (impl == null || impl.isUndefined()) {
			
			// A Java null and a JavaScript undefined both give null instead of a wrapper around an
			// empty object.
			return null;
		}
		
		// If impl is '_native' is a String, then check for a custom class.
		Object nativeType = impl.get("_native");
		
		// Only the exact string RetailInvoicePayment selects the subclass. Any other _native
		// value, or a value that is not a string, falls through to a plain InvoicePayment.
		if (nativeType != null && nativeType instanceof String) {
			
			if ("RetailInvoicePayment".equals(nativeType)) {
				
				return new RetailInvoicePayment(impl);
			}
		}
		
		// Otherwise simply return an instance of the class.
		return new InvoicePayment(impl);
	}
	
	/**
	 * A decimal containing the amount for the payment.
	 */
	public BigDecimal getAmount() {

		return getEngine().getExecutor().run(new Callable<BigDecimal>() {
			
			@Override
			public BigDecimal call() {

				int type = impl.getType("amount");
				// A missing amount reads as null, not zero. Only a present value goes through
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
				
				impl.add("amount", getEngine().getConverter().asJsDecimal(amount));
			}
		});
	}
	/**
	 * A string containing the currency for the payment.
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
	 * A date containing the date of the payment.
	 */
	public Date getDate() {

		return getEngine().getExecutor().run(new Callable<Date>() {
			
			@Override
			public Date call() {

				int type = impl.getType("date");
				// As with amount, an absent date gives null rather than a default date.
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
				
				impl.add("date", getEngine().getConverter().asJsDate(date));
			}
		});
	}
	/**
	 * A string containing the date in a human-readable format.
	 */
	public String getFormattedDate() {

		return getEngine().getExecutor().run(new Callable<String>() {
			
			@Override
			public String call() {

				int type = impl.getType("formattedDate");
				return type == V8.UNKNOWN || type == V8.UNDEFINED ? null : impl.getString("formattedDate");
			}
		});
	}
	/**
	 * Sets the receiver's {@code formattedDate}.
	 */
	public void setFormattedDate(final String formattedDate) {

		getEngine().getExecutor().run(new Runnable() {
			
			@Override
			public void run() {
				
				impl.add("formattedDate", formattedDate);
			}
		});
	}
	/**
	 * How the invoice payment is to be, or was, paid.
	 */
	public InvoicePaymentMethod getMethod() {

		return getEngine().getExecutor().run(new Callable<InvoicePaymentMethod>() {
			
			@Override
			public InvoicePaymentMethod call() {

				int type = impl.getType("method");
				// An absent method reads as 0, which fromInt maps to NONE, so an unset method and
				// an explicit NONE look the same. A stored code outside 0 to 11 returns null.
				int result = type == V8.UNKNOWN || type == V8.UNDEFINED ? 0 : impl.getInteger("method");
				return InvoicePaymentMethod.fromInt(result);
			}
		});
	}
	/**
	 * Sets the receiver's {@code method}.
	 */
	public void setMethod(final InvoicePaymentMethod method) {

		getEngine().getExecutor().run(new Runnable() {
			
			@Override
			public void run() {
				
				// A null method throws NullPointerException here, inside the executor task.
				impl.add("method", method.getValue());
			}
		});
	}
	/**
	 * A string containing a custom note a merchant has added to the
	 * payment.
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
	 * A string containing the transaction reference number for the payment.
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
	 * Sets the receiver's {@code transactionID}.
	 */
	public void setTransactionID(final String transactionID) {

		getEngine().getExecutor().run(new Runnable() {
			
			@Override
			public void run() {
				
				impl.add("transactionID", transactionID);
			}
		});
	}
	/**
	 * A string containing the transaction type for the payment.
	 */
	public String getTransactionType() {

		return getEngine().getExecutor().run(new Callable<String>() {
			
			@Override
			public String call() {

				int type = impl.getType("transactionType");
				return type == V8.UNKNOWN || type == V8.UNDEFINED ? null : impl.getString("transactionType");
			}
		});
	}
	/**
	 * The type for the invoice payment.
	 */
	public InvoicePaymentType getType() {

		return getEngine().getExecutor().run(new Callable<InvoicePaymentType>() {
			
			@Override
			public InvoicePaymentType call() {

				int type = impl.getType("type");
				// Same rule as getMethod: an absent type reads as InvoicePaymentType.fromInt(0).
				int result = type == V8.UNKNOWN || type == V8.UNDEFINED ? 0 : impl.getInteger("type");
				return InvoicePaymentType.fromInt(result);
			}
		});
	}

	@Override
	public String toString() {
	
		return getEngine().getExecutor().run(new Callable<String>() {
			
			public String call() {
				
				// The whole JavaScript object is serialized with the engine's JSON.stringify, so
				// the output shows the properties held on the JS side.
				V8Object JSON = getEngine().getJsObject("JSON");
				return JSON.executeStringFunction("stringify", getEngine().createJsArray().push(impl));
			}
		});
	}
}
