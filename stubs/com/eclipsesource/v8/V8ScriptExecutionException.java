/* Stand-in for J2V8's V8ScriptExecutionException: a JavaScript error raised while calling a function. */
package com.eclipsesource.v8;

public class V8ScriptExecutionException extends V8RuntimeException {
    public V8ScriptExecutionException(String message) {
        super(message);
    }
}
