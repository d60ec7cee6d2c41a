/* Stand-in for J2V8's JavaCallback: a Java method JavaScript can call and get a value from. */
package com.eclipsesource.v8;

public interface JavaCallback {
    Object invoke(V8Object receiver, V8Array parameters);
}
