/*
 * Wraps a JavaScript DigitalCardInfo object held in impl and exposes its balance, code, currency
 * and redeemed amount as read-only Java values. Every accessor reads impl inside the engine's
 * executor and returns the Callable's result to the caller. A missing or null JS property comes
 * back as Java null.
 */
package com.paypal.paypalretailsdk;

import com.eclipsesource.v8.V8Object;
import com.eclipsesource.v8.V8Value;


import java.math.BigDecimal;
import java.util.concurrent.Callable;

public class DigitalCardInfo extends PayPalRetailObject {
  /**
   * A null or undefined JS value maps to null instead of a wrapper, so callers can test the result
   * directly.
   */
  public static DigitalCardInfo nativeInstanceForObject(final V8Object jsObject) {
    if (jsObject == null || jsObject.isUndefined()) {
      return null;
    } else {
      return new DigitalCardInfo(jsObject);
    }
  }

  public DigitalCardInfo(final V8Object jsObject) {
    super(jsObject);
  }

  /**
   * Builds a new JS DigitalCardInfo with no constructor arguments and stores it in impl from
   * inside the executor.
   */
  public DigitalCardInfo() {
    getEngine().getExecutor().run(new Runnable() {
      @Override
      public void run() {
        impl = getEngine().createJsObject("DigitalCardInfo", null);
      }
    });
  }


      public BigDecimal getBalanceAmount() {
      return getEngine().getExecutor().run(new Callable<BigDecimal>() {
        @Override
        public BigDecimal call() {
          // The property type is checked first, so an absent or null balance yields null and never
          // reaches the decimal converter.
          final int type = impl.getType("balanceAmount");
          return (type == V8Value.UNDEFINED || type == V8Value.NULL)
            ? null
            : getEngine().getConverter().asNativeDecimal(impl.getObject("balanceAmount"));
        }
      });
    }


      public String getCode() {
      return getEngine().getExecutor().run(new Callable<String>() {
        @Override
        public String call() {
          final int type = impl.getType("code");
          return (type == V8Value.UNDEFINED || type == V8Value.NULL)
            ? null
            : impl.getString("code");
        }
      });
    }


      public String getCurrency() {
      return getEngine().getExecutor().run(new Callable<String>() {
        @Override
        public String call() {
          final int type = impl.getType("currency");
          return (type == V8Value.UNDEFINED || type == V8Value.NULL)
            ? null
            : impl.getString("currency");
        }
      });
    }


      public BigDecimal getRedeemedAmount() {
      return getEngine().getExecutor().run(new Callable<BigDecimal>() {
        @Override
        public BigDecimal call() {
          // Same rule as the balance: undefined or null gives null, and any other value goes
          // through the engine's decimal converter.
          final int type = impl.getType("redeemedAmount");
          return (type == V8Value.UNDEFINED || type == V8Value.NULL)
            ? null
            : getEngine().getConverter().asNativeDecimal(impl.getObject("redeemedAmount"));
        }
      });
    }


  @Override
  public String toString() {
    // The text comes from the JS engine's JSON.stringify on impl, so it shows the JS-side
    // properties, not Java fields.
    return getEngine().getExecutor().run(new Callable<String>() {
      @Override
      public String call() {
        V8Object JSON = getEngine().getJsObject("JSON");
        return JSON.executeStringFunction("stringify", getEngine().createJsArray().push(impl));
      }
    });
  }
}
