/* Stand-in for J2V8's V8RuntimeException (see V8Value for why J2V8 is stood in for). */
package com.eclipsesource.v8;

public class V8RuntimeException extends RuntimeException {
    public V8RuntimeException() {
    }

    public V8RuntimeException(String message) {
        super(message);
    }
}
