/*
 * Wraps a JavaScript QRC record and exposes its content, content type, ids, payer, payment method,
 * status, response code and transaction number, each read through the engine's executor. String
 * and object fields read as null when their type code is 99 or 0, while enum fields fall back to
 * the integer 0 and then go through that enum's fromInt. Only the payment method can be written
 * back.
 */
package com.paypal.paypalretailsdk;

import com.eclipsesource.v8.V8Object;


import java.util.concurrent.Callable;

/**
 * Extends Record, so the wrapping constructor passes the JavaScript object up through Record's
 * constructor.
 */
public class QRCRecord extends Record {
    public QRCRecord(V8Object ro) {super(ro);}

    public static QRCRecord nativeInstanceForObject(V8Object ro) {
        return ro!=null && !ro.isUndefined()?new QRCRecord(ro):null;
    }

    public String getContent() {
        return getEngine().getExecutor().run(new Callable<String>() {
            public String call() {
                int jsType = impl.getType("content");
                return (jsType!=99)&&(jsType!=0)?impl.getString("content"):null;
            }
        });
    }

    public QRCContentType getContentType() {
        return getEngine().getExecutor().run(new Callable<QRCContentType>() {
            public QRCContentType call() {
                int jsType = impl.getType("contentType");
                // When the field is missing, code 0 is used, so fromInt returns URL rather than
                // null; a present value other than 0 or 1 yields null.
                return QRCContentType.fromInt(
                    (jsType!=99)&&(jsType!=0)?impl.getInteger("contentType"):0
                );
            }
        });
    }

    public String getCorrelationId() {
        return getEngine().getExecutor().run(new Callable<String>() {
            public String call() {
                int jsType = impl.getType("correlationId");
                return (jsType!=99)&&(jsType!=0)?impl.getString("correlationId"):null;
            }
        });
    }

    public String getInvoiceId() {
        return getEngine().getExecutor().run(new Callable<String>() {
            public String call() {
                int jsType = impl.getType("invoiceId");
                return (jsType!=99)&&(jsType!=0)?impl.getString("invoiceId"):null;
            }
        });
    }

    public Payer getPayer() {
        return getEngine().getExecutor().run(new Callable<Payer>() {
            public Payer call() {
                int jsType = impl.getType("payer");
                if ((jsType!=99)&&(jsType!=0)) {
                    // The payer object is converted by the engine's converter into a Payer; a
                    // missing payer returns null instead.
                    return getEngine().getConverter().asNative(impl.getObject("payer"),Payer.class);
                } else {
                    return null;
                }
            }
        });
    }

    public InvoicePaymentMethod getPaymentMethod() {
        return getEngine().getExecutor().run(new Callable<InvoicePaymentMethod>() {
            public InvoicePaymentMethod call() {
                int jsType = impl.getType("paymentMethod");
                // A missing paymentMethod falls back to code 0 before
                // InvoicePaymentMethod.fromInt, so the result is whatever that enum maps 0 to.
                return InvoicePaymentMethod.fromInt(
                    (jsType!=99)&&(jsType!=0)?impl.getInteger("paymentMethod"):0
                );
            }
        });
    }

    public QRCStatus getQrcStatus() {
        return getEngine().getExecutor().run(new Callable<QRCStatus>() {
            public QRCStatus call() {
                int jsType = impl.getType("qrcStatus");
                // The same fallback applies to the status: an absent qrcStatus is read as 0 and
                // passed to QRCStatus.fromInt.
                return QRCStatus.fromInt(
                    (jsType!=99)&&(jsType!=0)?impl.getInteger("qrcStatus"):0
                );
            }
        });
    }

    public String getResponseCode() {
        return getEngine().getExecutor().run(new Callable<String>() {
            public String call() {
                int jsType = impl.getType("responseCode");
                return (jsType!=99)&&(jsType!=0)?impl.getString("responseCode"):null;
            }
        });
    }

    public String getSessionId() {
        return getEngine().getExecutor().run(new Callable<String>() {
            public String call() {
                int jsType = impl.getType("sessionId");
                return (jsType!=99)&&(jsType!=0)?impl.getString("sessionId"):null;
            }
        });
    }

    public String getTransactionNumber() {
        return getEngine().getExecutor().run(new Callable<String>() {
            public String call() {
                int jsType = impl.getType("transactionNumber");
                return (jsType!=99)&&(jsType!=0)?impl.getString("transactionNumber"):null;
            }
        });
    }

    public void setPaymentMethod(final InvoicePaymentMethod value) {
        getEngine().getExecutor().run(new Runnable() {
            public void run() {
                // The enum is stored as its integer code from getValue, the same code
                // getPaymentMethod reads back; a null value fails with a NullPointerException when
                // the task runs.
                impl.add("paymentMethod",value.getValue());
            }
        });
    }

    @Override
    public String toString() {
        return getEngine().getExecutor().run(new Callable<String>() {
            public String call() {
                V8Object jsonClass = getEngine().getJsObject("JSON");
                // The JSON text comes from JSON.stringify on the wrapped record.
                return jsonClass.executeStringFunction("stringify", getEngine().createJsArray().push(impl));
            }
        });
    }
}
