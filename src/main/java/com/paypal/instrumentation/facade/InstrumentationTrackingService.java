package com.paypal.instrumentation.facade;

import java.util.Map;

/**
 * A service (analytics, logs, ...) that records the instrumentation events routed to it.
 */
public interface InstrumentationTrackingService {
    void logEvent(String event, Map<String, String> properties);
}
