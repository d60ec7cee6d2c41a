/* Stand-in for J2V8's V8ResultUndefined: a value read or returned is not of the type asked for. */
package com.eclipsesource.v8;

public class V8ResultUndefined extends V8RuntimeException {
    public V8ResultUndefined() {
    }

    public V8ResultUndefined(String message) {
        super(message);
    }
}
