/*
 * Stand-in for J2V8's V8 runtime (see V8Value for why J2V8 is stood in for). Its properties are the
 * global object; JSON.stringify is provided. No script can run: there is no JavaScript engine.
 */
package com.eclipsesource.v8;

import java.util.List;
import java.util.Map;

public class V8 extends V8Object {

    private static final V8Object UNDEFINED_OBJECT = new V8Object.Undefined();

    private V8() {
        super(null);
        V8Object json = new V8Object(this);
        json.registerJavaMethod(new JavaCallback() {
            @Override
            public Object invoke(V8Object receiver, V8Array parameters) {
                StringBuilder out = new StringBuilder();
                // Only the first argument is read, so a replacer or indent argument is ignored,
                // unlike JavaScript's JSON.stringify, which applies both.
                return stringify(parameters.elements.isEmpty() ? UNDEFINED_VALUE : parameters.elements.get(0), out)
                        ? out.toString() : V8.getUndefined();
            }
        }, "stringify");
        add("JSON", json);
        json.release();
    }

    public static V8 createV8Runtime() {
        return new V8();
    }

    public static V8Object getUndefined() {
        return UNDEFINED_OBJECT;
    }

    @Override
    public V8Object twin() {
        return this;
    }

    public Object executeScript(String script) {
        throw new UnsupportedOperationException("This J2V8 stand-in has no JavaScript engine");
    }

    /** Writes value as JSON; false when JSON has no text for it (undefined, a function). */
    static boolean stringify(Object value, StringBuilder out) {
        // Values are written as they are, whereas JavaScript's JSON.stringify first calls an
        // object's toJSON method when it has one.
        if (value == UNDEFINED_VALUE || value instanceof V8Function) {
            return false;
        } else if (value == null) {
            out.append("null");
        } else if (value instanceof Double) {
            double d = (Double) value;
            if (Double.isNaN(d) || Double.isInfinite(d)) {
                out.append("null");
            } else if (d == Math.rint(d) && Math.abs(d) < 1e15) {
                out.append((long) d);
            } else {
                // Non-integral doubles, and integral ones of 1e15 or more, are written with Java's
                // Double.toString. So 12345678.5 gives "1.23456785E7" and 1e15 gives "1.0E15",
                // where JavaScript's JSON.stringify writes 12345678.5 and 1000000000000000.
                out.append(d);
            }
        } else if (value instanceof Integer || value instanceof Boolean) {
            out.append(value);
        } else if (value instanceof String) {
            quote((String) value, out);
        } else if (value instanceof V8Array) {
            List<Object> elements = ((V8Array) value).elements;
            out.append('[');
            for (int i = 0; i < elements.size(); i++) {
                if (i > 0) {
                    out.append(',');
                }
                if (!stringify(elements.get(i), out)) {
                    out.append("null");
                }
            }
            out.append(']');
        } else if (value instanceof V8Object) {
            out.append('{');
            boolean first = true;
            for (Map.Entry<String, Object> e : ((V8Object) value).properties.entrySet()) {
                int mark = out.length();
                if (!first) {
                    out.append(',');
                }
                quote(e.getKey(), out);
                out.append(':');
                if (stringify(e.getValue(), out)) {
                    first = false;
                } else {
                    out.setLength(mark);
                }
            }
            out.append('}');
        }
        return true;
    }

    private static void quote(String s, StringBuilder out) {
        out.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': out.append("\\\""); break;
                case '\\': out.append("\\\\"); break;
                case '\n': out.append("\\n"); break;
                case '\r': out.append("\\r"); break;
                case '\t': out.append("\\t"); break;
                case '\b': out.append("\\b"); break;
                case '\f': out.append("\\f"); break;
                default:
                    if (c < 0x20) {
                        out.append(String.format("\\u%04x", (int) c));
                    } else {
                        out.append(c);
                    }
            }
        }
        out.append('"');
    }
}
