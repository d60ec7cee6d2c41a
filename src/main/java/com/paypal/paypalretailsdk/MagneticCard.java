/*
 * Wraps a JavaScript MagneticCard object held in impl and gives typed Java access to its string
 * fields: expiration, name parts, KSN, PAN and three track strings. Each getter and setter runs on
 * the engine's executor and reads or writes a plain property of the same name on impl. A value set
 * from Java is therefore visible to JavaScript code reading that property, and the reverse also
 * holds. Each getter and its setter must use the exact same property name, or one side will not
 * see what the other writes.
 */
package com.paypal.paypalretailsdk;

import com.eclipsesource.v8.V8Object;
import com.eclipsesource.v8.V8Value;


import java.util.concurrent.Callable;

public class MagneticCard extends Card {
    /**
     * Creates a fresh JavaScript MagneticCard with null as its constructor argument list and
     * stores it in impl.
     */
    public MagneticCard() {
        this.getEngine().getExecutor().run(new Runnable() {
            @Override
            public void run() {
                impl = getEngine().createJsObject("MagneticCard", null);
            }
        });
    }

    /**
     * Adopts an existing JavaScript object as impl instead of creating one; used by
     * nativeInstanceForObject.
     */
    public MagneticCard(V8Object arg) {
        super(arg);
    }

    /**
     * Checks the property's type before reading it. A missing property (UNDEFINED) or a JavaScript
     * null returns Java null instead of calling getString, so a card whose expiration was never
     * set yields null.
     */
    public String getExpiration() {
        return getEngine().getExecutor().run(new Callable<String>() {
            @Override
            public String call() {
                int type = impl.getType("expiration");
                return type == V8Value.UNDEFINED || type == V8Value.NULL ? null : impl.getString("expiration");
            }
        });
    }

    /**
     * Same type check as getExpiration, applied to the firstName property.
     */
    public String getFirstName() {
        return getEngine().getExecutor().run(new Callable<String>() {
            @Override
            public String call() {
                int type = impl.getType("firstName");
                return type == V8Value.UNDEFINED || type == V8Value.NULL ? null : impl.getString("firstName");
            }
        });
    }

    public String getKsn() {
        return getEngine().getExecutor().run(new Callable<String>() {
            @Override
            public String call() {
                int type = impl.getType("ksn");
                return type == V8Value.UNDEFINED || type == V8Value.NULL ? null : impl.getString("ksn");
            }
        });
    }

    public String getLastName() {
        return getEngine().getExecutor().run(new Callable<String>() {
            @Override
            public String call() {
                int type = impl.getType("lastName");
                return type == V8Value.UNDEFINED || type == V8Value.NULL ? null : impl.getString("lastName");
            }
        });
    }

    public String getMiddleInitial() {
        return getEngine().getExecutor().run(new Callable<String>() {
            @Override
            public String call() {
                int type = impl.getType("middleInitial");
                return type == V8Value.UNDEFINED || type == V8Value.NULL ? null : impl.getString("middleInitial");
            }
        });
    }

    /**
     * Same null-on-undefined-or-null rule, applied to the pan property.
     */
    public String getPan() {
        return getEngine().getExecutor().run(new Callable<String>() {
            @Override
            public String call() {
                int type = impl.getType("pan");
                return type == V8Value.UNDEFINED || type == V8Value.NULL ? null : impl.getString("pan");
            }
        });
    }

    /**
     * Each track getter reads its own property, track1, track2 or track3, with the same null rule.
     */
    public String getTrack1() {
        return getEngine().getExecutor().run(new Callable<String>() {
            @Override
            public String call() {
                int type = impl.getType("track1");
                return type == V8Value.UNDEFINED || type == V8Value.NULL ? null : impl.getString("track1");
            }
        });
    }

    public String getTrack2() {
        return getEngine().getExecutor().run(new Callable<String>() {
            @Override
            public String call() {
                int type = impl.getType("track2");
                return type == V8Value.UNDEFINED || type == V8Value.NULL ? null : impl.getString("track2");
            }
        });
    }

    public String getTrack3() {
        return getEngine().getExecutor().run(new Callable<String>() {
            @Override
            public String call() {
                int type = impl.getType("track3");
                return type == V8Value.UNDEFINED || type == V8Value.NULL ? null : impl.getString("track3");
            }
        });
    }

    /**
     * Writes the property directly with add, replacing any earlier value under the same key. No
     * validation or formatting happens on the Java side.
     */
    public void setExpiration(final String arg) {
        getEngine().getExecutor().run(new Runnable() {
            @Override
            public void run() {
                impl.add("expiration", arg);
            }
        });
    }

    public void setFirstName(final String arg) {
        getEngine().getExecutor().run(new Runnable() {
            @Override
            public void run() {
                impl.add("firstName", arg);
            }
        });
    }

    public void setKsn(final String arg) {
        getEngine().getExecutor().run(new Runnable() {
            @Override
            public void run() {
                impl.add("ksn", arg);
            }
        });
    }

    public void setLastName(final String arg) {
        getEngine().getExecutor().run(new Runnable() {
            @Override
            public void run() {
                impl.add("lastName", arg);
            }
        });
    }

    public void setMiddleInitial(final String arg) {
        getEngine().getExecutor().run(new Runnable() {
            @Override
            public void run() {
                impl.add("middleInitial", arg);
            }
        });
    }

    public void setPan(final String arg) {
        getEngine().getExecutor().run(new Runnable() {
            @Override
            public void run() {
                impl.add("pan", arg);
            }
        });
    }

    /**
     * Track setters write track1, track2 and track3 independently; setting one leaves the others
     * unchanged.
     */
    public void setTrack1(final String arg) {
        getEngine().getExecutor().run(new Runnable() {
            @Override
            public void run() {
                impl.add("track1", arg);
            }
        });
    }

    public void setTrack2(final String arg) {
        getEngine().getExecutor().run(new Runnable() {
            @Override
            public void run() {
                impl.add("track2", arg);
            }
        });
    }

    public void setTrack3(final String arg) {
        getEngine().getExecutor().run(new Runnable() {
            @Override
            public void run() {
                impl.add("track3", arg);
            }
        });
    }

    /**
     * Returns null for a missing reference or a JavaScript undefined; any other handle is wrapped
     * without checking its type.
     */
    public static MagneticCard nativeInstanceForObject(V8Object arg) {
        if (arg == null || arg.isUndefined()) {
            return null;
        } else {
            return new MagneticCard(arg);
        }
    }

    /**
     * Returns JSON.stringify of impl, so the output contains whichever of these properties are
     * currently set, including the PAN and track strings when present.
     */
    @Override
    public String toString() {
        return getEngine().getExecutor().run(new Callable<String>() {
            @Override
            public String call() {
                V8Object json = getEngine().getJsObject("JSON");
                return json.executeStringFunction("stringify", getEngine().createJsArray().push(impl));
            }
        });
    }
}
