/*
 * Wraps a JavaScript DiscoveredCardReader object in impl and reads or writes its connection flag,
 * description, id and image id. Each getter and setter goes through the engine's executor. Getters
 * check the JS property type before reading it. Setters add the property to impl, so later getters
 * and toString see the new value.
 */
package com.paypal.paypalretailsdk;

import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Object;
import com.eclipsesource.v8.V8Value;


import java.util.concurrent.Callable;

public class DiscoveredCardReader extends PayPalRetailObject {
  /**
   * A null or undefined JS value returns null instead of a wrapper.
   */
  public static DiscoveredCardReader nativeInstanceForObject(final V8Object jsObject) {
    if (jsObject == null || jsObject.isUndefined()) {
      return null;
    } else {
      return new DiscoveredCardReader(jsObject);
    }
  }

  public DiscoveredCardReader(final V8Object jsObject) {
    super(jsObject);
  }

  /**
   * Unlike DigitalCardInfo, this passes an empty JS argument array rather than null to the
   * DiscoveredCardReader constructor.
   */
  public DiscoveredCardReader() {
    getEngine().getExecutor().run(new Runnable() {
      @Override
      public void run() {
        V8Array args = getEngine().createJsArray();
        impl = getEngine().createJsObject("DiscoveredCardReader", args);
      }
    });
  }


      public Boolean getIsConnected() {
      return getEngine().getExecutor().run(new Callable<Boolean>() {
        @Override
        public Boolean call() {
          // An undefined or null isConnected reads as false, not null, so this getter gives a
          // definite Boolean; the string getters below return null in the same case.
          final int type = impl.getType("isConnected");
          return (type == V8Value.UNDEFINED || type == V8Value.NULL)
            ? false
            : impl.getBoolean("isConnected");
        }
      });
    }


      public String getReaderDescription() {
      return getEngine().getExecutor().run(new Callable<String>() {
        @Override
        public String call() {
          final int type = impl.getType("readerDescription");
          return (type == V8Value.UNDEFINED || type == V8Value.NULL)
            ? null
            : impl.getString("readerDescription");
        }
      });
    }


      public String getReaderId() {
      return getEngine().getExecutor().run(new Callable<String>() {
        @Override
        public String call() {
          // Returns null when the JS side has no readerId, so callers cannot assume a reader id is
          // present.
          final int type = impl.getType("readerId");
          return (type == V8Value.UNDEFINED || type == V8Value.NULL)
            ? null
            : impl.getString("readerId");
        }
      });
    }


      public String getReaderImgId() {
      return getEngine().getExecutor().run(new Callable<String>() {
        @Override
        public String call() {
          final int type = impl.getType("readerImgId");
          return (type == V8Value.UNDEFINED || type == V8Value.NULL)
            ? null
            : impl.getString("readerImgId");
        }
      });
    }


      public void setIsConnected(final Boolean isConnected) {
      getEngine().getExecutor().run(new Runnable(){
        @Override
        public void run() {

          // Unboxes with booleanValue before storing, so impl holds a JS boolean rather than an
          // object.
          impl.add("isConnected", isConnected.booleanValue());
        }
      });
    }


      public void setReaderDescription(final String readerDescription) {
      getEngine().getExecutor().run(new Runnable(){
        @Override
        public void run() {

          // Stores the description on impl as given; getReaderDescription reads it back from
          // there.
          impl.add("readerDescription", readerDescription);
        }
      });
    }


      public void setReaderId(final String readerId) {
      getEngine().getExecutor().run(new Runnable(){
        @Override
        public void run() {

          impl.add("readerId", readerId);
        }
      });
    }


      public void setReaderImgId(final String readerImgId) {
      getEngine().getExecutor().run(new Runnable(){
        @Override
        public void run() {

          impl.add("readerImgId", readerImgId);
        }
      });
    }


  @Override
  public String toString() {
    // The text comes from JSON.stringify on impl, so it includes values set through these setters
    // as well as values set in JS.
    return getEngine().getExecutor().run(new Callable<String>() {
      @Override
      public String call() {
        V8Object JSON = getEngine().getJsObject("JSON");
        return JSON.executeStringFunction("stringify", getEngine().createJsArray().push(impl));
      }
    });
  }
}
