/*
 * Exposes a JavaScript InvoicingService to Java through a fixed pattern. Each static request
 * method runs on the engine's executor and turns its Java callback into a JavaScript function with
 * the matching wrapJavaFn overload. It then pushes any request values, followed by that function,
 * into a JavaScript array and calls the static function of the same name on the JavaScript
 * InvoicingService class. Results arrive when JavaScript invokes the wrapped function with an
 * error and a result; these are converted to Java objects and passed to the callback interface.
 * Instances hold a JavaScript object in impl, either created fresh or adopted from an existing
 * handle, and print it as JSON.
 */
package com.paypal.paypalretailsdk;

import com.eclipsesource.v8.JavaVoidCallback;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Object;
import com.eclipsesource.v8.V8Value;


import java.util.concurrent.Callable;

/**
 * The request methods are static and never touch impl, so they can be called without creating an
 * instance.
 */
public class InvoicingService extends PayPalRetailObject {
    /**
     * Creates a new JavaScript InvoicingService object on the engine's executor and stores it in
     * impl; null is passed as the constructor's argument list.
     */
    public InvoicingService() {
        this.getEngine().getExecutor().run(new Runnable() {
            @Override
            public void run() {
                impl = getEngine().createJsObject("InvoicingService", null);
            }
        });
    }

    /**
     * Adopts an existing JavaScript object as impl through the superclass instead of creating one;
     * nativeInstanceForObject relies on this to wrap handles coming from JavaScript.
     */
    public InvoicingService(V8Object arg) {
        super(arg);
    }

    /**
     * The callback is the only argument, so the JavaScript function receives a one-element array.
     * Its reply reaches completionHandler through the GetAccountSummaryCallback overload of
     * wrapJavaFn.
     */
    public static void getAccountSummary(final GetAccountSummaryCallback completionHandler) {
        getEngine().getExecutor().run(new Runnable() {
            @Override
            public void run() {
                // fn is a Java handle to a JavaScript function, and it must be released. In every
                // request method here it is pushed after the request values, so the callback is
                // always the last argument.
                V8Object fn = wrapJavaFn(completionHandler);
                V8Array args = getEngine().createJsArray()
                            .push(fn);
                        getEngine().getJSClass("InvoicingService").executeVoidFunction("getAccountSummary", args);
                // The argument array and fn are separate handles, so each is released on its own
                // once the call has returned.
                args.release();
                fn.release();
            }
        });
    }

    /**
     * The invoice ID is pushed as a plain JavaScript string ahead of the callback, giving the call
     * (invoiceID, fn).
     */
    public static void getInvoice(final String invoiceID, final GetInvoiceCallback completionHandler) {
        getEngine().getExecutor().run(new Runnable() {
            @Override
            public void run() {
                V8Object fn = wrapJavaFn(completionHandler);
                V8Array args = getEngine().createJsArray()
                .push(invoiceID)
                            .push(fn);
                        getEngine().getJSClass("InvoicingService").executeVoidFunction("getInvoice", args);
                args.release();
                fn.release();
            }
        });
    }

    /**
     * The request object is not pushed as is. The engine's converter first turns it into a
     * JavaScript value, so the call receives (converted params, fn).
     */
    public static void getInvoices(final InvoiceListRequest params, final GetInvoicesCallback completionHandler) {
        getEngine().getExecutor().run(new Runnable() {
            @Override
            public void run() {
                V8Object fn = wrapJavaFn(completionHandler);
                V8Array args = getEngine().createJsArray()
                .push(getEngine().getConverter().asJs(params))
                            .push(fn);
                        getEngine().getJSClass("InvoicingService").executeVoidFunction("getInvoices", args);
                args.release();
                fn.release();
            }
        });
    }

    /**
     * Takes no request values, so the JavaScript call receives only the wrapped callback, which
     * later delivers an error and the next number as a string.
     */
    public static void getNextInvoiceNumber(final GetNextInvoiceNumberCallback completionHandler) {
        getEngine().getExecutor().run(new Runnable() {
            @Override
            public void run() {
                V8Object fn = wrapJavaFn(completionHandler);
                V8Array args = getEngine().createJsArray()
                            .push(fn);
                        getEngine().getJSClass("InvoicingService").executeVoidFunction("getNextInvoiceNumber", args);
                args.release();
                fn.release();
            }
        });
    }

    /**
     * Takes no request values; the reply is converted to an InvoiceTemplatesResponse by the
     * matching wrapJavaFn overload.
     */
    public static void getTemplates(final GetTemplatesCallback completionHandler) {
        getEngine().getExecutor().run(new Runnable() {
            @Override
            public void run() {
                V8Object fn = wrapJavaFn(completionHandler);
                V8Array args = getEngine().createJsArray()
                            .push(fn);
                        getEngine().getJSClass("InvoicingService").executeVoidFunction("getTemplates", args);
                args.release();
                fn.release();
            }
        });
    }

    /**
     * Maps a missing Java reference or a JavaScript undefined to null, so callers never get a
     * wrapper around nothing. Any other handle is wrapped as is, with no check that it really is
     * an InvoicingService object.
     */
    public static InvoicingService nativeInstanceForObject(V8Object arg) {
        if (arg == null || arg.isUndefined()) {
            return null;
        } else {
            return new InvoicingService(arg);
        }
    }

    /**
     * Follows the same path as getInvoices, but converts an InvoiceSearchRequest and calls
     * searchInvoices; both calls reply with an InvoiceListResponse.
     */
    public static void searchInvoices(final InvoiceSearchRequest params, final SearchInvoicesCallback completionHandler) {
        getEngine().getExecutor().run(new Runnable() {
            @Override
            public void run() {
                V8Object fn = wrapJavaFn(completionHandler);
                V8Array args = getEngine().createJsArray()
                .push(getEngine().getConverter().asJs(params))
                            .push(fn);
                        getEngine().getJSClass("InvoicingService").executeVoidFunction("searchInvoices", args);
                args.release();
                fn.release();
            }
        });
    }

    /**
     * Builds a three-element array in the order fileHandle, contentType, callback. Swapping the
     * first two pushes would put each string in the other's slot.
     */
    public static void uploadFile(final String fileHandle, final String contentType, final UploadFileCallback completionHandler) {
        getEngine().getExecutor().run(new Runnable() {
            @Override
            public void run() {
                V8Object fn = wrapJavaFn(completionHandler);
                V8Array args = getEngine().createJsArray()
                .push(fileHandle)
                .push(contentType)
                            .push(fn);
                        getEngine().getJSClass("InvoicingService").executeVoidFunction("uploadFile", args);
                args.release();
                fn.release();
            }
        });
    }

    /**
     * Each callback interface has one method taking an error and a result. The wrapJavaFn
     * overloads pass null for either one when JavaScript omits it or passes undefined.
     */
    public interface GetAccountSummaryCallback {
        void getAccountSummary(PayPalError error, AccountSummary accountSummary);
    }

    public interface UploadFileCallback {
        void uploadFile(PayPalError error, InvoiceAttachment attachment);
    }

    public interface GetTemplatesCallback {
        void getTemplates(PayPalError error, InvoiceTemplatesResponse templatesResponse);
    }

    public interface SearchInvoicesCallback {
        void searchInvoices(PayPalError error, InvoiceListResponse listResponse);
    }

    public interface GetInvoicesCallback {
        void getInvoices(PayPalError error, InvoiceListResponse listResponse);
    }

    public interface GetInvoiceCallback {
        void getInvoice(PayPalError error, Invoice invoice);
    }

    public interface GetNextInvoiceNumberCallback {
        void getNextInvoiceNumber(PayPalError error, String nextNumber);
    }

    /**
     * Turns the callback into a JavaScript function. The Java method is registered on a temporary
     * object under the property name _, the function is read back out, and the holder object is
     * released. Only the function handle is returned, and the caller must release it.
     */
    public static V8Object wrapJavaFn(final GetAccountSummaryCallback javaInterface) {
        return getEngine().getExecutor().run(new Callable<V8Object>() {
            @Override
            public V8Object call() {
                V8Object runtime = getEngine().createJsObject();
                runtime.registerJavaMethod(new JavaVoidCallback() {
                    @Override
                    public void invoke(V8Object receiver, V8Array args) {
                        // Each argument is read only when it is present and not undefined. For
                        // example, a call carrying just an error object has length 1, so param2
                        // becomes null without index 1 being read. A call with (undefined,
                        // summary) gives a null error and a converted AccountSummary.
                        PayPalError param1 = args.length() > 0 && args.getType(0) != V8Value.UNDEFINED ? (PayPalError) getEngine().getConverter().asNative(args.getObject(0), PayPalError.class) : null;
                        AccountSummary param2 = args.length() > 1 && args.getType(1) != V8Value.UNDEFINED ? (AccountSummary) getEngine().getConverter().asNative(args.getObject(1), AccountSummary.class) : null;
                        // The Java callback runs synchronously inside the JavaScript call, before
                        // control returns to the JavaScript side.
                        javaInterface.getAccountSummary(param1, param2);
                    }
                }, "_");
                // getObject returns a separate handle to the registered function, so that handle
                // stays valid after runtime is released.
                V8Object result = runtime.getObject("_");
                runtime.release();
                return result;
            }
        });
    }

    /**
     * Same wrapping pattern, with argument 1 converted to an InvoiceAttachment and handed to
     * uploadFile.
     */
    public static V8Object wrapJavaFn(final UploadFileCallback javaInterface) {
        return getEngine().getExecutor().run(new Callable<V8Object>() {
            @Override
            public V8Object call() {
                V8Object runtime = getEngine().createJsObject();
                runtime.registerJavaMethod(new JavaVoidCallback() {
                    @Override
                    public void invoke(V8Object receiver, V8Array args) {
                        PayPalError param1 = args.length() > 0 && args.getType(0) != V8Value.UNDEFINED ? (PayPalError) getEngine().getConverter().asNative(args.getObject(0), PayPalError.class) : null;
                        InvoiceAttachment param2 = args.length() > 1 && args.getType(1) != V8Value.UNDEFINED ? (InvoiceAttachment) getEngine().getConverter().asNative(args.getObject(1), InvoiceAttachment.class) : null;
                        javaInterface.uploadFile(param1, param2);
                    }
                }, "_");
                V8Object result = runtime.getObject("_");
                runtime.release();
                return result;
            }
        });
    }

    /**
     * Same wrapping pattern, with argument 1 converted to an InvoiceTemplatesResponse for
     * getTemplates.
     */
    public static V8Object wrapJavaFn(final GetTemplatesCallback javaInterface) {
        return getEngine().getExecutor().run(new Callable<V8Object>() {
            @Override
            public V8Object call() {
                V8Object runtime = getEngine().createJsObject();
                runtime.registerJavaMethod(new JavaVoidCallback() {
                    @Override
                    public void invoke(V8Object receiver, V8Array args) {
                        PayPalError param1 = args.length() > 0 && args.getType(0) != V8Value.UNDEFINED ? (PayPalError) getEngine().getConverter().asNative(args.getObject(0), PayPalError.class) : null;
                        InvoiceTemplatesResponse param2 = args.length() > 1 && args.getType(1) != V8Value.UNDEFINED ? (InvoiceTemplatesResponse) getEngine().getConverter().asNative(args.getObject(1), InvoiceTemplatesResponse.class) : null;
                        javaInterface.getTemplates(param1, param2);
                    }
                }, "_");
                V8Object result = runtime.getObject("_");
                runtime.release();
                return result;
            }
        });
    }

    /**
     * Same wrapping pattern for searchInvoices, with argument 1 converted to an
     * InvoiceListResponse.
     */
    public static V8Object wrapJavaFn(final SearchInvoicesCallback javaInterface) {
        return getEngine().getExecutor().run(new Callable<V8Object>() {
            @Override
            public V8Object call() {
                V8Object runtime = getEngine().createJsObject();
                runtime.registerJavaMethod(new JavaVoidCallback() {
                    @Override
                    public void invoke(V8Object receiver, V8Array args) {
                        // This overload and the GetInvoicesCallback one convert the same two
                        // types; they differ only in which interface method they call.
                        PayPalError param1 = args.length() > 0 && args.getType(0) != V8Value.UNDEFINED ? (PayPalError) getEngine().getConverter().asNative(args.getObject(0), PayPalError.class) : null;
                        InvoiceListResponse param2 = args.length() > 1 && args.getType(1) != V8Value.UNDEFINED ? (InvoiceListResponse) getEngine().getConverter().asNative(args.getObject(1), InvoiceListResponse.class) : null;
                        javaInterface.searchInvoices(param1, param2);
                    }
                }, "_");
                V8Object result = runtime.getObject("_");
                runtime.release();
                return result;
            }
        });
    }

    /**
     * Same wrapping pattern for getInvoices, again converting argument 1 to an
     * InvoiceListResponse.
     */
    public static V8Object wrapJavaFn(final GetInvoicesCallback javaInterface) {
        return getEngine().getExecutor().run(new Callable<V8Object>() {
            @Override
            public V8Object call() {
                V8Object runtime = getEngine().createJsObject();
                runtime.registerJavaMethod(new JavaVoidCallback() {
                    @Override
                    public void invoke(V8Object receiver, V8Array args) {
                        PayPalError param1 = args.length() > 0 && args.getType(0) != V8Value.UNDEFINED ? (PayPalError) getEngine().getConverter().asNative(args.getObject(0), PayPalError.class) : null;
                        InvoiceListResponse param2 = args.length() > 1 && args.getType(1) != V8Value.UNDEFINED ? (InvoiceListResponse) getEngine().getConverter().asNative(args.getObject(1), InvoiceListResponse.class) : null;
                        javaInterface.getInvoices(param1, param2);
                    }
                }, "_");
                V8Object result = runtime.getObject("_");
                runtime.release();
                return result;
            }
        });
    }

    /**
     * Same wrapping pattern, with argument 1 converted to an Invoice for getInvoice.
     */
    public static V8Object wrapJavaFn(final GetInvoiceCallback javaInterface) {
        return getEngine().getExecutor().run(new Callable<V8Object>() {
            @Override
            public V8Object call() {
                V8Object runtime = getEngine().createJsObject();
                runtime.registerJavaMethod(new JavaVoidCallback() {
                    @Override
                    public void invoke(V8Object receiver, V8Array args) {
                        PayPalError param1 = args.length() > 0 && args.getType(0) != V8Value.UNDEFINED ? (PayPalError) getEngine().getConverter().asNative(args.getObject(0), PayPalError.class) : null;
                        Invoice param2 = args.length() > 1 && args.getType(1) != V8Value.UNDEFINED ? (Invoice) getEngine().getConverter().asNative(args.getObject(1), Invoice.class) : null;
                        javaInterface.getInvoice(param1, param2);
                    }
                }, "_");
                V8Object result = runtime.getObject("_");
                runtime.release();
                return result;
            }
        });
    }

    /**
     * Same wrapping pattern for the next-invoice-number reply, whose result is a bare string
     * rather than a converted object.
     */
    public static V8Object wrapJavaFn(final GetNextInvoiceNumberCallback javaInterface) {
        return getEngine().getExecutor().run(new Callable<V8Object>() {
            @Override
            public V8Object call() {
                V8Object runtime = getEngine().createJsObject();
                runtime.registerJavaMethod(new JavaVoidCallback() {
                    @Override
                    public void invoke(V8Object receiver, V8Array args) {
                        PayPalError param1 = args.length() > 0 && args.getType(0) != V8Value.UNDEFINED ? (PayPalError) getEngine().getConverter().asNative(args.getObject(0), PayPalError.class) : null;
                        // This result is read directly as a string, without converter conversion.
                        String param2 = args.length() > 1 && args.getType(1) != V8Value.UNDEFINED ? args.getString(1) : null;
                        // A null error with a non-null number is the success case. Either value is
                        // null when JavaScript passes undefined or fewer arguments.
                        javaInterface.getNextInvoiceNumber(param1, param2);
                    }
                }, "_");
                V8Object result = runtime.getObject("_");
                runtime.release();
                return result;
            }
        });
    }

    /**
     * Serialises impl with the JavaScript JSON.stringify, so the text shows the object as
     * JavaScript sees it. Both the argument array and the JSON handle are released before the
     * string is returned.
     */
    @Override
    public String toString() {
        return getEngine().getExecutor().run(new Callable<String>() {
            @Override
            public String call() {
                V8Object json = getEngine().getJsObject("JSON");
                V8Array args = getEngine().createJsArray().push(impl);
                String result = json.executeStringFunction("stringify", args);
                args.release();
                json.release();
                return result;
            }
        });
    }
}
